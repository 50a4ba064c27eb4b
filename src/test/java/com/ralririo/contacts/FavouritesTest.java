/*
 * Robolectric test for the favourites tab: Anna and Carl are starred in the device provider before
 * the contacts screen opens, and navigation item 2 shows their list. The test checks the rows and
 * letter headers, that a tap opens details for the tapped contact, and that tapping the star on a
 * row removes that contact from the list and clears its _favourite flag in tbl_contacts.
 */
package com.ralririo.contacts;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.ralririo.ContactDetailsActivity;
import com.example.ralririo.ContactsTabActivity;
import com.ralririo.AppTestBase;
import com.ralririo.app.AppState;
import com.ralririo.stubs.DeviceSamples;
import com.vips.ralririo.R;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FavouritesTest extends AppTestBase {

	@Test
	public void favouritesListedOpenedAndRemoved() {
		DeviceSamples.addSampleDevice(app);
		ContentValues starred = new ContentValues();
		starred.put(Contacts.STARRED, 1);
		// Starring happens in the provider before the list opens, so the app reads the flags when
		// it loads contacts.
		app.getContentResolver().update(Contacts.CONTENT_URI, starred, Contacts.DISPLAY_NAME + " in ('Anna Berg', 'Carl Holm')", null);
		ContactsTabActivity tabs = ContactsListTest.openContacts(startMain().get()).get();
		tabs.getSupportActionBar().setSelectedNavigationItem(2);
		shadowOf(Looper.getMainLooper()).idle();

		ListView favs = (ListView) tabs.findViewById(R.id.listFav);
		assertEquals(View.VISIBLE, favs.getVisibility());
		assertEquals(View.GONE, tabs.findViewById(R.id.txtNoFav).getVisibility());
		// Four entries: an "A" header, Anna, a "C" header and Carl.
		assertEquals(4, favs.getAdapter().getCount());
		View anna = favs.getAdapter().getView(1, null, favs);
		assertEquals("Anna Berg", ((TextView) anna.findViewById(R.id.txtContactName)).getText().toString());
		assertEquals("Carl Holm", ((TextView) favs.getAdapter().getView(3, null, favs).findViewById(R.id.txtContactName)).getText().toString());

		favs.performItemClick(anna, 1, 1);
		Intent details = shadowOf(tabs).getNextStartedActivity();
		assertEquals(ContactDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("Anna Berg", AppState.getInstance().getContactDetails().contactName);

		// Removing Anna also removes her header, leaving 2 entries. Bo was never starred, so his
		// flag is 0.
		anna.findViewById(R.id.imgFav).performClick();
		assertEquals(2, favs.getAdapter().getCount());
		assertEquals(Arrays.asList("Anna Berg|0", "Bo Lind|0", "Carl Holm|1"),
				AddContactTest.rows("select _contact_name, _favourite from tbl_contacts order by _contact_name"));
	}
}
