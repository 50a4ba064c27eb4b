package com.ralririo.data;

/**
 * Carries the ContactBaseData fields plus one contact data row: its MIME type, value and field
 * type.
 */
public class ContactDetails {

	public int contactId = 0;

	public String contactName = "";

	public String conTactNumber = "";

	public int lastCallPriority = 0;

	public int lastMsgPriority = 0;

	public boolean favourite = false;

	public long lastCallTime = 0;

	public long lastMsgTime = 0;

	public String lookUpKey = "";

	public int contactLinkId = 0;

	public int groupId = 0;

	public String accountType = null;

	public String accountName = null;

	public int nativeContactDataPk = 0;

	/**
	 * It has no initializer, but Java still defaults it to 0, the same as nativeContactDataPk.
	 */
	public int nativeContactId;

	public String contactDataField;

	public String contactMimeType; // to determine which mime type it belongs to
									// ie, Contact_Name / Phone Number etc

	public String contactFieldType; // to say which type it belongs to ie,
									// A/C/h bday, Email is Home/Work

	public boolean isSelected = false;
	
	public int contactPropertiesId;
	
	

}
