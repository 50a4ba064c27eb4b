/*
 * Supplies the fragments for the phone screen's tabbed pager and picks one by page index. Pages 0
 * and 1 come from the app's own FragmentManager helper, named in full because the support-library
 * class has the same simple name. The other pages are created new on each call.
 */
package com.ralririo.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ralririo.common.BaseFragment;
import com.ralririo.fragments.DemoFragment;
import com.ralririo.fragments.KeypadFragment;
import com.ralririo.fragments.MoreFragment;
import com.ralririo.fragments.SettingsFragment;

public class PhoneTabsAdapter extends FragmentPagerAdapter {

    public PhoneTabsAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int index) {
        // Stays null for an index that matches no case.
        BaseFragment baseFragment = null;
        switch (index) {
            case 0: // Contacts Fragment
                baseFragment = com.ralririo.common.FragmentManager.getContactActivityFragment();
                break;
            case 1: // Call logs Fragment
                baseFragment = com.ralririo.common.FragmentManager.getInstance().getRecentsFragmentInstance();
                break;
            case 2: // Keypad Fragment
                baseFragment = new KeypadFragment();
                break;
            case 3: // More Fragment
                baseFragment = new MoreFragment();
                break;
            case 4: // Demo Fragment
                baseFragment = new DemoFragment();
                break;
            case 5: // Settings Fragment
                baseFragment = new SettingsFragment();
                break;
        }
        return baseFragment;
    }

    @Override
    public int getCount() {
        // The pager shows four pages, indices 0 to 3.
        return 4;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every page as changed, so it tears down and
        // re-instantiates its pages on each notifyDataSetChanged.
        return POSITION_NONE;
    }
}
