/*
 * Plain holder that links a contact id to a group id.
 */
package com.ralririo.data;

public class GroupedContactData
{
	public int id;
	
	public int contactId;
	
	public int groupId;
}
