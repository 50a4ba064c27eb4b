/*
 * Runs an auto-advancing slideshow in a ViewPager. On resume it sets a new ImagePagerAdapter and
 * starts a Timer that, after 1 second and then every 5 seconds, posts Update to a Handler, so each
 * page change runs on the Handler's thread rather than the timer thread. onPause cancels the timer
 * and removes any pending Update.
 */
package com.ralririo.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralririo.adapters.ImagePagerAdapter;
import com.ralririo.common.BaseFragment;
import com.vips.ralririo.R;

import java.util.Timer;
import java.util.TimerTask;

public class DemoFragment extends BaseFragment implements View.OnClickListener {

	private static final int NUM_PAGES = 4;
	private ViewPager viewPager;
	private Timer swipeTimer;
	private int currentPage = 0;

	Handler handler = new Handler();
	Runnable Update = new Runnable() {
		public void run() {
			// currentPage counts from 0 to 3 and wraps. After page 3 is shown it holds 4, so the
			// next run resets it and page 0 is shown again.
			if (currentPage == NUM_PAGES) {
				currentPage = 0;
			}
			viewPager.setCurrentItem(currentPage++, true);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_demo, null);
		intialization(view);
		return view;
	}

	private void intialization(View view) {
		viewPager = (ViewPager) view.findViewById(R.id.view_pager);
	}

	@Override
	public void onResume() {
		super.onResume();
		ImagePagerAdapter adapter = new ImagePagerAdapter(getActivity());
		viewPager.setAdapter(adapter);
		setSlideShow();
	}

	private void setSlideShow() {
		// A new Timer is created on each resume and paired with the cancel in onPause.
		swipeTimer = new Timer();
		swipeTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(Update);
			}
		}, 1000, 5000);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onPause() {
		super.onPause();
		if (swipeTimer != null) {
			swipeTimer.cancel();
		}
		if (handler != null) {
			handler.removeCallbacks(Update);
		}
	}
}
