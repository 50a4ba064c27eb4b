/*
 * Drives the keypad tab. Clicks and long-clicks edit the dialled number, three digits bring up a
 * contact suggestion, the view-more dialog lists every match and fills in the picked number, and
 * add-to-contact passes that number on. press waits for the background search each key starts
 * before running what it posted, so the assertions never see a half-finished search.
 */
package com.ralririo.calls;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.ralririo.AddContactsActivity;
import com.example.ralririo.MainActivity;
import com.ralririo.AppTestBase;
import com.ralririo.stubs.DeviceSamples;
import com.vips.ralririo.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class KeypadTest extends AppTestBase {

	/**
	 * Kept as a field so that press can reach the activity's keys.
	 */
	private MainActivity main;

	@Test
	public void keysBuildTheNumberSuggestContactsAndAddOne() throws Exception {
		DeviceSamples.addContact(app, "Bo Lind", "070-765 4321", null);
		DeviceSamples.addContact(app, "Britt Ek", "070-111 2222", null);
		main = startMain().get();
		main.getSupportActionBar().setSelectedNavigationItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		EditText number = (EditText) main.findViewById(R.id.etDialedNumber);

		press(R.id.btnZero);
		// The click types "0" and the long-click adds "+". With 7 and # after them, the number
		// reads "0+7#".
		main.findViewById(R.id.btnZero).performLongClick();
		press(R.id.btnSeven);
		press(R.id.btnHash);
		assertEquals("0+7#", number.getText().toString());
		press(R.id.btnDelete);
		// One delete removes the "#", and the long-click clears the rest.
		main.findViewById(R.id.btnDelete).performLongClick();
		assertEquals("", number.getText().toString());

		press(R.id.btnZero);
		press(R.id.btnSeven);
		View primary = main.findViewById(R.id.rlPrimarySuggestion);
		// "07" is too short for a suggestion. The third digit makes "070", which matches both
		// contacts, and Bo Lind is shown first.
		assertEquals(View.INVISIBLE, primary.getVisibility());
		press(R.id.btnZero);
		assertEquals(View.VISIBLE, primary.getVisibility());
		assertEquals("Bo Lind", ((TextView) primary.findViewById(R.id.txtContactName)).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.imgBtnViewMore).getVisibility());

		main.findViewById(R.id.imgBtnViewMore).performClick();
		Dialog more = ShadowDialog.getLatestDialog();
		ListView list = (ListView) ((ViewGroup) more.findViewById(android.R.id.content)).getChildAt(0);
		// Both contacts are listed. Picking row 1 fills in Britt's number without its separators.
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals("0701112222", number.getText().toString());

		main.findViewById(R.id.btnAddToContact).performClick();
		Intent add = shadowOf(main).getNextStartedActivity();
		assertEquals(AddContactsActivity.class.getName(), add.getComponent().getClassName());
		assertEquals("0701112222", add.getStringExtra("number"));
	}

	/** Presses a key, waits for the suggestion thread it starts, then runs what it posted. */
	private void press(int key) throws InterruptedException {
		// Snapshotting the threads first lets the loop below join only threads the click created.
		// Unnamed Java threads are named "Thread-N". Each is given up to five seconds, and then
		// idle runs the results it posted to the main looper.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		main.findViewById(key).performClick();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
				thread.join(5000);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
