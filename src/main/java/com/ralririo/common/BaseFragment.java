/*
 * Base for the app's fragments. It records the attaching activity and an inflater built from it,
 * for use as context by subclasses. It manages one reusable progress dialog per fragment, and
 * opens the contact or call log detail screen only when AppState holds a selection. It also hides
 * the soft keyboard for a given view.
 */
package com.ralririo.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ralririo.app.AppState;
import com.ralririo.constants.Constants;
import com.example.ralririo.CallLogDetailsActivity;
import com.example.ralririo.ContactDetailsActivity;
import com.vips.ralririo.R;

public class BaseFragment extends Fragment {

	protected LayoutInflater mLayoutInflator;
	protected Activity mContext;

	private ProgressDialog progressDialog = null;

	@Override
	public void onAttach(Activity activity) {
		// Runs before super.onAttach, so mContext and mLayoutInflator are set before any later
		// lifecycle step.
		initializeBaseFragment(activity);
		super.onAttach(activity);
	}

	private void initializeBaseFragment(Activity activity) {
		mContext = activity;
		mLayoutInflator = LayoutInflater.from(mContext);
	}

	protected void showProgress(String msg) {
		// Creates the dialog on first use and reuses it afterwards. A call while the dialog is
		// showing only replaces its message. A touch outside the dialog does not close it.
		if (progressDialog == null ) {
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		progressDialog.setMessage(msg);
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	protected void hideProgress() {
		// Dismisses but keeps the instance, so the next showProgress reuses it; this is a no-op if
		// the dialog was never shown.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	public void moveToContactDetails(String intentData) {

		if (AppState.getInstance().getContactDetails() != null) {
			Intent intent = new Intent(getActivity(), ContactDetailsActivity.class);
			if (intentData.length() > 0) {
				intent.putExtra(Constants.CONTACT__DETAIL_TAB, intentData);
			}
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		}
	}

	public void moveToCallLogDetails() {

		// Does nothing when no call log entry is selected in AppState.
		if (AppState.getInstance().getCallLogData() != null) {
			Intent intent = new Intent(getActivity(), CallLogDetailsActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		}

	}
	
	protected void hideKeyBoard(View view) {
		// Uses the given view's window token.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	
}
