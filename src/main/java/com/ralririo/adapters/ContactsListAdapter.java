/*
 * Shows contacts in an alphabetical list with a header row before each run of names that share a
 * first letter, and supports section jumps through SectionIndexer. The constructor and setData
 * turn the sorted input into lstContacts, where header rows carry contactId -1, and
 * createSectionsAndMarkPositions then maps each letter, or "#", to its first row and sorts those
 * keys into mSections. getCount and getView read lstContacts, the indexed list, not the list
 * handed to ArrayAdapter. ViewHolder draws a header as its letter alone and a contact as name,
 * status text, dot and thumbnail.
 */
package com.ralririo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ralririo.data.ContactDetails;
import com.ralririo.util.ImageLoader;
import com.vips.ralririo.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactsListAdapter extends ArrayAdapter<ContactDetails> implements SectionIndexer {

    public List<ContactDetails> lstContacts;
    private LayoutInflater mLayoutInflator;
    private Map<String, Integer> mAlphaIndexer;
    private Object[] mSections;


    public ContactsListAdapter(Context context, List<ContactDetails> lstContacts) {
        super(context, 0, lstContacts);
        // Header rows are inserted here, so positions in lstContacts differ from positions in the
        // input list.
        this.lstContacts = getIndexedContacts(lstContacts);
        mLayoutInflator = LayoutInflater.from(context);
        ImageLoader.context = context;
        // Sections must be built after lstContacts is set, since they are positions in it.
        createSectionsAndMarkPositions();
    }

    /**
     * The input must already be sorted by name, because a header is inserted whenever the first
     * character differs from the previous one. Every contactName must be non-empty, or substring
     * throws. Example: Amy, Ann, Bob becomes A, Amy, Ann, B, Bob. Names that begin with a digit or
     * symbol share one "#" header.
     */
    public List<ContactDetails> getIndexedContacts(List<ContactDetails> lstPhoneContacts) {
        List<ContactDetails> indexedContacts = new ArrayList<ContactDetails>();
        String previousNameIndex = null;
        for (int i = 0; i < lstPhoneContacts.size(); i++) {
            ContactDetails temp = lstPhoneContacts.get(i);
            String currentNameIndex = temp.contactName.substring(0, 1).toLowerCase();
            // Character.isLetter accepts non-Latin letters too, so each such initial gets its own
            // header rather than "#".
            if (!Character.isLetter(currentNameIndex.charAt(0))) {
                currentNameIndex = "#";
            }

            // previousNameIndex starts null and equalsIgnoreCase(null) is false, so the first
            // contact always gets a header.
            if (!currentNameIndex.equalsIgnoreCase(previousNameIndex)) {
                ContactDetails contactIndex = new ContactDetails();

                if (Character.isLetter(currentNameIndex.charAt(0))) {
                    contactIndex.contactName = currentNameIndex.toUpperCase();
                } else {
                    contactIndex.contactName = "#";
                    currentNameIndex = "#";
                }

                previousNameIndex = currentNameIndex;
                // A contactId of -1 is how ViewHolder.setData tells a header from a contact.
                contactIndex.contactId = -1;
                indexedContacts.add(contactIndex);
            }

            indexedContacts.add(temp);
        }

        return indexedContacts;
    }

    /**
     * Empties and refills the same list object, then rebuilds the sections; the view redraws when
     * notifyDataSetChanged is called.
     */
    public void setData(List<ContactDetails> lstContacts) {
        this.lstContacts.clear();
        this.lstContacts.addAll(getIndexedContacts(lstContacts));
        createSectionsAndMarkPositions();
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebuilding here keeps the sections in step with lstContacts even when the list was
        // changed through the public field.
        createSectionsAndMarkPositions();
        super.notifyDataSetChanged();
    }

    /**
     * Each letter, and "#", maps to its first row, which is the header row because the header
     * precedes its contacts. A sort puts "#" before the letters.
     */
    private void createSectionsAndMarkPositions() {
        // A fresh map each time drops letters that no longer have rows.
        mAlphaIndexer = new HashMap<String, Integer>();

        int size = lstContacts.size();

        for (int i = 0; i < size; i++) {
            ContactDetails contactDetail = lstContacts.get(i);

            /* Store the position of the first item of each letter section. */

            String firstLetter = contactDetail.contactName.substring(0, 1).toUpperCase();

            if (Character.isLetter(firstLetter.charAt(0))) {
                if (!mAlphaIndexer.containsKey(firstLetter)) {
                    mAlphaIndexer.put(firstLetter, i);
                }
            } else if (!mAlphaIndexer.containsKey("#")) {
                mAlphaIndexer.put("#", i);
            }
        }

        Set<String> sectionLetters = mAlphaIndexer.keySet();

        // create a list from the set to sort
        List<String> sectionList = new ArrayList<String>(sectionLetters);

        // Natural String order puts "#" before the letters and puts non-Latin initials after Z.
        Collections.sort(sectionList);

        mSections = sectionList.toArray();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vHolder = null;
        if (convertView == null) {
            convertView = mLayoutInflator.inflate(R.layout.layout_item_contacts, null);

            vHolder = new ViewHolder();
            vHolder.txtContactName = (TextView) convertView.findViewById(R.id.txtContactName);
            vHolder.txtHeader = (TextView) convertView.findViewById(R.id.txtHeader);
            vHolder.txtStatus = (TextView) convertView.findViewById(R.id.txtStatus);
            vHolder.imgStatus = (ImageView) convertView.findViewById(R.id.imgStatus);
            vHolder.imgContact = (ImageView) convertView.findViewById(R.id.imgContactThumb);
            vHolder.rlItemContainer = convertView.findViewById(R.id.rlContactItemContainer);

            convertView.setTag(vHolder);
        } else
            vHolder = (ViewHolder) convertView.getTag();

        ContactDetails contactDetail = lstContacts.get(position);
        vHolder.setData(contactDetail);
        return convertView;
    }

    /**
     * The letter must be a key of mAlphaIndexer: a missing key returns null, and unboxing it
     * throws NullPointerException.
     */
    public int getPositionForSectionName(String indexer) {
        return mAlphaIndexer.get(indexer);
    }


    @Override
    public int getPositionForSection(int sectionIndex) {
        try {
            String data = mSections[sectionIndex].toString();

            // The "#" section always jumps to row 0, the top of the list, instead of reading its
            // stored position.
            if (data.equalsIgnoreCase("#")) {
                return 0;
            } else {
                return mAlphaIndexer.get(mSections[sectionIndex].toString());
            }

        } catch (Exception er) {
            er.printStackTrace();
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every row reports section 0, whatever letter it falls under.
        return 0;
    }

    @Override
    public Object[] getSections() {
        return mSections;
    }

    @Override
    public int getCount() {
        // Counts header rows as well as contacts.
        return lstContacts.size();
    }

    public static class ViewHolder {

        /**
         * The leading 1000L keeps each product in long arithmetic; the month is 2,592,000,000 ms
         * and the week 604,800,000 ms.
         */
        private static final long MONTH_MILLI_SEC = 1000L * 60L * 60L * 24 * 30;
        // 365.25 days
        private static final long YEAR_MILLI_SEC = 1000L * 60L * 60L * 24 * 36525 / 100;
        private static final long WEEK_MILLI_SEC = 1000L * 60L * 60L * 24 * 7;
        // a quarter of 365 days
        private static final long QUARTER_MILLI_SEC = 1000L * 60L * 60L * 24 * 365 / 4;
        private ContactDetails contactDetail;
        private TextView txtContactName, txtStatus, txtHeader;
        private ImageView imgStatus, imgContact;
        private View rlItemContainer;
        private SimpleDateFormat ft = new SimpleDateFormat("dd/MM/yyyy");


        void setData(ContactDetails contactDetail) {
            this.contactDetail = contactDetail;

            // Header rows show only the letter in txtHeader and hide the contact container;
            // contact rows do the reverse.
            if (contactDetail.contactId == -1) {
                txtHeader.setText(contactDetail.contactName);
                txtHeader.setVisibility(View.VISIBLE);
                rlItemContainer.setVisibility(View.GONE);
            } else {
                txtHeader.setVisibility(View.GONE);
                txtContactName.setText(contactDetail.contactName);
                // Shows the bucket text, such as "< Week", beside the dot that getContactStatus
                // sets.
                txtStatus.setText(getContactStatus());
                rlItemContainer.setVisibility(View.VISIBLE);
            }

            ImageLoader.loadToView(contactDetail.lookUpKey, imgContact);

        }

        /**
         * Picks the later of the two times, lastMsgTime on a tie, and compares its gap to now
         * against a week, 30 days, 91.25 days and 365.25 days. A contact last reached 40 days ago
         * has a gap of 3,456,000,000 ms, past 2,592,000,000 but under 7,884,000,000, so it gets
         * the orange dot and "< Quarter". A time of zero or less gives the red dot and ">
         * Quarter".
         */
        private String getContactStatus() {
            String statusInfoMessage;
            long lastContactTime;

            if (contactDetail.lastCallTime > contactDetail.lastMsgTime) {
                lastContactTime = contactDetail.lastCallTime;
            } else {
                lastContactTime = contactDetail.lastMsgTime;
            }

            if (lastContactTime > 0) {
                long diffTimeInMilliSeconds = System.currentTimeMillis() - lastContactTime;

                if (diffTimeInMilliSeconds < WEEK_MILLI_SEC) {
                    imgStatus.setImageResource(R.drawable.ico_green_dot);
                    statusInfoMessage = "< Week";

                } else if (diffTimeInMilliSeconds < MONTH_MILLI_SEC) {
                    imgStatus.setImageResource(R.drawable.ico_yellow_dot);
                    statusInfoMessage = "< Month";

                } else if (diffTimeInMilliSeconds < QUARTER_MILLI_SEC) {
                    imgStatus.setImageResource(R.drawable.ico_orange_dot);
                    statusInfoMessage = "< Quarter";

                } else if (diffTimeInMilliSeconds < YEAR_MILLI_SEC) {
                    imgStatus.setImageResource(R.drawable.ico_red_dot);
                    statusInfoMessage = "> Quarter";
                } else {
                    imgStatus.setImageResource(R.drawable.ico_red_dot);
                    statusInfoMessage = "> Quarter";
                }

            } else {
                imgStatus.setImageResource(R.drawable.ico_red_dot);
                statusInfoMessage = "> Quarter";
            }


            return statusInfoMessage;
        }

        public ContactDetails getContact() {
            return contactDetail;
        }
    }

}
