/*
 * Checks that once the dial count reaches 25, the keypad, emergency and call-log-details buttons
 * show InAppPurchaseDialog instead of calling. Pressing Purchase without a purchase in
 * IabHelper.inventory keeps the block, while a recorded purchase lifts it. openKeypad opens the
 * keypad tab and types 555. purchaseInShownDialog checks the newest dialog and presses Purchase in
 * it.
 */
package com.ralririo.calls;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.example.ralririo.CallLogDetailsActivity;
import com.example.ralririo.InAppPurchaseDialog;
import com.example.ralririo.MainActivity;
import com.example.ralririo.PriorityMessageActivity;
import com.ralririo.AppTestBase;
import com.ralririo.common.DialHelper;
import com.ralririo.common.FragmentManager;
import com.ralririo.common.InAppHelper;
import com.ralririo.common.PreferenceHelper;
import com.ralririo.inapputils.IabHelper;
import com.ralririo.inapputils.Purchase;
import com.ralririo.stubs.DeviceSamples;
import com.vips.ralririo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FreeTrialTest extends AppTestBase {

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MainActivity openKeypad() {
		MainActivity main = startMain().get();
		// Navigation item 2 is the keypad tab. Idling lets its views attach before the keys are
		// looked up.
		main.getSupportActionBar().setSelectedNavigationItem(2);
		idle();
		// Types 555, the number that every later dial in these tests uses.
		for (int key : new int[] { R.id.btnFive, R.id.btnFive, R.id.btnFive }) {
			main.findViewById(key).performClick();
		}
		return main;
	}

	/** Asserts that the latest dialog is a showing purchase dialog, and clicks Purchase in it. */
	private static void purchaseInShownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof InAppPurchaseDialog);
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.btnPurchase).performClick();
		// Runs whatever the Purchase click posted, so the checks that follow see its outcome.
		idle();
	}

	@Test
	public void the25thPriorityCallEndsTheTrialAndTheUnpaidPurchaseKeepsTheBlock() {
		// 24 means that one more counted call reaches 25.
		PreferenceHelper.putToPreference("dial_count", 24);
		DeviceSamples.addContact(app, "Bo Lind", "070-765 4321", null);
		// This call gives the recents list the row that the call-log-details step opens at the
		// end.
		DeviceSamples.addCall(app, "0707654321", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis(), 5);
		MainActivity main = openKeypad();
		main.findViewById(R.id.btnUrgentDial).performClick();
		// Robolectric does not launch the started intent, so the priority screen is built from it
		// here.
		PriorityMessageActivity screen = Robolectric.buildActivity(PriorityMessageActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		screen.findViewById(R.id.btnDial).performClick();
		assertEquals(Intent.ACTION_CALL, shadowOf(app).getNextStartedActivity().getAction());
		// The 25th call is still placed, and it is the call that expires the trial.
		assertTrue(InAppHelper.getInstance().isFreeTrialExpired());

		// Keypad: no priority screen, no call, the purchase dialog instead.
		main.findViewById(R.id.btnEmergencyDial).performClick();
		// Neither the emergency press nor the casual press starts anything. Casual dialling is
		// blocked too, even though casual calls are not what the count tracks.
		main.findViewById(R.id.btnCasualDial).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
		purchaseInShownDialog();
		assertTrue(InAppHelper.getInstance().isFreeTrialExpired());
		// The dialog closes after Purchase, but without a recorded purchase the trial stays
		// expired.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Emergency numbers: the same block.
		app.getSharedPreferences("SCPref", 0).edit().putString("Fire", "112").commit();
		// commit writes the Fire number synchronously, so the fragment opened next can read it.
		main.onOptionsItemSelected(new RoboMenuItem(1));
		idle();
		Fragment emergency = FragmentManager.getInstance().getEmergencyFragmentInstance();
		emergency.getView().findViewById(R.id.bt_em_fire).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
		purchaseInShownDialog();
		assertTrue(InAppHelper.getInstance().isFreeTrialExpired());

		// Call log details: the same block.
		ListView recents = (ListView) main.findViewById(R.id.listRecents);
		recents.performItemClick(recents.getAdapter().getView(0, null, recents), 0, 0);
		CallLogDetailsActivity details = Robolectric.buildActivity(CallLogDetailsActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		details.findViewById(R.id.btnCasual).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
		purchaseInShownDialog();
		assertTrue(InAppHelper.getInstance().isFreeTrialExpired());
		// The blocked presses add nothing, so the count stays at 25.
		assertEquals(25, DialHelper.getTotalOutGoingCallCount());
	}

	@Test
	public void onlyAPurchaseInTheStoreLiftsTheBlock() {
		PreferenceHelper.putToPreference("dial_count", 25);
		// A purchase recorded under this product id is what isFreeTrialExpired checks, even with
		// the count already at 25.
		IabHelper.inventory.addPurchase(new Purchase("callz_app_1.1.2", ""));
		MainActivity main = openKeypad();
		assertFalse(InAppHelper.getInstance().isFreeTrialExpired());
		main.findViewById(R.id.btnCasualDial).performClick();
		// The casual dial goes through directly once the block is lifted.
		assertEquals("tel:555", shadowOf(app).getNextStartedActivity().getDataString());
	}
}
