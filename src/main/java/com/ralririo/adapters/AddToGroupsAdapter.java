/*
 * Shows contacts as checkable rows for choosing group members, and keeps each row's tick in the
 * isSelected field of the matching ContactDetails so the choice outlives view recycling. getView
 * binds a new or recycled row through ViewHolder, which shows the name, a coloured dot for how
 * long ago the last call or message was, and a thumbnail from ImageLoader. Static flags shared
 * with ViewHolder steer the binding: isSelectAll marks each row selected as it is drawn until any
 * box is unchecked, and isForDefaultGroup hides the dot. Rows whose contactId is -1 are bound but
 * hidden.
 */
package com.ralririo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralririo.data.ContactDetails;
import com.ralririo.util.ImageLoader;
import com.vips.ralririo.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

public class AddToGroupsAdapter extends ArrayAdapter<ContactDetails> {

    /**
     * These static flags are shared by every instance and by ViewHolder. isSelectAll is cleared by
     * each new adapter and as soon as any box is unchecked, and isForDefaultGroup hides the status
     * dot in setData.
     */
    public static boolean needToConsiderUnselectAll = false, isSelectAll = false, isForDefaultGroup = false;
    /**
     * The same list object handed to ArrayAdapter, so changes made through this field change the
     * adapter's items too.
     */
    public List<ContactDetails> lstContacts;
    private LayoutInflater mLayoutInflator;
    private Map<String, Integer> mAlphaIndexer;


    public AddToGroupsAdapter(Context context, List<ContactDetails> lstContacts) {
        super(context, R.layout.layout_item_add_to_groups, lstContacts);
        this.lstContacts = lstContacts;
        mLayoutInflator = LayoutInflater.from(context);
        // ImageLoader.context is static, so the adapter built last decides which context every
        // thumbnail load uses.
        ImageLoader.context = context;
        // A select-all left on by an earlier picker must not tick every row of this one.
        isSelectAll = false;
    }

    /**
     * Appends to the existing rows instead of replacing them; the list view shows the new rows
     * only after notifyDataSetChanged.
     */
    public void setData(List<ContactDetails> lstContacts) {
        this.lstContacts.addAll(lstContacts);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vHolder = null;
        if (convertView == null) {
            convertView = mLayoutInflator.inflate(R.layout.layout_item_add_to_groups, null);

            vHolder = new ViewHolder();
            vHolder.txtContactName = (TextView) convertView.findViewById(R.id.txtContactName);
            vHolder.imgStatus = (ImageView) convertView.findViewById(R.id.imgStatus);
            vHolder.imgContact = (ImageView) convertView.findViewById(R.id.imgContactThumb);
            vHolder.rlItemContainer = convertView.findViewById(R.id.rlContactItemContainer);
            vHolder.checkBox = (CheckBox) convertView.findViewById(R.id.cbGroup);

            convertView.setTag(vHolder);
        } else
            vHolder = (ViewHolder) convertView.getTag();

        // The position is stored on the box at every bind, because a recycled row's box would
        // otherwise still carry the position it had when it was first drawn.
        vHolder.checkBox.setTag(position);

        // A fresh listener replaces the old one at every bind, and it reads the position from the
        // tag rather than capturing it.
        vHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int getPosition = (Integer) v.getTag();
                boolean isCheckBoxSelect = ((CheckBox) v).isChecked();
                // Writing the tick into the contact, not just into the CheckBox, is what lets
                // setChecked below restore it when the row is redrawn.
                lstContacts.get(getPosition).isSelected = isCheckBoxSelect;

                if (isSelectAll && !isCheckBoxSelect)
                    isSelectAll = false;
            }
        });

        // Only rows drawn while select-all is on get marked, so rows never scrolled into view keep
        // their old isSelected value.
        if (isSelectAll)
            lstContacts.get((Integer) vHolder.checkBox.getTag()).isSelected = true;

        // setChecked does not fire the OnClickListener, so syncing the box to the model here does
        // not write back into the model.
        vHolder.checkBox.setChecked(lstContacts.get(position).isSelected);

        ContactDetails contactDetail = lstContacts.get(position);
        vHolder.setData(contactDetail);
        return convertView;
    }


    public static class ViewHolder {

        /**
         * Month is 30 days, 2,592,000,000 ms; the week is 604,800,000 ms and the quarter, after
         * integer division, 7,884,000,000 ms. The leading 1000L makes each product long, so none
         * wraps as an int.
         */
        private static final long MONTH_MILLI_SEC = 1000L * 60L * 60L * 24 * 30;
        // 365.25 days
        private static final long YEAR_MILLI_SEC = 1000L * 60L * 60L * 24 * 36525 / 100;
        private static final long WEEK_MILLI_SEC = 1000L * 60L * 60L * 24 * 7;
        // a quarter of 365 days
        private static final long QUARTER_MILLI_SEC = 1000L * 60L * 60L * 24 * 365 / 4;
        private ContactDetails contactDetail;
        private TextView txtContactName;
        private ImageView imgStatus, imgContact;
        private View rlItemContainer;
        private CheckBox checkBox;

        private SimpleDateFormat ft = new SimpleDateFormat("dd/MM/yyyy");


        void setData(ContactDetails contactDetail) {
            this.contactDetail = contactDetail;
            if (contactDetail.contactId == -1) {
                rlItemContainer.setVisibility(View.GONE);
            } else {

                txtContactName.setText(contactDetail.contactName);
                // Only the dot that getContactStatus sets is used here; its returned text is
                // dropped.
                getContactStatus();
                rlItemContainer.setVisibility(View.VISIBLE);

            }

            if (isForDefaultGroup)
                imgStatus.setVisibility(View.GONE);

            ImageLoader.loadToView(contactDetail.lookUpKey, imgContact);

        }

        /**
         * Takes the later of lastCallTime and lastMsgTime, lastMsgTime on a tie, and buckets how
         * long ago it was. For a time 10 days back the gap is 864,000,000 ms, past a week but
         * under 30 days, so the dot turns yellow with "< Month". A time of zero or less gives the
         * red dot, and a time in the future makes the gap negative and so gives green.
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
