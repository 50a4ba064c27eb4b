/*
 * Maps pager positions 0 to 3 to the fragments returned by four getters of the app's
 * FragmentManager, and asks the pager to treat every page as changed on each refresh.
 */
package com.ralririo.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Four fixed tabs whose fragments come from the app's own com.ralririo.common.FragmentManager, not
 * the support FragmentManager.
 */
public class ContactsTabsAdapter extends FragmentPagerAdapter {

    public ContactsTabsAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int index) {
        Fragment frag = null;
        switch (index) {
            case 0:
                // Only position 0 goes through getInstance; the other three use static getters.
                frag = com.ralririo.common.FragmentManager.getInstance().getContactsFragmentInstance();
                break;
            case 1:
                frag = com.ralririo.common.FragmentManager.getGroupsFragment();
                break;
            case 2:
                frag = com.ralririo.common.FragmentManager.getFavFragment();
                break;
            case 3:
                frag = com.ralririo.common.FragmentManager.getPhoneActivityFragment();
                break;
        }
        return frag;
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every page as changed, so notifyDataSetChanged makes the pager
        // remove and re-add each page instead of keeping it where it is.
        return POSITION_NONE;
    }

}
