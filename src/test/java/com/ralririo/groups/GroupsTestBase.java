package com.ralririo.groups;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.Groups;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.ralririo.ContactsTabActivity;
import com.example.ralririo.GroupedContactsActivity;
import com.example.ralririo.MainActivity;
import com.ralririo.AppTestBase;
import com.ralririo.app.RalriRio;
import com.ralririo.data.GroupData;
import com.ralririo.stubs.DeviceSamples;
import com.vips.ralririo.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Steps and look-ups shared by the group tests: the screens as a user reaches them. */
public abstract class GroupsTestBase extends AppTestBase {

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The Contacts screen that openGroups opened; resume it to come back to the groups list. */
	protected ActivityController<ContactsTabActivity> tabsScreen;

	/** The group names the groups list shows, with their member counts: "Family 2, ...". */
	protected String shownGroups() {
		ExpandableListView list = (ExpandableListView) tabsScreen.get().findViewById(R.id.listGroup);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		StringBuilder sb = new StringBuilder();
		for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				View row = adapter.getChildView(g, c, false, null, list);
				sb.append(sb.length() > 0 ? ", " : "").append(((TextView) row.findViewById(R.id.txtGroupName)).getText())
						.append(' ').append(((TextView) row.findViewById(R.id.txtGroupCount)).getText());
			}
		}
		return sb.toString();
	}

	/** Starts the app and opens Contacts, then its Groups tab. */
	protected ContactsTabActivity openGroups() {
		return openGroups(startMain().get());
	}

	/** Opens Contacts from the given MainActivity, then its Groups tab. */
	protected ContactsTabActivity openGroups(MainActivity main) {
		main.getSupportActionBar().setSelectedNavigationItem(0);
		idle();
		tabsScreen = followController(main, ContactsTabActivity.class);
		ContactsTabActivity tabs = tabsScreen.get();
		tabs.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		return tabs;
	}

	protected <T extends Activity> T follow(Activity from, Class<T> cls) {
		return followController(from, cls).get();
	}

	protected <T extends Activity> ActivityController<T> followController(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup();
	}

	protected String strings(String sql, String... args) {
		Cursor c = RalriRio.sqLiteDatabase.rawQuery(sql, args);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(sb.length() > 0 ? "," : "").append(c.getString(0));
		}
		c.close();
		return sb.toString();
	}

	protected String deviceStrings(Uri uri, String column, String where, String... args) {
		Cursor c = app.getContentResolver().query(uri, new String[] { column }, where, args, column);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(sb.length() > 0 ? "," : "").append(c.getString(0));
		}
		c.close();
		return sb.toString();
	}

	/** The contact names the list's rows show, letter headers left out. */
	protected String shownNames(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row.findViewById(R.id.rlContactItemContainer).getVisibility() == View.VISIBLE) {
				sb.append(sb.length() > 0 ? "," : "").append(((TextView) row.findViewById(R.id.txtContactName)).getText());
			}
		}
		return sb.toString();
	}

	/** Ticks the rows with the given names in a picker list. */
	protected void tick(ListView list, String... names) {
		for (String name : names) {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				if (name.equals(((TextView) row.findViewById(R.id.txtContactName)).getText().toString())) {
					row.findViewById(R.id.cbGroup).performClick();
				}
			}
		}
	}

	/** Clicks the group row with the given name in the groups list and follows to its screen. */
	protected ActivityController<GroupedContactsActivity> openGroup(ContactsTabActivity tabs, String name) {
		ExpandableListView list = (ExpandableListView) tabs.findViewById(R.id.listGroup);
		shadowOf(list).populateItems();
		for (int pos = 0; pos < list.getCount(); pos++) {
			Object item = list.getItemAtPosition(pos);
			if (item instanceof GroupData && name.equals(((GroupData) item).groupName)) {
				list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getItemIdAtPosition(pos));
			}
		}
		return followController(tabs, GroupedContactsActivity.class);
	}

	/** A device group "Work" that RalriRio made earlier (its own account), with Anna and Bo. */
	protected long addAppGroupWithTwoMembers() {
		DeviceSamples.addAccount(app);
		long anna = DeviceSamples.addContact(app, "Anna Berg", "+46 70 123 4567", null);
		long bo = DeviceSamples.addContact(app, "Bo Lind", "070-765 4321", null);
		ContentValues values = new ContentValues();
		values.put(Groups.TITLE, "Work");
		values.put(Groups.GROUP_VISIBLE, 1);
		values.put(Groups.ACCOUNT_NAME, "Local groups");
		values.put(Groups.ACCOUNT_TYPE, "RalriRio Groups");
		long work = ContentUris.parseId(app.getContentResolver().insert(Groups.CONTENT_URI, values));
		DeviceSamples.addToGroup(app, anna, work);
		DeviceSamples.addToGroup(app, bo, work);
		return work;
	}
}
