/*
 * Drives the app's SMS and call handling end to end. Hand-built GSM PDUs are delivered to the
 * manifest's SMS receiver as an ordered broadcast, and phone-state changes are passed straight to
 * CallStateReceiver. The tests then read tbl_call_log, tbl_texts and tbl_contacts through one(),
 * and check the notifications and the popup views added to the window manager. Every test starts
 * with the sample device loaded and a media player provider set, and every test starts the app
 * before anything is delivered. The last tests send texts from a contact's message thread and
 * build MessageLogAdapter rows directly.
 */
package com.ralririo.messages;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;
import com.example.ralririo.ContactDetailsActivity;
import com.example.ralririo.ContactsTabActivity;
import com.example.ralririo.MainActivity;
import com.ralririo.AppTestBase;
import com.ralririo.adapters.ContactsListAdapter;
import com.ralririo.adapters.MessageLogAdapter;
import com.ralririo.adapters.MessageThreadAdapter;
import com.ralririo.app.RalriRio;
import com.ralririo.data.MessageData;
import com.ralririo.receivers.CallStateReceiver;
import com.ralririo.stubs.DeviceSamples;
import com.vips.ralririo.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagesTest extends AppTestBase {

	/**
	 * Anna and Bo are sample contacts; STRANGER is in no contact, so texts from it go down the
	 * unknown-sender path.
	 */
	private static final String ANNA = "+46701234567", BO = "0707654321", STRANGER = "+46709999999";
	/**
	 * The PDU's time block holds whole seconds only, so now is cut to a multiple of 1000 ms
	 * (1234567 becomes 1234000). Dates the app reads back from a PDU can then equal now exactly,
	 * as the _last_msg_time check needs.
	 */
	private final long now = System.currentTimeMillis() / 1000 * 1000;

	@Before
	public void sampleDevice() {
		// The stand-in device has no notification sound to open; any sound plays.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		DeviceSamples.addSampleDevice(app);
	}

	/** A GSM SMS-DELIVER PDU (7-bit text, sent at the given time), with a user data header when given. */
	private static byte[] pdu(String from, String text, long sent, byte[] udh) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		String digits = from.replace("+", "");
		// The second byte takes one value without a header and another with one. The third is the
		// digit count before padding: 11 for +46701234567, with the '+' dropped. The fourth
		// depends on whether the number starts with '+'.
		o.write(new byte[] { 0, (byte) (udh == null ? 0x04 : 0x44), (byte) digits.length(), (byte) (from.startsWith("+") ? 0x91 : 0x81) });
		// An odd digit count is padded with F to fill the last byte, so 11 digits give 12
		// characters and 6 bytes.
		o.write(semiOctets(digits.length() % 2 == 1 ? digits + "F" : digits));
		o.write(new byte[] { 0, 0 });
		SimpleDateFormat scts = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
		scts.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Twelve date digits plus "00" make 14 characters, written as 7 bytes.
		o.write(semiOctets(scts.format(new Date(sent)) + "00"));
		// With a header, GsmAlphabet packs the header ahead of the text in the same user data.
		o.write(udh == null ? GsmAlphabet.stringToGsm7BitPacked(text) : GsmAlphabet.stringToGsm7BitPackedWithHeader(text, udh));
		return o.toByteArray();
	}

	private static byte[] semiOctets(String s) {
		byte[] b = new byte[s.length() / 2];
		// Each byte holds two characters with the second in the high nibble, so "4670" gives 0x64
		// and then 0x07, and "7F" gives 0xF7.
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (Character.digit(s.charAt(2 * i + 1), 16) << 4 | Character.digit(s.charAt(2 * i), 16));
		return b;
	}

	/** The text DialHelper sends for a priority call, with an optional message. */
	private static String prioritySms(String label, String message, long time) {
		// For ("Urgent Call", "call me back. now", t) the text starts "Urgent Call \n..call me
		// back. now..\nTime : " followed by t in GMT. With a null message the ".." block is left
		// out entirely.
		return label + " \n" + (message == null ? "" : ".." + message + "..") + "\nTime : " + new Date(time).toGMTString()
				+ "\n\nPowered by DialPriority\nwww.dialpriority.example";
	}

	/**
	 * Delivers SMS_RECEIVED as the system does: an ordered broadcast to the receiver the manifest
	 * declares; returns whether it went on to a later receiver (the SMS app's).
	 */
	private boolean deliver(byte[]... pdus) throws Exception {
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", (Object[]) pdus).putExtra("format", "3gpp");
		List<ResolveInfo> declared = app.getPackageManager().queryBroadcastReceivers(sms, 0);
		// The first receiver the manifest declares for SMS_RECEIVED is created by reflection and
		// registered by hand, so the real class handles the PDUs.
		BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(declared.get(0).activityInfo.name).newInstance();
		final boolean[] passedOn = { false };
		BroadcastReceiver smsApp = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				passedOn[0] = true;
			}
		};
		// The app's receiver keeps its declared priority, while the second receiver keeps the
		// default. If the app's receiver ends the ordered broadcast, passedOn stays false.
		IntentFilter first = new IntentFilter(sms.getAction()), later = new IntentFilter(sms.getAction());
		first.setPriority(declared.get(0).priority);
		app.registerReceiver(receiver, first, Context.RECEIVER_EXPORTED);
		app.registerReceiver(smsApp, later, Context.RECEIVER_EXPORTED);
		// Ordered delivery runs on the main looper, so idling it completes both receivers before
		// they are unregistered.
		app.sendOrderedBroadcast(sms, null);
		shadowOf(Looper.getMainLooper()).idle();
		app.unregisterReceiver(receiver);
		app.unregisterReceiver(smsApp);
		return passedOn[0];
	}

	private void phoneState(String state, String number) {
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
		// Calls the receiver directly with the state and the number; on OFFHOOK and IDLE the
		// number is null.
		new CallStateReceiver().onReceive(app, intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
	}

	private List<View> popups() {
		// Lists the views added through the window manager; the tests read the last one as the
		// newest popup.
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	@Test
	public void prioritySmsDuringACallSetsItsPriorityNotifiesAndShowsThePopup() throws Exception {
		startMain();
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, ANNA);
		// A priority SMS during ringing must end the broadcast, so the SMS app never sees it.
		assertFalse(deliver(pdu(ANNA, prioritySms("Urgent Call", "call me back. now", now), now, null)));

		// The "Urgent Call" label becomes call priority 3 on a call-log row marked as made by a
		// message and not yet processed; the SMS itself is not kept in tbl_texts.
		assertEquals("3|3|1|0|Anna Berg", one("select _call_priority || '|' || _call_type || '|' || _log_by_msg || '|' || _processed"
				+ " || '|' || _contact_name from tbl_call_log where _number = ? and _call_priority > 1", ANNA));
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Urgent Call", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("You have an Urgent Call from Anna Berg", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// the popup shows the label and the text between the ".."
		assertEquals("Urgent Call\ncall me back. now", ((Button) popups().get(popups().size() - 1)).getText().toString());
		assertEquals("0", one("select count(*) from tbl_texts where body like '%Urgent Call%'"));

		// the missed call that follows merges into the row the message made
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		// Only rows from the last minute are counted. When the call goes idle there must still be
		// one row, keeping priority 3, and now marked processed.
		assertEquals("1|3|1", one("select count(*) || '|' || max(_call_priority) || '|' || min(_processed) from tbl_call_log where _number = ? and _date > ?", ANNA, "" + (now - 60_000)));
		assertEquals("3", one("select _last_call_priority from tbl_contacts where _contact_name = 'Anna Berg'"));
	}

	@Test
	public void prioritySmsAfterTheCallTakesTheTimeFromItsSecondBlock() throws Exception {
		startMain();
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, BO);
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		// The call was logged as answered 20 s before the SMS arrives. The expected _date is
		// callTime, taken from the "Time :" block rather than the PDU's send time; both are whole
		// seconds.
		long callTime = now - 20_000;
		assertFalse(deliver(pdu(BO, prioritySms("Important Call", null, callTime), now, null)));

		// "Important Call" maps to call priority 4.
		assertEquals("1|4|1|0|" + callTime, one("select count(*) || '|' || _call_priority || '|' || _call_type || '|' || _log_by_msg || '|' || _date"
				+ " from tbl_call_log where _number = ? and _call_priority > 1", BO));
		// without a message between "..", the popup shows the label alone
		assertEquals("Important Call", ((Button) popups().get(popups().size() - 1)).getText().toString());
	}

	@Test
	public void casualPrioritySmsIsNotifiedWithItsIconAndATapClearsIt() throws Exception {
		startMain();
		assertFalse(deliver(pdu(BO, prioritySms("Casual Call", null, now), now, null)));

		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("You have an Casual Call from Bo Lind", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// A casual priority gets the call_casual small icon.
		assertEquals(R.drawable.call_casual, notification.getSmallIcon().getResId());
		// Firing the notification's tap intent leaves the auto-cancel flag as the assert expects.
		notification.contentIntent.send();
		assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
	}

	@Test
	public void prioritySmsWithOneDoubleDotShowsTheLabelAlone() throws Exception {
		startMain();
		// The body has a single ".." with no closing pair, so no message is cut out and the label
		// is shown alone; "Emergency Call" maps to priority 2.
		assertFalse(deliver(pdu(ANNA, "Emergency Call \nRunning late..\nTime : " + new Date(now).toGMTString(), now, null)));

		assertEquals("Emergency Call", ((Button) popups().get(popups().size() - 1)).getText().toString());
		assertEquals("2", one("select _call_priority from tbl_call_log where _number = ? and _log_by_msg = 1", ANNA));
	}

	@Test
	public void plainSmsIsStoredAndAnUnknownSenderBecomesAContact() throws Exception {
		// The stranger already has a call and an SMS on the device, so the later rename must reach
		// older rows as well.
		DeviceSamples.addCall(app, STRANGER, 3, now - 50_000, 0);
		DeviceSamples.addSms(app, STRANGER, "who is this", 2, now - 40_000);
		startMain();

		// A plain SMS is let through to the SMS app, stored with priority 1, and linked to Bo's
		// thread and contact id 2.
		assertTrue(deliver(pdu(BO, "See you", now, null)));
		assertEquals("2|Bo Lind|2|1", one("select thread_id || '|' || person || '|' || contact_id || '|' || msg_priority from tbl_texts where body = 'See you'"));
		assertEquals(now + "|1", one("select _last_msg_time || '|' || _last_msg_priority from tbl_contacts where _contact_name = 'Bo Lind'"));

		deliver(pdu(STRANGER, "Hello there", now, null));
		// the sender is saved on a thread of its own; its texts are renamed last
		for (int i = 0; i < 250 && one("select count(*) from tbl_texts where person = ?", STRANGER).equals("0"); i++) {
			// Waits in 20 ms steps, up to 250 tries or about five seconds, for the background save
			// to rename the stranger's texts, since that rename comes last.
			Thread.sleep(20);
		}
		String id = one("select _id from tbl_contacts where _contact_name = ?", STRANGER);
		assertEquals(STRANGER, one("select _contact_data from tbl_contact_data where _contact_id = ? and _mime_type = ?", id, Phone.CONTENT_ITEM_TYPE));
		assertEquals(id + "|" + STRANGER, one("select _contact_id || '|' || _contact_name from tbl_call_log where _number = ?", STRANGER));
		// Both texts from the stranger, the earlier device SMS and the new one, now carry the new
		// contact's id and the number as the person.
		assertEquals("2|" + id + "|" + STRANGER, one("select count(*) || '|' || min(contact_id) || '|' || min(person) from tbl_texts where address = ?", STRANGER));
		// The new device contact is named after the number itself.
		try (Cursor c = app.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.DISPLAY_NAME }, Phone.NUMBER + " = ?", new String[] { STRANGER }, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(STRANGER, c.getString(0));
		}
	}

	@Test
	public void multipartBodiesAreJoined() throws Exception {
		startMain();
		// The two headers differ only in their last byte, so the receiver gets both parts in one
		// delivery and must join them in order.
		deliver(pdu(BO, "Important: the train ", now, new byte[] { 0, 3, 7, 2, 1 }), pdu(BO, "is late", now, new byte[] { 0, 3, 7, 2, 2 }));

		// A body starting with "Important:" is stored with message priority 4.
		assertEquals("4|" + BO, one("select msg_priority || '|' || address from tbl_texts where body = 'Important: the train is late'"));
	}

	@Test
	public void messagesTabShowsTheThreadAndSendsWithAndWithoutPriority() throws Exception {
		MainActivity main = startMain().get();
		main.getSupportActionBar().setSelectedNavigationItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		ContactsTabActivity tabs = Robolectric.buildActivity(ContactsTabActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView contacts = (ListView) tabs.findViewById(R.id.listContacts);
		// Scans the adapter's contact list for Anna's position, because rows are ordered by the
		// adapter and may include headers.
		int pos = 0;
		while (!((ContactsListAdapter) contacts.getAdapter()).lstContacts.get(pos).contactName.equals("Anna Berg"))
			pos++;
		contacts.performItemClick(contacts.getAdapter().getView(pos, null, contacts), pos, pos);
		ContactDetailsActivity details = Robolectric.buildActivity(ContactDetailsActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().get();

		// Tapping Message opens the contact's message thread, which holds one earlier text.
		details.findViewById(R.id.txtMessage).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		MessageThreadAdapter thread = (MessageThreadAdapter) ((ListView) details.findViewById(R.id.lv_msg_thread_list)).getAdapter();
		assertEquals(1, thread.getCount());
		assertEquals("See you at six", thread.getItem(0).body);
		assertEquals(View.VISIBLE, details.findViewById(R.id.llMessage).getVisibility());

		// The centre priority button applies to the next send only: "call me" goes out as
		// "Urgent\ncall me" with priority 3, and "no hurry" goes out plain with priority 1.
		details.findViewById(R.id.bt_pr_center).performClick();
		send(details, "call me");
		send(details, "no hurry");

		assertEquals("Urgent\ncall me|3,no hurry|1", one("select group_concat(body || '|' || msg_priority) from tbl_texts where type = 2 and contact_id = 1"));
		assertEquals("1", one("select _last_msg_priority from tbl_contacts where _contact_name = 'Anna Berg'"));
		// The thread now lists the earlier text plus both sent ones.
		assertEquals(3, ((ListView) details.findViewById(R.id.lv_msg_thread_list)).getAdapter().getCount());
	}

	/** Types and sends a text, then lets the radio report it sent. */
	private void send(ContactDetailsActivity details, String text) throws Exception {
		((EditText) details.findViewById(R.id.et_msg_entry)).setText(text);
		details.findViewById(R.id.bt_msg_send).performClick();
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(ANNA, sent.getDestinationAddress());
		// Sending alone is not enough: the sent PendingIntent is fired with RESULT_OK, as the
		// radio would do, so the app records the text.
		sent.getSentIntent().send(app, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void messageLogRowsShowSenderBodyDateDirectionAndPriority() {
		startMain();
		MessageData in = new MessageData(), out = new MessageData();
		in.person = "Anna Berg";
		in.body = "Emergency\ncome now";
		in.type = 1;
		in.msgPriority = 2;
		in.date = now;
		out.address = BO;
		out.body = "On my way";
		out.type = 2;
		out.msgPriority = 4;
		// Two rows: an incoming one with a person name, and an outgoing one with only an address.
		MessageLogAdapter adapter = new MessageLogAdapter(app, Arrays.asList(in, out));

		View row = adapter.getView(0, null, null);
		assertEquals("Anna Berg|Emergency\ncome now", text(row, R.id.txtContactName) + "|" + text(row, R.id.txtMessage));
		assertTrue(text(row, R.id.txtLogDate).contains(android.text.format.DateUtils.formatDateTime(app, now, android.text.format.DateUtils.FORMAT_SHOW_TIME)));
		assertEquals(R.drawable.receive_messge, image(row, R.id.imgMessageType));
		assertEquals(R.drawable.message_emergency, image(row, R.id.imgMessagePriority));
		// Row 0's view is passed back as the recycled view, so every field must be overwritten;
		// with no person set, the address is shown.
		row = adapter.getView(1, row, null);
		assertEquals(BO + "|On my way", text(row, R.id.txtContactName) + "|" + text(row, R.id.txtMessage));
		assertEquals(R.drawable.send_messg, image(row, R.id.imgMessageType));
		assertEquals(R.drawable.message_important, image(row, R.id.imgMessagePriority));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int image(View row, int id) {
		// Compares the resource id the drawable was created from, so the icon is identified
		// without comparing bitmaps.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String one(String sql, String... args) {
		try (Cursor c = RalriRio.sqLiteDatabase.rawQuery(sql, args)) {
			// Only the first row's first column is read; the queries above each return a single
			// row.
			c.moveToFirst();
			return c.getString(0);
		}
	}
}
