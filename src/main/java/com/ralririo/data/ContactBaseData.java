/*
 * Plain holder for one contact row; strings start empty, account fields null, numbers and flags
 * zero or false. DatabaseHelper fills one to update a contact's look-up key.
 */
package com.ralririo.data;

public class ContactBaseData {
	
	public int contactId = 0;
	
	public String contactName = "";
	
	public String conTactNumber = "";
	
	public int lastCallPriority = 0;
	
	public int lastMsgPriority = 0 ;
	
	public boolean favourite = false;
	
	public long lastCallTime = 0;
	
	public long lastMsgTime = 0;
	
	public String lookUpKey = "";
	
	public int contactLinkId = 0;
	
	public int groupId = 0;
	
	public String accountType = null;
	
	public String accountName = null;
	
	public int nativeContactId = 0;
}
