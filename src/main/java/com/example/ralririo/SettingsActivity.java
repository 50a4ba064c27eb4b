/*
 * Adds SettingsFragment as the whole content view. When the activity is recreated, the fragment
 * manager restores the fragment itself, so adding it only without saved state avoids a second
 * copy.
 */
package com.example.ralririo;

import android.os.Bundle;

import com.ralririo.common.BaseActivity;
import com.ralririo.fragments.SettingsFragment;

/**
 * Shows SettingsFragment on its own screen.
 */
public class SettingsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SettingsFragment()).commit();
		}
	}
}
