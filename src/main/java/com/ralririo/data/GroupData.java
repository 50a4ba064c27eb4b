/*
 * Holds one contact group; the constructor sets all four fields and trims a prefixed group name.
 */
package com.ralririo.data;

public class GroupData {
	public int groupId = 0;
	
	public String groupName = "";
	
	public int groupCount = 0;
	
	public String accountName = "";
	
	public String accounType = "";
	
	public int isAddedFromRalriRio;
	
	
	
	public GroupData( int groupId , String groupName , String accountName , String accounType)
	{
		this.groupId = groupId;
		this.groupName = groupName;
		
		try {
			// Only a name that splits into exactly two parts is cut: "acc:Friends" becomes
			// "Friends", while "a:b:c" and "x:" stay whole; a null name throws, is swallowed, and
			// stays null.
			if(groupName.contains(":"))
			{
				String[] grpNameSplit = groupName.split(":");
				if(grpNameSplit != null && grpNameSplit.length == 2)
				this.groupName = grpNameSplit[1];
			}
		} catch (Exception e) {
		}
		
		
		this.accountName = accountName;
		this.accounType = accounType;
	}
}
