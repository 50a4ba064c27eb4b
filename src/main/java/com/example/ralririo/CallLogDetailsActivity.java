/*
 * Shows the details screen for the contact behind a chosen call-log entry, taking both the
 * ContactDetails and the CallLogData from the AppState singleton. Each resume redraws the header
 * with the name, photo, last call and message times, priority icons and a recency badge, then
 * rebuilds the data area. Phone numbers go into a ViewFlipper, each with its newest matching
 * tbl_call_log row, and other kinds such as email go into a vertical list under headers. One
 * ContactClick per phone row turns its six tagged buttons into priority dialing, SMS compose or
 * contact sharing. Priority calls, sharing, editing and favourite toggling first ask
 * showInAppPurchaseDialog and are skipped while it reports an expired trial.
 */
package com.example.ralririo;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.ralririo.app.AppState;
import com.ralririo.app.RalriRio;
import com.ralririo.common.CallLogHelper;
import com.ralririo.common.ContactsHelper;
import com.ralririo.common.DialHelper;
import com.ralririo.common.InAppActivity;
import com.ralririo.common.InAppHelper;
import com.ralririo.common.PreferenceHelper;
import com.ralririo.constants.Constants;
import com.ralririo.data.CallLogData;
import com.ralririo.data.ContactDetails;
import com.ralririo.util.ImageLoader;
import com.ralririo.util.Utility;
import com.vips.ralririo.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Listens to the header and flipper buttons itself and receives both in-app purchase callbacks:
 * the purchase result dismisses the paywall dialog, and the dialog's buy click starts the
 * purchase.
 */
public class CallLogDetailsActivity extends InAppActivity implements
		View.OnClickListener,InAppHelper.InAppPurchaseCallback,InAppPurchaseDialog.InAppPurchaseClick {
	private TextView txtContactName;
	private ImageView ivContactImage;
	private ViewFlipper viewFlipper;
	private LayoutInflater inflater;
	private TextView tvLastCallTime;
	private TextView tvLastMsgTime;
	private ImageView ivLastCallPriority;
	private ImageView ivLastMessagePrority;
	private ImageView ivLastCallStatus;
	private ContactDetails contactDetails;
	/**
	 * Age limits for the recency badge in milliseconds: 7 days, 30 days, 91.25 days and 365.25
	 * days.
	 */
	private static final long WEEK_MILLI_SEC = 604800000L;
	private static final long MONTH_MILLI_SEC = 2592000000L;
	private static final long QUARTER_MILLI_SEC = 7884000000L;
	private static final long YEAR_MILLI_SEC = 31557600000L;
	/**
	 * Contact row that the share dialog acts on. Each ContactClick constructor overwrites it, and
	 * the share button resets it from its own tag just before the dialog opens.
	 */
	public ContactDetails detailsToCall;
	
	/**
	 * Built on the first share click and reused afterwards. Reuse works because
	 * shareContactListener reads detailsToCall only when an item is picked.
	 */
	private AlertDialog mShareContactDialog;
	/**
	 * The order here fixes the `which` index seen by shareContactListener: 0 is email and 1 is
	 * SMS.
	 */
	private CharSequence[] itemShareContact = { "Email", "Message"};
	/**
	 * Both branches send the same text, the contact name (empty when blank) followed by the data
	 * field of detailsToCall. Email also gets a subject line and goes through a chooser.
	 */
	private DialogInterface.OnClickListener shareContactListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (which == 0) {
				Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
				String contactName = TextUtils.isEmpty(detailsToCall.contactName)?"":detailsToCall.contactName;
				i.putExtra(Intent.EXTRA_SUBJECT, "Contact Info:" + contactName);
				i.putExtra(Intent.EXTRA_TEXT, "Contact Details of:" + contactName + "\n" + detailsToCall.contactDataField);
				startActivity(Intent.createChooser(i, "Send email..."));
			} else if (which == 1) {
				Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", "", null));
				String contactName = TextUtils.isEmpty(detailsToCall.contactName)?"":detailsToCall.contactName;
				smsIntent.putExtra("sms_body", "Contact Details of:" + contactName + "\n" + detailsToCall.contactDataField);
				smsIntent.putExtra("exit_on_sent", true);
				startActivity(smsIntent);
			}
		}
	};
	/**
	 * requestWindowFeature has to run before setContentView, or the framework throws.
	 * initialization then binds the views before the first onResume fills them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_call_log_details);
		initialization();
		
		
	}

	/**
	 * Reads the contact from AppState on every resume, so the screen shows whatever AppState holds
	 * when the user returns from editing or another screen, and rebuilds all content.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		contactDetails = AppState.getInstance().getContactDetails();
		setContactBasicInfo();
		setAboutMeData();

	}

	/**
	 * The name shown comes from AppState's call-log entry, not from contactDetails. With no
	 * contact the activity finishes, and setAboutMeData then finds nothing to draw. ImageLoader's
	 * static context is set before loadToView, which uses it.
	 */
	private void setContactBasicInfo() {

		if (contactDetails != null) {
			txtContactName.setText(AppState.getInstance().getCallLogData().contactName);
			ImageLoader.context = this;
			ImageLoader.loadToView(contactDetails.lookUpKey,ivContactImage);
			setLastCallPriority();
			setLastMessagePriority();
			setContactUsedStatus();
		} else {
			finish();
		}

	}

	/**
	 * Uses the later of the last call and last message time. Example: a last contact 10 days ago
	 * gives 864000000 ms, which is not under WEEK but is under MONTH, so the yellow badge shows. A
	 * time of zero on both means no contact and gets the red badge.
	 */
	private void setContactUsedStatus() {
		long lastContactTime;
		if(contactDetails.lastCallTime > contactDetails.lastMsgTime ){
			lastContactTime = contactDetails.lastCallTime;
		}else {
			lastContactTime = contactDetails.lastMsgTime;
		}
		if(lastContactTime > 0){
			long diffTime = System.currentTimeMillis() - lastContactTime; 
			if(diffTime < WEEK_MILLI_SEC){
				ivLastCallStatus.setImageResource(R.drawable.green_week);
			}else if(diffTime < MONTH_MILLI_SEC){
				ivLastCallStatus.setImageResource(R.drawable.yellow_month);
			}else if(diffTime < QUARTER_MILLI_SEC){
				ivLastCallStatus.setImageResource(R.drawable.orange_qurter);
			}else if(diffTime < YEAR_MILLI_SEC){
				ivLastCallStatus.setImageResource(R.drawable.red_qurter);
			}else{
				ivLastCallStatus.setImageResource(R.drawable.red_qurter);
			}
		}else{
			ivLastCallStatus.setImageResource(R.drawable.red_qurter);
		}
	}

	/**
	 * The time text is set only when lastMsgTime is positive, so a zero time leaves the layout's
	 * default text. Unknown priority codes fall back to the casual icon.
	 */
	private void setLastMessagePriority() {
		if(contactDetails.lastMsgTime > 0){
			String date = DateUtils.formatDateTime(this,contactDetails.lastMsgTime, DateUtils.FORMAT_SHOW_DATE | 
					DateUtils.FORMAT_SHOW_YEAR| 
					DateUtils.FORMAT_ABBREV_MONTH);
			CharSequence time = DateUtils.formatDateTime(this,contactDetails.lastMsgTime, DateUtils.FORMAT_SHOW_TIME);
			tvLastMsgTime.setText(date+"\n"+time);
		} 

		switch (contactDetails.lastMsgPriority) {
		case Constants.Priority.CASUAL:
			ivLastMessagePrority.setImageResource(R.drawable.message_casual);
			break;
		case Constants.Priority.EMERGENCY:
			ivLastMessagePrority.setImageResource(R.drawable.message_emergency);
			break;
		case Constants.Priority.URGENT:
			ivLastMessagePrority.setImageResource(R.drawable.message_urgent);
			break;
		case Constants.Priority.IMPORTANT:
			ivLastMessagePrority.setImageResource(R.drawable.message_important);
			break;
		default:
			ivLastMessagePrority.setImageResource(R.drawable.message_casual);
			break;
		}


	}

	/**
	 * Works like setLastMessagePriority, but for the call fields and call icons. A zero
	 * lastCallTime keeps the default text, and unknown priorities show as casual.
	 */
	private void setLastCallPriority() {
		if(contactDetails.lastCallTime > 0){
			CharSequence time = DateUtils.formatDateTime(this,contactDetails.lastCallTime, DateUtils.FORMAT_SHOW_TIME);
			String date = DateUtils.formatDateTime(this,contactDetails.lastCallTime, DateUtils.FORMAT_SHOW_DATE | 
					DateUtils.FORMAT_SHOW_YEAR| 
					DateUtils.FORMAT_ABBREV_MONTH);
			tvLastCallTime.setText(date+"\n"+time);
		}
		switch (contactDetails.lastCallPriority) {
		case Constants.Priority.CASUAL:
			ivLastCallPriority.setImageResource(R.drawable.call_casual);
			break;
		case Constants.Priority.EMERGENCY:
			ivLastCallPriority.setImageResource(R.drawable.call_emergency);
			break;
		case Constants.Priority.URGENT:
			ivLastCallPriority.setImageResource(R.drawable.call_urgent);
			break;
		case Constants.Priority.IMPORTANT:
			ivLastCallPriority.setImageResource(R.drawable.call_important);
			break;
		default:
			ivLastCallPriority.setImageResource(R.drawable.call_casual);
			break;
		}

	}

	/**
	 * Also loads contactDetails here so setFavIcon can run at creation, before onResume reloads
	 * it. All header buttons route to this activity's onClick.
	 */
	private void initialization() {
		contactDetails = AppState.getInstance().getContactDetails();
		ivContactImage = (ImageView) findViewById(R.id.imgContact);
		txtContactName = (TextView) findViewById(R.id.txtContactName);
		findViewById(R.id.imgBack).setOnClickListener(this);
		findViewById(R.id.llBack).setOnClickListener(this);
		findViewById(R.id.llCallLogPriorityInfo).setVisibility(View.VISIBLE);
		findViewById(R.id.imgEdit).setOnClickListener(this);
		findViewById(R.id.imgFav).setOnClickListener(this);
		findViewById(R.id.btnShowEmergencyWindow).setOnClickListener(this);
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipperPhone);
		findViewById(R.id.ivUp).setOnClickListener(this);
		findViewById(R.id.ivDown).setOnClickListener(this);
		tvLastCallTime = (TextView) findViewById(R.id.tvLastCallTime);
		tvLastMsgTime = (TextView) findViewById(R.id.tvLastMessageTime);
		ivLastMessagePrority = (ImageView) findViewById(R.id.ivLastMessagePriority);
		ivLastCallPriority = (ImageView) findViewById(R.id.ivLastCallPriority);
		ivLastCallStatus = (ImageView) findViewById(R.id.ivStatus);
		inflater = getLayoutInflater();
		setFavIcon();
	}

	/**
	 * Only sets the star when the contact is a favourite. Otherwise the layout's own drawable
	 * stays until addOrRemoveFav changes it.
	 */
	private void setFavIcon() {
		if(contactDetails!=null&&contactDetails.favourite){
			((ImageView)findViewById(R.id.imgFav)).setImageResource(R.drawable.star);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Builds the body of the screen from the distinct data kinds stored for the contact. Phone
	 * numbers go to the flipper through setPhoneLogData and every other kind goes under its own
	 * header in llContactDetailsContent.
	 */
	private void setAboutMeData() {
		if (contactDetails == null) {
			contactDetails = AppState.getInstance().getContactDetails();
		}
		if (contactDetails != null) {
			// contactId is joined straight into the SQL. The name row's type is excluded so the
			// contact's name never shows up as a data section.
			String sqlQuery = "select  distinct  b._mime_type from tbl_contacts  a inner join tbl_contact_data b on a._id = b._contact_id where b._contact_id = "
					+ contactDetails.contactId + " and b._mime_type <> 'vnd.android.cursor.item/name'";
			ArrayList<String> mimeTypeList = getMimeTypeList(sqlQuery);
			LinearLayout llAboutMeContainer = (LinearLayout) findViewById(R.id.llContactDetailsContent);
			// Both containers are cleared first because this runs on every resume. Without the
			// clear, each return to the screen would add the rows again.
			llAboutMeContainer.removeAllViews();
			viewFlipper.removeAllViews();
			if (mimeTypeList != null && mimeTypeList.size() > 0) {
				// The flipper is filled only when the contact has at least one non-name data row.
				setPhoneLogData();
				for (int j = 0; j < mimeTypeList.size(); j++) {
					String data = mimeTypeList.get(j);
					// phone numbers are already shown in the flipper
					if(data.equalsIgnoreCase(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)){
						continue;
					}
					ArrayList<ContactDetails> detailsList = (ArrayList<ContactDetails>) ContactsHelper.getInstance(this).getContactByMimeTypeAndId(data,contactDetails.contactId);
					if(data.equalsIgnoreCase(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)){
						detailsList = getSortedContactDetailsList(detailsList);
					}
					// Empty or null lists add no header, so a data kind with no rows leaves no
					// trace on screen.
					if(detailsList != null &&detailsList.size()>0){
						View headerView = inflater.inflate(R.layout.layout_item_contact_data_header, null);
						((TextView)headerView.findViewById(R.id.tvContactDataHeader)).setText(getMimeTypeName(data));
						llAboutMeContainer.addView(headerView);
						for (int i = 0; i < detailsList.size(); i++) {
							// This final local shadows the field so each row's click listener
							// captures its own row. Only email rows do anything on tap: they open
							// a mail composer for that address.
							final ContactDetails contactDetails = detailsList.get(i);
							View dataView = inflater.inflate(R.layout.layout_item_calllog_data, null);
							View callPriorityView = inflater.inflate(R.layout.contact_details_call_items, null);
							((TextView)dataView.findViewById(R.id.tvDataType)).setText(getDataTypeName(contactDetails));
							((TextView)dataView.findViewById(R.id.tvData)).setText(contactDetails.contactDataField);

							((TextView)dataView.findViewById(R.id.tvData)).setSelected(true);
							setContactDataTypeIMage(((ImageView)dataView.findViewById(R.id.ivContactDataType)),contactDetails.contactMimeType);
							dataView.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if(contactDetails.contactMimeType.equalsIgnoreCase(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)){
										sendMail(contactDetails.contactDataField);
									}
								}
							});
							// Only phone rows get the priority-button bar and the last-call panel.
							if(contactDetails.contactMimeType.equalsIgnoreCase(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)){
								((LinearLayout)dataView.findViewById(R.id.llContactDataParent)).addView(callPriorityView);
								setCallLogTime(contactDetails, dataView);
								setDialButtonListener(callPriorityView, contactDetails);
							}
							llAboutMeContainer.addView(dataView);

						}

					}
				}
			}

		}
	}

	/**
	 * Puts one page per phone number into the flipper, with the number of the current call-log
	 * entry moved to the first page by getSortedContactDetailsList.
	 */
	private void setPhoneLogData() {
		ArrayList<ContactDetails> detailsList = (ArrayList<ContactDetails>) ContactsHelper.getInstance(this).getContactByMimeTypeAndId(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,contactDetails.contactId);
		detailsList = getSortedContactDetailsList(detailsList);
		if(detailsList != null &&detailsList.size()>0){
			View headerView = inflater.inflate(R.layout.layout_item_contact_data_header, null);
			((TextView)headerView.findViewById(R.id.tvContactDataHeader)).setText(getMimeTypeName(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE));
			for (int i = 0; i < detailsList.size(); i++) {
				final ContactDetails contactDetails = detailsList.get(i);
				View dataView = inflater.inflate(R.layout.layout_item_calllog_data, null);
				View callPriorityView = inflater.inflate(R.layout.contact_details_call_items, null);
				((TextView)dataView.findViewById(R.id.tvDataType)).setText(getDataTypeName(contactDetails));
				((TextView)dataView.findViewById(R.id.tvData)).setText(contactDetails.contactDataField);
				setContactDataTypeIMage(((ImageView)dataView.findViewById(R.id.ivContactDataType)),contactDetails.contactMimeType);
				dataView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(contactDetails.contactMimeType.equalsIgnoreCase(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)){
							sendMail(contactDetails.contactDataField);
						}
					}
				});
				if(contactDetails.contactMimeType.equalsIgnoreCase(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)){
					((LinearLayout)dataView.findViewById(R.id.llContactDataParent)).addView(callPriorityView);	
					setCallLogTime(contactDetails, dataView);
					setDialButtonListener(callPriorityView, contactDetails);
				}
				// The bottom ruler is hidden here because each flipper page stands alone.
				dataView.findViewById(R.id.rulerBottom).setVisibility(View.GONE);
				viewFlipper.addView(dataView);

			}

		}
		// With zero or one page there is nothing to flip, so both arrows are hidden.
		if(viewFlipper.getChildCount() <=1) {
			findViewById(R.id.ivUp).setVisibility(View.GONE);
			findViewById(R.id.ivDown).setVisibility(View.GONE);
		}
	}

	/**
	 * Finds the newest tbl_call_log row whose number ends with the last
	 * CONTACT_NUMBER_COMPARE_LENGTH characters of this phone number, so stored numbers with a
	 * different prefix or country code still match.
	 */
	private void setCallLogTime(ContactDetails contactDetails,View dataView) {

		String lastDigits = Utility.getLastNCharString(contactDetails.contactDataField,Constants.CONTACT_NUMBER_COMPARE_LENGTH);
		if(lastDigits != null){
			// Doubling single quotes keeps the digits valid inside the quoted SQL LIKE literal.
			lastDigits = lastDigits.replace("'", "''");
		}
		String query = "SELECT *  from tbl_call_log where  _number  like  '%"+lastDigits+"'  order by _date  desc limit 1";
		ArrayList<CallLogData> list = CallLogHelper.getCallLogList(query);
		if(list != null && list.size()>0){
			CallLogData data = list.get(0);
			dataView.findViewById(R.id.llCallLogTime).setVisibility(View.VISIBLE);

			String duration = getCallDuration(data.duration);
			String callType = getCallType(data.callType);
			// The duration and type come from the matched row, but the priority and, when
			// positive, the date come from the AppState call-log entry for every phone row.
			String callPriority = getCallPriority(AppState.getInstance().getCallLogData().callPriority,dataView);
			String callDate = getCallDate(data.date);
			((TextView)dataView.findViewById(R.id.tvCallDuration)).setText(duration);
			((TextView)dataView.findViewById(R.id.tvCallPriority)).setText(callPriority);
			((TextView)dataView.findViewById(R.id.tvCallType)).setText(callType);
			((TextView)dataView.findViewById(R.id.tvCallDate)).setText(callDate);
			if(AppState.getInstance().getCallLogData()!= null && AppState.getInstance().getCallLogData().date>0){
				((TextView)dataView.findViewById(R.id.tvCallDate)).setText(getCallDate(AppState.getInstance().getCallLogData().date));
			}

		}else{
			dataView.findViewById(R.id.llCallLogTime).setVisibility(View.GONE);

		}

	}

	/**
	 * Sets the label, the background colour of tvCallPriority and the ivPriority icon for the
	 * code. An unknown code returns "Normal Call" and leaves the colour and icon untouched.
	 */
	private String getCallPriority(int callPriority,View dataView) {
		String priority = "Normal Call";
		switch (callPriority) {
		case Constants.Priority.CASUAL:
			priority = "Normal Call";
			dataView.findViewById(R.id.tvCallPriority).setBackgroundColor(getResources().getColor(R.color.log_details_casual));
			((ImageView)dataView.findViewById(R.id.ivPriority)).setImageResource(R.drawable.log_casual);
			break;
		case Constants.Priority.EMERGENCY:
			priority = "Emergency Call";
			dataView.findViewById(R.id.tvCallPriority).setBackgroundColor(getResources().getColor(R.color.log_details_emergency));
			((ImageView)dataView.findViewById(R.id.ivPriority)).setImageResource(R.drawable.log_emergency);
			break;
		case Constants.Priority.URGENT:
			priority = "Urgent call";
			dataView.findViewById(R.id.tvCallPriority).setBackgroundColor(getResources().getColor(R.color.log_details_urgent));
			((ImageView)dataView.findViewById(R.id.ivPriority)).setImageResource(R.drawable.log_urgent);
			break;
		case Constants.Priority.IMPORTANT:
			priority = "Important Call";
			dataView.findViewById(R.id.tvCallPriority).setBackgroundColor(getResources().getColor(R.color.log_details_important));
			((ImageView)dataView.findViewById(R.id.ivPriority)).setImageResource(R.drawable.log_important);
			break;
		default:
			break;
		}
		return priority;
	}

	/**
	 * Maps the CallLog.Calls type to a label. Any type other than missed, incoming or outgoing is
	 * shown as "Incoming Call".
	 */
	private String getCallType(int callType) {
		return callType == CallLog.Calls.MISSED_TYPE?"Missed Call":callType == CallLog.Calls.INCOMING_TYPE?"Incoming Call":callType == CallLog.Calls.OUTGOING_TYPE?"Outgoing":"Incoming Call";

	}

	/**
	 * Treats duration as milliseconds and drops the remainder below a second. Example: 125000
	 * gives 125 s, shown as "2min 5sec". Exactly 60 s stays "60sec", and anything under 1000 gives
	 * "0sec".
	 */
	private String getCallDuration(long duration) {
		String callDuration = "";
		if(duration == 0){
			callDuration = "0sec";
		}else{
			long time = duration/1000;
			if(time == 60){
				callDuration = "60sec"; 
			}else if(time < 60){
				callDuration = time+"sec";
			}
			else{
				String min = ""+ time/60;
				String sec = ""+time%60;
				callDuration =min+ "min "+sec+"sec";
			}
		}
		return callDuration;
	}

	/**
	 * Returns two lines: "Today" or an abbreviated date with year, then the time in the device's
	 * format.
	 */
	private String getCallDate(long callDate){
		CharSequence time = DateUtils.formatDateTime(this,callDate, DateUtils.FORMAT_SHOW_TIME);
		String date;
		if(DateUtils.isToday(callDate)){
			date = "Today";	
		}else{	
			date = DateUtils.formatDateTime(this,callDate, DateUtils.FORMAT_SHOW_DATE | 
					DateUtils.FORMAT_SHOW_YEAR| 
					DateUtils.FORMAT_ABBREV_MONTH);
		}
		return date+"\n"+time;
	}

	/**
	 * Every button in the row shares one ContactClick. The key R.id.accountIcon holds the action
	 * code (6 share, 1 casual, 2 emergency, 3 urgent, 4 important, 5 message) and R.id.action_bar
	 * holds the number. Only btnShare also gets the row's ContactDetails as its plain tag.
	 */
	private void setDialButtonListener(View callPriorityView, ContactDetails details) {
		ContactClick click = new ContactClick(details);
		callPriorityView.findViewById(R.id.btnShare).setTag(R.id.accountIcon, Integer.valueOf(6));
		callPriorityView.findViewById(R.id.btnShare).setTag(R.id.action_bar, details.contactDataField);
		callPriorityView.findViewById(R.id.btnShare).setOnClickListener(click);
		callPriorityView.findViewById(R.id.btnShare).setTag(details);
		callPriorityView.findViewById(R.id.btnCasual).setTag(R.id.accountIcon, Integer.valueOf(1));
		callPriorityView.findViewById(R.id.btnCasual).setTag(R.id.action_bar, details.contactDataField);
		callPriorityView.findViewById(R.id.btnCasual).setOnClickListener(click);
		callPriorityView.findViewById(R.id.btnEmergency).setTag(R.id.accountIcon, Integer.valueOf(2));
		callPriorityView.findViewById(R.id.btnEmergency).setTag(R.id.action_bar, details.contactDataField);
		callPriorityView.findViewById(R.id.btnEmergency).setOnClickListener(click);
		callPriorityView.findViewById(R.id.btnUrgent).setTag(R.id.accountIcon, Integer.valueOf(3));
		callPriorityView.findViewById(R.id.btnUrgent).setTag(R.id.action_bar, details.contactDataField);
		callPriorityView.findViewById(R.id.btnUrgent).setOnClickListener(click);
		callPriorityView.findViewById(R.id.btnImportant).setTag(R.id.accountIcon, Integer.valueOf(4));
		callPriorityView.findViewById(R.id.btnImportant).setTag(R.id.action_bar, details.contactDataField);
		callPriorityView.findViewById(R.id.btnImportant).setOnClickListener(click);
		callPriorityView.findViewById(R.id.btnMessage).setTag(R.id.accountIcon, Integer.valueOf(5));
		callPriorityView.findViewById(R.id.btnMessage).setTag(R.id.action_bar, details.contactDataField);
		callPriorityView.findViewById(R.id.btnMessage).setOnClickListener(click);
	}

	/**
	 * Routes every priority-bar button by the action code in its keyed tag, dialing with the
	 * number stored under R.id.action_bar.
	 */
	class ContactClick implements View.OnClickListener {

		/**
		 * Constructing it sets the outer detailsToCall, so after setup the field holds the last
		 * phone row built.
		 */
		public ContactClick(ContactDetails contactDetails) {
            detailsToCall = contactDetails;
        }

        @Override
		public void onClick(View v) {
			// The action code is read through toString and parseInt, so it has to be stored as
			// something that prints as an integer.
			int tag = Integer.parseInt(v.getTag(R.id.accountIcon).toString());
			String number = v.getTag(R.id.action_bar).toString();
			if(tag >=1 && tag <=4){
				if(!showInAppPurchaseDialog()){
					// The call priority comes from the button's plain tag, not from the keyed
					// action code. Priority 1 always dials directly, and others go through
					// moveToProrityActivity.
					int callPriority = Integer.parseInt(v.getTag().toString());
					if(callPriority != 1){
						moveToProrityActivity(callPriority,number);
					}else{
						DialHelper.dialNumber(CallLogDetailsActivity.this, number,callPriority);
					}
					
					// Leaves the screen after a call unless the TAG_DON_NOT_SHOW_CALL_LOG
					// preference is set.
					if(!PreferenceHelper.getBooleanValue(Constants.TAG_DON_NOT_SHOW_CALL_LOG)){// to check checkbox state of preference
						finish();
	
					}
				}
			}else if (tag == 5){
				showMessageCompose(number);
				
			}else if (tag == 6) {
				if (!showInAppPurchaseDialog()) {
					// The clicked button's own row replaces the constructor's value, so the shared
					// dialog acts on the right contact.
					detailsToCall = (ContactDetails) v.getTag();
		            if (mShareContactDialog == null)
		                mShareContactDialog = createDialog("Share contact using..", itemShareContact, shareContactListener, CallLogDetailsActivity.this);

		            mShareContactDialog.show();
				}
			}
		}
	}
	/**
	 * Only email rows get a dedicated icon. Other kinds keep the layout's image.
	 */
	private void setContactDataTypeIMage(ImageView ivContactDataType,String mimeType) {
		if(mimeType.equalsIgnoreCase(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)){
			ivContactDataType.setImageResource(R.drawable.email_icon_detail);	
		}

	}


	/**
	 * Opens a mail chooser addressed to mailId with an empty subject.
	 */
	protected void sendMail(String mailId) {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				"mailto",mailId, null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
	startActivity(Intent.createChooser(emailIntent, "Send email..."));

	}




	/**
	 * Runs the raw query against the app's database and collects column 0 of each row. It returns
	 * an empty list, never null, when there are no rows, and it closes the cursor in both cases.
	 */
	private ArrayList<String> getMimeTypeList(String sqlQuery) {
		ArrayList<String> list = new ArrayList<String>();
		Cursor c = RalriRio.sqLiteDatabase.rawQuery(sqlQuery , null);
		if(c != null && c.getCount() >0){

			while(c.moveToNext()){

				String mimeType = c.getString(0);
				list.add(mimeType);
			}
		}
		if(c != null){
			c.close();
		}
		return list;

	}
	/**
	 * Header text for a data kind. Anything other than phone, email or IM gets an empty header.
	 */
	private String getMimeTypeName(String mimeType) {
		return mimeType.equalsIgnoreCase(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)?"Phone":mimeType.equalsIgnoreCase(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)?"Email":mimeType.equalsIgnoreCase(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)?"IM":"";

	}
	/**
	 * contactFieldType must be a numeric string, since parseInt throws otherwise. The code is
	 * turned into the platform's localized label for phone, email or IM, with
	 * R.string.undefinedTypeLabel passed as the custom label. Other kinds show "Other".
	 */
	private String getDataTypeName(ContactDetails contactDetails) {
		int phoneType = Integer.parseInt(contactDetails.contactFieldType);
		return (contactDetails.contactMimeType).equalsIgnoreCase(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)?
				ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), phoneType, getString(R.string.undefinedTypeLabel)).toString():
					(contactDetails.contactMimeType).equalsIgnoreCase(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)?
							ContactsContract.CommonDataKinds.Email.getTypeLabel(getResources(), phoneType, getString(R.string.undefinedTypeLabel)).toString():
								(contactDetails.contactMimeType).equalsIgnoreCase(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)?
										ContactsContract.CommonDataKinds.Im.getTypeLabel(getResources(), phoneType, getString(R.string.undefinedTypeLabel)).toString():"Other";


	}



	/**
	 * super finishes the activity, and moveBack then resets the purchase helper and applies the
	 * slide-out animation.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		moveBack();
	}

	/**
	 * Resets the InAppHelper singleton before leaving. overridePendingTransition must follow
	 * finish for the animation to apply to this exit.
	 */
	protected void moveBack() {
		InAppHelper.getInstance().resetInstance();

		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);

	}

	/**
	 * Buttons are matched by identity against findViewById, so each branch needs the exact view
	 * instance from the layout.
	 */
	@Override
	public void onClick(View v) {
		if (v == findViewById(R.id.imgBack)||(v == findViewById(R.id.llBack))) {
			moveBack();

		}else if(v == findViewById(R.id.imgFav)){
			addOrRemoveFav(contactDetails);

		}else if(v == findViewById(R.id.imgEdit)) {
			moveToEditContacts();
		}else if(v == findViewById(R.id.ivUp)){
			viewFlipper.showNext();
		}else if(v == findViewById(R.id.ivDown)){
			viewFlipper.showPrevious();
		}else if(v == findViewById(R.id.btnShowEmergencyWindow)){
			// The toggle keeps its state as the string tag "0" or "1", which moveToProrityActivity
			// reads. The tag has to be set before the first click, since it is dereferenced here.
			if(v.getTag().toString().equalsIgnoreCase("0")){
				((ImageView)findViewById(R.id.btnShowEmergencyWindow)).setImageResource(R.drawable.btn_on);
				v.setTag("1");
			}else{
				((ImageView)findViewById(R.id.btnShowEmergencyWindow)).setImageResource(R.drawable.btn_off);
				v.setTag("0");
			}


		}

	}
	/**
	 * Opens the edit screen, which works on the same AppState contact. Changes show up because
	 * onResume reloads it.
	 */
	public void moveToEditContacts(){
		if(!showInAppPurchaseDialog()){
			startActivity(new Intent(this,EditContactsActivity.class));
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}
	}

	/**
	 * Flips the in-memory flag, the star icon and the _favourite column ("1" or "0") of
	 * tbl_contacts together, so the screen and the database stay in step.
	 */
	public void addOrRemoveFav(ContactDetails contactDetails){
		if(!showInAppPurchaseDialog()){
			String toastMsg= "Contact added to favourites list.";
			ContentValues values = new ContentValues();
			if(contactDetails.favourite){
				values.put("_favourite", "0");
				contactDetails.favourite = false;
				toastMsg = "Contact removed from favourites list.";
				((ImageView)findViewById(R.id.imgFav)).setImageResource(R.drawable.btn_selector_fav);

			}else{
				values.put("_favourite", "1");
				contactDetails.favourite = true;
				((ImageView)findViewById(R.id.imgFav)).setImageResource(R.drawable.star);
			}
			RalriRio.sqLiteDatabase.update("tbl_contacts", values, "_id = "+contactDetails.contactId, null);
			Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();
		}

	}


	
	/**
	 * When the emergency toggle's tag is "1", the priority and number are handed to
	 * PriorityMessageActivity. Otherwise the number is dialed straight away at that priority.
	 */
	private void moveToProrityActivity(int callPriority,String number) {
		if(findViewById(R.id.btnShowEmergencyWindow).getTag().toString().equalsIgnoreCase("1")){
			Intent intent = new Intent(CallLogDetailsActivity.this,PriorityMessageActivity.class);
			intent.putExtra(Constants.TAG_PRIORITY, callPriority);
			intent.putExtra(Constants.TAG_NUMBER, number);
			startActivity(intent);
			
		}else{
			DialHelper.dialNumber(CallLogDetailsActivity.this, number,callPriority);
		}
		
	}
/**
 * Opens the default SMS composer addressed to the number, with no body.
 */
public void showMessageCompose(String number) {
	Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", number, null));
	startActivity(smsIntent);
}
	
	/**
	 * Opens ContactDetailsActivity on its "message" tab, but only while AppState still holds a
	 * contact.
	 */
	public void moveToContactDetails(){
		if(AppState.getInstance().getContactDetails() != null){
			Intent intent = new Intent(this,ContactDetailsActivity.class);
			intent.putExtra(Constants.CONTACT__DETAIL_TAB, "message");
			startActivity(intent);
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);

		}
	}
	/**
	 * Builds a list dialog whose item taps go to the given listener. The Cancel button only closes
	 * the dialog, since AlertDialog buttons dismiss it by themselves.
	 */
	private AlertDialog createDialog(String title, CharSequence[] items, DialogInterface.OnClickListener positiveActionListener, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);

        builder.setItems(items, positiveActionListener);
        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return builder.create();
    }
	/**
	 * Looks up the device owner's contact by the SIM line number and returns its lookup key.
	 */
	public String getOwnerLookupKey() {
		ContactDetails details = ContactsHelper.getInstance(this).getContactDetail(getOwnerPhoneNumber());
		return details.lookUpKey;
	}

	/**
	 * TelephonyManager.getLine1Number can return null or an empty string when the SIM does not
	 * expose the number.
	 */
	protected String getOwnerPhoneNumber() {
		TelephonyManager tMgr = (TelephonyManager)
				this.getSystemService(Context.TELEPHONY_SERVICE);
		return tMgr.getLine1Number();

	}
	/**
	 * Returns the current contact's lookup key, or an empty string when it has none.
	 */
	public String getReceiverLookUpKey() {
		String key = "";
		if(contactDetails.lookUpKey!=null){
			key = contactDetails.lookUpKey;
		}
		return key;
	}
	/**
	 * Finds the first number that contains the current call-log number or is contained by it, and
	 * swaps it to index 0. Example: with the log number 5550100 and entries [5551234, +15550100],
	 * index 1 matches and the swap puts +15550100 first. A match at 0, or no match, leaves the
	 * order alone. The list is changed in place and returned.
	 */
	private ArrayList<ContactDetails> getSortedContactDetailsList(ArrayList<ContactDetails> detailsList) {
		int posititon =0;
		CallLogData data = AppState.getInstance().getCallLogData();
		for (int i = 0; i < detailsList.size(); i++) {
			if(detailsList.get(i).contactDataField.contains(data.number)||data.number.contains(detailsList.get(i).contactDataField)){
				posititon=i;
				break;
			}

		}

		// move the number of the current call log entry to the top
		if(posititon>0){
			Collections.swap(detailsList, 0, posititon);
		}
		return detailsList;
	}


	/**
	 * Kept as a field so OnInAppPurchaseFinished can dismiss the paywall that
	 * showInAppPurchaseDialog opened.
	 */
	private InAppPurchaseDialog dialog;


	
	/**
	 * Returns true after showing a full-screen purchase dialog when the free trial has expired.
	 * Callers treat true as "skip the action". PreferenceHelper is set up first in case nothing
	 * earlier did it.
	 */
	private boolean showInAppPurchaseDialog(){
		if(!PreferenceHelper.isInitialised()){
			PreferenceHelper.initialise(this);
		}
		boolean value = false;
		if(InAppHelper.getInstance().isFreeTrialExpired()){
			dialog = new InAppPurchaseDialog(this, this);
			WindowManager.LayoutParams WMLP = dialog.getWindow().getAttributes();
			dialog.getWindow().setAttributes(WMLP);
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
			dialog.show();
			value = true;
		}
		return value;

	}


	/**
	 * Closes the paywall whether or not the purchase succeeded, and only if it is still showing.
	 */
	@Override
	public void OnInAppPurchaseFinished(boolean isSuccess) {
		if(dialog!=null&&dialog.isShowing()){
			dialog.dismiss();
		}

	}

	/**
	 * Starts the purchase flow from this activity, and the result comes back through
	 * onActivityResult.
	 */
	@Override
	public void onInAppPurchaseClicked() {
		InAppHelper.getInstance().startPurchase(this);

	}
	/**
	 * mHelper gets the first chance at the result. super sees it only when mHelper does not handle
	 * it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper != null) {
			Log.d("test", "onActivityResult");
			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		isFinishing();

	}

}
