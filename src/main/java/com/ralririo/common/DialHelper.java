/*
 * Starts an outgoing call with a chosen priority: 1 is a normal call, 2 emergency, 3 urgent and 4
 * important. For priorities 2 to 4 it also schedules a text message to the same number. For any
 * priority other than 1 it raises a capped count in preferences before dialing. Any other value
 * still dials and counts, but shows no toast and sends no message.
 */
package com.ralririo.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.ralririo.util.Utility;

import java.util.Calendar;

public class DialHelper {
	/**
	 * Priority of the latest dial; 1 means normal and is also the value resetDialedPriority
	 * restores.
	 */
	private static int dialedPriority = 1;

	public static int getDialedPriority() {
		return dialedPriority;
	}

	public static void resetDialedPriority() {
		dialedPriority = 1;
	}

	public static void dialNumber(Context context, String number, int callPrioirity) {
		dialedPriority = callPrioirity;
		switch (callPrioirity) {
		case 1:
			Utility.showToast(context, "Normal Call!");
			break;

		case 2:
			Utility.showToast(context, "Emergency Call!");
			sendCallPriorityMessage(context, number, "Emergency Call");
			break;

		case 3:
			Utility.showToast(context, "Urgent Call!");
			sendCallPriorityMessage(context, number, "Urgent Call");
			break;

		case 4:
			Utility.showToast(context, "Important Call!");
			sendCallPriorityMessage(context, number, "Important Call");
			break;

		default:
			break;
		}

		if (callPrioirity != 1) {
			if (!PreferenceHelper.isInitialised()) {
				PreferenceHelper.initialise(context);
			}
			setOutGoingCallCount();
		}
		dialNumber(context, number);
	}

	private static void sendCallPriorityMessage(final Context context, final String number, final String callPriority) {
		Handler handler = new Handler();
		// Posts the message 3,000 ms later on a Handler bound to the calling thread's Looper, so
		// the caller must be on a thread that has one, such as the main thread.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				String extra = "";
				// sending messages to prioritized call
				if (callPriority.equalsIgnoreCase("Emergency Call")) {
					String exMsg = PreferenceHelper.getStringValue("emergency");
					// A stored custom text is added only when it is non-empty and differs from the
					// default label. For example, an urgent text of Running late gives a body of
					// Urgent Call, then ..Running late.., then the time in GMT and the footer.
					if (exMsg.length() > 0 && !exMsg.equalsIgnoreCase("Emergency Call")) {
						extra += ".." + exMsg + "..";
					}
				} else if (callPriority.equalsIgnoreCase("Important Call")) {
					String exMsg = PreferenceHelper.getStringValue("important");
					if (exMsg.length() > 0 && !exMsg.equalsIgnoreCase("Important Call")) {
						extra += ".." + exMsg + "..";
					}
				} else if (callPriority.equalsIgnoreCase("Urgent Call")) {
					String exMsg = PreferenceHelper.getStringValue("urgent");
					if (exMsg.length() > 0 && !exMsg.equalsIgnoreCase("Urgent Call")) {
						extra += ".." + exMsg + "..";
					}
				}
				extra = callPriority + " \n" + extra + "\n" + "Time : "
						+ Calendar.getInstance().getTime().toGMTString() + "\n\n"
						+ "Powered by DialPriority\nwww.dialpriority.example";
				MessageHelper.sendMessage(context, number, extra);
				// Putting the default texts back after sending makes a custom text apply to a
				// single message only.
				resetPriorityMessage();
			}
		}, 3000);
	}

	private static void resetPriorityMessage() {
		PreferenceHelper.putToPreference("important", "Important Call");
		PreferenceHelper.putToPreference("urgent", "Urgent Call");
		PreferenceHelper.putToPreference("emergency", "Emergency Call");

	}

	public static void dialNumber(Context context, String number) {
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setData(Uri.parse("tel:" + number));
		context.startActivity(callIntent);
	}

	/**
	 * The count rises by one for each prioritized dial and stops at 25.
	 */
	private static void setOutGoingCallCount() {
		int currentOutGoingCount = PreferenceHelper.getIntValue("dial_count");
		if (currentOutGoingCount < 25) {
			currentOutGoingCount++;
			PreferenceHelper.putToPreference("dial_count", currentOutGoingCount);
		}
	}

	public static int getTotalOutGoingCallCount() {
		int currentOutGoingCount = PreferenceHelper.getIntValue("dial_count");
		return currentOutGoingCount;
	}

}
