/*
 * Mutable holder for one call-log entry, with public fields and no logic; date starts at zero.
 */
package com.ralririo.data;

public class CallLogData {
	
	public int id;
	
	public int contactId;
	
	public long date = 0;
	
	public String number;
	
	public int numberType;
	
	public String contactName;

	public int callType;
	
	public long duration;
	
	public boolean isLoggedByMsg;
	
	public boolean isProcessed;
	
	public int callPriority ;
}
