/*
 * Checks the first copy of device contacts, groups, calls and texts into the app's local tables,
 * run by startMain over the provider rows that fillDevice writes. Each assertion reads one value
 * through one, mostly a count or a string built with || or group_concat. Times are offsets from
 * the fixed T, so they can be compared exactly. Other tests hold back the background contact sync
 * to check that texts wait for it, and start again to check that a second sync adds no rows. The
 * rest check number formats and priorities read from message text.
 */
package com.ralririo.sync;

import android.database.Cursor;
import android.provider.CallLog;

import com.ralririo.AppTestBase;
import com.ralririo.app.RalriRio;
import com.ralririo.common.FragmentManager;
import com.ralririo.common.PreferenceHelper;
import com.ralririo.stubs.DeviceSamples;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class FirstSyncTest extends AppTestBase {

	/**
	 * Fixed epoch milliseconds; every call and text time is an offset from it.
	 */
	private static final long T = 1_700_000_000_000L;

	/** One address book: Anna (in Family, with an e-mail) and Bo, a call each, and their texts. */
	private void fillDevice() {
		DeviceSamples.addAccount(app);
		long anna = DeviceSamples.addContact(app, "Anna Berg", "+46 70 123 4567", "anna@example.org");
		long bo = DeviceSamples.addContact(app, "Bo Lind", "070-765 4321", null);
		long family = DeviceSamples.addGroup(app, "Family");
		DeviceSamples.addToGroup(app, anna, family);
		DeviceSamples.addToGroup(app, bo, family);
		// Anna has two calls, the incoming one at T-1000 being the newer, and two texts whose
		// addresses differ only in spacing. Bo's call and text use his formatted number.
		DeviceSamples.addCall(app, "+46701234567", CallLog.Calls.INCOMING_TYPE, T - 1000, 95);
		DeviceSamples.addCall(app, "+46701234567", CallLog.Calls.OUTGOING_TYPE, T - 9000, 10);
		DeviceSamples.addCall(app, "070-765 4321", CallLog.Calls.MISSED_TYPE, T - 2000, 0);
		DeviceSamples.addSms(app, "+46 70 123 4567", "Urgent \nsee you at six", 1, T + 500);
		DeviceSamples.addSms(app, "+46701234567", "older one", 2, T - 5000);
		DeviceSamples.addSms(app, "070-765 4321", "On my way", 2, T + 700);
	}

	@Test
	public void startFillsLocalTablesWithLastCallAndMessageTimes() {
		fillDevice();
		startMain();

		assertEquals("Family|Phone", one("select _group_name || '|' || _account_name from tbl_groups"));
		assertEquals("2", one("select count(*) from tbl_grouped_contacts g join tbl_groups r on g._group_id = r._group_id"));
		assertEquals("2", one("select count(*) from tbl_contacts"));
		assertEquals("Anna Berg|+46701234567|anna@example.org", one("select group_concat(_contact_data, '|') from (select d._contact_data"
				+ " from tbl_contact_data d join tbl_contacts c on c._id = d._contact_id where c._contact_name = 'Anna Berg' order by d._id)"));
		assertEquals("3", one("select count(*) from tbl_call_log"));
		assertEquals("3", one("select count(*) from tbl_texts"));
		// last call: the newest call; last message: the newest text, with its priority (urgent)
		assertEquals((T - 1000) + "|" + (T + 500) + "|3", one("select _last_call_time || '|' || _last_msg_time || '|' || _last_msg_priority"
				+ " from tbl_contacts where _contact_name = 'Anna Berg'"));
		// Anna's line above expects T+500 and priority 3, from her newest text starting with
		// Urgent. Bo's expects his one call at T-2000 and his text at T+700, whose body On my way
		// gives priority 1.
		assertEquals((T - 2000) + "|" + (T + 700) + "|1", one("select _last_call_time || '|' || _last_msg_time || '|' || _last_msg_priority"
				+ " from tbl_contacts where _contact_name = 'Bo Lind'"));
		assertEquals("Anna Berg|2", one("select _contact_name || '|' || count(*) from tbl_call_log where _number = '+46701234567'"));
		// Both of Anna's texts count under the unspaced address, though one was written with
		// spaces.
		assertEquals("Anna Berg|2", one("select person || '|' || count(*) from tbl_texts where address = '+46701234567'"));
	}

	@Test
	public void textsSyncOnlyOnceTheContactsAreIn() {
		fillDevice();
		// the contact sync held back, as a slow background thread would
		List<Runnable> held = new ArrayList<>();
		// AsyncTask work is queued into held instead of being run, so the contact sync has not
		// finished when startMain returns.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		startMain();
		assertEquals("0", one("select count(*) from tbl_texts"));

		// Running the held tasks completes the contact sync. The text sync is then run and finds
		// the contacts in place.
		held.forEach(Runnable::run);
		runSyncMessage();
		assertEquals("Anna Berg|2", one("select person || '|' || count(*) from tbl_texts where address = '+46701234567'"));
		assertEquals(String.valueOf(T + 700), one("select _last_msg_time from tbl_contacts where _contact_name = 'Bo Lind'"));
	}

	@Test
	public void secondSyncUpdatesInsteadOfDuplicating() {
		fillDevice();
		startMain();
		String[] counts = { "tbl_contacts", "tbl_groups", "tbl_contact_data", "tbl_grouped_contacts", "tbl_call_log", "tbl_texts" };
		// Row counts of every local table before any restart, as one string such as a|b|c.
		String before = countAll(counts);

		// a later start in a new process keeps the local rows and their priorities
		RalriRio.sqLiteDatabase.execSQL("update tbl_call_log set _call_priority = 3");
		restart();
		assertEquals(before, countAll(counts));
		assertEquals("3", one("select group_concat(distinct _call_priority) from tbl_call_log"));

		// the sync run again over the same device updates rather than duplicates
		PreferenceHelper.putToPreference("isSynced", false);
		restart();
		assertEquals(before, countAll(counts));
		assertEquals("2|2|3", countAll(new String[] { "tbl_contacts", "tbl_grouped_contacts", "tbl_texts" }));
	}

	/**
	 * Closes and nulls the static database handle and calls cleanup on the FragmentManager
	 * singleton before starting again, so the next start cannot reuse the previous handle.
	 */
	private void restart() {
		RalriRio.sqLiteDatabase.close();
		RalriRio.sqLiteDatabase = null;
		FragmentManager.getInstance().cleanup();
		startMain();
	}

	@Test
	public void numbersAreStrippedOfSeparatorsAndMatchFormattedOnes() {
		fillDevice();
		startMain();

		// contact numbers and SMS addresses are kept without separators
		assertEquals("+46701234567,0707654321", one("select group_concat(_contact_data) from tbl_contact_data where _mime_type like '%phone_v2'"));
		assertEquals("0707654321|Bo Lind", one("select address || '|' || person from tbl_texts where body = 'On my way'"));
		// the call log keeps the device's number as written, and still finds its contact
		assertEquals("070-765 4321|Bo Lind", one("select _number || '|' || _contact_name from tbl_call_log where _call_type = 3"));
	}

	@Test
	public void smsPriorityComesFromItsText() {
		DeviceSamples.addSms(app, "555", "Emergency Call \nTime : x", 1, T);
		DeviceSamples.addSms(app, "555", "Important", 1, T + 1);
		DeviceSamples.addSms(app, "555", "Urgent", 1, T + 2);
		DeviceSamples.addSms(app, "555", "an Urgent text", 1, T + 3);
		DeviceSamples.addSms(app, "555", "", 1, T + 4);
		startMain();

		// In date order: Emergency Call gives 2, Important 4 and Urgent 3. Urgent appearing later
		// in the text gives 1, and so does the empty body.
		assertEquals("2,4,3,1,1", one("select group_concat(msg_priority) from (select msg_priority from tbl_texts order by date)"));
	}

	/**
	 * Joins each table's row count with |, in the order the tables are given.
	 */
	private String countAll(String[] tables) {
		StringBuilder s = new StringBuilder();
		for (String table : tables)
			s.append(s.length() == 0 ? "" : "|").append(one("select count(*) from " + table));
		return s.toString();
	}

	/**
	 * Returns the first column of the first row as a string. count(*) always yields a row, while
	 * group_concat over no rows yields null. The cursor is closed by try-with-resources.
	 */
	private static String one(String sql) {
		try (Cursor c = RalriRio.sqLiteDatabase.rawQuery(sql, null)) {
			c.moveToFirst();
			return c.getString(0);
		}
	}
}
