/*
 * Plain holder for one contact property row; nativeRowId starts at zero.
 */
package com.ralririo.data;

public class ContactPropertiesData {

	public int id;
	public int contactId;
	public String contactFieldType;
	public String contactDataField;
	public String contactMimeType;
	public int nativeRowId = 0;
	public int isPrimaryForGroup;
}
