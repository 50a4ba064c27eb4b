/*
 * Walks the emergency-numbers screen from the options menu. Pressing an unset button shows a toast
 * and the editor popup. Saving writes every field to the "SCPref" preferences. A set button places
 * an ACTION_CALL, and a little later sends an "Emergency Call" text and counts one outgoing call.
 */
package com.ralririo.calls;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.example.ralririo.MainActivity;
import com.ralririo.AppTestBase;
import com.ralririo.common.DialHelper;
import com.vips.ralririo.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EmergencyNumbersTest extends AppTestBase {

	@Test
	public void emergencyNumbersAreSavedAndDialledAsEmergencyCalls() {
		MainActivity main = startMain().get();
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		// Menu item id 1 is the emergency entry, and the same id is selected on the next line.
		assertEquals("Emergency numbers", menu.findItem(1).getTitle().toString());
		main.onOptionsItemSelected(new RoboMenuItem(1));
		// Runs the work posted by the menu selection so that the emergency buttons exist before
		// they are clicked.
		shadowOf(Looper.getMainLooper()).idle();

		// An unset number asks to be set and opens the editor.
		main.findViewById(R.id.bt_em_police).performClick();
		// No call is started while the police number is unset.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("Please set the Emergency Number!", ShadowToast.getTextOfLatestToast());
		PopupWindow editor = shadowOf(app).getLatestPopupWindow();
		assertTrue(editor.isShowing());
		View popup = editor.getContentView();
		((EditText) popup.findViewById(R.id.et_police_em_no)).setText("112");
		((EditText) popup.findViewById(R.id.et_nat_em_no)).setText("911");
		popup.findViewById(R.id.bt_pop_save).performClick();

		// The editor's fields are all saved: Fire was left blank and reads back as "", not as a
		// missing key.
		SharedPreferences saved = app.getSharedPreferences("SCPref", 0);
		assertEquals("112", saved.getString("Police", null));
		assertEquals("911", saved.getString("National emergency", null));
		assertEquals("", saved.getString("Fire", null));

		main.findViewById(R.id.bt_em_police).performClick();
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:112", call.getDataString());
		// The text follows the call on a delayed main-looper task. Advancing the paused clock by
		// three seconds runs that task.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("112", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertTrue(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().startsWith("Emergency Call"));
		// This single emergency dial is counted as one outgoing call.
		assertEquals(1, DialHelper.getTotalOutGoingCallCount());
	}
}
