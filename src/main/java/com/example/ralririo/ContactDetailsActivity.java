/*
 * Shows one contact's details screen, taken from AppState, with two sections. An "About" section
 * lists the contact's phone, email and IM rows, with per-number buttons to call at a priority,
 * text or share. A "Messages" section loads the stored SMS thread for one number and sends new
 * prioritised texts. onResume and onNewIntent rebuild everything through refreshData.
 * setAboutMeData refills contactNumList and addressToFetchMessage, which setMessageData,
 * GetMessageTask and sendSms then read, so the About data must be built before a thread is loaded
 * or a text sent. Favourite, edit, call and share actions are first gated by
 * showInAppPurchaseDialog.
 */
package com.example.ralririo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.ralririo.adapters.MessageThreadAdapter;
import com.ralririo.app.AppState;
import com.ralririo.app.RalriRio;
import com.ralririo.common.ContactsHelper;
import com.ralririo.common.DialHelper;
import com.ralririo.common.InAppActivity;
import com.ralririo.common.InAppHelper;
import com.ralririo.common.InAppHelper.InAppPurchaseCallback;
import com.ralririo.common.MessageHelper;
import com.ralririo.common.PreferenceHelper;
import com.ralririo.constants.Constants;
import com.ralririo.data.ContactBaseData;
import com.ralririo.data.ContactDetails;
import com.ralririo.data.MessageData;
import com.ralririo.db.access.ContactBaseDataAccess;
import com.ralririo.db.access.MessageDataAccess;
import com.ralririo.util.ImageLoader;
import com.ralririo.util.Utility;
import com.example.ralririo.InAppPurchaseDialog.InAppPurchaseClick;
import com.vips.ralririo.R;

import java.util.ArrayList;
import java.util.List;

public class ContactDetailsActivity extends InAppActivity implements
		OnClickListener, InAppPurchaseCallback, InAppPurchaseClick {

	/**
	 * Intent extra keys declared for messaging; none of them is read or written anywhere in this
	 * class.
	 */
	public static final String MSG_PHONE_NUMBER = "smartcomm.msg.number";
	public static final String MSG_THREAD_ID = "smartcomm.msg.threadid";
	public static final String MSG_CONTACT_ID = "smartcomm.msg.contactid";
	public static final String MSG_NAME = "smartcomm.msg.name";
	/**
	 * Message priority codes used by setPriority and currentPriorityIndex; PR_NORMAL means no
	 * priority is selected. They are separate from the 1 to 6 action codes that
	 * setDialButtonListener stores on the call buttons.
	 */
	public static final int PR_NORMAL = -1;
	public static final int PR_EMERGENCY = 101;
	public static final int PR_URGENT = 102;
	public static final int PR_IMPORTANT = 103;
	/**
	 * Broadcast action carried by sentIntent and handed to MessageHelper.sendMessage, so
	 * mBroadCastReceiver gets the SMS send result.
	 */
	public static final String INTENT_MSG_SENT = "smartcomm.msg.sent";
	public static final String INTENT_MSG_TEXT = "smartcomm.msg.text";
	public static final String INTENT_MSG_MODE = "smartcomm.msg.edit_mode";

	private TextView txtAbout, txtMessages;
	private LayoutInflater inflater;
	private ScrollView svContactDetails;
	private ImageView ivContactImage;
	private ListView lvMessageThread;
	private TextView tvError;
	private EditText etSendMessage;
	private ImageView btSend;
	private ImageView btPriEmer, btPriUrg, btPriImp;
	private View sendMessageProgress;
	private TextView txtContactName;
	/**
	 * Holds one of the PR_ codes. Before clearPriority first runs it is the int default 0, which
	 * matches no code, so the first tap on any priority button selects it.
	 */
	private int currentPriorityIndex;
	/**
	 * Built once in initialization and passed to every sendSms call as the SMS sent-status intent.
	 */
	private PendingIntent sentIntent;
	private MessageThreadAdapter mListAdapter;
	private AlertDialog mShareContactDialog;
	/**
	 * The order must match shareContactListener: index 0 shares by email and index 1 by SMS.
	 */
	private CharSequence[] itemShareContact = { "Email", "Message" };
	/**
	 * The row being shared. It is written by every ContactClick constructor and overwritten from
	 * the share button's tag on each share click.
	 */
	private ContactDetails detailsToCall;
	private AlertDialog mContactNumberDialog;
	private GetMessageTask getMessageTask;
	/**
	 * Phone numbers of the shown contact in the order their rows were built. The number picker's
	 * item index maps straight into this list.
	 */
	private ArrayList<String> contactNumList = new ArrayList<String>();
	private ContactDetails contactDetails;
	private String message = "";
	private String currentPriority = "";

	/**
	 * Number whose SMS thread is loaded and to which sendSms sends. setAboutMeData resets it to
	 * "", each phone row overwrites it so the last row wins, and the picker sets it when the
	 * contact has several numbers.
	 */
	private String addressToFetchMessage = "";
	private LinearLayout llMessage;
	// For data show on drop down
	private TextView tvLastCallTime, tvLastMsgTime;
	private ImageView ivLastCallPriority, ivLastCallStatus,
			ivLastMessagePrority;
	private ViewFlipper viewFlipper;
	private List<MessageData> messageList = null;
	private String selectedTab = "";

	// Time Constants
	private final static long QUARTER_MILLI_SEC = 7884000000L;
	/**
	 * The quarter constant above is 91.25 days (7,884,000,000 ms) and this year constant is 365.25
	 * days. The week and month constants are plain 7 and 30 day products, computed in long because
	 * of the L suffix.
	 */
	private final static long YEAR_MILLI_SEC = 31557600000L;
	private final static long MONTH_MILLI_SEC = 30 * 24 * 60 * 60 * 1000L;
	private final static long WEEK_MILLI_SEC = 7 * 24 * 60 * 60 * 1000L;

	/**
	 * Last purchase dialog shown by showInAppPurchaseDialog, kept so OnInAppPurchaseFinished can
	 * dismiss it.
	 */
	private InAppPurchaseDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_contact_details);

		// A missing extra becomes "", so refreshData can call selectedTab.length() without a null
		// check. A non-empty value means the screen also opens the Messages section.
		if (getIntent().getExtras() != null) {
			selectedTab = getIntent().getExtras().getString(Constants.CONTACT__DETAIL_TAB);
			if (selectedTab == null) {
				selectedTab = "";
			}
		}

		initialization();

	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshData();
	}

	/**
	 * Runs on every resume and new intent. It re-reads the contact from AppState and finishes the
	 * activity when there is none, so every later step can assume contactDetails is non-null.
	 * setAboutMeData always runs first because setMessageData depends on the contactNumList and
	 * addressToFetchMessage it fills.
	 */
	private void refreshData() {
		contactDetails = AppState.getInstance().getContactDetails();
		setContactBasicInfo();

		if (contactDetails != null) {
			if (selectedTab.length() > 0) {
				setAboutMeData();
				setMessageData();
			} else {
				setAboutMeData();
			}
			setContactName();
		} else {
			finish();
		}
	}

	/**
	 * selectedTab is read only in onCreate, so this refresh does not look at the new intent's
	 * extras.
	 */
	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		refreshData();
	}

	/**
	 * Replaces the text that setContactBasicInfo put in txtContactName with the contactName of the
	 * first tbl_contacts row matching the id. If no row matches, the earlier text stays.
	 */
	private void setContactName() {

		if (contactDetails != null) {
			int contactId = contactDetails.contactId;
			ContactBaseDataAccess access = new ContactBaseDataAccess(this);
			ArrayList<ContactBaseData> list = (ArrayList<ContactBaseData>) access
					.select("_id = " + contactId, null);
			if (list != null && list.size() > 0) {
				txtContactName.setText(list.get(0).contactName);
			}
		}

	}

	/**
	 * Order matters. setContactUsedStatus writes "Today"-style times first, then
	 * setLastCallPriority and setLastMessagePriority rewrite the same two time TextViews with full
	 * dates.
	 */
	private void setContactBasicInfo() {

		if (contactDetails != null) {
			txtContactName.setText(contactDetails.contactDataField);
			ImageLoader.context = this;
			ImageLoader.loadToView(contactDetails.lookUpKey, ivContactImage);
			setContactUsedStatus();
			setLastCallPriority();
			setLastMessagePriority();
			setFavIcon();
		}
	}

	/**
	 * Only switches the star on. When the contact is not a favourite the icon keeps whatever image
	 * it already had.
	 */
	private void setFavIcon() {

		if (contactDetails.favourite) {
			((ImageView) findViewById(R.id.imgFav))
					.setImageResource(R.drawable.star);
		}
	}

	/**
	 * A lastMsgTime of 0 or less leaves the time text unchanged. The date goes on the first line
	 * (abbreviated month with year) and the clock time on the second.
	 */
	private void setLastMessagePriority() {

		if (contactDetails.lastMsgTime > 0) {

			String date = DateUtils.formatDateTime(this,
					contactDetails.lastMsgTime, DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_SHOW_YEAR
							| DateUtils.FORMAT_ABBREV_MONTH);
			CharSequence time = DateUtils
					.formatDateTime(this, contactDetails.lastMsgTime,
							DateUtils.FORMAT_SHOW_TIME);
			tvLastMsgTime.setText(date + "\n" + time);
		}

		// Any priority value outside the four known ones falls back to the casual icon.
		switch (contactDetails.lastMsgPriority) {

			case Constants.Priority.CASUAL:
				ivLastMessagePrority
						.setImageResource(R.drawable.message_casual);
				break;
			case Constants.Priority.EMERGENCY:
				ivLastMessagePrority
						.setImageResource(R.drawable.message_emergency);
				break;
			case Constants.Priority.URGENT:
				ivLastMessagePrority
						.setImageResource(R.drawable.message_urgent);
				break;
			case Constants.Priority.IMPORTANT:
				ivLastMessagePrority
						.setImageResource(R.drawable.message_important);
				break;

			default:
				ivLastMessagePrority
						.setImageResource(R.drawable.message_casual);
				break;
		}

	}

	/**
	 * Same layout as setLastMessagePriority but for the last call, with call_ icons and casual as
	 * the fallback.
	 */
	private void setLastCallPriority() {

		if (contactDetails.lastCallTime > 0) {
			CharSequence time = DateUtils.formatDateTime(this,
					contactDetails.lastCallTime, DateUtils.FORMAT_SHOW_TIME);
			String date = DateUtils
					.formatDateTime(this, contactDetails.lastCallTime,
							DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_SHOW_YEAR
									| DateUtils.FORMAT_ABBREV_MONTH);
			tvLastCallTime.setText(date + "\n" + time);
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
	 * Colours the status icon by how long ago the latest call or message happened, and fills the
	 * two time texts using "Today" for same-day events.
	 */
	private void setContactUsedStatus() {

		// Takes the later of the two timestamps. If both are 0 the contact counts as never used
		// and gets the red icon.
		long lastContactTime = (contactDetails.lastCallTime > contactDetails.lastMsgTime) ? contactDetails.lastCallTime
				: contactDetails.lastMsgTime;
		if (lastContactTime > 0) {

			long diffTime = System.currentTimeMillis() - lastContactTime;

			// Example: a last contact 10 days ago gives 864,000,000 ms. That is not under a week
			// (604,800,000) but is under a month (2,592,000,000), so the icon is yellow_month.
			// Anything from a quarter onward, including past a year, gets red_qurter.
			if (diffTime < WEEK_MILLI_SEC) {
				ivLastCallStatus.setImageResource(R.drawable.green_week);
			} else if (diffTime < MONTH_MILLI_SEC) {
				ivLastCallStatus.setImageResource(R.drawable.yellow_month);
			} else if (diffTime < QUARTER_MILLI_SEC) {
				ivLastCallStatus.setImageResource(R.drawable.orange_qurter);
			} else if (diffTime < YEAR_MILLI_SEC) {
				ivLastCallStatus.setImageResource(R.drawable.red_qurter);
			} else {
				ivLastCallStatus.setImageResource(R.drawable.red_qurter);
			}

		} else {
			// Red for unused/old status
			ivLastCallStatus.setImageResource(R.drawable.red_qurter);
		}

		// Show time and date

		if (contactDetails.lastCallTime > 0) {
			// Each timestamp is formatted only when positive, so a missing call or message leaves
			// its TextView as it was.
			CharSequence time = DateUtils.formatDateTime(this,
					contactDetails.lastCallTime, DateUtils.FORMAT_SHOW_TIME);

			String date = null;
			// A same-day event shows "Today" instead of the full date above the clock time.
			if (DateUtils.isToday(contactDetails.lastCallTime)) {
				date = "Today";
			} else {
				date = DateUtils
						.formatDateTime(this, contactDetails.lastCallTime,
								DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_SHOW_YEAR
										| DateUtils.FORMAT_ABBREV_MONTH);
			}
			tvLastCallTime.setText(date + "\n" + time.toString());
		}

		if (contactDetails.lastMsgTime > 0) {
			CharSequence time = DateUtils.formatDateTime(this,
					contactDetails.lastMsgTime, DateUtils.FORMAT_SHOW_TIME);

			String date = null;

			if (DateUtils.isToday(contactDetails.lastMsgTime)) {
				date = "Today";
			} else {
				date = DateUtils
						.formatDateTime(this, contactDetails.lastMsgTime,
								DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_SHOW_YEAR
										| DateUtils.FORMAT_ABBREV_MONTH);
			}

			tvLastMsgTime.setText(date + "\n" + time.toString());
		}

	}

	/**
	 * Only finds views and wires listeners. The activity itself handles clicks for the tabs, back,
	 * favourite, edit, send, the priority buttons, the flipper arrows and the emergency toggle,
	 * all dispatched in onClick. No data is loaded here; refreshData does that on resume.
	 */
	private void initialization() {
		contactDetails = AppState.getInstance().getContactDetails();

		ivContactImage = (ImageView) findViewById(R.id.imgContact);
		ivLastCallPriority = (ImageView) findViewById(R.id.ivLastCallPriority);
		ivLastCallStatus = (ImageView) findViewById(R.id.ivStatus);
		ivLastMessagePrority = (ImageView) findViewById(R.id.ivLastMessagePriority);

		txtAbout = (TextView) findViewById(R.id.txtAbout);
		txtMessages = (TextView) findViewById(R.id.txtMessage);

		tvLastCallTime = (TextView) findViewById(R.id.tvLastCallTime);
		tvLastMsgTime = (TextView) findViewById(R.id.tvLastMessageTime);

		txtContactName = (TextView) findViewById(R.id.txtContactName);

		findViewById(R.id.imgBack).setOnClickListener(this);
		findViewById(R.id.llBack).setOnClickListener(this);

		findViewById(R.id.imgFav).setOnClickListener(this);
		findViewById(R.id.imgEdit).setOnClickListener(this);
		txtAbout.setOnClickListener(this);
		txtMessages.setOnClickListener(this);

		inflater = getLayoutInflater();
		svContactDetails = (ScrollView) findViewById(R.id.svContactDetails);
		llMessage = (LinearLayout) findViewById(R.id.llMessage);
		lvMessageThread = (ListView) findViewById(R.id.lv_msg_thread_list);
		etSendMessage = (EditText) findViewById(R.id.et_msg_entry);
		btSend = (ImageView) findViewById(R.id.bt_msg_send);
		tvError = (TextView) findViewById(R.id.tv_msg_error);
		sendMessageProgress = findViewById(R.id.progressBar1);

		btPriEmer = (ImageView) findViewById(R.id.bt_pr_left);
		btPriUrg = (ImageView) findViewById(R.id.bt_pr_center);
		btPriImp = (ImageView) findViewById(R.id.bt_pr_right);

		btPriEmer.setOnClickListener(this);
		btPriUrg.setOnClickListener(this);
		btPriImp.setOnClickListener(this);
		btSend.setOnClickListener(this);

		// Request code 0 and flags 0 mean repeated calls return the same broadcast PendingIntent
		// for this action.
		sentIntent = PendingIntent.getBroadcast(this, 0, new Intent(
				INTENT_MSG_SENT), 0);

		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipperPhone);
		findViewById(R.id.ivUp).setOnClickListener(this);
		findViewById(R.id.ivDown).setOnClickListener(this);

		// The toggle's current state lives in its view tag as "0" or "1". onClick flips it and
		// moveToProrityActivity reads it.
		findViewById(R.id.btnShowEmergencyWindow).setOnClickListener(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Fills the view flipper with one page per phone row, each carrying the call, message and
	 * share buttons. Arrows are hidden when there is at most one page to flip through.
	 */
	private void setPhoneData() {

		findViewById(R.id.lnPhoneContainer).setVisibility(View.VISIBLE);
		ArrayList<ContactDetails> detailsList = (ArrayList<ContactDetails>) ContactsHelper
				.getInstance(this)
				.getContactByMimeTypeAndId(
						Phone.CONTENT_ITEM_TYPE,
						contactDetails.contactId);
		if (detailsList != null && detailsList.size() > 0) {

			// The loop variable shadows the contactDetails field, so inside this loop and its
			// listeners the name means the phone row, not the shown contact.
			for (final ContactDetails contactDetails : detailsList) {

				View dataView = inflater.inflate(
						R.layout.layout_item_calllog_data, null);
				View callPriorityView = inflater.inflate(
						R.layout.contact_details_call_items, null);

				((TextView) dataView.findViewById(R.id.tvDataType))
						.setText(getDataTypeName(contactDetails));
				((TextView) dataView.findViewById(R.id.tvData))
						.setText(contactDetails.contactDataField);

				setContactDataTypeIMage(
						(ImageView) dataView.findViewById(R.id.ivContactDataType),
						contactDetails.contactMimeType);
				// Tapping the row opens an email only for email rows, so it does nothing for phone
				// rows.
				dataView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (contactDetails.contactMimeType
								.equalsIgnoreCase(Email.CONTENT_ITEM_TYPE)) {
							sendMail(contactDetails.contactDataField);
						}

					}
				});

				// Phone rows get the priority button strip appended, and the bottom ruler is
				// hidden. Each number is also recorded for the message picker and becomes the
				// default thread address.
				if (contactDetails.contactMimeType
						.equalsIgnoreCase(Phone.CONTENT_ITEM_TYPE)) {
					((LinearLayout) dataView
							.findViewById(R.id.llContactDataParent))
							.addView(callPriorityView);
					dataView.findViewById(R.id.rulerBottom)
							.setVisibility(View.GONE);
					// Setting call priority button listener
					setDialButtonListener(callPriorityView, contactDetails);

					contactNumList.add(contactDetails.contactDataField);
					addressToFetchMessage = contactDetails.contactDataField;
				}
				viewFlipper.addView(dataView);

			}

		}

		// getChildCount counts everything added in this and earlier calls. setAboutMeData clears
		// the flipper first, so this counts only the current contact's numbers.
		if (viewFlipper.getChildCount() <= 1) {
			findViewById(R.id.ivUp).setVisibility(View.GONE);
			findViewById(R.id.ivDown).setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds the About section from the local tables and resets all per-number state. It lists
	 * distinct data kinds except name and postal address, puts phone numbers in the flipper
	 * through setPhoneData, and puts every other kind under a header in the content container.
	 */
	private void setAboutMeData() {

		findViewById(R.id.llBasicInfo).setVisibility(View.VISIBLE);
		findViewById(R.id.lnPhoneContainer).setVisibility(View.VISIBLE);
		txtAbout.setBackgroundColor(getResources().getColor(
				R.color.contact_details_section_selected));
		txtMessages.setBackgroundColor(getResources().getColor(
				R.color.transparent));
		llMessage.setVisibility(View.GONE);
		svContactDetails.setVisibility(View.VISIBLE);

		// The contact id is an int concatenated into the SQL. Joining tbl_contacts means only data
		// rows whose contact exists in tbl_contacts count.
		String sqlQuery = "select  distinct  b._mime_type"
				+ " from tbl_contacts"
				+ "  a inner join tbl_contact_data"
				+ " b on a._id = b._contact_id"
				+ " where b._contact_id = "
				+ contactDetails.contactId
				+ " and b._mime_type <> 'vnd.android.cursor.item/name'"
				+ " and b._mime_type <> 'vnd.android.cursor.item/postal-address_v2'";

		ArrayList<String> mimeTypeList = getMimeTypeList(sqlQuery);
		LinearLayout llAboutMeContainer = (LinearLayout) findViewById(R.id.llContactDetailsContent);
		// Clears views and state before rebuilding. Without this, repeated resumes would duplicate
		// rows and numbers. Setting mContactNumberDialog to null forces the picker to be rebuilt
		// with the new number list.
		llAboutMeContainer.removeAllViews();
		viewFlipper.removeAllViews();
		contactNumList = new ArrayList<String>();
		mContactNumberDialog = null;
		addressToFetchMessage = "";
		// With no data kinds at all, setPhoneData is skipped, so the flipper and contactNumList
		// stay empty and addressToFetchMessage stays "".
		if (mimeTypeList != null && mimeTypeList.size() > 0) {
			setPhoneData();
			for (String data : mimeTypeList) {

				// Instead of showing phone number in drop down showing header
				// like phone/email/im/sms etc..
				// Will show phone numbers in drop down only
				if (!data.equalsIgnoreCase(Phone.CONTENT_ITEM_TYPE)) {
					// Phone kinds are skipped here because setPhoneData already put those numbers
					// in the flipper; email, IM and other kinds each get a header from
					// getMimeTypeName.
					ArrayList<ContactDetails> detailsList = (ArrayList<ContactDetails>) ContactsHelper
							.getInstance(this).getContactByMimeTypeAndId(data,
									contactDetails.contactId);
					if (detailsList != null && detailsList.size() > 0) {
						View headerView = inflater.inflate(
								R.layout.layout_item_contact_data_header, null);
						((TextView) headerView
								.findViewById(R.id.tvContactDataHeader))
								.setText(getMimeTypeName(data));
						llAboutMeContainer.addView(headerView);
						for (final ContactDetails contactDetails : detailsList) {

							// One view for texting, sharing contact, SMSing
							// item
							View dataView = inflater.inflate(
									R.layout.layout_item_calllog_data, null);
							View callPriorityView = inflater.inflate(
									R.layout.contact_details_call_items, null);

							((TextView) dataView.findViewById(R.id.tvDataType))
									.setText(getDataTypeName(contactDetails));
							((TextView) dataView.findViewById(R.id.tvData))
									.setText(contactDetails.contactDataField);
							((TextView) dataView.findViewById(R.id.tvData))
									.setSelected(true);
							setContactDataTypeIMage(
									(ImageView) dataView
											.findViewById(R.id.ivContactDataType),
									contactDetails.contactMimeType);

							dataView.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									if (contactDetails.contactMimeType
											.equalsIgnoreCase(Email.CONTENT_ITEM_TYPE)) {
										sendMail(contactDetails.contactDataField);
									}

								}
							});

							if (contactDetails.contactMimeType
									.equalsIgnoreCase(Phone.CONTENT_ITEM_TYPE)) {
								((LinearLayout) dataView
										.findViewById(R.id.llContactDataParent))
										.addView(callPriorityView);
								// Setting call priority button listener
								setDialButtonListener(callPriorityView,
										contactDetails);
								contactNumList
										.add(contactDetails.contactDataField);
								addressToFetchMessage = contactDetails.contactDataField;
							}
							llAboutMeContainer.addView(dataView);
						}
					}
				}
			}
		}

	}

	/**
	 * Tags each button in the strip with two keyed values. R.id.accountIcon holds an action code
	 * (1 casual, 2 emergency, 3 urgent, 4 important, 5 message, 6 share) and R.id.action_bar holds
	 * the number. Those ids serve only as tag keys. The share button also carries the row itself
	 * as its plain tag.
	 */
	private void setDialButtonListener(View callPriorityView,
			ContactDetails contactDetails) {

		// One listener serves all six buttons of a row; ContactClick tells them apart by the
		// action code tag.
		ContactClick click = new ContactClick(contactDetails);

		(callPriorityView.findViewById(R.id.btnShare)).setTag(R.id.accountIcon,
				6);
		(callPriorityView.findViewById(R.id.btnShare)).setTag(R.id.action_bar,
				contactDetails.contactDataField);
		(callPriorityView.findViewById(R.id.btnShare)).setTag(contactDetails);
		(callPriorityView.findViewById(R.id.btnShare)).setOnClickListener(click);

		(callPriorityView.findViewById(R.id.btnCasual)).setTag(
				R.id.accountIcon, 1);
		(callPriorityView.findViewById(R.id.btnCasual)).setTag(
				R.id.action_bar, contactDetails.contactDataField);
		(callPriorityView.findViewById(R.id.btnCasual))
				.setOnClickListener(click);

		(callPriorityView.findViewById(R.id.btnEmergency)).setTag(
				R.id.accountIcon, 2);
		(callPriorityView.findViewById(R.id.btnEmergency)).setTag(
				R.id.action_bar, contactDetails.contactDataField);
		(callPriorityView.findViewById(R.id.btnEmergency))
				.setOnClickListener(click);

		(callPriorityView.findViewById(R.id.btnUrgent)).setTag(
				R.id.accountIcon, 3);
		(callPriorityView.findViewById(R.id.btnUrgent)).setTag(
				R.id.action_bar, contactDetails.contactDataField);
		(callPriorityView.findViewById(R.id.btnUrgent))
				.setOnClickListener(click);

		(callPriorityView.findViewById(R.id.btnImportant)).setTag(
				R.id.accountIcon, 4);
		(callPriorityView.findViewById(R.id.btnImportant)).setTag(
				R.id.action_bar, contactDetails.contactDataField);
		(callPriorityView.findViewById(R.id.btnImportant))
				.setOnClickListener(click);

		(callPriorityView.findViewById(R.id.btnMessage)).setTag(
				R.id.accountIcon, 5);
		(callPriorityView.findViewById(R.id.btnMessage)).setTag(
				R.id.action_bar, contactDetails.contactDataField);
		(callPriorityView.findViewById(R.id.btnMessage))
				.setOnClickListener(click);

	}

	/**
	 * Opens a chooser for a mailto intent addressed to the given address, with an empty subject.
	 */
	protected void sendMail(String address) {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				"mailto", address, null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
		startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}

	/**
	 * Runs the query on the shared RalriRio database and collects column 0 of each row. It returns
	 * an empty list, never null, when there are no rows, and closes the cursor either way.
	 */
	private ArrayList<String> getMimeTypeList(String sqlQuery) {

		ArrayList<String> list = new ArrayList<String>();
		Cursor c = RalriRio.sqLiteDatabase.rawQuery(sqlQuery, null);
		if (c != null && c.getCount() > 0) {
			for (; c.moveToNext();) {
				list.add(c.getString(0));
			}
		}
		if (c != null) {
			c.close();
		}

		return list;
	}

	/**
	 * Header label for a data kind. Anything other than phone, email or IM gets an empty header.
	 */
	private String getMimeTypeName(String type) {
		if (type.equalsIgnoreCase(Phone.CONTENT_ITEM_TYPE)) {
			return "Phone";
		} else if (type.equalsIgnoreCase(Email.CONTENT_ITEM_TYPE)) {
			return "Email";
		} else if (type.equalsIgnoreCase(Im.CONTENT_ITEM_TYPE)) {
			return "IM";
		}
		return "";
	}

	/**
	 * Turns the row's numeric type into a label using the platform's per-kind label tables, with
	 * undefinedTypeLabel as the fallback label. Rows of other kinds become "Other".
	 */
	private String getDataTypeName(ContactDetails contactDetails) {
		String dataType;
		// Parsed before the kind is checked, so every row, even an "Other" one, needs a numeric
		// contactFieldType or Integer.parseInt throws NumberFormatException.
		int phoneType = Integer.parseInt(contactDetails.contactFieldType);
		if (contactDetails.contactMimeType
				.equalsIgnoreCase(Phone.CONTENT_ITEM_TYPE)) {
			dataType = Phone.getTypeLabel(getResources(), phoneType,
					getString(R.string.undefinedTypeLabel)).toString();
		} else if (contactDetails.contactMimeType
				.equalsIgnoreCase(Email.CONTENT_ITEM_TYPE)) {
			dataType = Email.getTypeLabel(getResources(), phoneType,
					getString(R.string.undefinedTypeLabel)).toString();
		} else if (contactDetails.contactMimeType
				.equalsIgnoreCase(Im.CONTENT_ITEM_TYPE)) {
			dataType = Im.getTypeLabel(getResources(), phoneType,
					getString(R.string.undefinedTypeLabel)).toString();
		} else {
			dataType = "Other";
		}

		return dataType;
	}

	/**
	 * Only email rows get a specific icon; other rows keep the layout's default image.
	 */
	private void setContactDataTypeIMage(ImageView imageView, String type) {

		if (type.equalsIgnoreCase(Email.CONTENT_ITEM_TYPE)) {
			imageView.setImageResource(R.drawable.email_icon_detail);
		}
	}

	/**
	 * super.onBackPressed already finishes the activity; moveBack adds the InAppHelper reset and
	 * the slide-out animation.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		moveBack();
	}

	/**
	 * Views from the layout are matched by identity against findViewById, and the send and
	 * priority buttons by id. A click on any other view, including the strips handled by
	 * ContactClick, falls through with no effect.
	 */
	@Override
	public void onClick(View v) {
		if (v == findViewById(R.id.imgBack)
				|| v == findViewById(R.id.llBack)) {
			moveBack();
		} else if (v == txtAbout) {
			setAboutMeData();
		} else if (v == txtMessages) {
			setMessageData();
		} else if (v.getId() == R.id.bt_msg_send) {
			sendSms();
		} else if (v.getId() == R.id.bt_pr_left) {
			setPriority(PR_EMERGENCY, v);
		} else if (v.getId() == R.id.bt_pr_center) {
			setPriority(PR_URGENT, v);
		} else if (v.getId() == R.id.bt_pr_right) {
			setPriority(PR_IMPORTANT, v);
		} else if (v == findViewById(R.id.imgFav)) {
			addOrRemoveFav(contactDetails);
		} else if (v == findViewById(R.id.imgEdit)) {
			moveToEditContacts();
		} else if (v == findViewById(R.id.ivUp)) {
			viewFlipper.showNext();
		} else if (v == findViewById(R.id.ivDown)) {
			viewFlipper.showPrevious();
		} else if (v == findViewById(R.id.btnShowEmergencyWindow)) {

			// Expects the toggle to carry a tag from the start. "0" switches it on; any other
			// value switches it off and sets it to "0".
			if (v.getTag().toString().equalsIgnoreCase("0")) {
				((ImageView) findViewById(R.id.btnShowEmergencyWindow))
						.setImageResource(R.drawable.btn_on);
				v.setTag("1");
			} else {
				((ImageView) findViewById(R.id.btnShowEmergencyWindow))
						.setImageResource(R.drawable.btn_off);
				v.setTag("0");
			}

		}

	}

	/**
	 * When the free trial has expired this only shows the purchase dialog and changes nothing.
	 * Otherwise it flips the in-memory flag, writes "0" or "1" to _favourite in tbl_contacts,
	 * swaps the icon and shows a toast.
	 */
	public void addOrRemoveFav(ContactDetails contactDetails) {

		if (!showInAppPurchaseDialog()) {
			String toastMsg = "Contact added to favourites list.";
			ContentValues values = new ContentValues();
			if (contactDetails.favourite) {
				values.put("_favourite", "0");
				contactDetails.favourite = false;
				toastMsg = "Contact removed from favourites list.";
				((ImageView) findViewById(R.id.imgFav))
						.setImageResource(R.drawable.btn_selector_fav);
			} else {
				values.put("_favourite", "1");
				contactDetails.favourite = true;
				((ImageView) findViewById(R.id.imgFav))
						.setImageResource(R.drawable.star);
			}
			// Updates by contact id, so every tbl_contacts row with that _id gets the new
			// favourite value.
			RalriRio.sqLiteDatabase.update("tbl_contacts", values,
					"_id = " + contactDetails.contactId, null);

			Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();

		}

	}

	/**
	 * Resets the InAppHelper singleton before leaving, then finishes with a right-slide animation.
	 */
	protected void moveBack() {
		InAppHelper.getInstance().resetInstance();
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	public void moveToEditContacts() {

		if (!showInAppPurchaseDialog()) {
			Intent intent = new Intent(this, EditContactsActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_left_in,
					R.anim.slide_left_out);
		}

	}

	/**
	 * Hides the About parts, then loads a thread straight away or asks which number first. The
	 * message panel and tab colours switch only when the load ends in
	 * GetMessageTask.onPostExecute. With zero or one number it loads for addressToFetchMessage as
	 * setAboutMeData left it.
	 */
	private void setMessageData() {

		findViewById(R.id.llBasicInfo).setVisibility(View.GONE);
		findViewById(R.id.lnPhoneContainer).setVisibility(View.GONE);
		// The picker is built on first use and kept until setAboutMeData sets it back to null, so
		// it always lists the current contactNumList.
		if (contactNumList != null && contactNumList.size() > 1) {
			if (mContactNumberDialog == null) {
				// The dialog is built on first use and reused until the About tab is rebuilt.
				mContactNumberDialog = createContactNumberSelectDialog(
						"Select any contact number..", contactNumList,
						onContactNumberClick, this);
			}
			mContactNumberDialog.show();
		} else {
			fillThreadList();
		}

	}

	/**
	 * Called for the emergency, urgent and important buttons. With the emergency toggle on (tag
	 * "1") it opens PriorityMessageActivity with the priority and number; otherwise it dials at
	 * that priority through DialHelper.
	 */
	private void moveToProrityActivity(int callPriority, String number) {

		if (findViewById(R.id.btnShowEmergencyWindow).getTag().toString()
				.equalsIgnoreCase("1")) {
			Intent intent = new Intent(this, PriorityMessageActivity.class);
			intent.putExtra(Constants.TAG_PRIORITY, callPriority);
			intent.putExtra(Constants.TAG_NUMBER, number);
			startActivity(intent);
		} else {
			DialHelper.dialNumber(this, number, callPriority);
		}
	}

	/**
	 * Hands the number to the system SMS composer through an sms: SENDTO intent.
	 */
	public void showMessageCompose(String number) {

		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms",
				number, null));
		startActivity(intent);

	}

	/**
	 * Builds a list dialog from the numbers; the clicked index goes to positiveActionListener. The
	 * Cancel button only closes the dialog, which AlertDialog does on its own for button clicks.
	 */
	private AlertDialog createContactNumberSelectDialog(String title,
			ArrayList<String> list,
			DialogInterface.OnClickListener positiveActionListener,
			Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		CharSequence[] items = new CharSequence[list.size()];
		builder.setItems(list.toArray(items), positiveActionListener);
		builder.setNeutralButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		return builder.create();
	}

	/**
	 * Same as createContactNumberSelectDialog but takes the items as an array; used for the share
	 * dialog.
	 */
	private AlertDialog createDialog(String title, CharSequence[] items,
			DialogInterface.OnClickListener positiveActionListener,
			Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setItems(items, positiveActionListener);
		builder.setNeutralButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		return builder.create();
	}

	/**
	 * which indexes contactNumList in the order the rows were built. The chosen number becomes the
	 * thread and send address before the thread is loaded.
	 */
	private DialogInterface.OnClickListener onContactNumberClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			addressToFetchMessage = contactNumList.get(which);
			fillThreadList();
			dialog.dismiss();
		}
	};

	/**
	 * Loads the SMS thread for addressToFetchMessage off the UI thread, stores it in messageList,
	 * then on the UI thread switches to the Messages panel and shows the list or an empty message.
	 */
	class GetMessageTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			// Excludes type 3 rows and orders oldest first. The bound pattern wraps the result of
			// Utility.getLastNCharString in % on both sides, so any stored address containing it
			// matches.
			String query = "SELECT * FROM tbl_texts"
					+ " msg " + " where msg.type <> 3"
					+ " "
					+ " and address like ?"
					+ " order by date asc";

			Cursor cursorSmsLog = RalriRio.sqLiteDatabase.rawQuery(query,
					new String[] { "%"
							+ Utility.getLastNCharString(addressToFetchMessage, Constants.CONTACT_NUMBER_COMPARE_LENGTH)
							+ "%" });

			ArrayList<MessageData> smsList = new ArrayList<MessageData>();

			// moveToFirst returns false for an empty result, so no rows leaves smsList empty and
			// onPostExecute shows the empty message. Column indexes are looked up once, outside
			// the loop.
			if (cursorSmsLog != null && cursorSmsLog.moveToFirst()) {

				final int threadId = cursorSmsLog
						.getColumnIndex("thread_id");
				final int address = cursorSmsLog
						.getColumnIndex("address");
				final int person = cursorSmsLog
						.getColumnIndex("person");
				final int date = cursorSmsLog
						.getColumnIndex("date");
				final int protocol = cursorSmsLog
						.getColumnIndex("protocol");
				final int read = cursorSmsLog
						.getColumnIndex("read");
				final int status = cursorSmsLog
						.getColumnIndex("status");
				final int type = cursorSmsLog
						.getColumnIndex("type");
				final int replyPathPresent = cursorSmsLog
						.getColumnIndex("reply_path_present");
				final int subject = cursorSmsLog
						.getColumnIndex("subject");
				final int body = cursorSmsLog
						.getColumnIndex("body");
				final int service_center = cursorSmsLog
						.getColumnIndex("service_center");
				final int locked = cursorSmsLog
						.getColumnIndex("locked");
				final int error_code = cursorSmsLog
						.getColumnIndex("error_code");
				final int seen = cursorSmsLog
						.getColumnIndex("seen");
				final int deletable = cursorSmsLog
						.getColumnIndex("deletable");
				final int delivery_date = cursorSmsLog
						.getColumnIndex("delivery_date");
				final int msg_priority = cursorSmsLog
						.getColumnIndex("msg_priority");
				final int contact_id = cursorSmsLog
						.getColumnIndex("contact_id");
				do {
					MessageData item = new MessageData();

					item.threadId = cursorSmsLog.getInt(threadId);
					item.address = cursorSmsLog.getString(address);
					item.person = cursorSmsLog.getString(person);
					item.date = cursorSmsLog.getLong(date);
					item.msgPriority = cursorSmsLog.getInt(msg_priority);
					item.type = cursorSmsLog.getInt(type);
					item.body = cursorSmsLog.getString(body);
					item.contactId = cursorSmsLog.getInt(contact_id);

					smsList.add(item);
				} while (cursorSmsLog.moveToNext());
			}

			cursorSmsLog.close();
			// onPostExecute runs on the UI thread after doInBackground returns, so it sees this
			// assignment.
			messageList = smsList;
			return null;
		}

		/**
		 * Tab colours and panel visibility switch here rather than in setMessageData, so the
		 * Messages section appears only once data has been fetched.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			llMessage.setVisibility(View.VISIBLE);
			svContactDetails.setVisibility(View.GONE);
			txtMessages.setBackgroundColor(getResources().getColor(
					R.color.contact_details_section_selected));
			txtAbout.setBackgroundColor(getResources().getColor(
					R.color.transparent));
			if (messageList != null && messageList.size() > 0) {
				hideErrorView();
				mListAdapter = null;
				mListAdapter = new MessageThreadAdapter(
						ContactDetailsActivity.this, messageList);
				lvMessageThread.setAdapter(mListAdapter);
				mListAdapter.notifyDataSetChanged();
				// Selecting the position equal to the list size scrolls to the bottom, where the
				// newest message sits because the query orders by ascending date.
				lvMessageThread.setSelection(messageList.size());
			} else {
				showError("No data to display.");
			}

		}

	}

	/**
	 * A new task is created on each call because an AsyncTask instance can be executed only once.
	 */
	protected void fillThreadList() {

		getMessageTask = new GetMessageTask();
		getMessageTask.execute();
	}

	/**
	 * Handles the six buttons of one phone row strip, telling them apart by the action code under
	 * R.id.accountIcon and reading the number under R.id.action_bar.
	 */
	class ContactClick implements OnClickListener {

		/**
		 * Writes the activity-wide detailsToCall, so after setDialButtonListener runs for several
		 * rows it holds the last row built.
		 */
		public ContactClick(ContactDetails contactDetails) {
			detailsToCall = contactDetails;
		}

		@Override
		public void onClick(View v) {

			// Codes 1 to 4 place a call and require the trial not to have expired, 5 opens the SMS
			// composer without that check, and 6 shares the row.
			int tag = Integer.parseInt(v.getTag(R.id.accountIcon).toString());
			String number = v.getTag(R.id.action_bar).toString();
			if (tag >= 1 && tag <= 4) {

				if (!showInAppPurchaseDialog()) {

					// The call priority comes from the button's own plain tag, which
					// setDialButtonListener does not set for these four buttons. A value of 1
					// dials directly; any other value goes through moveToProrityActivity.
					int callPriority = Integer.parseInt(v.getTag().toString());
					if (callPriority != 1) { // Case for casual i.e no
												// priority
						moveToProrityActivity(callPriority, number);
					} else {
						DialHelper.dialNumber(ContactDetailsActivity.this,
								number, callPriority);
					}
					// The screen closes after placing a call unless the TAG_DON_NOT_SHOW_CALL_LOG
					// preference is true.
					if (!PreferenceHelper.getBooleanValue(Constants.TAG_DON_NOT_SHOW_CALL_LOG)) {
						finish();
					}

				}

			} else if (tag == 5) {

				// Messaging is not gated by the purchase check, unlike calling and sharing.
				showMessageCompose(number);

			} else if (tag == 6) {

				if (!showInAppPurchaseDialog()) {

					// Reassigned from the clicked button's tag so the share dialog uses this row
					// and not the last row built. The dialog is created once and reused.
					detailsToCall = (ContactDetails) v.getTag();
					if (mShareContactDialog == null) {
						mShareContactDialog = createDialog(
								"Share contact using..", itemShareContact,
								shareContactListener, ContactDetailsActivity.this);
					}
					mShareContactDialog.show();
				}

			}
		}
	}

	// Send SMS
	private void sendSms() {
		// The selected priority text goes on its own line above the typed text; with priority text
		// T and input "hi" the message is T + "\n" + "hi". With a priority chosen and no text, the
		// message is still non-empty and is sent.
		message = currentPriority;
		if (!TextUtils.isEmpty(message))
			message = message.concat("\n");
		message = message + etSendMessage.getText().toString();
		// message is kept in a field because mBroadCastReceiver saves it and derives its priority
		// after the send result arrives.
		if (message != null && message.length() > 0) {
			MessageHelper.sendMessage(this, addressToFetchMessage, message,
					mBroadCastReceiver, sentIntent, INTENT_MSG_SENT);
			sendMessageProgress.setVisibility(View.VISIBLE);
		}
	}

	// Broadcast for sms status after sending
	private BroadcastReceiver mBroadCastReceiver = new BroadcastReceiver() {

		// Handles the result for the last sendSms and then unregisters itself, so it acts on one
		// result per send.
		@Override
		public void onReceive(Context context, Intent intent) {
			sendMessageProgress.setVisibility(View.GONE);
			// Result codes other than these five hide the progress bar and unregister with no
			// toast.
			switch (getResultCode()) {

				// On success the message is saved and the contact's last message priority and time
				// are updated and persisted before message is cleared, because both steps read it.
				// The thread is then reloaded so the new text shows.
				case Activity.RESULT_OK:
					Toast.makeText(getBaseContext(), "SMS sent",
							Toast.LENGTH_SHORT).show();
					// Write SMS To TEXT SENT Table
					MessageHelper.saveSMSToDatabase(addressToFetchMessage,
							message, contactDetails.contactId,
							contactDetails.contactName,
							new MessageDataAccess(ContactDetailsActivity.this));

					// The priority is derived from the message text itself, which starts with the
					// chosen priority line when one was selected.
					contactDetails.lastMsgPriority = MessageHelper
							.getPriority(message);
					contactDetails.lastMsgTime = System.currentTimeMillis();
					ContactsHelper.getInstance(ContactDetailsActivity.this)
							.updateLastMessageTimeAndPriority(contactDetails);
					message = "";
					etSendMessage.setText("");
					Utility.hideKeyBoard(ContactDetailsActivity.this,
							getCurrentFocus());
					fillThreadList();
					clearPriority();
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					Toast.makeText(getBaseContext(), "SMS: Generic failure",
							Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Toast.makeText(getBaseContext(), "SMS: No service",
							Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					Toast.makeText(getBaseContext(), "SMS: Null PDU",
							Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					Toast.makeText(getBaseContext(), "SMS: Radio off",
							Toast.LENGTH_SHORT).show();
					break;
			}

			// Runs after every handled result, success or failure.
			unregisterReceiver(mBroadCastReceiver);
		}
	};

	/**
	 * Returns the composer to no priority after a successful send.
	 */
	private void clearPriority() {
		btPriEmer.setSelected(false);
		btPriImp.setSelected(false);
		btPriUrg.setSelected(false);
		currentPriority = "";
		currentPriorityIndex = PR_NORMAL;
	}

	// Set priority for message
	private void setPriority(int priorityIndex, View selectedView) {
		// Tapping the selected priority again turns it off. Any other tap selects that priority
		// alone, and its text comes from the tapped button's tag.
		if (currentPriorityIndex == priorityIndex) {
			currentPriorityIndex = PR_NORMAL;
			currentPriority = "";
			selectedView.setSelected(false);
		} else {
			currentPriorityIndex = priorityIndex;
			// The button's tag text becomes the first line of the next message in sendSms.
			currentPriority = selectedView.getTag().toString();
			switch (priorityIndex) {
				case PR_EMERGENCY:
					btPriEmer.setSelected(true);
					btPriImp.setSelected(false);
					btPriUrg.setSelected(false);
					break;
				case PR_URGENT:
					btPriEmer.setSelected(false);
					btPriImp.setSelected(false);
					btPriUrg.setSelected(true);
					break;
				case PR_IMPORTANT:
					btPriEmer.setSelected(false);
					btPriImp.setSelected(true);
					btPriUrg.setSelected(false);
					break;
			}
		}
	}

	/**
	 * Shows msg in place of the message list.
	 */
	private void showError(String msg) {
		lvMessageThread.setVisibility(View.GONE);
		tvError.setVisibility(View.VISIBLE);
		tvError.setText(msg);
	}

	/**
	 * Only acts when the error is visible, and then hides it with INVISIBLE, so it keeps its
	 * layout space.
	 */
	private void hideErrorView() {
		if (tvError.getVisibility() == View.VISIBLE) {
			tvError.setVisibility(View.INVISIBLE);
			lvMessageThread.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Index 0 sends the shared row by email through a chooser, and index 1 opens an SMS with the
	 * details as the body and exit_on_sent set. Both use detailsToCall as set by the share click,
	 * with an empty name when contactName is empty.
	 */
	private DialogInterface.OnClickListener shareContactListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {

			if (whichButton == 0) {
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
						Uri.fromParts("mailto", "", null));
				String name = TextUtils.isEmpty(detailsToCall.contactName) ? ""
						: detailsToCall.contactName;
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Contact Info:"
						+ name);
				emailIntent.putExtra(
						Intent.EXTRA_TEXT,
						"Contact Details of:" + name + "\n"
								+ detailsToCall.contactDataField);
				startActivity(Intent.createChooser(emailIntent, "Send email..."));
			} else if (whichButton == 1) {
				Intent smsIntent = new Intent(Intent.ACTION_SENDTO,
						Uri.fromParts("sms", "", null));
				String name = TextUtils.isEmpty(detailsToCall.contactName) ? ""
						: detailsToCall.contactName;

				smsIntent.putExtra("sms_body", "Contact Details of:" + name
						+ "\n" + detailsToCall.contactDataField);
				smsIntent.putExtra("exit_on_sent", true);
				startActivity(smsIntent);
			}
		}
	};

	/**
	 * Looks up the device's own number through ContactsHelper and returns that contact's lookup
	 * key.
	 */
	public String getOwnerLookupKey() {
		return ContactsHelper.getInstance(ContactDetailsActivity.this)
				.getContactDetail(getOwnerPhoneNumber()).lookUpKey;
	}

	/**
	 * Returns "" instead of null when the shown contact has no lookup key.
	 */
	public String getReceiverLookUpKey() {
		return (contactDetails.lookUpKey != null) ? contactDetails.lookUpKey
				: "";
	}

	/**
	 * Reads the device line number from TelephonyManager; the platform may return null or an empty
	 * string when it is unknown.
	 */
	protected String getOwnerPhoneNumber() {
		TelephonyManager tMgr = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tMgr.getLine1Number();
	}

	/**
	 * Returns true when the free trial has expired and a full-screen purchase dialog was shown;
	 * callers then skip their action. PreferenceHelper is initialised first if needed.
	 */
	private boolean showInAppPurchaseDialog() {

		if (!PreferenceHelper.isInitialised()) {
			PreferenceHelper.initialise(this);
		}

		boolean isShowDialog = false;
		// Each expired check creates and shows a new dialog and replaces the dialog field.
		if (InAppHelper.getInstance().isFreeTrialExpired()) {

			dialog = new InAppPurchaseDialog(ContactDetailsActivity.this, this);
			WindowManager.LayoutParams WMLP = dialog.getWindow()
					.getAttributes();
			dialog.getWindow().setAttributes(WMLP);
			dialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			dialog.show();

			isShowDialog = true;

		}

		return isShowDialog;
	}

	/**
	 * Dismisses the purchase dialog whether or not the purchase succeeded.
	 */
	@Override
	public void OnInAppPurchaseFinished(boolean isSuccess) {

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Starts the purchase flow through the InAppHelper singleton.
	 */
	@Override
	public void onInAppPurchaseClicked() {
		InAppHelper.getInstance().startPurchase(this);
	}

	/**
	 * Billing results are offered to mHelper first and reach super only when it does not handle
	 * them. When mHelper is null nothing is forwarded.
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

}
