/*
 * Backs a list of group members, one row per ContactDetails, showing the member's name and
 * thumbnail, a coloured dot for how recently they were last called or messaged, and a remove icon.
 * getView reuses inflated rows through the nested ViewHolder, which binds one contact at a time. A
 * tap on the remove icon is passed to the OnGroupDeleteClickListener given to the constructor.
 * setData replaces the contents of the list the adapter was built with, in place, and then
 * refreshes the view.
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
import java.util.List;
import java.util.Map;

/**
 * Adapter for the member list items of a group
 */
public class GroupsMemberAdapter extends ArrayAdapter<ContactDetails> {

    /**
     * The list passed in goes to ArrayAdapter and is also kept in lstContacts, so both read the
     * same object. The listener may be null, and then remove taps do nothing.
     */
    public GroupsMemberAdapter(Context context, List<ContactDetails> lstContacts ,OnGroupDeleteClickListener onGroupDeleteClickListener) {
        super(context, R.layout.layout_item_groups_group_member, lstContacts);
        this.lstContacts           = lstContacts;
        this.mLayoutInflator       = LayoutInflater.from(context);
        // Sets a static field on ImageLoader, so the context from the most recently constructed
        // adapter replaces any earlier one.
        ImageLoader.context        = context;
        this.deleteClickListener   = onGroupDeleteClickListener;
    }

    public List<ContactDetails> lstContacts ;

    /**
     * Copies into the existing list instead of reassigning the field, so the ArrayAdapter
     * superclass, which holds the same list, sees the new items. If the argument is that same list
     * object, clear empties it first and the result is an empty list.
     */
    public void setData(List<ContactDetails> lstContacts)
    {
        this.lstContacts.clear();
        this.lstContacts.addAll(lstContacts);
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    private LayoutInflater mLayoutInflator;
    private Map<String, Integer> mAlphaIndexer;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are inflated and looked up only when no recycled row is offered. A recycled row
        // carries its holder in its tag.
        if (convertView == null) {
            convertView = mLayoutInflator.inflate(R.layout.layout_item_groups_group_member, null);
            holder = new ViewHolder();
            holder.txtContactName  = (TextView) convertView.findViewById(R.id.txtContactName);
            holder.imgStatus       = (ImageView)convertView.findViewById(R.id.imgStatus);
            holder.imgContact      = (ImageView)convertView.findViewById(R.id.imgContactThumb);
            holder.rlItemContainer = (View)convertView.findViewById(R.id.rlContactItemContainer);
            holder.imgRemove       = (ImageView)convertView.findViewById(R.id.imgDelete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final ContactDetails detail = lstContacts.get(position);
        // The contact is stored on the remove icon's tag and is also captured by the click
        // listener below.
        holder.imgRemove.setTag(detail);
        holder.setData(detail);
        // A new listener is attached on every bind, so a recycled row removes the contact it now
        // shows rather than the one it was first built for.
        holder.imgRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(deleteClickListener != null)
                {
                    deleteClickListener.onRemoveMember(detail);
                }
            }
        });
        return convertView;
    }

    /**
     * Holds the views of one row and the contact most recently bound to it.
     */
    public static class ViewHolder {
        private TextView txtContactName;
        private ImageView imgStatus;
        private ImageView imgContact;
        private ImageView imgRemove;
        private View rlItemContainer;
        private ContactDetails contactDetail;
        private SimpleDateFormat ft ;
        /**
         * Age thresholds in milliseconds: 7 days (7 × 86,400,000), 30 days, 91.25 days and 365.25
         * days.
         */
        private static final long WEEK_MILLI_SEC    = 604800000L;
        private static final long MONTH_MILLI_SEC   = 2592000000L;
        private static final long QUARTER_MILLI_SEC = 7884000000L;
        private static final long YEAR_MILLI_SEC    = 31557600000L;

        public ViewHolder() {
            ft = new SimpleDateFormat("dd/MM/yyyy");
        }

        /**
         * A contactId of -1 hides the whole row container instead of setting a name and status.
         * The thumbnail is loaded by lookup key in both cases.
         */
        void setData(ContactDetails detail)
        {
            this.contactDetail = detail;
            if(detail.contactId == -1){
                rlItemContainer.setVisibility(View.GONE);
            } else{
                txtContactName.setText(detail.contactName);
                // Sets the status dot for the contact stored just above, so contactDetail must be
                // assigned before this call.
                getContactStatus();
                rlItemContainer.setVisibility(View.VISIBLE);
            }
            ImageLoader.loadToView(detail.lookUpKey,imgContact);
        }

        /**
         * Takes the later of the last call time and last message time, then colours the dot by how
         * long ago that was: under 7 days green, under 30 days yellow, under 91.25 days orange,
         * and red otherwise. For example, a contact last messaged 10 days ago is past
         * WEEK_MILLI_SEC but under MONTH_MILLI_SEC, so the row gets yellow and "< Month". If
         * neither time is above 0, the contact counts as never reached and gets red.
         */
        private String getContactStatus()
        {
            String status = "> Quarter";
            long maxDate = contactDetail.lastCallTime > contactDetail.lastMsgTime ? contactDetail.lastCallTime : contactDetail.lastMsgTime;
            if(maxDate > 0)
            {
                long diffTime = System.currentTimeMillis() - maxDate;
                if(diffTime < WEEK_MILLI_SEC)
                {
                    imgStatus.setImageResource(R.drawable.ico_green_dot);
                    status = "< Week";
                }else if(diffTime < MONTH_MILLI_SEC)
                {
                    imgStatus.setImageResource(R.drawable.ico_yellow_dot);
                    status = "< Month";
                }else if(diffTime < QUARTER_MILLI_SEC)
                {
                    imgStatus.setImageResource(R.drawable.ico_orange_dot);
                    status = "< Quarter";
                }else if(diffTime < YEAR_MILLI_SEC)
                {
                    imgStatus.setImageResource(R.drawable.ico_red_dot);
                    status = "> Quarter";
                }else{
                    imgStatus.setImageResource(R.drawable.ico_red_dot);
                    status = "> Quarter";
                }
            }else
            {
                imgStatus.setImageResource(R.drawable.ico_red_dot);
                status = "> Quarter";
            }
            return status;
        }

        public ContactDetails getContact()
        {
            return this.contactDetail;
        }
    }
    private OnGroupDeleteClickListener deleteClickListener;
    /**
     * Implemented by the owner of the list to act when a member's remove icon is tapped. It
     * receives the contact of that row.
     */
    public interface OnGroupDeleteClickListener {
        void onRemoveMember(ContactDetails detail);

    }


}
