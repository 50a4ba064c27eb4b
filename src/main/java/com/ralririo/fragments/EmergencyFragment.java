/*
 * Dials five stored emergency numbers from image buttons, and opens a popup where the user edits
 * them. The numbers are saved in the SCPref preferences under the names in keyArray. valueList
 * holds the in-memory copy, loaded once in initPopUp, and etPopUpList holds the popup's edit
 * fields; both are aligned with keyArray by index. Before dialing or editing,
 * showInAppPurchaseDialog checks the free trial, and if it has expired it shows the purchase
 * dialog instead. The fragment acts as the click listener for both the layout and the popup, and
 * as the callback for the purchase flow.
 */
package com.ralririo.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.ralririo.common.BaseFragment;
import com.ralririo.common.DialHelper;
import com.ralririo.common.InAppHelper;
import com.ralririo.common.PreferenceHelper;
import com.ralririo.util.Utility;
import com.example.ralririo.InAppPurchaseDialog;
import com.vips.ralririo.R;

import java.util.ArrayList;

public class EmergencyFragment extends BaseFragment implements View.OnClickListener,
		InAppPurchaseDialog.InAppPurchaseClick, InAppHelper.InAppPurchaseCallback {
	private ImageView btPersonalEmergency, btFire, btPolice, btAmbulance,
			btNatEmergency, btEditEmergencyList;
	private InAppPurchaseDialog dialog;

	private PopupWindow popUp;
	private View popView;
	private ArrayList<EditText> etPopUpList;
	private ArrayList<String> valueList;
	/**
	 * This order fixes the indexes used everywhere else: 0 personal, 1 fire, 2 police, 3
	 * ambulance, 4 national, matching the makeCall arguments and the order of the popup fields.
	 */
	public static final String[] keyArray = new String[] {
			"Personal emergency", "Fire", "Police", "Ambulance",
			"National emergency" };

	private SharedPreferences pref;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_emergency, null);

		btEditEmergencyList = (ImageView) view.findViewById(R.id.bt_em_edit);
		btPersonalEmergency = (ImageView) view.findViewById(R.id.bt_em_personal);
		btFire = (ImageView) view.findViewById(R.id.bt_em_fire);
		btPolice = (ImageView) view.findViewById(R.id.bt_em_police);
		btAmbulance = (ImageView) view.findViewById(R.id.bt_em_ambulance);
		btNatEmergency = (ImageView) view.findViewById(R.id.bt_em_nat);

		btEditEmergencyList.setOnClickListener(this);
		btPersonalEmergency.setOnClickListener(this);
		btFire.setOnClickListener(this);
		btPolice.setOnClickListener(this);
		btAmbulance.setOnClickListener(this);
		btNatEmergency.setOnClickListener(this);

		// pref must be set before initPopUp runs, because initPopUp reads the saved numbers from
		// it.
		pref = mContext.getSharedPreferences("SCPref",
				Context.MODE_PRIVATE);

		valueList = new ArrayList<String>();
		etPopUpList = new ArrayList<EditText>();
		// Called only after both lists exist, because it fills them.
		initPopUp();

		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The popup's buttons share this handler. Save copies the field text into memory and
		// preferences before the popup closes.
		case R.id.bt_pop_cancel:
			popUp.dismiss();
			break;
		case R.id.bt_pop_save:
			saveDataFromPopup();
			popUp.dismiss();
			break;
		case R.id.bt_em_edit:
			showEditNumbersPopUp();
			break;
		case R.id.bt_em_fire:
			// Call fire.
			makeCall(1);

			break;
		case R.id.bt_em_nat:
			// Call national.
			makeCall(4);
			break;
		case R.id.bt_em_police:
			// Call Police station.
			makeCall(2);
			break;
		case R.id.bt_em_ambulance:
			// Call Ambulance.
			makeCall(3);
			break;

		case R.id.bt_em_personal:
			// Call personal emergency number.
			makeCall(0);
			break;
		default:
			break;
		}
	}

	/**
	 * Dials the emergency number stored at the given index, or asks the user
	 * to set it when it is empty.
	 * 
	 * @param i index into keyArray
	 */
	private void makeCall(int i) {
		if (showInAppPurchaseDialog()) {

		} else {
			// A number that was never saved comes back as an empty string, so it takes this branch
			// to the toast and the editor.
			if (valueList.get(i) != null && valueList.get(i).length() > 0) {
				DialHelper.dialNumber(mContext, valueList.get(i), 2);
			} else {
				Utility.showToast(mContext,
						"Please set the Emergency Number!");
				showEditNumbersPopUp();
			}
		}

	}

	private void initPopUp() {

		// Layout inflater
		popView = mLayoutInflator.inflate(R.layout.edit_emergency, null);

		// Initialise PopUp Window
		popUp = new PopupWindow(mContext);

		// add Layout.Params to views declared in xml
		popView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// Set content to inflated view
		popUp.setContentView(popView);

		// Set width and height to PopUp
		popUp.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popUp.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		// Make PopUp focusable
		popUp.setFocusable(true);

		// Initialise Buttons
		popView.findViewById(R.id.bt_pop_cancel).setOnClickListener(this);
		popView.findViewById(R.id.bt_pop_save).setOnClickListener(this);

		// Added in keyArray order, so the field at index i edits the number stored under
		// keyArray[i].
		etPopUpList.add((EditText) popView.findViewById(R.id.et_personal_em_no));
		etPopUpList.add((EditText) popView.findViewById(R.id.et_fire_em_no));
		etPopUpList.add((EditText) popView.findViewById(R.id.et_police_em_no));
		etPopUpList
				.add((EditText) popView.findViewById(R.id.et_ambulance_em_no));
		etPopUpList.add((EditText) popView.findViewById(R.id.et_nat_em_no));

		// The values are read from preferences only here. After that they change only through
		// saveDataFromPopup, which updates memory and preferences together.
		for (String key : keyArray) {
			String value = getFromSharedPrefernce(key);
			valueList.add(value);
		}

	}

	private void showEditNumbersPopUp() {
		if (showInAppPurchaseDialog()) {
		} else {
			// Fill the popup with the saved numbers.

			setDataInPopup();

			// The popup opens below the edit button, 10 px lower.
			popUp.showAsDropDown(btEditEmergencyList, 0, 10);
		}
	}

	/**
	 * Refills the fields from valueList on each opening, so edits that were cancelled earlier are
	 * discarded.
	 */
	private void setDataInPopup() {
		for (int i = 0; i < etPopUpList.size(); i++) {
			if (valueList.get(i) != null) {
				etPopUpList.get(i).setText(valueList.get(i));
			}
		}

	}

	/**
	 * Copies every field, empty ones included, so clearing a field clears that number. It then
	 * writes all five keys.
	 */
	private void saveDataFromPopup() {
		for (int i = 0; i < etPopUpList.size(); i++) {
			if (etPopUpList.get(i).getText() != null) {
				valueList.set(i, etPopUpList.get(i).getText().toString());
			}
		}

		putStringToSharedPrefernce();
	}

	private void putStringToSharedPrefernce() {

		SharedPreferences.Editor editor = pref.edit();
		for (int i = 0; i < keyArray.length; i++) {
			editor.putString(keyArray[i], valueList.get(i));
		}

		// commit writes synchronously, so the preferences hold the new values before the popup
		// closes.
		editor.commit();

	}

	private String getFromSharedPrefernce(String key) {

		String value = pref.getString(key, "");
		return value;
	}

	/**
	 * Shows the in-app purchase dialog once the free trial has expired.
	 * 
	 * @return true if the dialog was shown
	 */

	private boolean showInAppPurchaseDialog() {
		// PreferenceHelper is initialised on first use, before the trial check.
		if (!PreferenceHelper.isInitialised()) {
			PreferenceHelper.initialise(mContext);
		}

		boolean isInAppdialogShown = false;

		if (InAppHelper.getInstance().isFreeTrialExpired()) {
			isInAppdialogShown = true;
			// A new dialog is built each time it is shown. The field keeps the latest one so that
			// OnInAppPurchaseFinished can close it.
			dialog = new InAppPurchaseDialog(getActivity(), this);
			WindowManager.LayoutParams WMLP = dialog.getWindow()
					.getAttributes();
			dialog.getWindow().setAttributes(WMLP);
			// Shows the purchase dialog full screen.
			dialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			dialog.show();

		}

		return isInAppdialogShown;

	}

	@Override
	public void OnInAppPurchaseFinished(boolean isIapSuccess) {
		// The dialog closes when the purchase ends, whether or not it succeeded.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	public void onInAppPurchaseClicked() {
		// Passes this fragment as the callback, so OnInAppPurchaseFinished runs when the purchase
		// ends.
		InAppHelper.getInstance().startPurchase(this);
	}
}
