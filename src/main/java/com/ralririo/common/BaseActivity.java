/*
 * Base for the app's activities. It starts the in-app purchase helper on every resume, with itself
 * as the callback. It passes activity results to the shared InAppActivity.mHelper, and disposes of
 * that helper when the activity finishes. It also provides shared helpers for subclasses: toggling
 * a contact's favourite flag in tbl_contacts through RalriRio.sqLiteDatabase, moving between
 * screens with slide animations, and adding a device contact to a contact group through
 * ContactsContract.
 */
package com.ralririo.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralririo.app.AppState;
import com.ralririo.app.RalriRio;
import com.ralririo.constants.Constants;
import com.ralririo.data.ContactDetails;
import com.example.ralririo.ContactDetailsActivity;
import com.vips.ralririo.R;

public class BaseActivity extends ActionBarActivity implements InAppHelper.InAppventCallback {
	

	protected Context getContext() {
		return this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, not just on first creation.
		inAppInitialization();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	protected void inAppInitialization(){
		// Set before the helper call.
		InAppActivity.isHelperInitializedFromAnotherInstance = true;
		InAppHelper.getInstance().inAppInitialization(this, this);
	}
	

	@Override
	public void onInAppGetPurchasSetupFinished() {

	}

	@Override
	public void onError(boolean isError) {

	}
	
	protected void startApplication() {
	}

	protected String getOwnerPhoneNumber(){
		TelephonyManager tMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// Needs the phone-state permission; the platform can return null or an empty string when
		// the number is unknown.
		return tMgr.getLine1Number();
	}
	
	//For favourite data only
	public void addOrRemoveFav(ContactDetails contactDetails){
		ContentValues cValue = new ContentValues();
		String toastMsg = "Contact added to favourites list.";
		if(contactDetails.favourite){
			cValue.put("_favourite", "0");
			contactDetails.favourite = false;
			toastMsg = "Contact removed from favourites list.";
			((ImageView)findViewById(R.id.imgFav)).setImageResource(R.drawable.btn_selector_fav);
		}else{
			cValue.put("_favourite", "1");
			contactDetails.favourite = true;
			
			((ImageView)findViewById(R.id.imgFav)).setImageResource(R.drawable.star);
		}
		
		// The where clause matches only the row whose _id equals contactId, so the stored flag and
		// the in-memory flag change together.
		RalriRio.sqLiteDatabase.update("tbl_contacts", cValue, "_id = "+contactDetails.contactId, null);
		Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();
	}
	
	protected void moveBack(){
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
	
	public void moveToContactDetails(String intentData) {

		// Does nothing when no contact is selected in AppState. intentData must be non-null, and
		// an empty string starts the screen without a tab extra.
		if (AppState.getInstance().getContactDetails() != null) {
			Intent intent = new Intent(this, ContactDetailsActivity.class);
			if (intentData.length() > 0) {
				intent.putExtra(Constants.CONTACT__DETAIL_TAB, intentData);
			}
			startActivity(intent);
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		}
	}
	
	/**
	 * Resolves the contact to its first raw contact, then inserts a GroupMembership data row
	 * linking that raw contact to groupId. Returns the new row's URI, or null if any step throws.
	 */
	public Uri addToGroup(long personId, long groupId) {
		Uri result = null;
		try {
			// Is -1 when the contact has no raw contact.
			long rContactId = getRawContatId(personId);
	    ContentValues value = new ContentValues();
	    value.put(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, rContactId);
	    value.put(ContactsContract.CommonDataKinds.GroupMembership.DATA1, groupId);
	    value.put(ContactsContract.Data.MIMETYPE,
	            ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
	    result = getContentResolver().insert(ContactsContract.Data.CONTENT_URI, value);
	    
  	}catch(Exception er) {
  		er.printStackTrace();
  	}
	    return result;
  }
	
	/**
	 * Returns the _ID of the first raw contact whose CONTACT_ID matches, or -1 when the query
	 * finds none. The finally block closes the cursor on both paths.
	 */
	private int getRawContatId(long personId) {
		long rawContactId = -1;
		Cursor c = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
				new String[] { ContactsContract.RawContacts._ID },
				ContactsContract.RawContacts.CONTACT_ID + "=?",
				new String[] { String.valueOf(personId) }, null);
		try {
			if (c.moveToFirst()) {
				rawContactId = c.getLong(0);
			}
		} finally {
			c.close();
		}
		return (int) rawContactId;
	}
	
	public static float convertDpToPixel(float dp, Context context){
    Resources resources = context.getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    // Scales by densityDpi over the 160 dpi baseline, so 10 dp on a 320 dpi screen gives 10 × 2 =
    // 20 px.
    float px = dp * (metrics.densityDpi / 160f);
    return px;
}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("test", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        if (InAppActivity.mHelper != null && !InAppActivity.mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the helper, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("test", "onActivityResult handled by IABUtil.");
        }
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		
        // Disposes of the shared helper only when the activity is finishing, not on an ordinary
        // pause. The reference is cleared so onActivityResult skips it afterwards.
        if (isFinishing() && InAppActivity.mHelper != null) {
        	InAppActivity.mHelper.dispose();
        	InAppActivity.mHelper = null;
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	

}
