/*
 * Binds one checkbox to the TAG_DON_NOT_SHOW_CALL_LOG boolean preference. The box shows the stored
 * value, and each change is written straight back.
 */
package com.ralririo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ralririo.common.BaseFragment;
import com.ralririo.common.PreferenceHelper;
import com.ralririo.constants.Constants;
import com.vips.ralririo.R;

/**
 * The app's one setting: whether the call log opens after each call.
 */
public class SettingsFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings, null);
		// getBooleanValue below needs the preferences set, and this fragment may be the first to
		// read them.
		if (!PreferenceHelper.isInitialised()) {
			PreferenceHelper.initialise(getActivity());
		}
		CheckBox chkDontShowLog = (CheckBox) view.findViewById(R.id.chkDontShowLog);
		// A key that was never written reads false, so the box starts unchecked.
		chkDontShowLog.setChecked(PreferenceHelper.getBooleanValue(Constants.TAG_DON_NOT_SHOW_CALL_LOG));
		// The listener is attached after setChecked, so showing the stored value does not write it
		// back.
		chkDontShowLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreferenceHelper.putToPreference(Constants.TAG_DON_NOT_SHOW_CALL_LOG, isChecked);
			}
		});
		return view;
	}
}
