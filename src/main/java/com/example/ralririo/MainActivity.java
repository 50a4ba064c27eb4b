package com.example.ralririo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.ralririo.adapters.PhoneTabsAdapter;
import com.ralririo.app.RalriRio;
import com.ralririo.async.ContactSyncTask;
import com.ralririo.common.BaseActivity;
import com.ralririo.common.FragmentManager;
import com.ralririo.common.PreferenceHelper;
import com.ralririo.fragments.RecentsFragment;
import com.ralririo.service.SyncMessage;
import com.vips.ralririo.R;

/**
 * The start: opens the database, runs the first sync and shows the phone tabs (Contacts,
 * Recents, Keypad, More) kept in step with a ViewPager. The Contacts tab leaves for
 * ContactsTabActivity instead of showing a page.
 */
public class MainActivity extends BaseActivity implements ActionBar.TabListener, ViewPager.OnPageChangeListener,
		ContactSyncTask.OnSyncCompleted {

	private static final int TAB_CONTACTS = 0;
	private static final int TAB_RECENTS = 1;
	private static final int TAB_KEYPAD = 2;
	private static final int MENU_EMERGENCY = 1;
	/** The preference ContactSyncTask reads: true once the first sync has completed. */
	private static final String SYNCED = "isSynced";

	private ViewPager viewPager;
	private ActionBar actionBar;
	/**
	 * A number handed in by a dial intent; KeypadFragment shows it once and clears it.
	 */
	public String number = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		if (!PreferenceHelper.isInitialised()) {
			PreferenceHelper.initialise(this);
		}
		if (getIntent().getData() != null) {
			number = getIntent().getData().getSchemeSpecificPart();
		}
		if (RalriRio.sqLiteDatabase == null) {
			RalriRio app = (RalriRio) getApplication();
			app.openDatabase(this);
			app.restoreDatabase();
			// The device's contacts, call log and texts are copied once (the texts once the contacts
			// are in, see onSyncCompleted); afterwards the receivers and screens keep the local
			// tables, with their priorities, up to date.
			if (!PreferenceHelper.getBooleanValue(SYNCED)) {
				new ContactSyncTask(this, this, true).execute();
			}
		}
		// CallStateReceiver opens a new MainActivity after a call while the old one may still hold
		// the shared fragments, so this one takes fresh ones.
		FragmentManager.getInstance().cleanup();
		initializeViews();
	}

	private void initializeViews() {
		viewPager = (ViewPager) findViewById(R.id.pager);
		actionBar = getSupportActionBar();
		viewPager.setOnPageChangeListener(this);
		viewPager.setAdapter(new PhoneTabsAdapter(getSupportFragmentManager()));
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		addTab(R.layout.tab_main_contacts);
		addTab(R.layout.tab_recents);
		addTab(R.layout.tab_keypad);
		addTab(R.layout.tab_more);
		actionBar.setSelectedNavigationItem(number.length() > 0 ? TAB_KEYPAD : TAB_RECENTS);
	}

	private void addTab(int layout) {
		View view = getLayoutInflater().inflate(layout, null);
		view.findViewById(R.id.llParent).setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		actionBar.addTab(actionBar.newTab().setCustomView(view).setTabListener(this), false);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		for (int i = 0; i < actionBar.getTabCount(); i++) {
			actionBar.getTabAt(i).getCustomView().findViewById(R.id.llParent).setBackgroundColor(
					getResources().getColor(i == tab.getPosition() ? R.color.tab_selected_bg : R.color.bg_tab));
		}
		if (tab.getPosition() == TAB_CONTACTS) {
			// Contacts tab opens ContactsTabActivity, whose Phone tab comes back here.
			startActivity(new Intent(this, ContactsTabActivity.class));
			finish();
		} else {
			viewPager.setCurrentItem(tab.getPosition());
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onPageSelected(int position) {
		actionBar.setSelectedNavigationItem(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onSyncCompleted() {
		// Only the first sync calls back here; SyncMessage matches texts to the synced contacts.
		startService(new Intent(this, SyncMessage.class));
		PreferenceHelper.putToPreference(SYNCED, true);
		RecentsFragment recents = FragmentManager.getInstance().getRecentsFragmentInstance();
		if (recents.isAdded()) {
			recents.refreshCallLogs();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_EMERGENCY, Menu.NONE, "Emergency numbers");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_EMERGENCY) {
			Fragment emergency = FragmentManager.getInstance().getEmergencyFragmentInstance();
			if (!emergency.isAdded()) {
				getSupportFragmentManager().beginTransaction().add(android.R.id.content, emergency)
						.addToBackStack(null).commit();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
