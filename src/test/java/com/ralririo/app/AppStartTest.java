/*
 * Launches MainActivity as the launcher does and checks the result. The bundled database must be
 * in the app's database path, opened at version 10, with tbl_contacts readable. Four tabs must
 * appear, with Recents selected, because the launcher intent carries no number.
 */
package com.ralririo.app;

import android.support.v7.app.ActionBar;

import com.example.ralririo.MainActivity;
import com.ralririo.AppTestBase;
import com.ralririo.db.DatabaseHelper;
import com.vips.ralririo.R;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class AppStartTest extends AppTestBase {

	@Test
	public void launcherStartsWithBundledDatabaseAndPhoneTabs() {
		MainActivity main = startMain().get();

		File db = app.getDatabasePath(DatabaseHelper.DB_NAME);
		assertTrue(db.exists());
		// DB_PATH is the database directory with a trailing separator.
		assertEquals(db.getParent() + "/", DatabaseHelper.DB_PATH);
		assertEquals(10, RalriRio.sqLiteDatabase.getVersion());
		RalriRio.sqLiteDatabase.rawQuery("select _id, data1 from tbl_contacts", null).close();

		ActionBar actionBar = main.getSupportActionBar();
		assertEquals(4, actionBar.getTabCount());
		assertEquals(1, actionBar.getSelectedNavigationIndex());
		assertNotNull(main.findViewById(R.id.listRecents));
	}
}
