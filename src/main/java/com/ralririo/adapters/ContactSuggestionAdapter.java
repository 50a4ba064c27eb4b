/*
 * Backs a contact suggestion list, drawing each match in the call log row layout with its priority
 * section hidden and filling in the contact's name, its contactDataField and a thumbnail.
 * Filtering comes from ArrayAdapter's built-in filter, and rows are read with getItem so they
 * follow whatever that filter kept.
 */
package com.ralririo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralririo.data.ContactDetails;
import com.ralririo.util.ImageLoader;
import com.vips.ralririo.R;

import java.util.List;

public class ContactSuggestionAdapter extends ArrayAdapter<ContactDetails> implements Filterable {

    private LayoutInflater mLayoutInflator;
    private List<ContactDetails> lstSuggestions;

    public ContactSuggestionAdapter(Context context, List<ContactDetails> lstSuggestions) {
        // getView inflates its own layout, so rows are not built from the resource id given here.
        super(context, -1, lstSuggestions);
        mLayoutInflator = LayoutInflater.from(context);
        this.lstSuggestions = lstSuggestions;
        // Sets the static context that ImageLoader uses, the same field the other adapters set.
        ImageLoader.context = context;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;
        if (convertView == null) {
            convertView = mLayoutInflator.inflate(R.layout.layout_item_call_logs, null);
            mViewHolder = new ViewHolder();
            mViewHolder.llCallPriority = (LinearLayout) convertView.findViewById(R.id.llCallPriority);
            mViewHolder.ivContactThumb = (ImageView) convertView.findViewById(R.id.imgContactThumb);
            mViewHolder.tvprimaryText = (TextView) convertView.findViewById(R.id.txtContactName);
            mViewHolder.tvSecondaryText = (TextView) convertView.findViewById(R.id.txtContactNumber);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        mViewHolder.llCallPriority.setVisibility(View.GONE);
        // getItem reads the rows the built-in filter left, which lstSuggestions does not hold.
        ContactDetails contact = getItem(position);
        mViewHolder.setData(contact);
        return convertView;
    }

    /**
     * This adapter binds only the name, the data field, the thumbnail and the priority container;
     * the date, call type and priority icon views are left unset.
     */
    public static class ViewHolder {
        public ContactDetails contactDetails;
        public TextView tvprimaryText, tvSecondaryText, tvDateText, txtCallPriority;
        public ImageView ivContactThumb, ivCallType, ivCallPriority;
        public LinearLayout llCallPriority, llLogDate;

        public ContactDetails getContactDetail() {
            return contactDetails;
        }

        /**
         * Stores the contact so getContactDetail can return the one this row shows, then fills the
         * name, contactDataField and thumbnail by lookUpKey.
         */
        public void setData(ContactDetails contact) {
            contactDetails = contact;
            tvprimaryText.setText(contact.contactName);
            tvSecondaryText.setText(contact.contactDataField);
            ImageLoader.loadToView(contact.lookUpKey, ivContactThumb);
            llCallPriority.setVisibility(View.GONE);

        }
    }

}
