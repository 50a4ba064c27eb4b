package com.ralririo.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ralririo.app.RalriRio;
import com.ralririo.common.CallLogHelper;
import com.ralririo.common.DialHelper;
import com.ralririo.common.PersistentPopupHelper;
import com.ralririo.common.PreferenceHelper;
import com.ralririo.constants.Constants;
import com.ralririo.data.CallLogData;
import com.example.ralririo.MainActivity;

/**
 * This is the main receiver for listening the state change of default telephony app
 * When dialing a number we will store the dialed number
 * In incoming call when RING event occurs store the time to know Incoming call
 * When state is OFFHOOK store the time; with a prior RING it is a received call,
 * otherwise a dialed out call. A RING without OFFHOOK is a missed call
 * All these values are stored in preferences and when the state returns to IDLE
 * the call is stored in database depending on them
 * */
public class CallStateReceiver extends WakefulBroadcastReceiver {

	private final String CONTACT_NUMBER = "contact_number";
	private final String IDLE_TIME = "idle_time";
	private final String OFFHOOK_TIME = "offhook_time";
	private final String RINGING_TIME = "ringing_time";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("test", "onReceiver");
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			try {
				if (RalriRio.sqLiteDatabase == null) {
					RalriRio.getApp().openDatabase(context);
				}
				if (!PreferenceHelper.isInitialised()) {
					PreferenceHelper.initialise(context);
				}
				String tempNumber = PreferenceHelper.getStringValue(CONTACT_NUMBER);
				String state = bundle.getString(TelephonyManager.EXTRA_STATE);
				// A broadcast without EXTRA_STATE carries the dialed number in EXTRA_PHONE_NUMBER.
				// It is kept in preferences so the later IDLE can log it.
				if (state == null) {
					tempNumber = bundle.getString(Intent.EXTRA_PHONE_NUMBER);
					if (tempNumber != null && tempNumber.trim().length() > 0) {
						PreferenceHelper.putToPreference(CONTACT_NUMBER, tempNumber);
					}
				} else {
					// A number stored earlier in this call takes precedence, so later state
					// broadcasts do not replace it with EXTRA_INCOMING_NUMBER.
					if (tempNumber == null || tempNumber.trim().length() == 0) {
						tempNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
					}
					if (tempNumber != null && tempNumber.trim().length() > 0) {
						PreferenceHelper.putToPreference(CONTACT_NUMBER, tempNumber);
					}

					// Each state only stamps its time here. The call type is worked out at IDLE
					// from which stamps are non-zero.
					if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
						PreferenceHelper.putToPreference(RINGING_TIME, System.currentTimeMillis());
					} else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
						// IDLE_TIME has to be stored before insertToCallLog reads it. The reset
						// that follows makes the next call start from an empty number and zero
						// times.
						PreferenceHelper.putToPreference(IDLE_TIME, System.currentTimeMillis());
						insertToCallLog(context);

						PreferenceHelper.putToPreference(CONTACT_NUMBER, "");
						PreferenceHelper.putToPreference(IDLE_TIME, 0L);
						PreferenceHelper.putToPreference(RINGING_TIME, 0L);
						PreferenceHelper.putToPreference(OFFHOOK_TIME, 0L);
						launchCallLog(context);

					} else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
						PreferenceHelper.putToPreference(OFFHOOK_TIME, System.currentTimeMillis());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The exception may have come before initialisation. The number is cleared so it
				// does not carry over into the next call.
				if (!PreferenceHelper.isInitialised()) {
					PreferenceHelper.initialise(context);
				}
				PreferenceHelper.putToPreference(CONTACT_NUMBER, "");
			}
		}
	}

	private void launchCallLog(Context c) {
		try {
			if (PreferenceHelper.getBooleanValue(Constants.TAG_DON_NOT_SHOW_CALL_LOG) == false) {
				Intent i = new Intent(c, MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				c.startActivity(i);
			}
		} catch (Exception er) {
			er.printStackTrace();
		}

	}

	public void insertToCallLog(Context context) {

		// Builds one call log entry from the stored stamps. OFFHOOK with a prior RING is incoming,
		// OFFHOOK alone is outgoing, and RING alone is missed.
		CallLogData bean = new CallLogData();
		bean.number = PreferenceHelper.getStringValue(CONTACT_NUMBER);

		// This value stays when neither OFFHOOK nor RING was stamped.
		bean.callType = 7;
		long offhookTime = PreferenceHelper.getLongValue(OFFHOOK_TIME);
		long ringingTime = PreferenceHelper.getLongValue(RINGING_TIME);
		long idleTime = PreferenceHelper.getLongValue(IDLE_TIME);

		// For example, OFFHOOK at 10000 and IDLE at 70000 give date 10000 and duration 60000 ms.
		if (offhookTime > 0) {
			bean.date = offhookTime;
			bean.duration = idleTime - offhookTime;
			if (ringingTime > 0) {
				bean.callType = CallLog.Calls.INCOMING_TYPE;
				bean.callPriority = Constants.Priority.CASUAL;
				PersistentPopupHelper.removeView();
			} else {
				bean.callType = CallLog.Calls.OUTGOING_TYPE;
				bean.callPriority = DialHelper.getDialedPriority();
				bean.isProcessed = true;
			}
		} else if (ringingTime > 0) {
			bean.date = ringingTime;
			bean.callType = CallLog.Calls.MISSED_TYPE;
			bean.callPriority = Constants.Priority.CASUAL;
			PersistentPopupHelper.removeView();
		}

		CallLogHelper.insertOrUpdateCallLog(context, bean);
		// Runs after every IDLE, so a dialed priority applies to one call only.
		DialHelper.resetDialedPriority();
	}

}
