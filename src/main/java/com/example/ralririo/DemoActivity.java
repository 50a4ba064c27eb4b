/*
 * Shows a DemoFragment in a title-less screen, adding it only on a fresh start; the back image and
 * the back key both finish the activity.
 */
package com.example.ralririo;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

import com.ralririo.fragments.DemoFragment;
import com.vips.ralririo.R;

public class DemoActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle bundle) {
		// The window feature is requested before the content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(bundle);
		setContentView(R.layout.activity_demo);
		
		// A re-created activity gets its fragment back from the saved state.
		if (bundle == null) {
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.container, new DemoFragment())
					.commit();
		}
		
		findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				moveBack();				
			}
		});
	}
	
	/**
	 * The back image and the back key both come here.
	 */
	private void moveBack(){
		finish();
	}

	@Override
	public void onBackPressed() {
		moveBack();
	}
}
