/*
 * Imports the device's contact groups, contacts and call log on a background thread, optionally
 * behind a progress window, then calls the listener on the UI thread. The import is skipped
 * entirely when the "isSynced" preference is true. Groups sync in their own try block, so a
 * failure there does not stop the contact and call log sync.
 */
package com.ralririo.async;

import android.content.Context;
import android.os.AsyncTask;

import com.ralririo.common.CallLogHelper;
import com.ralririo.common.ContactsHelper;
import com.ralririo.common.PreferenceHelper;
import com.ralririo.common.ProgressWindow;
import com.vips.ralririo.R;

public class ContactSyncTask extends AsyncTask<Void, Void, Void>{

	private Context context = null;
	private OnSyncCompleted onSyncCompleted = null;
	private boolean showMessage = false;
	
	public ContactSyncTask(Context context,OnSyncCompleted onSyncCompleted,boolean showMessage) {
		this.context = context;
		this.onSyncCompleted = onSyncCompleted;
		this.showMessage = showMessage;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		if(showMessage){
			ProgressWindow.show(context, context.getString(R.string.preparing));
		}
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Closes the window even when showMessage was false, so onSyncCompleted must be non-null
		// for the listener call after it.
		ProgressWindow.close();
		onSyncCompleted.onSyncCompleted();
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
			
			if(!PreferenceHelper.getBooleanValue("isSynced")){
				try{
					ContactsHelper.getInstance(context).syncContactGroups();
				}catch(Exception er){
					er.printStackTrace();
				}
				
				// Contacts and call log share one try block, so an exception while syncing
				// contacts skips the call log sync.
				try{
					ContactsHelper.getInstance(context).syncNativeContact();
					CallLogHelper.getInstance(context).syncCallLog(true);
				}catch(Exception er){
					er.printStackTrace();
				}
			}
			
		
		return null;
	}
	
	
	public interface OnSyncCompleted{
		public abstract void onSyncCompleted();
	}
}
