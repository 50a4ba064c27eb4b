/*
 * Groups the app's fixed values: contact MIME types and data-column keys that match Android's
 * ContactsContract rows, postal prefixes, phone type codes read from the platform, database names
 * and version, intent, preference and JSON keys, call-priority codes with their SMS labels, and
 * in-app purchase settings. As interface fields they are all implicitly public static final, and
 * the nested classes gather related values under one name.
 */
package com.ralririo.constants;

import android.provider.ContactsContract;

public interface Constants {
	boolean IS_LOG_ENABLED = true;

	/**
	 * Each MIME string equals the platform's CONTENT_ITEM_TYPE for its data kind (Phone, Im,
	 * Event, Email, StructuredName, StructuredPostal), so it can be compared with the mimetype
	 * column of system contact data rows.
	 */
	String CONTACT_MIME_TYPE_PHONE_TYPE = "vnd.android.cursor.item/phone_v2";
	String CONTACT_MIME_TYPE_IM_TYPE = "vnd.android.cursor.item/im";
	String CONTACT_MIME_TYPE_EVENT_TYPE = "vnd.android.cursor.item/contact_event";
	String CONTACT_MIME_TYPE_EMAIL_TYPE = "vnd.android.cursor.item/email_v2";
	String CONTACT_MIME_TYPE_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/name";
	String CONTACT_MIME_TYPE_POSTAL_TYPE = "vnd.android.cursor.item/postal-address_v2";
	/**
	 * In a StructuredName row the generic columns data2 and data3 hold the given and family name;
	 * DatabaseHelper stores the data2 key as the type of the name rows it adds.
	 */
	String CONTACT_MIME_TYPE_DATA_FIRST_NAME = "data2";
	String CONTACT_MIME_TYPE_DATA_LAST_NAME = "data3";
	
	String CONTACT_POSTAL_PREFIX_STREET = "STREET_";
	String CONTACT_POSTAL_PREFIX_POBOX = "POB_";
	String CONTACT_POSTAL_PREFIX_CITY = "CITY_";
	String CONTACT_POSTAL_PREFIX_REGION = "REGION_";
	String CONTACT_POSTAL_PREFIX_STATE = "STATE_";
	String CONTACT_POSTAL_PREFIX_POSTALCODE = "POC_";
	String CONTACT_POSTAL_PREFIX_COUNTRY = "COUNTRY_";
	
	String TAG_VERSION_CODE = "version_code";
	/**
	 * These are read from the platform, so they always equal the codes in the system Phone.TYPE
	 * column.
	 */
	int CONTACT_MIME_TYPE_DATA_PHONE_WORK = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
	int CONTACT_MIME_TYPE_DATA_PHONE_MOBILE =ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
	int CONTACT_MIME_TYPE_DATA_PHONE_HOME = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
	int CONTACT_MIME_TYPE_DATA_PHONE_OTHER = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
	int CONTACT_MIME_TYPE_DATA_PHONE_CUSTOM = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;

	String CONTACT__DETAIL_TAB = "MSG";
	/* comparison limit in MiliSeconds */
	long TIME_COMPARE_LIMIT_IN_MILLSEC = 3 * 60 * 1000;
	/* size of the number to be compared inorder to check
	 * its a unique number or not */
	int CONTACT_NUMBER_COMPARE_LENGTH = 8;

	String DATABASE_NAME = "smartcom.sqlite";
    
	boolean isProduction = true;
	
	/**
	 * DatabaseHelper passes this value, not DBConstants.DATABASE_VERSION, to SQLiteOpenHelper as
	 * the schema version.
	 */
	int DATABASE_NEW_VERSION = 10;

	String NAME_UNSAVED_CONTACT = "Unsaved";
	
	boolean IS_FROM_GROUPS = true;
	String TAG_IS_FROM_GROUP = "IS_FROM_GROUPS";
	String MIMETYPE_RALRIRIO_TOKEN ="vnd.android.cursor.item/callzapptoken";

	String TAG_IMPORTANT = "important";
	String TAG_URGENT = "urgent";
	String TAG_EMERGENCY = "emergency";
	String TAG_DON_NOT_SHOW_CALL_LOG = "dont show log";
	String TAG_NUMBER = "NUMBER";
	String TAG_PRIORITY = "PRIORITY";
	
	class DBConstants
	{
		/**
		 * DatabaseHelper uses this name for both the bundled asset and the on-device file, not the
		 * outer DATABASE_NAME.
		 */
		public static final String DATABASE_NAME = "smartcom.db";
		public static final int DATABASE_VERSION = 1;
	}

	class ContactStatus
	{
		public static final String LESS_THAN_QUARTER = "< Quarter";

		public static final String LESS_THAN_WEEK = "< Week";

		public static final String LESS_THAN_MONTH = "< Month";

		public static final String LESS_THAN_YEAR = "> Quarter";

		public static final String LONG_BEFORE = "> Quarter";
	}
	
	/**
	 * These are codes, not an ordering by urgency; 0, the default of the priority fields in
	 * ContactBaseData, matches none of them.
	 */
	class Priority
	{
		public static final int CASUAL = 1;
		public static final int EMERGENCY = 2;
		public static final int URGENT = 3;
		public static final int IMPORTANT = 4;
	}

	class SMSConstants
	{
		public static final String CASUAL_CALL = "Casual Call";
		public static final String IMPORTANT_CALL = "Important Call";
		public static final String URGENT_CALL = "Urgent Call";
		public static final String EMERGENCY_CALL = "Emergency Call";
		public static final String TIME = "Time : ";
	}

	class JSONConstants
	{
		public static final String FROM_NUMBER = "from_number";
		public static final String CALL_PRIORITY = "call_priority";
	}

	class PreferenceConstants
	{
		public static final String LAST_CONTACT_SYNC_TIME = "last_contact_sync_time";
		public static final String LAST_MSG_SYNC_TIME = "last_msg_sync_time";
		public static final String LAST_CALL_LOG_SYNC_TIME = "last_call_log_sync_time";
		public static final String SIM_NUMBER = "sim_number";
		
		public static final String TAG_PREMIUM_MEMBER = "premium_member";
		
		public static final String TAG_DIAL_COUNT = "dial_count";
	}

	class InAppConstants
	{
		public static final String APP_LICENSE_KEY = "YOUR_PLAY_LICENSE_KEY";
		public static final int IN_APP_REQ = 112;
		public static final String SKU_PRODUCT = "callz_app_1.1.2";
		
		public static final int FREE_OUT_GOING_CALL_COUNT = 10;
	}
	
	String DEFAULT_RALRIRIO_GROUP = "RalriRio";
	String RALRIRIO_GROUP_NAME = "RalriRio Groups";
}
