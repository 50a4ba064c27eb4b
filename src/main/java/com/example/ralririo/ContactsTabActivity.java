/*
 * Hosts a ViewPager of fragments from ContactsTabsAdapter alongside four ActionBar tabs with
 * custom views for contacts, groups, favourites and phone. Selecting a tab moves the pager and
 * swiping the pager selects the tab, and each path repaints the tab icons and backgrounds. The
 * phone tab at position 3 starts MainActivity and finishes this one instead of paging. currentPage
 * and the static currentFragment, set in onTabSelected, drive refreshFragments, which reloads
 * contacts only while position 0 is shown.
 */
package com.example.ralririo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralririo.adapters.ContactsTabsAdapter;
import com.ralririo.app.RalriRio;
import com.ralririo.common.BaseActivity;
import com.ralririo.common.FragmentManager;
import com.ralririo.fragments.ContactsFragment;
import com.vips.ralririo.R;

public class ContactsTabActivity extends BaseActivity implements ActionBar.TabListener, ViewPager.OnPageChangeListener{
	
	private ViewPager viewPager;
	private ContactsTabsAdapter pagerAdapter;
	private ActionBar actionBar;
	/**
	 * Set only in onTabSelected and read by refreshFragments.
	 */
	public int currentPage = 0;
	/*
	 * Used as a SWITCH VARIABLE
	 */
	private int[] tabs = { 0, 1, 2, 3 };
	private int imageWidth;	
	/**
	 * Static, so it holds the fragment of the last tab selected here; refreshFragments casts it to
	 * ContactsFragment when position 0 is current.
	 */
	public static Fragment currentFragment = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initializeViews();
	}
	
	private void initializeViews() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);        
        
        // MATCH_PARENT lets each tab's custom view fill the tab's width.
        imageWidth = LayoutParams.MATCH_PARENT;
        viewPager = (ViewPager) findViewById(R.id.pager);
        actionBar = getSupportActionBar();
        pagerAdapter = new ContactsTabsAdapter(getSupportFragmentManager());
        viewPager.setOnPageChangeListener(this);
        viewPager.setAdapter(pagerAdapter);
        actionBar.setHomeButtonEnabled(false);
        // Tab navigation mode has to be on before tabs are added.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        addTabs();
		actionBar.setSelectedNavigationItem(0);
		// Paints tab 0 in the selected colour and the other three in the normal colour.
		setupTabBg();
	}
	
	private void setupTabBg(){
		actionBar.getTabAt(0).getCustomView().findViewById(R.id.llParent).setBackgroundColor(getResources().getColor(R.color.tab_selected_bg));
		actionBar.getTabAt(1).getCustomView().findViewById(R.id.llParent).setBackgroundColor(getResources().getColor(R.color.bg_tab));
		actionBar.getTabAt(2).getCustomView().findViewById(R.id.llParent).setBackgroundColor(getResources().getColor(R.color.bg_tab));
		actionBar.getTabAt(3).getCustomView().findViewById(R.id.llParent).setBackgroundColor(getResources().getColor(R.color.bg_tab));
	}
	
	private void addTabs() {
		View view = null;
        // The tabs array order fixes the positions 0 to 3 that the styling methods and
        // onTabSelected rely on.
        for (int i : tabs)
            switch (i) {
            case 0:
            	view = getLayoutInflater().inflate(R.layout.tab_contacts, null);
            	view.findViewById(R.id.llParent).setLayoutParams(new LinearLayout.LayoutParams(imageWidth, LayoutParams.MATCH_PARENT));
                actionBar.addTab(actionBar.newTab().setCustomView(view).setTabListener(this));
                break;
            case 1:
            	view = getLayoutInflater().inflate(R.layout.tab_groups, null);
            	view.findViewById(R.id.llParent).setLayoutParams(new LinearLayout.LayoutParams(imageWidth, LayoutParams.MATCH_PARENT));
                actionBar.addTab(actionBar.newTab().setCustomView(view).setTabListener(this));
                break;
            case 2:
            	view = getLayoutInflater().inflate(R.layout.tab_fav, null);
            	view.findViewById(R.id.llParent).setLayoutParams(new LinearLayout.LayoutParams(imageWidth, LayoutParams.MATCH_PARENT));
                actionBar.addTab(actionBar.newTab().setCustomView(view).setTabListener(this));
                break;
            case 3:
            	view = getLayoutInflater().inflate(R.layout.tab_phone, null);
            	view.findViewById(R.id.llParent).setLayoutParams(new LinearLayout.LayoutParams(imageWidth, LayoutParams.MATCH_PARENT));
                actionBar.addTab(actionBar.newTab().setCustomView(view).setTabListener(this));
                break;
            }
    }
	
	public RalriRio getApp() {
		return (RalriRio) getApplication();
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Position 3 is the phone tab, which leaves this activity rather than showing a page.
		currentPage = tab.getPosition();
        if(currentPage == 3){
        	/*
        	 * Phone tab opens MainActivity
        	 */
        	Intent intent = new Intent(this, MainActivity.class);
        	startActivity(intent);
        	finish();
        } else {
			// The fragment is kept in the static field so refreshFragments can reach it.
			currentFragment = ((ContactsTabsAdapter) viewPager.getAdapter()).getItem(currentPage);
            viewPager.setCurrentItem(tab.getPosition());
            
            setCurrentTab(tab.getPosition());
        }
		
	}

	/**
	 * Only the given tab is set to its selected icon and colour; the others are reset by
	 * resetActionBarTabColor, which onPageSelected calls first.
	 */
	private void setCurrentTab(int position){
		switch (position) {
		case 0:
			((ImageView) actionBar.getTabAt(0).getCustomView().findViewById(R.id.icTabContacts)).setImageResource(R.drawable.contact_selected);
			actionBar.getTabAt(0).getCustomView().findViewById(R.id.llParent).setBackgroundColor(getResources().getColor(R.color.tab_selected_bg));
			break;
		case 1:
			((ImageView) actionBar.getTabAt(1).getCustomView().findViewById(R.id.icTabGroups)).setImageResource(R.drawable.groups);
			actionBar.getTabAt(1).getCustomView().findViewById(R.id.llParent).setBackgroundColor(getResources().getColor(R.color.tab_selected_bg));
			break;
		case 2:
			((ImageView) actionBar.getTabAt(2).getCustomView().findViewById(R.id.icTabFav)).setImageResource(R.drawable.fav_selected);
			actionBar.getTabAt(2).getCustomView().findViewById(R.id.llParent).setBackgroundColor(getResources().getColor(R.color.tab_selected_bg));
			break;
		case 3:
			((ImageView) actionBar.getTabAt(3).getCustomView().findViewById(R.id.icTabPhone)).setImageResource(R.drawable.contact_selected);
			actionBar.getTabAt(3).getCustomView().findViewById(R.id.llParent).setBackgroundColor(getResources().getColor(R.color.tab_selected_bg));
			break;
		}
	}
	
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// The soft keyboard is hidden once a swipe settles, so it does not stay open over the new
		// page.
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
		}
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}
	/*
	 * For refreshing tab UI
	 */
	
	int currentPosition = 0;
	@Override
	public void onPageSelected(int position) {		
		// Selecting the tab runs onTabSelected, which keeps pager and tab bar in step; a swipe to
		// position 3 therefore also opens MainActivity.
		actionBar.setSelectedNavigationItem(position);
		resetActionBarTabColor();
		setCurrentTab(position);
		
		// refreshFragments switches on currentPage, which onTabSelected updates.
		refreshFragments();
		
		currentPosition = position;
	}
	
	/**
	 * Returns all four tabs to their unselected selector icons and the normal background before
	 * one is highlighted again.
	 */
	private void resetActionBarTabColor() {		
		((ImageView) actionBar.getTabAt(0).getCustomView().findViewById(R.id.icTabContacts)).setImageResource(R.drawable.selector_tab_contacts);
		actionBar.getTabAt(0).getCustomView().findViewById(R.id.llParent).setBackgroundColor(getResources().getColor(R.color.bg_tab));
		
		((ImageView) actionBar.getTabAt(1).getCustomView().findViewById(R.id.icTabGroups)).setImageResource(R.drawable.selector_tab_groups);
		actionBar.getTabAt(1).getCustomView().findViewById(R.id.llParent).setBackgroundColor(getResources().getColor(R.color.bg_tab));
		
		((ImageView) actionBar.getTabAt(2).getCustomView().findViewById(R.id.icTabFav)).setImageResource(R.drawable.selector_tab_fav);
		actionBar.getTabAt(2).getCustomView().findViewById(R.id.llParent).setBackgroundColor(getResources().getColor(R.color.bg_tab));
		
		((ImageView) actionBar.getTabAt(3).getCustomView().findViewById(R.id.icTabPhone)).setImageResource(R.drawable.phone);
		actionBar.getTabAt(3).getCustomView().findViewById(R.id.llParent).setBackgroundColor(getResources().getColor(R.color.bg_tab));
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// When the activity is brought back with a new Intent, the contacts list is reloaded if
		// the contacts page is current.
		refreshFragments();
	}
	
	/**
	 * Only position 0 has a refresh; every other position does nothing.
	 */
	private void refreshFragments(){
		switch (currentPage) {
		case 0:
			((ContactsFragment) currentFragment).refreshContacts(this);
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This FragmentManager is the app's own singleton, not the support library's, and it is
		// cleaned up when the activity is destroyed.
		FragmentManager.getInstance().cleanup();
	}
}
