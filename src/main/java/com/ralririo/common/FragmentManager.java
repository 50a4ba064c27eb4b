/*
 * Holds at most one instance of each screen fragment in static fields; the class is separate from
 * the platform's android FragmentManager. Each getter creates its fragment on first request and
 * returns that same object afterwards, and the setters replace the held instance. The getters on
 * the singleton instance read the same static fields as the static getters, so every caller shares
 * them. cleanup clears all of them, the singleton included, so the next request of any kind builds
 * fresh objects.
 */
package com.ralririo.common;

import com.ralririo.fragments.ContactActivityFragment;
import com.ralririo.fragments.ContactsFragment;
import com.ralririo.fragments.EmergencyFragment;
import com.ralririo.fragments.FavFragment;
import com.ralririo.fragments.GroupsFragment;
import com.ralririo.fragments.KeypadFragment;
import com.ralririo.fragments.PhoneActivityFragment;
import com.ralririo.fragments.RecentsFragment;

public class FragmentManager {
	/**
	 * Singleton returned by getInstance; it is needed only for the four instance getters and
	 * cleanup.
	 */
	private static FragmentManager fragmentMn = null;
	private static ContactsFragment contactsFragment = null;
	private static EmergencyFragment emergencyFragment = null;
	private static KeypadFragment keypadFragment = null;
	private static RecentsFragment recentsFragment = null;
	private static ContactActivityFragment contactActivityFragment = null;
	private static PhoneActivityFragment phoneActivityFragment = null;
	private static GroupsFragment groupsFragment = null;
	private static FavFragment favFragment = null;
	
	public static ContactActivityFragment getContactActivityFragment() {
		if(contactActivityFragment==null)
			contactActivityFragment = new ContactActivityFragment();
		return contactActivityFragment;
	}

	/**
	 * Passing null makes the next getContactActivityFragment call build a new fragment.
	 */
	public static void setContactActivityFragment(ContactActivityFragment contactActivityFragment) {
		FragmentManager.contactActivityFragment = contactActivityFragment;
	}

	public static PhoneActivityFragment getPhoneActivityFragment() {
		if(phoneActivityFragment==null)
			phoneActivityFragment = new PhoneActivityFragment();
		return phoneActivityFragment;
	}

	public static void setPhoneActivityFragment(PhoneActivityFragment phoneActivityFragment) {
		FragmentManager.phoneActivityFragment = phoneActivityFragment;
	}

	public static GroupsFragment getGroupsFragment() {
		if(groupsFragment==null)
			groupsFragment = new GroupsFragment();
		return groupsFragment;
	}

	public static void setGroupsFragment(GroupsFragment groupsFragment) {
		FragmentManager.groupsFragment = groupsFragment;
	}

	public static FavFragment getFavFragment() {
		if(favFragment==null)
			favFragment = new FavFragment();
		return favFragment;
	}

	public static void setFavFragment(FavFragment favFragment) {
		FragmentManager.favFragment = favFragment;
	}

	public static FragmentManager getInstance() {
		if (fragmentMn == null)
			fragmentMn = new FragmentManager();
		return fragmentMn;
	}

	public ContactsFragment getContactsFragmentInstance() {
		if (contactsFragment == null)
			contactsFragment = new ContactsFragment();
		return contactsFragment;
	}

	public RecentsFragment getRecentsFragmentInstance() {
		if (recentsFragment == null)
			recentsFragment = new RecentsFragment();
		return recentsFragment;
	}

	public KeypadFragment getKeypadFragmentInstance() {
		if (keypadFragment == null)
			keypadFragment = new KeypadFragment();
		return keypadFragment;
	}

	public EmergencyFragment getEmergencyFragmentInstance() {
		if (emergencyFragment == null)
			emergencyFragment = new EmergencyFragment();
		return emergencyFragment;
	}

	/**
	 * References to the fragments held elsewhere stay valid, but this class forgets them and
	 * creates new ones on the next request.
	 */
	public void cleanup() {
		contactsFragment = null;
		emergencyFragment = null;
		keypadFragment = null;
		recentsFragment = null;
		fragmentMn = null;
		contactActivityFragment = null;
		phoneActivityFragment = null;
		groupsFragment = null;	
		favFragment = null;
	}

}
