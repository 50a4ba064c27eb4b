package com.ralririo.calback;

/**
 * Callbacks a fragment implements to react to being paused or resumed.
 */
public interface FragmentLifecycle {
	
	public void onPauseFragment();
	public void onResumeFragment();
}
