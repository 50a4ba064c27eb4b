/*
 * Lists favourite contacts under letter headers and lets each row's favourite icon pass its
 * contact to an OnFavDeleteClickListener. getIndexedContacts builds lstContacts with header rows
 * (contactId -1) and, in the same pass, records each header's position in mAlphaIndexer, which
 * getPositionForSectionName reads. getCount and getView use that indexed list rather than the one
 * given to ArrayAdapter. ViewHolder draws headers as a letter and contacts as name, status dot and
 * thumbnail.
 */
package com.ralririo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralririo.data.ContactDetails;
import com.ralririo.util.ImageLoader;
import com.vips.ralririo.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavListAdapter extends ArrayAdapter<ContactDetails> {

    private List<ContactDetails> lstContacts;
    private LayoutInflater mLayoutInflator;
    private Map<String, Integer> mAlphaIndexer;
    private OnFavDeleteClickListener favDeleteClickListener;



    public FavListAdapter(Context context, List<ContactDetails> lstContacts, OnFavDeleteClickListener favDeleteClickListener) {

        super(context, 0, lstContacts);
        // The indexed copy, with header rows, is what getView and getCount read.
        this.lstContacts = getIndexedContacts(lstContacts);
        mLayoutInflator = LayoutInflater.from(context);
        ImageLoader.context = context;
        // Used by every favourite icon's click, which calls it without a null check.
        this.favDeleteClickListener = favDeleteClickListener;
    }


    /**
     * The input must be sorted by name and every name non-empty. A header is added whenever the
     * first character changes, e.g. Amy, Bob becomes A, Amy, B, Bob. Names that begin with a
     * digit or symbol share one "#" header. Each header's row is kept in mAlphaIndexer.
     */
    public List<ContactDetails> getIndexedContacts(List<ContactDetails> lstFavContacts) {
        List<ContactDetails> indexedContacts = new ArrayList<ContactDetails>();
        // A new map on each call, so positions from an earlier list do not survive setData.
        mAlphaIndexer = new HashMap<String, Integer>();

        String previousNameIndex = null;
        for (int i = 0; i < lstFavContacts.size(); i++) {
            ContactDetails temp = lstFavContacts.get(i);
            String currentNameIndex = temp.contactName.substring(0, 1).toLowerCase();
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

                // A contactId of -1 marks a header, and ViewHolder.setData shows its letter and hides
                // its contact container.
                contactIndex.contactId = -1;
                previousNameIndex = currentNameIndex;
                // The size before adding is the header's own row: for Amy, Ann, Bob the map holds
                // "A" at 0 and "B" at 3.
                mAlphaIndexer.put(contactIndex.contactName, indexedContacts.size());
                indexedContacts.add(contactIndex);
            }

            indexedContacts.add(temp);
        }

        return indexedContacts;
    }

    /**
     * Clears and refills the same list and rebuilds mAlphaIndexer along the way; the list redraws
     * after notifyDataSetChanged.
     */
    public void setData(List<ContactDetails> lstFavContacts) {
        this.lstContacts.clear();
        this.lstContacts.addAll(getIndexedContacts(lstFavContacts));
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vHolder = null;
        if (convertView == null) {
            convertView = mLayoutInflator.inflate(R.layout.layout_item_fav, null);

            vHolder = new ViewHolder();
            vHolder.txtContactName = (TextView) convertView.findViewById(R.id.txtContactName);
            vHolder.txtHeader = (TextView) convertView.findViewById(R.id.txtHeader);
            vHolder.imgStatus = (ImageView) convertView.findViewById(R.id.imgStatus);
            vHolder.imgFav = (ImageView) convertView.findViewById(R.id.imgFav);
            vHolder.imgContact = (ImageView) convertView.findViewById(R.id.imgContactThumb);
            vHolder.rlItemContainer = convertView.findViewById(R.id.rlContactItemContainer);

            convertView.setTag(vHolder);
        } else
            vHolder = (ViewHolder) convertView.getTag();

        ContactDetails contactDetail = lstContacts.get(position);
        vHolder.setData(contactDetail);
        // The contact is put on the icon at each bind, so a recycled row reports the contact it
        // now shows, not the one it was first built for.
        vHolder.imgFav.setTag(contactDetail);
        vHolder.imgFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter itself changes nothing here; it only passes the tapped contact to
                // the listener.
                favDeleteClickListener.onDeleteFav((ContactDetails)v.getTag());
            }
        });
        return convertView;
    }


    /**
     * The key must be an uppercase letter or "#" that has a header; otherwise get returns null and
     * unboxing it throws NullPointerException.
     */
    public int getPositionForSectionName(String indexer) {
        return mAlphaIndexer.get(indexer);
    }

    @Override
    public int getCount() {
        return lstContacts.size();
    }

    /**
     * Supplied by whoever builds the adapter, and called with the contact whose favourite icon was
     * tapped.
     */
    public interface OnFavDeleteClickListener {
        void onDeleteFav(ContactDetails contactDetails);
    }

    public static class ViewHolder {

        /**
         * The 1000L factor keeps each product in long arithmetic; the week is 604,800,000 ms and
         * the month 2,592,000,000 ms.
         */
        private static final long MONTH_MILLI_SEC = 1000L * 60L * 60L * 24 * 30;
        // 365.25 days
        private static final long YEAR_MILLI_SEC = 1000L * 60L * 60L * 24 * 36525 / 100;
        private static final long WEEK_MILLI_SEC = 1000L * 60L * 60L * 24 * 7;
        // a quarter of 365 days
        private static final long QUARTER_MILLI_SEC = 1000L * 60L * 60L * 24 * 365 / 4;
        private ContactDetails contactDetail;
        private TextView txtContactName, txtHeader;
        private ImageView imgStatus, imgContact, imgFav;
        private View rlItemContainer;
        private SimpleDateFormat ft = new SimpleDateFormat("dd/MM/yyyy");


        void setData(ContactDetails contactDetail) {
            this.contactDetail = contactDetail;

            // Header rows show the letter and hide the contact container; contact rows hide the
            // header instead.
            if (contactDetail.contactId == -1) {
                txtHeader.setText(contactDetail.contactName);
                txtHeader.setVisibility(View.VISIBLE);
                rlItemContainer.setVisibility(View.GONE);
            } else {
                txtHeader.setVisibility(View.GONE);
                txtContactName.setText(contactDetail.contactName);
                // Called only for the dot it sets, since this row has no status text.
                getContactStatus();
                rlItemContainer.setVisibility(View.VISIBLE);
            }

            ImageLoader.loadToView(contactDetail.lookUpKey, imgContact);

        }

        /**
         * Uses the later of the call and message times, the message time on a tie. A contact last
         * reached 200 days ago has a gap of 17,280,000,000 ms, past the quarter of 7,884,000,000
         * but under the year of 31,557,600,000, so it gets the red dot. A future time gives a
         * negative gap and so the green dot.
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
