/*
 * Follows priority calls from the keypad and from contact details. A casual dial calls straight
 * away. A priority dial opens PriorityMessageActivity with PRIORITY and NUMBER extras; its Dial
 * button stores the message, calls, and only after a delay texts the label, the message and a
 * "Time : " line. On contact details, btnShowEmergencyWindow toggles whether priority buttons open
 * that screen or call directly.
 */
package com.ralririo.calls;

import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.example.ralririo.ContactDetailsActivity;
import com.example.ralririo.ContactsTabActivity;
import com.example.ralririo.MainActivity;
import com.example.ralririo.PriorityMessageActivity;
import com.ralririo.AppTestBase;
import com.ralririo.adapters.ContactsListAdapter;
import com.ralririo.common.DialHelper;
import com.ralririo.common.PreferenceHelper;
import com.ralririo.stubs.DeviceSamples;
import com.vips.ralririo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PriorityCallTest extends AppTestBase {

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ShadowSmsManager.TextSmsParams lastSms() {
		// Returns null when nothing has been sent since the last clear.
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	@Test
	public void keypadPriorityCallDialsThenTextsTheLabelAndMessage() {
		MainActivity main = startMain().get();
		main.getSupportActionBar().setSelectedNavigationItem(2);
		idle();
		for (int key : new int[] { R.id.btnFive, R.id.btnFive, R.id.btnFive }) {
			main.findViewById(key).performClick();
		}
		// Casual needs no message screen, so the call intent is started at once.
		main.findViewById(R.id.btnCasualDial).performClick();
		Intent casual = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, casual.getAction());
		assertEquals("tel:555", casual.getDataString());

		main.findViewById(R.id.btnImportantDial).performClick();
		// The priority screen is started from the activity itself, unlike calls, which appear on
		// the application.
		Intent priority = shadowOf(main).getNextStartedActivity();
		assertEquals(PriorityMessageActivity.class.getName(), priority.getComponent().getClassName());
		assertEquals(4, priority.getIntExtra("PRIORITY", 0));
		assertEquals("555", priority.getStringExtra("NUMBER"));

		PriorityMessageActivity screen = Robolectric.buildActivity(PriorityMessageActivity.class, priority).setup().get();
		// Clearing here makes the null check below prove that this screen has not texted yet.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		((EditText) screen.findViewById(R.id.etMessage)).setText("Call me back");
		screen.findViewById(R.id.btnDial).performClick();
		// The typed message is remembered under the "important" key, matching the priority of this
		// screen.
		assertEquals("Call me back", PreferenceHelper.getStringValue("important"));
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:555", call.getDataString());
		// The call comes first, and the text is still pending at this point.
		assertNull(lastSms());

		// Three seconds of looper time release the delayed text to the dialled number.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("555", lastSms().getDestinationAddress());
		String text = lastSms().getText();
		assertTrue(text, text.startsWith("Important Call"));
		assertTrue(text, text.contains("Call me back"));
		assertTrue(text, text.contains("Time : "));
		// Only the priority call is counted; the earlier casual dial is not.
		assertEquals(1, DialHelper.getTotalOutGoingCallCount());
	}

	@Test
	public void contactDetailsDialButtonsFollowTheEmergencyWindowToggle() {
		DeviceSamples.addContact(app, "Bo Lind", "070-765 4321", null);
		MainActivity main = startMain().get();
		main.getSupportActionBar().setSelectedNavigationItem(0);
		idle();
		ContactsTabActivity tabs = Robolectric.buildActivity(ContactsTabActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		ListView list = (ListView) tabs.findViewById(R.id.listContacts);
		int row = 0;
		// The row is found by name through the adapter's lstContacts rather than by assuming a
		// position.
		while (!"Bo Lind".equals(((ContactsListAdapter) list.getAdapter()).lstContacts.get(row).contactName)) {
			row++;
		}
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		ContactDetailsActivity details = Robolectric.buildActivity(ContactDetailsActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
		idle();
		PreferenceHelper.putToPreference("dont show log", true);

		View toggle = details.findViewById(R.id.btnShowEmergencyWindow);
		toggle.performClick();
		// Tag "1" means the window is on, so Urgent opens the priority screen with priority 3 and
		// the number without separators.
		assertEquals("1", toggle.getTag());
		details.findViewById(R.id.btnUrgent).performClick();
		Intent priority = shadowOf(details).getNextStartedActivity();
		assertEquals(PriorityMessageActivity.class.getName(), priority.getComponent().getClassName());
		assertEquals(3, priority.getIntExtra("PRIORITY", 0));
		assertEquals("0707654321", priority.getStringExtra("NUMBER"));

		toggle.performClick();
		// Tag "0" means the window is off, so Emergency calls directly and the "Emergency Call"
		// text follows after the delay.
		assertEquals("0", toggle.getTag());
		details.findViewById(R.id.btnEmergency).performClick();
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0707654321", call.getDataString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(lastSms().getText().startsWith("Emergency Call"));
	}
}
