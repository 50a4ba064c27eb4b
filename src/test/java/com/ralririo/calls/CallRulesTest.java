/*
 * Exercises three call rules of the app: a priority text and a call to the same number share one
 * tbl_call_log row only within three minutes, priority dials raise the outgoing count until the
 * free trial ends at 25, and a text's priority comes from its first word. incomingCall fakes a
 * whole answered call through CallLoggingTest.phoneState. rows reads back the app's own log table
 * so each case can be checked as a short string.
 */
package com.ralririo.calls;

import android.database.Cursor;
import android.telephony.TelephonyManager;

import com.ralririo.AppTestBase;
import com.ralririo.app.RalriRio;
import com.ralririo.common.CallLogHelper;
import com.ralririo.common.DialHelper;
import com.ralririo.common.InAppHelper;
import com.ralririo.common.MessageHelper;
import com.ralririo.common.PreferenceHelper;

import org.junit.Test;

import static com.ralririo.calls.CallLoggingTest.phoneState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CallRulesTest extends AppTestBase {

	/**
	 * Sends ringing, then offhook, then idle for one number, so the app sees a complete answered
	 * incoming call rather than a ring alone.
	 */
	private static void incomingCall(String number) {
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, number);
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, number);
	}

	/** Rows of tbl_call_log for numbers ending in the given digits: type,priority,processed each. */
	private static String rows(String ending) {
		// Matching on '%' + ending finds a row whether the number was stored as "+46707654321" or
		// "0707654321". Ordering by _id keeps the rows in insert order, so the oldest row comes
		// first in the string.
		Cursor c = RalriRio.sqLiteDatabase.rawQuery("select _call_type, _call_priority, _processed from tbl_call_log"
				+ " where _number like ? order by _id", new String[] { "%" + ending });
		StringBuilder out = new StringBuilder();
		while (c.moveToNext()) {
			// Each row becomes "type,priority,processed;". For example, one merged row gives
			// "1,4,1;".
			out.append(c.getInt(0)).append(',').append(c.getInt(1)).append(',').append(c.getInt(2)).append(';');
		}
		c.close();
		return out.toString();
	}

	@Test
	public void aPriorityMessageAndACallMergeOnlyWithinThreeMinutes() {
		startMain();
		// Taken once so that both message times are measured from the same moment.
		long now = System.currentTimeMillis();

		// Message two minutes before the call: the call takes over the message's row and priority.
		CallLogHelper.insertOrUpdateCallPriorityBasedOnMsg(app, "+46707654321", 4, now - 120_000L);
		// The text used the "+46" form and the call uses the "0" form, yet a single row comes
		// back. Both forms end in 07654321, so the merge also works across these prefixes.
		incomingCall("0707654321");
		assertEquals("1,4,1;", rows("07654321"));

		// Message four minutes before: the call gets a row of its own.
		CallLogHelper.insertOrUpdateCallPriorityBasedOnMsg(app, "5550101", 2, now - 240_000L);
		incomingCall("5550101");
		assertEquals("3,2,1;1,1,0;", rows("5550101"));

		// Call first, message within the window: the message sets the call's priority.
		incomingCall("0701112222");
		// Passing -1 as the time after the call is already logged still gives a single row, now
		// with priority 3.
		CallLogHelper.insertOrUpdateCallPriorityBasedOnMsg(app, "0701112222", 3, -1);
		assertEquals("1,3,1;", rows("01112222"));
	}

	@Test
	public void priorityCallsCountAndTheTrialEndsAt25() {
		// Starting from 23, the casual and urgent dials together raise the count by one. The next
		// two dials stop at 25, where the trial is reported expired.
		PreferenceHelper.putToPreference("dial_count", 23);
		DialHelper.dialNumber(app, "555", 1);
		DialHelper.dialNumber(app, "555", 3);
		assertEquals(24, DialHelper.getTotalOutGoingCallCount());
		assertFalse(InAppHelper.getInstance().isFreeTrialExpired());
		DialHelper.dialNumber(app, "555", 2);
		DialHelper.dialNumber(app, "555", 4);
		assertEquals(25, DialHelper.getTotalOutGoingCallCount());
		assertTrue(InAppHelper.getInstance().isFreeTrialExpired());
	}

	@Test
	public void aMessagePriorityComesFromItsFirstWord() {
		// Only the leading word decides, so "Not Urgent Call" still gets 1. Empty and null text
		// also fall back to 1 instead of failing.
		assertEquals(2, MessageHelper.getPriority("Emergency Call \n..Help..\nTime : now"));
		assertEquals(3, MessageHelper.getPriority("Urgent Call \n\nTime : now"));
		assertEquals(4, MessageHelper.getPriority("Important Call"));
		assertEquals(1, MessageHelper.getPriority("Casual Call"));
		assertEquals(1, MessageHelper.getPriority("Not Urgent Call"));
		assertEquals(1, MessageHelper.getPriority(""));
		assertEquals(1, MessageHelper.getPriority(null));
	}
}
