package com.ralririo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralririo.common.BaseFragment;

/**
 * Blank page behind MainActivity's Contacts tab; selecting the tab opens ContactsTabActivity.
 */
public class ContactActivityFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(getActivity());
	}
}
