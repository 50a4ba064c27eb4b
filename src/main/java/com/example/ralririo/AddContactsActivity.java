/*
 * Collects a new contact's name, phone numbers, e-mail and IM addresses, account, groups, photo
 * and ringtone from a form, writes the contact to the device contacts provider in one batch, and
 * copies it into the app's local database. Phone, e-mail and IM rows are inflated into their
 * containers on demand and read back at save time by walking each container's children, so the row
 * views are the only store for those values. Saving runs on a background task: the batch inserts a
 * raw contact plus back-referenced data rows, one of them a unique token, and the token is then
 * searched for to learn the aggregated contact's id and lookup key. Those two fields feed the
 * follow-up steps in a fixed order: photo, native group membership, local contact record, local
 * group links and ringtone. The camera, gallery, rotation and save paths all share one temporary
 * image file, and AccountManager callbacks fill the account spinner.
 */
package com.example.ralririo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.OnAccountsUpdateListener;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralririo.adapters.AccountAdapter;
import com.ralririo.app.RalriRio;
import com.ralririo.common.ContactsHelper;
import com.ralririo.common.ProgressWindow;
import com.ralririo.constants.Constants;
import com.ralririo.data.AccountData;
import com.ralririo.data.ContactBaseData;
import com.ralririo.data.ContactPropertiesData;
import com.ralririo.data.GroupData;
import com.ralririo.data.GroupedContactData;
import com.ralririo.db.access.CallLogDataAccess;
import com.ralririo.db.access.ContactBaseDataAccess;
import com.ralririo.db.access.ContactPropertiesAccess;
import com.ralririo.db.access.GroupDataAccess;
import com.ralririo.db.access.GroupedContactAccess;
import com.ralririo.util.ImageUtils;
import com.ralririo.util.Utility;
import com.vips.ralririo.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Registers itself with AccountManager as an accounts listener at the end of initialization and
 * unregisters in onDestroy; each callback rebuilds the list behind the account spinner.
 */
public class AddContactsActivity extends Activity implements
        OnAccountsUpdateListener {

    /**
     * Holds the most recently inflated entry row; each add*Rows method overwrites it, so it never
     * refers to more than the last row added.
     */
    private LinearLayout newRow, llPhoneContainer, llEmailContainer;
    private LinearLayout llImContainer;
    private LayoutInflater inflater;
    private TextView txtAddPhone, txtAddEmail, txtAddIm;

    /**
     * Its selection sets mSelectedAccount and reloads the group list through
     * updateAccountSelection.
     */
    private Spinner spinnerAccountType;

    /**
     * Display labels for the four phone types, built once in initialization; the phone, e-mail and
     * IM type spinners all use this same list, so a spinner position means the same label in every
     * row kind.
     */
    private ArrayList<String> spinnerlist;
    /**
     * Phone type constants parallel to spinnerlist; position 2 in any phone spinner maps to
     * Phone.TYPE_MOBILE here.
     */
    private ArrayList<Integer> contactTypes;
    // The same spinner positions (Home, Work, Mobile, Other) as e-mail and IM type constants;
    // an IM has no mobile type, so Mobile is stored as Other.
    private static final List<Integer> EMAIL_TYPES = Arrays.asList(Email.TYPE_HOME, Email.TYPE_WORK,
            Email.TYPE_MOBILE, Email.TYPE_OTHER);
    private static final List<Integer> IM_TYPES = Arrays.asList(Im.TYPE_HOME, Im.TYPE_WORK,
            Im.TYPE_OTHER, Im.TYPE_OTHER);
    /**
     * Shows the comma-joined names of the chosen groups.
     */
    private TextView txtSelectedGroups;
    /**
     * Positions into groupList and groupItems, kept in the order the boxes were checked; cleared
     * whenever the account changes.
     */
    private ArrayList<Integer> seletedGroupItems = new ArrayList<Integer>();
    /**
     * Group names passed to the multi-choice dialog; index i names the same group as
     * groupList.get(i), and the array is only rebuilt when the newly selected account has at least
     * one group.
     */
    private String[] groupItems;
    /**
     * Groups of the selected account's type read from the local group table; group ids for both
     * the native membership rows and the local links come from here.
     */
    private ArrayList<GroupData> groupList;
    private ImageView imgContactImage;
    /**
     * Request codes told apart in onActivityResult; the ringtone picker uses the literal 999
     * instead.
     */
    private static final int REQUEST_CODE_CAMERA = 2001;
    private static final int REQUEST_CODE_GALLERY = 2002;
    /**
     * Base name of the one temporary photo under ContactPhotos in the external files directory;
     * getTempContactImageFile, both pickers and setContactImage all build the same path from it.
     */
    private final static String TEMP_CONTACT_IMAGE_FILE_NAME = "0000";
    /**
     * Item order matters: imagePickerListener treats index 0 as camera and index 1 as gallery.
     */
    private CharSequence[] itemImagePicker = {"Camera", "Gallery"};
    /**
     * Built on first use by startCameraActivity and then reused for every later tap on the photo.
     */
    private AlertDialog mDialog;
    private AccountAdapter mAccountAdapter;
    /**
     * Backing list of mAccountAdapter; it is cleared and refilled in place, then the adapter is
     * notified, so the adapter keeps pointing at this same list.
     */
    private ArrayList<AccountData> mAccounts;
    /**
     * Stays null until the spinner reports a selection; when null the contact is saved with no
     * account type or name, both natively and locally.
     */
    private AccountData mSelectedAccount;
    /**
     * Trimmed name read in saveContact and reused by the name search, the local record and the
     * call log update.
     */
    private String contactName;

    /**
     * One entry per value placed in the batch (name first, then phones, e-mails and IMs), later
     * written to the local properties table.
     */
    private ArrayList<ContactPropertiesData> contactDataList = new ArrayList<ContactPropertiesData>();
    /**
     * Native Contacts._ID, as a string, of the contact found by the token search; later steps
     * parse it with Long.parseLong or Integer.parseInt.
     */
    private String contactId;
    /**
     * Lookup key of the same contact, used to find its native data rows and passed to ImageUtils.
     */
    private String lookUpKey;
    private TextView txtSelectedRingtone;
    /**
     * Uri chosen in the ringtone picker; setcustomRingTone does nothing while it is null.
     */
    private Uri selectedRingtoneUri;
    /**
     * Row id returned by the local contact insert; insertContactToLocalGroupDb reads it, so that
     * step must run after insertContactToLocalDb.
     */
    private int contactIdPK = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before content is set, so this call comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_contact);
        initialization();
    }

    /**
     * Builds the type lists, wires every click listener, adds the starting rows and hooks up the
     * account spinner and account listener.
     */
    private void initialization() {
        // Clears a photo left from an earlier session; saveContact attaches the temp file whenever
        // it exists, so a stale image would otherwise be saved with this contact.
        deleteTempFile();
        spinnerlist = new ArrayList<String>();
        contactTypes = new ArrayList<Integer>();

        // Spinner positions index into this list: phone rows map the chosen position back to a
        // type constant through contactTypes, so this list and spinnerlist must keep the same
        // order; e-mail and IM rows use EMAIL_TYPES and IM_TYPES in that order.
        contactTypes.add(ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
        contactTypes.add(ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        contactTypes.add(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        contactTypes.add(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);

        // Turns each type constant into its localized label, with undefinedTypeLabel as the
        // fallback text; for example Phone.TYPE_WORK gives the platform's label for work.
        Iterator<Integer> iter = contactTypes.iterator();
        while (iter.hasNext()) {
            spinnerlist.add(ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                    getResources(), iter.next(),
                    getString(R.string.undefinedTypeLabel)).toString());
        }

        txtAddPhone = (TextView) findViewById(R.id.txtAddPhone);
        txtAddEmail = (TextView) findViewById(R.id.txtAddEmail);
        txtAddIm = (TextView) findViewById(R.id.txtAddIM);

        // One listener serves all three add buttons and tells them apart by view identity.
        txtAddEmail.setOnClickListener(addRowClickListener);
        txtAddPhone.setOnClickListener(addRowClickListener);
        txtAddIm.setOnClickListener(addRowClickListener);
        
        findViewById(R.id.llGroups).setOnClickListener(clickListener);
        
        llPhoneContainer = (LinearLayout) findViewById(R.id.llPhoneContainer);
        llEmailContainer = (LinearLayout) findViewById(R.id.llEmailContainer);
        llImContainer = (LinearLayout) findViewById(R.id.llImContainer);
        spinnerAccountType = (Spinner) findViewById(R.id.spinnerAccountYpe);
        txtSelectedGroups = (TextView) findViewById(R.id.txtSelectedGroups);
        imgContactImage = (ImageView) findViewById(R.id.imgContact);
        imgContactImage.setOnClickListener(clickListener);
        txtSelectedRingtone = (TextView) findViewById(R.id.txtSelectedRingtone);
        
        findViewById(R.id.llRingTone).setOnClickListener(clickListener);
        findViewById(R.id.txtSave).setOnClickListener(clickListener);
        findViewById(R.id.txtCancel).setOnClickListener(clickListener);
        findViewById(R.id.imgBack).setOnClickListener(clickListener);
        findViewById(R.id.llBack).setOnClickListener(clickListener);

        spinnerAccountType
                .setOnItemSelectedListener(accountSelectedListener);
        inflater = getLayoutInflater();

        // Place Default Layouts
        newRow = (LinearLayout) inflater.inflate(
                R.layout.layout_item_add_contact_entry, null);
        // The form starts with one empty phone row and one empty e-mail row; an IM row appears
        // only after the add-IM button is tapped.
        addNewPhoneRows();
        addNewEmailRows();

        mAccounts = new ArrayList<AccountData>();
        // The spinner shows mAccounts, which stays empty until the first accounts callback fills
        // it.
        mAccountAdapter = new AccountAdapter(this, mAccounts);
        spinnerAccountType.setAdapter(mAccountAdapter);
        // Listen for account changes; registered last, since the first update fills mAccounts
        AccountManager.get(this).addOnAccountsUpdatedListener(this, null, true);

    }

    /**
     * Reads the selected account, drops group choices made for the previous one, and loads the
     * groups whose account type equals the new account's type.
     */
    private void updateAccountSelection() {
        mSelectedAccount = (AccountData) spinnerAccountType.getSelectedItem();
        // Chosen groups are positions in the previous account's list, so they go with it.
        seletedGroupItems.clear();
        txtSelectedGroups.setText("");

        GroupDataAccess groupDataAccess = new GroupDataAccess(this);
        groupList = new ArrayList<GroupData>();
        // sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so a
        // type such as com.google becomes '_account_type = 'com.google''s quoted form and cannot
        // break the clause.
        String clause = "_account_type = " + DatabaseUtils.sqlEscapeString(mSelectedAccount.mType);
        groupList = (ArrayList<GroupData>) groupDataAccess.select(clause,
                null);
        // With no groups, groupItems keeps its old contents, but the llGroups click checks
        // groupList and opens no dialog, so those stale names are not shown.
        if (groupList != null && groupList.size() > 0) {
            groupItems = new String[groupList.size()];
            for (int i = 0; i < groupList.size(); i++) {
                groupItems[i] = groupList.get(i).groupName;
            }
        }

    }

    /**
     * Adds an e-mail row: the shared entry layout with the e-mail keyboard; its spinner shows the
     * phone-type labels, and saveContact maps the chosen position through EMAIL_TYPES.
     */
    private void addNewEmailRows() {
        newRow = (LinearLayout) inflater.inflate(
                R.layout.layout_item_add_contact_entry, null);
        TextView txtRemove = (TextView) newRow.findViewById(R.id.txtRemove);
        Spinner spinnerType = (Spinner) newRow.findViewById(R.id.spinnerType);
        // The row is stored as the remove button's tag; removeRowClickListener itself finds the
        // row through getParent.
        txtRemove.setTag(newRow);
        txtRemove.setOnClickListener(removeRowClickListener);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                R.layout.layout_spinner_item, spinnerlist);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        EditText etContactData = (EditText) newRow
                .findViewById(R.id.etContactData);
        etContactData.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        spinnerType.setAdapter(dataAdapter);
        llEmailContainer.addView(newRow);
    }

    /**
     * Adds a phone row with the phone keyboard; its type position is mapped through contactTypes
     * when saving.
     */
    private void addNewPhoneRows() {
        newRow = (LinearLayout) inflater.inflate(
                R.layout.layout_item_add_contact_entry, null);
        TextView txtRemove = (TextView) newRow.findViewById(R.id.txtRemove);
        Spinner spinnerType = (Spinner) newRow.findViewById(R.id.spinnerType);
        txtRemove.setTag(newRow);
        txtRemove.setOnClickListener(removeRowClickListener);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                R.layout.layout_spinner_item, spinnerlist);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        EditText etContactData = (EditText) newRow
                .findViewById(R.id.etContactData);
        etContactData.setInputType(InputType.TYPE_CLASS_PHONE);
        spinnerType.setAdapter(dataAdapter);
        // Whenever the activity was started with a non-empty number extra, every phone row added,
        // including ones added later by tapping, starts filled with that number.
        if (getIntent() != null && getIntent().getExtras() != null
                && getIntent().getExtras().getString("number").length() > 0) {
            ((EditText) newRow.findViewById(R.id.etContactData)).setText(getIntent().getExtras().getString("number"));
        }
        llPhoneContainer.addView(newRow);
    }

    /**
     * Adds an IM row; no input type is set here, so the keyboard comes from the layout, and the
     * chosen position is mapped through IM_TYPES when saving.
     */
    private void addNewImRows() {
        newRow = (LinearLayout) inflater.inflate(
                R.layout.layout_item_add_contact_entry, null);
        TextView txtRemove = (TextView) newRow.findViewById(R.id.txtRemove);
        Spinner spinnerType = (Spinner) newRow.findViewById(R.id.spinnerType);
        txtRemove.setTag(newRow);
        txtRemove.setOnClickListener(removeRowClickListener);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                R.layout.layout_spinner_item, spinnerlist);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerType.setAdapter(dataAdapter);
        llImContainer.addView(newRow);
    }

    /**
     * Reloads account-dependent state on each spinner selection; any exception is printed and
     * swallowed so a failed group query does not crash the UI thread.
     */
    private AdapterView.OnItemSelectedListener accountSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                   long arg3) {
            try {
                updateAccountSelection();
            } catch (Exception er) {
                er.printStackTrace();
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
    };

    /**
     * Compares the clicked view with the three add buttons and appends one row to the matching
     * container.
     */
    private View.OnClickListener addRowClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == AddContactsActivity.this.txtAddEmail) {
                addNewEmailRows();
            } else if (v == AddContactsActivity.this.txtAddPhone) {
                addNewPhoneRows();
            } else if (v == AddContactsActivity.this.txtAddIm) {
                addNewImRows();
            }
        }
    };

    /**
     * The remove button is a direct child of its row and the row a direct child of its container,
     * so two getParent calls reach the container; once removed, the row's values are no longer
     * seen by saveContact, which walks the container's children.
     */
    private View.OnClickListener removeRowClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            LinearLayout llParent = (LinearLayout) v.getParent();
            LinearLayout llContainer = (LinearLayout) llParent.getParent();
            llContainer.removeView(llParent);
        }
    };

    /**
     * Called once right after registration, because the registration passes true for an immediate
     * update, and again whenever the device accounts change; rebuilds mAccounts from scratch each
     * time.
     */
    @Override
    public void onAccountsUpdated(Account[] accounts) {
        mAccounts.clear();
        // Authenticator descriptions are fetched once per update and then matched to each account
        // by type.
        final AuthenticatorDescription[] accountTypes = AccountManager.get(
                AddContactsActivity.this).getAuthenticatorTypes();
        for (int i = 0; i < accounts.length; i++) {
            String systemAccountType = accounts[i].type;
            AuthenticatorDescription ad = getAuthenticatorDescription(
                    systemAccountType, accountTypes);
            AccountData data = new AccountData(accounts[i].name, ad,
                    AddContactsActivity.this);
            // Only accounts whose type contains "google" or whose name contains "Phone" are
            // offered; both checks are case-sensitive substring tests.
            if (data.mType.contains("google") || data.mName.contains("Phone"))
                mAccounts.add(data);
        }
        mAccountAdapter.notifyDataSetChanged();
    }

    /**
     * Linear search for the description whose type equals the account type exactly; when none
     * matches it throws, and the exception leaves onAccountsUpdated before the adapter is
     * notified.
     */
    private static AuthenticatorDescription getAuthenticatorDescription(
            String type, AuthenticatorDescription[] dictionary) {
        for (int i = 0; i < dictionary.length; i++) {
            if (dictionary[i].type.equals(type)) {
                return dictionary[i];
            }
        }
        // No match found
        throw new RuntimeException("Unable to find matching authenticator");
    }

    /**
     * Routes clicks by comparing the view with findViewById results; the group dialog opens only
     * when the current account has at least one group.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v == findViewById(R.id.llGroups)) {
                if (groupList != null && groupList.size() > 0) {
                    showgroupSelectDialog();
                }
            } else if (v == AddContactsActivity.this.imgContactImage) {
                startCameraActivity();
            } else if (v == findViewById(R.id.llRingTone)) {
                startRingtonePicker();
            } else if (v == findViewById(R.id.txtSave)) {
            	// A new task is started per tap so the provider batch and queries run off the UI
            	// thread; the task finishes the activity when done.
            	new SaveContactTask().execute();
            } else if (v == findViewById(R.id.imgBack)
                    || v == findViewById(R.id.llBack)) {
                moveBack();
            } else if (v == findViewById(R.id.txtCancel)) {
                moveBack();
            }

        }
    };

    /**
     * Each toggle updates seletedGroupItems at once, so the changes stay in effect whichever
     * button closes the dialog; Save only rebuilds the summary text.
     */
    private void showgroupSelectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Groups");

        // getCheckedGroups pre-checks the boxes from the current selection, so reopening the
        // dialog shows earlier choices.
        builder.setMultiChoiceItems(groupItems, getCheckedGroups(),
                new DialogInterface.OnMultiChoiceClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int indexSelected,
                                        boolean isChecked) {
                        if (isChecked) {
                            // If the user checked the item, add it to the selected
                            // items
                            seletedGroupItems.add(indexSelected);
                        } else if (seletedGroupItems.contains(indexSelected)) {
                            // Else, if the item is already in the array,
                            // remove it
                            seletedGroupItems.remove(Integer
                                    .valueOf(indexSelected));
                        }
                    }
                });

        // Set the action buttons
        builder.setPositiveButton("Save",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Example: checking Family then Work builds "Family,Work," and the
                        // trailing comma is cut to give "Family,Work"; with nothing selected the
                        // string stays empty and the label keeps its previous text.
                        String groups = "";
                        if (seletedGroupItems != null
                                && seletedGroupItems.size() > 0) {
                            for (int pos : seletedGroupItems) {
                                groups += groupList.get(pos).groupName + ",";
                            }
                        }
                        if (groups.length() > 0 && groups.contains(",")) {
                            groups = groups.substring(0, groups.length() - 1);
                            txtSelectedGroups.setText(groups);
                        }
                    }
                });
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // do nothing
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Opens the system ringtone picker with silent hidden and default shown; the result arrives in
     * onActivityResult under request code 999.
     */
    public void startRingtonePicker() {

        Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select ringtone");
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                RingtoneManager.TYPE_RINGTONE);

        startActivityForResult(i, 999);
    }

    /**
     * Runs on the background thread of SaveContactTask. With an empty trimmed name nothing is
     * written and no message is shown, yet the task still closes the activity afterwards.
     */
    protected void saveContact() {
        contactDataList.clear();
        EditText etContactName = ((EditText) findViewById(R.id.etContactName));
        contactName = etContactName.getText().toString().trim();

        if (contactName.length() >= 1) {
            // Millisecond time gives a token unique to this save, such as RALRIRIO_TOKEN_12345; it
            // is stored as an extra data row so that the new contact can be told apart from others
            // returned by the name search.
            String szToken = String.format("RALRIRIO_TOKEN_%d",
                    System.currentTimeMillis());

            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

            // The list is empty here, so this index is 0; every data insert below back-references
            // the result of operation 0 for its RAW_CONTACT_ID, so the raw contact insert must
            // stay first.
            int rawContactInsertIndex = ops.size();

            // With no account offered, the contact is kept on the phone only (no account), as
            // SMSReceiver saves an unknown sender.
            ops.add(ContentProviderOperation
                    .newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_TYPE, mSelectedAccount == null ? null : mSelectedAccount.mType)
                    .withValue(RawContacts.ACCOUNT_NAME, mSelectedAccount == null ? null : mSelectedAccount.mName)
                    .withYieldAllowed(true).build());
            // The name is the first entry in contactDataList, with the column name GIVEN_NAME as
            // its field type.
            addToContactDataList(contactName, StructuredName.CONTENT_ITEM_TYPE,
                    StructuredName.GIVEN_NAME);
            ops.add(ContentProviderOperation
                    .newInsert(
                            android.provider.ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                            rawContactInsertIndex)
                    .withValue(
                            android.provider.ContactsContract.Data.MIMETYPE,
                            StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.GIVEN_NAME, contactName)
                    .withYieldAllowed(true).build());

            // Phone Numbers
            int i = 0;
            // i is declared outside the loop and reset for the e-mail and IM loops.
            for (; i < llPhoneContainer.getChildCount(); i++) {
                View v = llPhoneContainer.getChildAt(i);
                Spinner spinnerType = (Spinner) v
                        .findViewById(R.id.spinnerType);
                EditText etPhone = (EditText) v
                        .findViewById(R.id.etContactData);
                // Maps the spinner position to a phone type, for example position 2 to
                // Phone.TYPE_MOBILE.
                int phoneType = contactTypes.get(spinnerType
                        .getSelectedItemPosition());
                String phone = etPhone.getText().toString().trim();
                // Blank rows are skipped, so an untouched row adds neither an operation nor a list
                // entry.
                if (phone != null && phone.length() > 0) {
                    ops.add(ContentProviderOperation
                            .newInsert(
                                    android.provider.ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(
                                    ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                            .withValue(Phone.NUMBER, phone)
                            .withValue(Phone.TYPE, phoneType)
                            .withYieldAllowed(true).build());

                    // The type goes into the list as its decimal string, for example
                    // Phone.TYPE_MOBILE becomes "2".
                    addToContactDataList(phone, Phone.CONTENT_ITEM_TYPE,
                            phoneType + "");
                }
            }

            // Emails
            for (i = 0; i < llEmailContainer.getChildCount(); i++) {
                View v = llEmailContainer.getChildAt(i);
                Spinner spinnerType = (Spinner) v
                        .findViewById(R.id.spinnerType);
                EditText etEmail = (EditText) v
                        .findViewById(R.id.etContactData);
                // Position 2 maps to Email.TYPE_MOBILE; the positions share labels with the phone
                // spinner.
                int emailType = EMAIL_TYPES.get(spinnerType
                        .getSelectedItemPosition());
                String email = etEmail.getText().toString().trim();
                if (email != null && email.length() > 0) {
                    ops.add(ContentProviderOperation
                            .newInsert(
                                    android.provider.ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(
                                    ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                            .withValue(Email.ADDRESS, email)
                            .withValue(Email.TYPE, emailType)
                            .withYieldAllowed(true).build());
                    addToContactDataList(email, Email.CONTENT_ITEM_TYPE,
                            emailType + "");
                }
            }

            // IMs
            for (i = 0; i < llImContainer.getChildCount(); i++) {
                View v = llImContainer.getChildAt(i);
                int imType = IM_TYPES.get(((Spinner) v.findViewById(R.id.spinnerType)).getSelectedItemPosition());
                String im = ((EditText) v.findViewById(R.id.etContactData)).getText().toString().trim();
                if (im.length() > 0) {
                    ops.add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE)
                            .withValue(Im.DATA, im)
                            .withValue(Im.TYPE, imType)
                            .withYieldAllowed(true).build());
                    addToContactDataList(im, Im.CONTENT_ITEM_TYPE, imType + "");
                }
            }

            // Token row under the custom mime type, with the token in DATA1; the lookup after the
            // batch searches for exactly this value.
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID,
                            rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            Constants.MIMETYPE_RALRIRIO_TOKEN)
                    .withValue(ContactsContract.Data.DATA1, szToken)
                    .withYieldAllowed(true).build());

            // The whole file is read into memory and stored unchanged as the photo blob; no photo
            // row is added when no image was taken or picked.
            File file = getTempContactImageFile();
            if (file != null && file.exists()) {
                ops.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.Data.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                        .withValue(Photo.PHOTO, getImageArray(file))
                        .withYieldAllowed(true).build());
            }

            Uri newContactUri = null;
            try {

                // If applyBatch throws, the exception is logged and newContactUri stays null, so
                // none of the follow-up steps or local database writes happen and the user is told.
                ContentProviderResult[] res = getContentResolver().applyBatch(
                        android.provider.ContactsContract.AUTHORITY, ops);

                // Results come back in operation order, so res[0] belongs to the raw contact
                // insert; its uri serves only as the success signal for what follows.
                if (res != null && res[0] != null) {
                    newContactUri = res[0].uri;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
            // On failure the toast is posted to the UI thread because this method runs on the
            // background thread; the method then ends without any follow-up step.
            if (newContactUri == null) {
                // toasts must be shown on the UI thread
                runOnUiThread(new Runnable() {
                    public void run() {
                        Utility.showToast(AddContactsActivity.this, "Could not save the contact.");
                    }
                });
            }

            // Look up the token to find the Contact's lookup key
            if (newContactUri != null) {
                boolean foundToken = false;
                lookUpKey = "";
                // Filters contacts by the typed name; several contacts may share that name, so
                // each candidate is checked for the token.
                Uri lkup = Uri.withAppendedPath(
                        ContactsContract.Contacts.CONTENT_FILTER_URI,
                        Uri.encode(contactName));
                ContentResolver cr = getContentResolver();
                Cursor idCursor = getContentResolver().query(lkup, null, null,
                        null, null);
                // contactId and lookUpKey are overwritten for each candidate, so they refer to the
                // matching contact only when foundToken ends up true.
                while (idCursor.moveToNext()) {
                    contactId = idCursor.getString(idCursor
                            .getColumnIndex(ContactsContract.Contacts._ID));

                    idCursor.getString(idCursor
                            .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    lookUpKey = idCursor
                            .getString(idCursor
                                    .getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                    String tokenWhere = ContactsContract.Data.CONTACT_ID
                            + " = ?" + " AND "
                            + ContactsContract.Data.MIMETYPE + " = ?";
                    String[] tokenWhereParams = {contactId,
                            Constants.MIMETYPE_RALRIRIO_TOKEN};
                    // Fetches this candidate's token rows, selected by contact id and the custom
                    // mime type through bound parameters.
                    Cursor tokenCur = cr.query(ContactsContract.Data.CONTENT_URI,
                            null, tokenWhere, tokenWhereParams, null);

                    while (tokenCur.moveToNext()) {
                        String token = tokenCur
                                .getString(tokenCur
                                        .getColumnIndex(ContactsContract.Data.DATA1));

                        // compareTo returns 0 only when both strings are equal, which marks this
                        // candidate as the contact just inserted.
                        if (szToken.compareTo(token) == 0) {
                            tokenCur.close();
                            foundToken = true;
                            break;
                        }
                    }

                    tokenCur.close();

                    if (foundToken) {
                        break;
                    }
                }
                idCursor.close();
                // Follow-up order matters: insertContactToLocalDb sets contactIdPK, which
                // insertContactToLocalGroupDb then reads. If no candidate carries the token, none
                // of these steps runs.
                if (foundToken) {
                    saveContactImage();
                    insertContactToNativeGroup();
                    insertContactToLocalDb();
                    insertContactToLocalGroupDb();
                    setcustomRingTone();
                }
            }

        }

    }

    /**
     * Adds one local link per selected group, pairing the group's id from groupList with the local
     * contact row id.
     */
    private void insertContactToLocalGroupDb() {
        if (seletedGroupItems != null && seletedGroupItems.size() > 0) {
            GroupedContactAccess groupedAccess = new GroupedContactAccess(this);
            for (int pos : seletedGroupItems) {
                GroupedContactData groupedContactData = new GroupedContactData();
                groupedContactData.groupId = groupList.get(pos).groupId;
                groupedContactData.contactId = contactIdPK;
                groupedAccess.insert(groupedContactData);
            }
        }
    }

    /**
     * contactFieldType holds the type constant as a string for phone, email and IM rows, and the
     * column name GIVEN_NAME for the name row.
     */
    private void addToContactDataList(String contactDataField,
                                      String contactMimeType, String contactFieldType) {
        // contactId and nativeRowId are left unset here; insertContactToLocalDb fills them once
        // the local and native rows exist.
        ContactPropertiesData propertiesData = new ContactPropertiesData();
        propertiesData.contactDataField = contactDataField;
        propertiesData.contactMimeType = contactMimeType;
        propertiesData.contactFieldType = contactFieldType;
        contactDataList.add(propertiesData);
    }

    /**
     * Only acts when the new contact has a photo. On API 11 and above ImageUtils gets the lookup
     * key and contact id; below that the photo id is parsed and its bitmap loaded through
     * ContactsHelper first.
     */
    private void saveContactImage() {
        String photoUri = getPhotoUri();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            if (photoUri != null && photoUri.length() > 0) {
                ImageUtils.saveContactImage(this, lookUpKey,
                        Long.parseLong(contactId));
            }
        } else {

            if (photoUri != null && photoUri.length() > 0) {
                Bitmap bitmap = ContactsHelper.getInstance(this)
                        .queryContactImage(Integer.parseInt(photoUri));
                ImageUtils.saveContactImage(this, bitmap, lookUpKey);
            }
        }

        // Delete Temp File
        File file = getTempContactImageFile();
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Returns the contact's PHOTO_URI string on API 11 and above, or its PHOTO_ID converted to a
     * decimal string below that; stays null when the query finds no row.
     */
    private String getPhotoUri() {
        String photoUri = null;
        String[] PROJECTION = new String[]{Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Contacts.PHOTO_URI
                : Contacts.PHOTO_ID,};

        Cursor cur = getContentResolver().query(Contacts.CONTENT_URI,
                PROJECTION, Contacts._ID + " = ?", new String[]{contactId}, null);
        // On a fresh cursor moveToNext already lands on the first row, and moveToFirst keeps it
        // there.
        if (cur != null && cur.moveToNext()) {
            cur.moveToFirst();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                photoUri = cur.getString(cur.getColumnIndex(Contacts.PHOTO_URI));
            } else {
                photoUri = cur.getInt(cur.getColumnIndex(Contacts.PHOTO_ID)) + "";
            }
        }
        if (cur != null) {
            cur.close();
        }
        return photoUri;
    }

    /**
     * Adds a native GroupMembership row for each selected group, using the group id stored in
     * groupList at that position.
     */
    private void insertContactToNativeGroup() {
        if (seletedGroupItems != null && seletedGroupItems.size() > 0) {
            for (int pos : seletedGroupItems) {
                int groupId = groupList.get(pos).groupId;
                addToGroup(Long.parseLong(contactId), groupId);
            }
        }
    }

    /**
     * Writes the local contact record, keeps its row id in contactIdPK, then writes each entry of
     * contactDataList with that id and the matching native data row id.
     */
    private void insertContactToLocalDb() {
        ContactBaseDataAccess contactBaseDataAccess = new ContactBaseDataAccess(
                this);
        ContactPropertiesAccess contactPropertiesAccess = new ContactPropertiesAccess(
                this);

        ContactBaseData contactBaseData = new ContactBaseData();
        // contactId comes from the token search and always holds digits there, since it is a
        // Contacts._ID.
        contactBaseData.nativeContactId = Integer.parseInt(contactId);
        contactBaseData.contactName = contactName;
        contactBaseData.accountType = mSelectedAccount == null ? null : mSelectedAccount.mType;
        contactBaseData.accountName = mSelectedAccount == null ? null : mSelectedAccount.mName;
        contactBaseData.lookUpKey = lookUpKey;
        contactIdPK = (int) contactBaseDataAccess.insert(contactBaseData);

        if (contactDataList != null && contactDataList.size() > 0) {
            for (ContactPropertiesData data : contactDataList) {
                data.contactId = contactIdPK;
                data.nativeRowId = getNativeRowId(data);
                if (data.contactMimeType == ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) {
                    // Kept without separators, as the first sync keeps numbers; the device keeps
                    // what was typed, so the native row above is found by that.
                    data.contactDataField = PhoneNumberUtils.stripSeparators(data.contactDataField);
                    CallLogDataAccess callLogDataAccess = new CallLogDataAccess(this);
                    String whereClause = "_number like " + DatabaseUtils.sqlEscapeString(
                            "%" + Utility.getLastNCharString(data.contactDataField, Constants.CONTACT_NUMBER_COMPARE_LENGTH));
                    ArrayList list = (ArrayList) callLogDataAccess.select(whereClause, null);

                    // Link earlier call log entries of this number to the new contact
                    String query = "update tbl_call_log set _contact_name = ? , "
                            + "_contact_id = ? where _number like ? and  _contact_id = 0";
                    // Links earlier call log rows to the new contact: the pattern is '%' followed
                    // by the string getLastNCharString returns, so LIKE matches every number
                    // ending with it; rows already linked to a contact have a non-zero id and are
                    // left alone. Values are bound through the ? placeholders.
                    RalriRio.sqLiteDatabase.execSQL(query, new Object[]{contactName, contactIdPK,
                            "%" + Utility.getLastNCharString(data.contactDataField, Constants.CONTACT_NUMBER_COMPARE_LENGTH)});
                }
                // Written after the separators were stripped, so the local phone value is digits
                // and signs only.
                contactPropertiesAccess.insert(data);

            }
        }
    }

    /**
     * Chooses the table by mime type: phone and e-mail use their own content uris, IM uses the
     * generic data table, and the name row stays 0, as does any other kind.
     */
    private int getNativeRowId(ContactPropertiesData data) {
        int id = 0;

        if (data.contactMimeType == ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE) {
            // the name row has no native row id
        } else if (data.contactMimeType == ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) {
            id = getNativeRowId(Phone._ID, Phone.DATA1,
                    Phone.CONTENT_URI, Phone.LOOKUP_KEY,
                    data.contactDataField);
        }

        if (data.contactMimeType == ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE) {
            id = getNativeRowId(Email._ID, Email.DATA1,
                    Email.CONTENT_URI, Email.LOOKUP_KEY,
                    data.contactDataField);
        }

        if (data.contactMimeType == ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE) {
            id = getNativeRowId(Im._ID, Im.DATA1, Data.CONTENT_URI,
                    Im.LOOKUP_KEY, data.contactDataField);
        }
        return id;
    }

    /**
     * Queries the rows of this contact by lookup key and returns the id of the first row whose
     * value equals contactDataField, ignoring case; when none matches it returns the id of the
     * last row visited, or 0 when the query returns no rows.
     */
    private int getNativeRowId(String idColumn, String dataColumn, Uri contentUri,
                               String lookupKeyColumnName, String contactDataField) {
        int id = 0;

        // For IMs the generic data table is queried, so rows of every kind belonging to the
        // contact come back and only the value comparison picks one.
        String[] PROJECTION = {idColumn, dataColumn,};

        Cursor cur = getContentResolver().query(contentUri, PROJECTION,
                lookupKeyColumnName + " = ?", new String[]{lookUpKey}, null);

        while (cur.moveToNext()) {
            id = cur.getInt(cur.getColumnIndex(idColumn));
            String data = cur.getString(cur.getColumnIndex(dataColumn));
            if (data.equalsIgnoreCase(contactDataField)) {
                break;
            }
        }
        cur.close();
        return id;
    }

    /**
     * Reads the file in 1 KB chunks into memory; if reading fails, whatever was read before the
     * error is returned, possibly an empty array.
     */
    private byte[] getImageArray(File file) {
        // create the buffer
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            InputStream is = new FileInputStream(file);
            int bytesRead;
            byte[] buffer = new byte[1024];
            // get buffer till end of file
            while ((bytesRead = is.read(buffer)) != -1) {
                bos.write(buffer, 0, bytesRead);
            }
            is.close();

        } catch (IOException er) {
            er.printStackTrace();
        }

        return bos.toByteArray();
    }

    /**
     * Turns the selected positions into the flag array the multi-choice dialog expects; for three
     * groups with position 2 chosen it returns false, false, true.
     */
    private boolean[] getCheckedGroups() {
        boolean[] checked = new boolean[groupItems.length];
        if (seletedGroupItems != null && seletedGroupItems.size() > 0) {
            for (int pos : seletedGroupItems) {
                checked[pos] = true;
            }
        }
        return checked;
    }

    /**
     * Shows the camera-or-gallery chooser, building it on the first call only.
     */
    protected void startCameraActivity() {
        if (mDialog == null) {
            mDialog = createDialog("Pick image from..", itemImagePicker,
                    imagePickerListener);
        }
        mDialog.show();

    }

    /**
     * Tapping a list item calls the given listener with that item's index and closes the dialog;
     * the neutral Cancel button only dismisses it.
     */
    private AlertDialog createDialog(String title, CharSequence[] items,
                                     DialogInterface.OnClickListener positiveActionListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setItems(items, positiveActionListener);

        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        return builder.create();
    }

    /**
     * which is the tapped item's index in itemImagePicker.
     */
    private DialogInterface.OnClickListener imagePickerListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == 0) {
                capturePhotoFromCamera(TEMP_CONTACT_IMAGE_FILE_NAME);
            } else if (which == 1) {
                pickPhotFromGallery(TEMP_CONTACT_IMAGE_FILE_NAME);
            }
        }
    };

    /**
     * Starts an image pick whose extras ask the picking app to crop and to write the result to
     * ContactPhotos/0000.jpg instead of returning the data; onActivityResult then reads that same
     * file.
     */
    private void pickPhotFromGallery(String fileName) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.putExtra("crop", "true");
        // Concatenating the File with a separator gives the folder path; mkdir creates only this
        // last level.
        File folder = new File(getExternalFilesDir(null) + File.separator + "ContactPhotos");
        if (!folder.exists()) {
            folder.mkdir();
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(folder, fileName + ".jpg")));
        intent.putExtra("return-data", false);
        startActivityForResult(intent, REQUEST_CODE_GALLERY);
    }

    /**
     * Starts the camera only when some activity handles image capture, otherwise it returns
     * without any message. EXTRA_OUTPUT tells the camera app to write the full image to the temp
     * file.
     */
    private void capturePhotoFromCamera(String fileName) {
        if (isIntentAvailable(MediaStore.ACTION_IMAGE_CAPTURE)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File folder = new File(getExternalFilesDir(null) + File.separator + "ContactPhotos");
            if (!folder.exists()) {
                folder.mkdir();
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(new File(folder, fileName + ".jpg")));
            startActivityForResult(intent, REQUEST_CODE_CAMERA);
        }
    }

    /**
     * True when at least one activity resolves the action as a default-category intent.
     */
    public boolean isIntentAvailable(String action) {
        final PackageManager packageManager = getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list != null && list.size() > 0;
    }

    /**
     * Acts only on RESULT_OK. A camera result is rotated before display; a gallery result is shown
     * as is; a ringtone result replaces selectedRingtoneUri, so a null pick also clears an earlier
     * choice, shows a toast and leaves the save without a ringtone.
     */
    @Override
    public
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_CAMERA) {
                adjustImageRotationProblem();
                setContactImage(TEMP_CONTACT_IMAGE_FILE_NAME);
            } else if (requestCode == REQUEST_CODE_GALLERY) {
                setContactImage(TEMP_CONTACT_IMAGE_FILE_NAME);
            } else if (requestCode == 999) {
                selectedRingtoneUri = data
                        .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (selectedRingtoneUri == null) {
                    Toast.makeText(getApplicationContext(),
                            "No Ringtone Path Found!", Toast.LENGTH_LONG).show();

                } else {

                    // getTitle gives the ringtone's display name, which is shown in place of its
                    // uri.
                    Ringtone selectedRingtone = RingtoneManager
                            .getRingtone(this, selectedRingtoneUri);
                    String ringToneName = selectedRingtone.getTitle(this);
                    txtSelectedRingtone.setText(ringToneName);
                }
            }
        }
    }

    /**
     * Reads the EXIF orientation, treating a missing tag as normal; only 180 and 90 degrees are
     * handled, so other values such as 270 or mirrored images are left unrotated.
     */
    private void adjustImageRotationProblem() {
        File file = getTempContactImageFile();
        try {
            if (file != null && file.exists()) {
                ExifInterface ei = new ExifInterface(file.getPath());
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotateImage(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotateImage(90);
                        break;
                }
            }
        } catch (IOException er) {
            er.printStackTrace();
        }
    }

    /**
     * Decodes at a quarter of each side (inSampleSize 4 turns 4000 by 3000 into 1000 by 750),
     * rotates by the given degrees, and overwrites the temp file with PNG data. The file keeps its
     * .jpg name, BitmapFactory still decodes it by content, and the saved photo is this reduced
     * image.
     */
    private void rotateImage(int rotation) {
        File file = getTempContactImageFile();
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap bitmap;
        Bitmap orientedBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        bitmap = BitmapFactory
                .decodeFile(file.getPath(), options);
        orientedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
        if (orientedBitmap != null) {
            try {
                OutputStream fout = new FileOutputStream(file);
                // PNG is lossless, so the quality value 100 has no effect here.
                orientedBitmap.compress(Bitmap.CompressFormat.PNG, 100,
                        fout);
                fout.flush();
                fout.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            bitmap.recycle();
            bitmap = null;
            orientedBitmap.recycle();
            orientedBitmap = null;
        }
    }

    /**
     * The path used by every photo step: ContactPhotos/0000.jpg inside the app's external files
     * directory.
     */
    private File getTempContactImageFile() {
        return new File(getExternalFilesDir(null),
                "ContactPhotos" + File.separator + TEMP_CONTACT_IMAGE_FILE_NAME
                        + ".jpg");
    }

    /**
     * Decodes the image at a quarter size and scales it to a square whose side is the current
     * drawable's intrinsic height, so the ImageView needs a drawable before this runs.
     */
    private void setContactImage(String fileName) {
        File file = new File(getExternalFilesDir(null), "ContactPhotos" + File.separator + fileName + ".jpg");
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            options.outHeight = imgContactImage.getDrawable()
                    .getIntrinsicHeight();
            options.outWidth = imgContactImage.getDrawable().getIntrinsicWidth();
            InputStream in = new FileInputStream(file);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (bitmap != null) {
                Bitmap temp = Bitmap.createScaledBitmap(bitmap,
                        imgContactImage.getDrawable().getIntrinsicHeight(),
                        imgContactImage.getDrawable().getIntrinsicHeight(), false);
                imgContactImage.setImageBitmap(temp);
                bitmap.recycle();
                bitmap = null;
            }
        } catch (IOException e) {
            Log.w("ExternalStorage", "Error writing " + file, e);
        }
    }

    /**
     * Unregisters the listener added in initialization so AccountManager stops calling this
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AccountManager.get(this).removeOnAccountsUpdatedListener(this);
    }

    /**
     * Finds the contact's raw contact and inserts a GroupMembership data row for it; returns the
     * new row's uri, or null when any step throws, since exceptions are only printed.
     */
    public Uri addToGroup(long personId, long groupId) {

        Uri resultUri = null;
        try {
            final long rawContactId = getRawContatId(personId);
            ContentValues values = new ContentValues();
            values.put(Data.RAW_CONTACT_ID, rawContactId);
            values.put(GroupMembership.GROUP_ROW_ID, groupId);
            values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);

            resultUri = getContentResolver().insert(Data.CONTENT_URI, values);

        } catch (Exception er) {
            er.printStackTrace();
        }
        return resultUri;
    }

    /**
     * Returns the _ID of the first raw contact row found for the contact, or -1 when there is
     * none; the long is cast to int on return.
     */
    private int getRawContatId(long personId) {
        long rawContactId = -1;
        Cursor rawContactIdCursor = getContentResolver().query(
                RawContacts.CONTENT_URI, new String[]{RawContacts._ID},
                RawContacts.CONTACT_ID + "=?",
                new String[]{String.valueOf(personId)}, null);
        try {
            if (rawContactIdCursor.moveToFirst()) {
                rawContactId = rawContactIdCursor.getLong(0);
            }
        } finally {
            rawContactIdCursor.close();
        }

        return (int) rawContactId;
    }

    /**
     * overridePendingTransition applies to the transition started by the finish call just before
     * it, so the order of these two calls matters.
     */
    protected void moveBack() {
        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    /**
     * Writes the picked ringtone uri, as a string, into CUSTOM_RINGTONE of the contact whose id
     * the token search found; nothing happens when no ringtone was picked or the contact row is
     * not found.
     */
    private void setcustomRingTone() {
        if (selectedRingtoneUri != null) {
            String[] PROJECTION = new String[]{Contacts._ID,
                    Contacts.DISPLAY_NAME,};

            String SELECTION = Contacts._ID + " = " + this.contactId;

            Uri uri = Contacts.CONTENT_URI;
            String contactId = uri.getLastPathSegment();

            Cursor cursor = managedQuery(uri, PROJECTION, SELECTION, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                String rowId = cursor.getString(0);
                Uri contactUri = Uri.withAppendedPath(Contacts.CONTENT_URI, rowId);
                ContentValues values = new ContentValues();
                values.put(Data.RAW_CONTACT_ID, contactId);
                values.put(Contacts.CUSTOM_RINGTONE, selectedRingtoneUri.toString());
                getContentResolver().update(contactUri, values, null, null);
            }
        }
    }

    /**
     * Removes the shared temp photo if present, so a new form starts without an image.
     */
    private void deleteTempFile() {
        File f = getTempContactImageFile();
        if (f != null && f.exists()) {
            f.delete();
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread;
     * the progress window is closed and the activity finished whether the save succeeded, failed
     * or was skipped for an empty name.
     */
    class SaveContactTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressWindow.show(AddContactsActivity.this, "Please wait");
        }

        @Override
        protected Void doInBackground(Void... params) {
            saveContact();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ProgressWindow.close();
            moveBack();
        }

    }

}
