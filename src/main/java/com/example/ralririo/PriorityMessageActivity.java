/*
 * Reads the priority and number from the starting intent and shows them as a label, then waits for
 * a button. Dial stores any non-empty trimmed message under the priority's preference key and then
 * hands the call to DialHelper. Cancel only closes the screen.
 */
package com.example.ralririo;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralririo.common.BaseActivity;
import com.ralririo.common.DialHelper;
import com.ralririo.common.PreferenceHelper;
import com.ralririo.constants.Constants;
import com.vips.ralririo.R;

/**
 * Lets the caller add a message to a priority call before it is dialled. The message is kept
 * under the priority's key, where DialHelper reads it for the priority SMS.
 */
public class PriorityMessageActivity extends BaseActivity implements View.OnClickListener {

	private int priority;
	private String number;
	private EditText etMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_priority_message);
		// putToPreference in onClick dereferences the shared preferences, so they must be set
		// here; initialising only when unset keeps the one instance already in use.
		if (!PreferenceHelper.isInitialised()) {
			PreferenceHelper.initialise(this);
		}
		// A missing priority extra means casual, which getMessageKey maps to null, so nothing
		// typed on this screen is stored for it.
		priority = getIntent().getIntExtra(Constants.TAG_PRIORITY, Constants.Priority.CASUAL);
		number = getIntent().getStringExtra(Constants.TAG_NUMBER);
		etMessage = (EditText) findViewById(R.id.etMessage);
		((TextView) findViewById(R.id.txtPriority)).setText(getLabel(priority) + " : " + number);
		findViewById(R.id.btnDial).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
	}

	private static String getLabel(int priority) {
		switch (priority) {
		case Constants.Priority.EMERGENCY:
			return Constants.SMSConstants.EMERGENCY_CALL;
		case Constants.Priority.URGENT:
			return Constants.SMSConstants.URGENT_CALL;
		case Constants.Priority.IMPORTANT:
			return Constants.SMSConstants.IMPORTANT_CALL;
		default:
			return Constants.SMSConstants.CASUAL_CALL;
		}
	}

	/**
	 * Only emergency, urgent and important have a key; casual and any unknown value return null,
	 * and onClick then skips storing.
	 */
	private static String getMessageKey(int priority) {
		switch (priority) {
		case Constants.Priority.EMERGENCY:
			return Constants.TAG_EMERGENCY;
		case Constants.Priority.URGENT:
			return Constants.TAG_URGENT;
		case Constants.Priority.IMPORTANT:
			return Constants.TAG_IMPORTANT;
		default:
			return null;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnDial) {
			String message = etMessage.getText().toString().trim();
			String key = getMessageKey(priority);
			// A blank or whitespace-only message writes nothing, so any message stored earlier
			// under the same key stays in place.
			if (key != null && message.length() > 0) {
				PreferenceHelper.putToPreference(key, message);
			}
			DialHelper.dialNumber(this, number, priority);
		}
		// Runs for both buttons, so Cancel closes the screen without dialling.
		finish();
	}
}
