/*
 * Runs a phone dial pad: key presses build a digit string in mDialedNumber, which is copied into
 * the text box. From two characters on, each change starts a background contact search whose
 * result fills a primary suggestion row and a pick-list dialog. The dial buttons carry a priority
 * in their tag; priority 1 dials straight through DialHelper, and any other opens
 * PriorityMessageActivity with the number. Dialing and adding a contact both go through
 * showInAppPurchaseDialog, which shows a purchase dialog once the free trial has expired and
 * blocks the action.
 */
package com.ralririo.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralririo.adapters.ContactSuggestionAdapter;
import com.ralririo.common.BaseFragment;
import com.ralririo.common.ContactsHelper;
import com.ralririo.common.DialHelper;
import com.ralririo.common.InAppHelper;
import com.ralririo.common.PreferenceHelper;
import com.ralririo.constants.Constants;
import com.ralririo.data.ContactDetails;
import com.example.ralririo.AddContactsActivity;
import com.example.ralririo.InAppPurchaseDialog;
import com.example.ralririo.MainActivity;
import com.example.ralririo.PriorityMessageActivity;
import com.vips.ralririo.R;

import java.util.ArrayList;
import java.util.List;

public class KeypadFragment extends BaseFragment implements InAppPurchaseDialog.InAppPurchaseClick, InAppHelper.InAppPurchaseCallback {
	
	// etDialedNumber is the text box which displays the dialed number,
	// mDialedNumber holds the digits entered on the number pad.
	// mViberator is used to give user feedback on each button press.
	private EditText etDialedNumber;
	private StringBuilder mDialedNumber;
	private Vibrator mViberator;
	
	//the below are used to show the contacts matching the dialed number.
	//rlPrimarySuggestion is the first suggestion displayed on the UI, and imgBtnViewMore is the button to view more suggestions in case multiple contacts match the number.
	private List<ContactDetails> lstSuggestions;
	/**
	 * Created on the main thread in initFragment, so the posts made from the fetcher thread run
	 * back on the main thread.
	 */
	private Handler mHandler;
	private View rlPrimarySuggestion;
	private ImageButton imgBtnViewMore;
	private ContactSuggestionAdapter.ViewHolder suggestionViewHolder;
	/**
	 * Below this length no search starts and the primary suggestion row is hidden.
	 */
	private final int SUGGESTION_THRESHOLD = 2;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = mLayoutInflator.inflate(R.layout.fragment_keypad, null);
		initFragment(view);
		return view;
	}

	// initialise the UI elements
	private void initFragment(View view) {
		//initialise the widgets.
		etDialedNumber = (EditText) view.findViewById(R.id.etDialedNumber);
		rlPrimarySuggestion = view.findViewById(R.id.rlPrimarySuggestion);
		rlPrimarySuggestion.setOnClickListener(primarySuggestionClickListener);
		// A standalone ViewHolder is built for the primary row and stored as its tag, so setData
		// fills it the same way the adapter does and the click listener can read the contact back
		// from the tag.
		suggestionViewHolder = new  ContactSuggestionAdapter.ViewHolder();
		suggestionViewHolder.tvprimaryText = (TextView) rlPrimarySuggestion.findViewById(R.id.txtContactName);
		suggestionViewHolder.tvSecondaryText =  (TextView) rlPrimarySuggestion.findViewById(R.id.txtContactNumber);
		suggestionViewHolder.ivContactThumb = (ImageView) rlPrimarySuggestion.findViewById(R.id.imgContactThumb);
		suggestionViewHolder.llCallPriority = (LinearLayout) rlPrimarySuggestion.findViewById(R.id.llCallPriority);
		rlPrimarySuggestion.setTag(suggestionViewHolder);
		imgBtnViewMore = (ImageButton) view.findViewById(R.id.imgBtnViewMore);
		imgBtnViewMore.setVisibility(View.VISIBLE);
		rlPrimarySuggestion.findViewById(R.id.rlContactItemContainer).setBackgroundColor(getActivity().getResources().getColor(R.color.bg_contact_suggestion));
		
		//update the widget properties.
		imgBtnViewMore.setOnClickListener(viewMoreClickListener);
		view.findViewById(R.id.btnOne).setOnClickListener(btnNumberClickListener);
		view.findViewById(R.id.btnTwo).setOnClickListener(btnNumberClickListener);
		view.findViewById(R.id.btnThree).setOnClickListener(btnNumberClickListener);
		view.findViewById(R.id.btnFour).setOnClickListener(btnNumberClickListener);
		view.findViewById(R.id.btnFive).setOnClickListener(btnNumberClickListener);
		view.findViewById(R.id.btnSix).setOnClickListener(btnNumberClickListener);
		view.findViewById(R.id.btnSeven).setOnClickListener(btnNumberClickListener);
		view.findViewById(R.id.btnEight).setOnClickListener(btnNumberClickListener);
		view.findViewById(R.id.btnNine).setOnClickListener(btnNumberClickListener);
		view.findViewById(R.id.btnStar).setOnClickListener(btnNumberClickListener);
		view.findViewById(R.id.btnZero).setOnClickListener(btnNumberClickListener);
		view.findViewById(R.id.btnHash).setOnClickListener(btnNumberClickListener);
		// Zero also has a long-press listener; that listener returns true, which consumes the
		// gesture so the plain click does not append 0 as well.
		view.findViewById(R.id.btnZero).setOnLongClickListener(btnNumberLongClickListener);
		view.findViewById(R.id.btnAddToContact).setOnClickListener(btnAddToContactClickListener);
		view.findViewById(R.id.btnDelete).setOnClickListener(btnDeleteClickListener);
		view.findViewById(R.id.btnDelete).setOnLongClickListener(btnDeleteLongClickListener);
		// All four dial buttons share one listener and are told apart by their tag.
		view.findViewById(R.id.btnCasualDial).setOnClickListener(btnDialClickListener);
		view.findViewById(R.id.btnEmergencyDial).setOnClickListener(btnDialClickListener);
		view.findViewById(R.id.btnUrgentDial).setOnClickListener(btnDialClickListener);
		view.findViewById(R.id.btnImportantDial).setOnClickListener(btnDialClickListener);
		
		//initialise member variables.
		mViberator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		lstSuggestions = new ArrayList<ContactDetails>();
		
		mHandler = new Handler();
		
		// For example, if MainActivity.number is 12345, the box shows 12345 and the field is reset
		// to an empty string so the number is taken only once; onResume then copies the box into
		// mDialedNumber.
		String number = ((MainActivity) getActivity()).number;
		if(number != null){
			try{
				if(number.length()>0){
					etDialedNumber.setText(number);
					((MainActivity) getActivity()).number = "";
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onResume() {
		// rebuild the dialed number from the contents of the text box.
		mDialedNumber = new StringBuilder(etDialedNumber.getText().toString());
		// mDialedNumber is first created here, so the key listeners depend on onResume having run;
		// passing true also refreshes the suggestions for the restored text.
		setNumber(true);
		super.onResume();
	}

	//vibrates for feedback and displays the number in the text box, is called after any key press.
	private void playSoundAndDisplayNumber() {
		mViberator.vibrate(25);
		setNumber(true);
	}

	//sets the text box with the dialed number.
	private void setNumber(boolean populateSuggestions) {
		etDialedNumber.setText(mDialedNumber);
		// Moves the cursor to the end after the whole text is replaced.
		etDialedNumber.setSelection(mDialedNumber.length());
		if(populateSuggestions){
			populateSuggestions();
		}
	}
	
	//populate the suggestions for the dialed number.
	private void populateSuggestions(){
		if(mDialedNumber.length() >= SUGGESTION_THRESHOLD){
			// A new thread starts for every qualifying change, and suggestionsFetcher drops
			// results whose number is no longer the one dialed.
			new Thread(suggestionsFetcher).start();
		} else{
			rlPrimarySuggestion.setVisibility(View.INVISIBLE);
		}
	}

	private void moveToProrityActivity(int priority, String number) {
		Intent intent = new Intent(getActivity(), PriorityMessageActivity.class);
		intent.putExtra(Constants.TAG_PRIORITY, priority);
		intent.putExtra(Constants.TAG_NUMBER, number);
		startActivity(intent);
	}
	
	
	private View.OnClickListener btnNumberClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getTag() != null){
				// Each number button's tag holds the character it types, so a tag of 7 appends 7;
				// a button without a tag is ignored.
				mDialedNumber.append(v.getTag().toString());
				playSoundAndDisplayNumber();
			}
		}
	};

	private View.OnLongClickListener btnNumberLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			mDialedNumber.append("+");
			playSoundAndDisplayNumber();
			return true;
		}
	};
	
	private View.OnClickListener btnAddToContactClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// showInAppPurchaseDialog runs first and may show the dialog even when the box is
			// empty. Only when it returns false and the box has text does AddContactsActivity
			// open, with the text as the number extra.
			if (!showInAppPurchaseDialog()
					&& etDialedNumber.getText().toString() != null
					&& etDialedNumber.getText().toString().length() > 0) {
				Intent intent = new Intent(getActivity(),
						AddContactsActivity.class);
				intent.putExtra("number", etDialedNumber.getText().toString());
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		}
	};
	
	private View.OnClickListener btnDeleteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mDialedNumber.length() > 0){
				mDialedNumber.deleteCharAt(mDialedNumber.length()-1);
				playSoundAndDisplayNumber();
			}
		}
	};
	
	private View.OnLongClickListener btnDeleteLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// Clearing skips the suggestion refresh. Returning false on an empty number lets the
			// ordinary click run, and that click also does nothing on an empty number.
			boolean retVal = false;
			if(mDialedNumber.length() > 0){
				mDialedNumber.delete(0, mDialedNumber.length());
				setNumber(false);
				retVal = true;
			}
			
			return retVal;
		}
	};
	
	private View.OnClickListener btnDialClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getTag() != null){
				if(!showInAppPurchaseDialog() && mDialedNumber.toString().length() > 0){
					// For example, a button tagged 1 dials at once, while a tag of 3 opens
					// PriorityMessageActivity with priority 3 and the number. The tag must parse
					// as an int, or parseInt throws NumberFormatException.
					int priority = Integer.parseInt(v.getTag().toString());
					if(priority != 1){
						moveToProrityActivity(priority, mDialedNumber.toString());
					}else{
						DialHelper.dialNumber(mContext, mDialedNumber.toString(), priority);
					}
				}
			}
		}
	};
	
	private View.OnClickListener viewMoreClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Each tap builds a new dialog over whatever lstSuggestions holds at that moment.
			final Dialog dialog = new Dialog(mContext);
			ListView lv = new ListView(mContext);
			lv.setAdapter(new ContactSuggestionAdapter(mContext, lstSuggestions));
			lv.setBackgroundColor(Color.WHITE);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					if(view.getTag() instanceof ContactSuggestionAdapter.ViewHolder){
						ContactDetails cd = ((ContactSuggestionAdapter.ViewHolder) view.getTag()).getContactDetail();
						// Picking a contact replaces the whole dialed number with the contact's
						// number field and shows that contact in the primary row; setNumber(false)
						// keeps this from starting a new search.
						mDialedNumber = new StringBuilder(cd.contactDataField);
						setNumber(false);
						dialog.dismiss();
						suggestionViewHolder.setData(cd);
					}
				}
			});
			dialog.setContentView(lv);
			dialog.setTitle("Pick Contact");
			dialog.show();
		}
	};
	
	//populates the suggestions depending on the number dialed, runs on a background thread after a key press.
	private Runnable suggestionsFetcher = new Runnable() {
		
		@Override
		public void run() {
			// This snapshot of the number is what the posted check compares later, so a result
			// fetched for older digits is discarded.
			final String number = mDialedNumber.toString();
			final List<ContactDetails> suggestions = new ArrayList<ContactDetails>();
			// The search only runs from three characters up. With exactly two digits the list is
			// empty and the row is hidden.
			if(number != null && number.length() > SUGGESTION_THRESHOLD){
				suggestions.addAll(ContactsHelper.searchContacts(mContext, number, ContactsHelper.SEARCH_NUMBER));
			}
			
			// Each fetch fills its own list. The main thread takes it only while its number is still
			// the one dialed, then resetSuggestions updates the views.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if(number.equals(mDialedNumber.toString())){
						lstSuggestions = suggestions;
						resetSuggestions.run();
					}
				}
			});
		}
	};
	
	// updates the UI elements with the result of the suggestions available starting from the primary unit.
	private Runnable resetSuggestions = new Runnable() {
		@Override
		public void run() {
			// A single match hides the view-more button; two or more show it so the dialog can
			// list the rest.
			if(lstSuggestions.size() > 0){
				rlPrimarySuggestion.setVisibility(View.VISIBLE);
				ContactDetails cd = lstSuggestions.get(0);
				suggestionViewHolder.setData(cd);
				if(lstSuggestions.size() == 1){
					imgBtnViewMore.setVisibility(View.GONE);
				} else{
					imgBtnViewMore.setVisibility(View.VISIBLE);
				}
					
			}else{
				rlPrimarySuggestion.setVisibility(View.INVISIBLE);
			}
		}
	};

	private View.OnClickListener primarySuggestionClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v.getTag() instanceof ContactSuggestionAdapter.ViewHolder){
				ContactDetails cd = ((ContactSuggestionAdapter.ViewHolder) v.getTag()).getContactDetail();
				// As with a dialog pick, the dialed number becomes the contact's number and no new
				// search runs.
				mDialedNumber = new StringBuilder(cd.contactDataField);
				setNumber(false);
			}
			 
		}
	};

	private InAppPurchaseDialog dialog;
	/**
	 * Returns true after showing a full-screen purchase dialog when the trial has expired, and
	 * callers then skip their action. PreferenceHelper is initialised only if it is not yet
	 * initialised, while the expiry check runs on every call.
	 */
	private boolean showInAppPurchaseDialog() {
		if(!PreferenceHelper.isInitialised())
			PreferenceHelper.initialise(mContext);
			if (InAppHelper.getInstance().isFreeTrialExpired()) {
				dialog = new InAppPurchaseDialog(getActivity(), this);
				WindowManager.LayoutParams WMLP = dialog.getWindow().getAttributes();
				dialog.getWindow().setAttributes(WMLP);
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				dialog.show();
				return true;
			}
		return false;
	}

	@Override
	public void OnInAppPurchaseFinished(boolean isSuccess) {
		// The dialog is dismissed on both success and failure.
		if(dialog != null && dialog.isShowing()) 
			dialog.dismiss();
	}

	@Override
	public void onInAppPurchaseClicked() {
		// Passing this fragment as the callback routes the purchase result to
		// OnInAppPurchaseFinished.
		InAppHelper.getInstance().startPurchase(this);
	}
	
	
}
