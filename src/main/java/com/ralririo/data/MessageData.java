/*
 * Plain holder for one text message; address and person start as empty strings, other fields as
 * zero, false or null.
 */
package com.ralririo.data;

public class MessageData {

	public long date;

	public String address = "";

	public String person = "";

	public int contactId;
	
	public int threadId;
	
	public int _id;
	
	public String protocol;
	
	public int read;
	
	public int status;
	
	public int type;
	
	public String body;
	
	public String serviceCenter;
	
	public int locked;
	
	public int errorCode;
	
	public int seen;
	
	public int deletable;
	
	public String subject;
	
	public int replyPathPresent;
	
	public long deliveryDate;
	
	public int msgPriority;
}
