/*
 * Checks the recents list on the main screen and the call-log-details screen it opens. The list
 * merges device call-log entries with rows the app wrote to tbl_call_log, newest first, with
 * priority, type and date shown. Only a saved contact's row opens details. There, a priority
 * button either calls directly and finishes, or opens the priority screen when the emergency
 * window is toggled on. text and image read a view's label and drawable resource id.
 */
package com.ralririo.calls;

import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.ralririo.CallLogDetailsActivity;
import com.example.ralririo.MainActivity;
import com.example.ralririo.PriorityMessageActivity;
import com.ralririo.AppTestBase;
import com.ralririo.app.RalriRio;
import com.ralririo.stubs.DeviceSamples;
import com.vips.ralririo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecentsTest extends AppTestBase {

	/** "Today" or the date, then the time on a second line. */
	private static final String DATE_AND_TIME = "(Today|.*\\d{4})\n.*\\d.*";

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static int image(View parent, int id) {
		// getCreatedFromResId gives back the drawable's resource id, so an icon can be compared
		// with R.drawable values.
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void recentsListNewestFirstAndAContactRowOpensItsCallLogDetails() {
		long now = System.currentTimeMillis();
		DeviceSamples.addContact(app, "Bo Lind", "070-765 4321", null);
		// Two hours ago, 125 seconds long, from a saved contact. The missed call one hour ago
		// comes from a number with no contact.
		DeviceSamples.addCall(app, "0707654321", CallLog.Calls.INCOMING_TYPE, now - 7_200_000L, 125);
		DeviceSamples.addCall(app, "08 555 0101", CallLog.Calls.MISSED_TYPE, now - 3_600_000L, 0);
		ActivityController<MainActivity> controller = startMain();
		MainActivity main = controller.get();
		// A call that the app logged itself, as an urgent outgoing call; the user comes back to the list.
		RalriRio.sqLiteDatabase.execSQL("insert into tbl_call_log (_number, _contact_name, _date, _duration, _call_type, _call_priority, _processed)"
				+ " values ('0707654321', 'Bo Lind', ?, 65000, 2, 3, 1)", new Object[] { now - 60_000L });
		// Pausing and resuming makes the list reload, so the row inserted after start appears. Its
		// time is 60 s ago, which makes it the newest.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = (ListView) main.findViewById(R.id.listRecents);
		// Both device calls and the app's row are listed separately, giving three rows.
		assertEquals(3, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Bo Lind", text(first, R.id.txtContactName));
		assertEquals(R.drawable.call_urgent, image(first, R.id.imgCallPriority));
		assertEquals(R.drawable.ic_call_log_out_going, shadowOf(first.findViewById(R.id.imgCallType).getBackground()).getCreatedFromResId());
		assertTrue(text(first, R.id.txtLogDate).matches(DATE_AND_TIME));
		View second = list.getAdapter().getView(1, null, list);
		// A number with no contact is shown as it was logged, spaces included.
		assertEquals("08 555 0101", text(second, R.id.txtContactName));
		assertEquals(R.drawable.ic_call_log_missed_call, shadowOf(second.findViewById(R.id.imgCallType).getBackground()).getCreatedFromResId());

		// The unknown number opens nothing; the contact's newest row opens its details.
		list.performItemClick(second, 1, 0);
		assertNull(shadowOf(main).getNextStartedActivity());
		list.performItemClick(first, 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(CallLogDetailsActivity.class.getName(), intent.getComponent().getClassName());
		CallLogDetailsActivity details = Robolectric.buildActivity(CallLogDetailsActivity.class, intent).setup().get();

		assertEquals("Bo Lind", text(details.getWindow().getDecorView(), R.id.txtContactName));
		View page = ((android.view.ViewGroup) details.findViewById(R.id.viewFlipperPhone)).getChildAt(0);
		assertEquals("0707654321", text(page, R.id.tvData));
		assertEquals("Outgoing", text(page, R.id.tvCallType));
		// The app's row stored 65000, shown as "1min 5sec", so this field is read as milliseconds
		// here.
		assertEquals("1min 5sec", text(page, R.id.tvCallDuration));
		assertEquals("Urgent call", text(page, R.id.tvCallPriority));
		assertTrue(text(page, R.id.tvCallDate).matches(DATE_AND_TIME));

		// With the window off, Important calls at once and the details screen finishes.
		page.findViewById(R.id.btnImportant).performClick();
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0707654321", call.getDataString());
		assertTrue(details.isFinishing());
	}

	@Test
	public void callLogDetailsPriorityButtonOpensThePriorityScreenWhenTheWindowIsOn() {
		DeviceSamples.addContact(app, "Bo Lind", "070-765 4321", null);
		DeviceSamples.addCall(app, "0707654321", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis(), 125);
		MainActivity main = startMain().get();
		ListView list = (ListView) main.findViewById(R.id.listRecents);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		CallLogDetailsActivity details = Robolectric.buildActivity(CallLogDetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

		// the device's call log keeps seconds
		assertEquals("2min 5sec", text(details.getWindow().getDecorView(), R.id.tvCallDuration));
		// Turning the window on makes Emergency open the priority screen with priority 2 instead
		// of calling.
		details.findViewById(R.id.btnShowEmergencyWindow).performClick();
		details.findViewById(R.id.btnEmergency).performClick();
		Intent priority = shadowOf(details).getNextStartedActivity();
		assertEquals(PriorityMessageActivity.class.getName(), priority.getComponent().getClassName());
		assertEquals(2, priority.getIntExtra("PRIORITY", 0));
		assertEquals("0707654321", priority.getStringExtra("NUMBER"));
	}
}
