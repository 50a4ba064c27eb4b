/*
 * Counts the rows of tbl_call_log for each _call_priority value in one grouped query, folds them
 * into per-priority totals and writes the four totals into the report's text views.
 */
package com.example.ralririo;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import com.ralririo.app.RalriRio;
import com.ralririo.common.BaseActivity;
import com.ralririo.constants.Constants;
import com.vips.ralririo.R;

/**
 * How many logged calls there are under each priority. A row with no known priority counts as
 * casual, as the call log shows it.
 */
public class ReportActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		// The array is indexed by the priority value itself, so every Constants.Priority value
		// used below must be less than 5.
		int[] counts = new int[5];
		Cursor cursor = RalriRio.sqLiteDatabase.rawQuery(
				"select _call_priority, count(*) from tbl_call_log group by _call_priority", null);
		while (cursor.moveToNext()) {
			int priority = cursor.getInt(0);
			// Values outside EMERGENCY..IMPORTANT add to the casual slot. For example, a group
			// with value 7 and count 2 adds 2 to the casual total, on top of the rows stored as
			// casual.
			counts[priority >= Constants.Priority.EMERGENCY && priority <= Constants.Priority.IMPORTANT ? priority : Constants.Priority.CASUAL] += cursor.getInt(1);
		}
		cursor.close();
		((TextView) findViewById(R.id.txtCasualCount)).setText(String.valueOf(counts[Constants.Priority.CASUAL]));
		((TextView) findViewById(R.id.txtEmergencyCount)).setText(String.valueOf(counts[Constants.Priority.EMERGENCY]));
		((TextView) findViewById(R.id.txtUrgentCount)).setText(String.valueOf(counts[Constants.Priority.URGENT]));
		((TextView) findViewById(R.id.txtImportantCount)).setText(String.valueOf(counts[Constants.Priority.IMPORTANT]));
	}
}
