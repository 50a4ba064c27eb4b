package com.ralririo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralririo.common.BaseFragment;

/**
 * Blank page behind ContactsTabActivity's Phone tab; selecting the tab opens MainActivity.
 */
public class PhoneActivityFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(getActivity());
	}
}
