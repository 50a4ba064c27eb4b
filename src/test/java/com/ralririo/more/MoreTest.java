/*
 * Drives the More tab's entries from the main screen and checks the screens they open: the demo
 * slideshow, the settings box that stops the call log opening, and the report of call counts by
 * priority. openFromMore selects navigation item 3, lets the main looper run, clicks an icon and
 * returns the recorded intent. Each test then hands that intent to Robolectric and builds the
 * target activity itself, so it can inspect or recreate it.
 */
package com.ralririo.more;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.example.ralririo.DemoActivity;
import com.example.ralririo.MainActivity;
import com.example.ralririo.ReportActivity;
import com.example.ralririo.SettingsActivity;
import com.ralririo.AppTestBase;
import com.ralririo.app.RalriRio;
import com.ralririo.common.PreferenceHelper;
import com.ralririo.constants.Constants;
import com.ralririo.receivers.CallStateReceiver;
import com.vips.ralririo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MoreTest extends AppTestBase {

	/**
	 * Runs every task queued on the main looper, so fragment transactions and posted work finish
	 * before the test looks at views.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the app, opens the More tab and clicks one of its icons; returns what it started. */
	private Intent openFromMore(int icon) {
		MainActivity main = startMain().get();
		// Tab index 3 is the More tab. Idling afterwards lets its views attach before
		// findViewById.
		main.getSupportActionBar().setSelectedNavigationItem(3);
		idle();
		main.findViewById(icon).performClick();
		// Robolectric records the intent rather than starting the activity, so the caller must
		// build it.
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void demoShowsFourPagesAdvancingByTheTimerAndBackClosesIt() throws Exception {
		Intent intent = openFromMore(R.id.ivDemo);
		assertEquals(DemoActivity.class.getName(), intent.getComponent().getClassName());
		DemoActivity demo = Robolectric.buildActivity(DemoActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) demo.findViewById(R.id.view_pager);
		assertEquals(4, pager.getAdapter().getCount());

		// The slideshow's timer runs in real time: its first tick comes after 1 s, then every 5 s.
		Thread.sleep(1500);
		idle();
		// The tick at 1 s leaves page 0 showing; the one near 6 s moves to page 1.
		assertEquals(0, pager.getCurrentItem());
		Thread.sleep(5000);
		idle();
		assertEquals(1, pager.getCurrentItem());
		// The next ticks, without waiting for them: on to the last page, then back to the first.
		Runnable tick = ReflectionHelpers.getField(demo.getSupportFragmentManager().findFragmentById(R.id.container), "Update");
		tick.run();
		tick.run();
		assertEquals(3, pager.getCurrentItem());
		tick.run();
		assertEquals(0, pager.getCurrentItem());

		demo.onBackPressed();
		assertTrue(demo.isFinishing());
	}

	@Test
	public void demoTurnedShowsOneSlideshow() {
		ActivityController<DemoActivity> demo = Robolectric.buildActivity(DemoActivity.class, openFromMore(R.id.ivDemo)).setup();
		// recreate stands for a configuration change such as rotation. The container must still
		// hold one child, not a second slideshow added over the restored one.
		demo.recreate();
		assertEquals(1, ((ViewGroup) demo.get().findViewById(R.id.container)).getChildCount());
	}

	@Test
	public void dontShowLogSettingIsKeptAndStopsTheLogOpeningAfterACall() {
		Intent intent = openFromMore(R.id.ivSettings);
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		CheckBox box = (CheckBox) settings.findViewById(R.id.chkDontShowLog);
		assertFalse(box.isChecked());
		// Clicking toggles the unchecked box, which must save the preference straight away.
		box.performClick();

		// A new process reads the preference back.
		PreferenceHelper.initialise(app);
		assertTrue(PreferenceHelper.getBooleanValue(Constants.TAG_DON_NOT_SHOW_CALL_LOG));
		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		assertTrue(((CheckBox) again.findViewById(R.id.chkDontShowLog)).isChecked());

		CallStateReceiver receiver = new CallStateReceiver();
		// Ringing then idle for number 555 is an incoming call that ends. With the setting on, the
		// receiver must start no activity.
		for (String state : new String[] { TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE }) {
			receiver.onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
					.putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "555"));
		}
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void reportCountsLoggedCallsUnderEachPriority() {
		MainActivity main = startMain().get();
		// The tally the assertions expect: the three 1s and the 0 count as casual (4), the 2 as
		// emergency (1), the two 3s as urgent (2) and the 4 as important (1).
		int[] priorities = { 1, 1, 1, 2, 3, 3, 4, 0 };
		for (int p : priorities) {
			RalriRio.sqLiteDatabase.execSQL("insert into tbl_call_log (_number, _date, _call_type, _call_priority) values ('555', 1, 1, ?)",
					new Object[] { p });
		}
		main.getSupportActionBar().setSelectedNavigationItem(3);
		idle();
		main.findViewById(R.id.ivReports).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ReportActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<ReportActivity> report = Robolectric.buildActivity(ReportActivity.class, intent).setup();

		assertEquals("4", text(report.get(), R.id.txtCasualCount));
		assertEquals("1", text(report.get(), R.id.txtEmergencyCount));
		assertEquals("2", text(report.get(), R.id.txtUrgentCount));
		assertEquals("1", text(report.get(), R.id.txtImportantCount));
	}

	/**
	 * Returns a view's text as a plain string; the id must name a TextView in the report layout.
	 */
	private static String text(ReportActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
