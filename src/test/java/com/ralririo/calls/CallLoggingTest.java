/*
 * Feeds CallStateReceiver directly with the broadcasts a real call produces: an urgent outgoing
 * call dialled from the keypad through PriorityMessageActivity, an answered incoming call and a
 * missed call. After each call it checks for exactly one new tbl_call_log row and for MainActivity
 * started as a new task. newestRow packs a row into one string so a single assertEquals compares
 * every field.
 */
package com.ralririo.calls;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.example.ralririo.MainActivity;
import com.example.ralririo.PriorityMessageActivity;
import com.ralririo.AppTestBase;
import com.ralririo.app.RalriRio;
import com.ralririo.data.CallLogData;
import com.ralririo.receivers.CallStateReceiver;
import com.ralririo.stubs.DeviceSamples;
import com.vips.ralririo.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CallLoggingTest extends AppTestBase {

	/**
	 * Indexed by digit value, so KEYS[digit - '0'] maps '7' to btnSeven.
	 */
	static final int[] KEYS = { R.id.btnZero, R.id.btnOne, R.id.btnTwo, R.id.btnThree, R.id.btnFour, R.id.btnFive,
			R.id.btnSix, R.id.btnSeven, R.id.btnEight, R.id.btnNine };

	/**
	 * incoming is null for the outgoing call's state changes, where no incoming number is sent.
	 */
	static void phoneState(String state, String incoming) {
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
		if (incoming != null) {
			intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, incoming);
		}
		// Calls onReceive directly with the application context instead of sending a broadcast.
		new CallStateReceiver().onReceive(RalriRio.getApp(), intent);
	}

	static void outgoing(String number) {
		new CallStateReceiver().onReceive(RalriRio.getApp(),
				new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
	}

	/** The newest row of tbl_call_log: type, priority, contact name, number, whether its duration is in range. */
	static String newestRow(long minDuration, long maxDuration) {
		Cursor c = RalriRio.sqLiteDatabase.rawQuery("select _call_type, _call_priority, _contact_name, _number, _duration"
				+ " from tbl_call_log order by _id desc limit 1", null);
		c.moveToFirst();
		// Duration is checked against a range rather than an exact value because real time passes
		// between the state changes.
		long duration = c.getLong(4);
		String row = c.getInt(0) + "," + c.getInt(1) + "," + c.getString(2) + "," + c.getString(3) + ","
				+ (duration >= minDuration && duration <= maxDuration);
		c.close();
		return row;
	}

	private Intent assertLogOpened() {
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The log is started from the receiver's application context, not from an activity, which
		// needs FLAG_ACTIVITY_NEW_TASK.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		return next;
	}

	@Test
	public void callsBecomeOneLogRowEachAndTheLogOpensAfterwards() throws Exception {
		DeviceSamples.addContact(app, "Bo Lind", "070-765 4321", null);
		MainActivity main = startMain().get();

		// Outgoing: an urgent call from the keypad, then the platform's broadcasts.
		main.getSupportActionBar().setSelectedNavigationItem(2);
		// Lets the tab change settle so the keypad's buttons are in place before they are clicked.
		shadowOf(Looper.getMainLooper()).idle();
		for (char digit : "0707654321".toCharArray()) {
			main.findViewById(KEYS[digit - '0']).performClick();
		}
		main.findViewById(R.id.btnUrgentDial).performClick();
		// The urgent dial button opens PriorityMessageActivity first; its Dial button does the
		// dialling.
		Intent priority = shadowOf(main).getNextStartedActivity();
		Robolectric.buildActivity(PriorityMessageActivity.class, priority).setup().get().findViewById(R.id.btnDial).performClick();
		assertEquals("tel:0707654321", shadowOf(app).getNextStartedActivity().getDataString());
		outgoing("0707654321");
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		// Just over 1100 of waiting puts the call above the 1000 lower bound that newestRow
		// checks.
		Thread.sleep(1100);
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		// Type 2 and priority 3 for this urgent outgoing call. The contact stored as 070-765 4321
		// is still named for the bare digits.
		assertEquals("2,3,Bo Lind,0707654321,true", newestRow(1000, 60_000));
		// The log opens over the MainActivity the call was dialled from, and lists the call.
		MainActivity log = Robolectric.buildActivity(MainActivity.class, assertLogOpened()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView recents = (ListView) log.findViewById(R.id.listRecents);
		// One row, because each test starts with an empty log.
		assertEquals(1, recents.getAdapter().getCount());
		assertEquals(3, ((CallLogData) recents.getAdapter().getItem(0)).callPriority);

		// Incoming: rings, answered, hung up.
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0707654321");
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "0707654321");
		Thread.sleep(1100);
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, "0707654321");
		// The answered incoming call is logged as type 1 with priority 1, named from the same
		// contact.
		assertEquals("1,1,Bo Lind,0707654321,true", newestRow(1000, 60_000));
		assertLogOpened();

		// Missed: rings, then idle.
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "555");
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, "555");
		// The missed call from 555 matches no contact, so the name is null and the duration is
		// exactly 0.
		assertEquals("3,1,null,555,true", newestRow(0, 0));
		assertLogOpened();

		Cursor count = RalriRio.sqLiteDatabase.rawQuery("select count(*) from tbl_call_log", null);
		count.moveToFirst();
		// Three calls give three rows, so the repeated state broadcasts never add extra rows.
		assertEquals(3, count.getInt(0));
		count.close();
	}
}
