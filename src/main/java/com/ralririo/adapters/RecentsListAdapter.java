/*
 * Shows the call log as rows with the name or number, call direction, priority, date and time, and
 * contact thumbnail. getView recycles rows through the inner ViewHolder, which binds one
 * CallLogData. The adapter's setContactImage looks up the contact's lookup key in the local
 * tbl_contacts table through the app's shared SQLite database and then loads the picture. The
 * adapter reads the constructor's list directly. setData refills that same list and leaves
 * refreshing the view to the caller.
 */
package com.ralririo.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.CallLog;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralririo.app.RalriRio;
import com.ralririo.constants.Constants;
import com.ralririo.data.CallLogData;
import com.ralririo.util.ImageLoader;
import com.vips.ralririo.R;

import java.util.List;

public class RecentsListAdapter extends BaseAdapter {
    /**
     * The context is kept for date formatting and written to ImageLoader's static context,
     * replacing any earlier value.
     */
    public RecentsListAdapter(Context context, List<CallLogData> lstCallLogs) {
        mContext = context;
        this.lstCallLogs = lstCallLogs;
        mLayoutInflator = LayoutInflater.from(context);
        mResources = context.getResources();
        ImageLoader.context = context;
    }
    /**
     * Clears and refills the list the adapter was built with instead of reassigning it. If the
     * argument is that same list object, the result is empty.
     */
    public void setData(List<CallLogData> lstCallLogs)
    {
        this.lstCallLogs.clear();
        this.lstCallLogs.addAll(lstCallLogs);
    }
    private LayoutInflater mLayoutInflator;
    private List<CallLogData> lstCallLogs;
    private Context mContext;
    private Resources mResources;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are looked up only for newly inflated rows. Recycled rows reuse the holder from
        // their tag.
        if (convertView == null) {
            convertView = mLayoutInflator.inflate(R.layout.layout_item_call_logs, null);
            holder = new ViewHolder();
            holder.tvprimaryText      = (TextView) convertView.findViewById(R.id.txtContactName);
            holder.tvSecondaryText    = (TextView) convertView.findViewById(R.id.txtContactNumber);
            holder.ivCallType         = (ImageView) convertView.findViewById(R.id.imgCallType);
            holder.tvDateText         = (TextView) convertView.findViewById(R.id.txtLogDate);
            holder.ivCallPriority     = (ImageView) convertView.findViewById(R.id.imgCallPriority);
            holder.ivContactThumb     = (ImageView)convertView.findViewById(R.id.imgContactThumb);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.setData(getItem(position));
        return convertView;
    }

    @Override
    public int getCount() {
        return lstCallLogs.size();
    }

    @Override
    public CallLogData getItem(int position) {
        return lstCallLogs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id of 0.
        return 0;
    }

    /**
     * This is an adapter/holder class
     * for the recents list item
     */
    public class ViewHolder {
        TextView tvprimaryText, tvSecondaryText, tvDateText;
        ImageView ivCallType, ivCallPriority, ivContactThumb;
        public CallLogData callLogData;
        /**
         * Sets every view on each bind, so nothing from a recycled row's previous call log entry
         * is left showing.
         */
        void setData( CallLogData detail) {
            this.callLogData = detail;
            // A priority that matches no case falls back to the casual icon, the same as CASUAL.
            switch (detail.callPriority) {
                case Constants.Priority.CASUAL:
                    ivCallPriority.setImageResource(R.drawable.call_casual);
                    break;
                case Constants.Priority.EMERGENCY:
                    ivCallPriority.setImageResource(R.drawable.call_emergency);
                    break;
                case Constants.Priority.URGENT:
                    ivCallPriority.setImageResource(R.drawable.call_urgent);
                    break;
                case Constants.Priority.IMPORTANT:
                    ivCallPriority.setImageResource(R.drawable.call_important);
                    break;
                default:
                    ivCallPriority.setImageResource(R.drawable.call_casual);
                    break;
            }
            // A null, empty or whitespace-only name shows the number on both lines, and a null or
            // empty number shows "Unknown" on both lines instead. For example, the name "  " with
            // the number "12345" shows "12345" twice, while the name "  " with the number "" shows
            // "Unknown" twice.
            if (detail.contactName != null && detail.contactName.trim().length() > 0) {
                tvprimaryText.setText(detail.contactName);
                tvSecondaryText.setText(detail.number);
            } else {
                tvprimaryText.setText(detail.number);
                tvSecondaryText.setText(detail.number);
                if(detail.number == null){
                    tvprimaryText.setText("Unknown");
                    tvSecondaryText.setText("Unknown");
                }else if(detail.number.length()<1){
                    tvprimaryText.setText("Unknown");
                    tvSecondaryText.setText("Unknown");
                }
            }
            tvSecondaryText.setVisibility(View.VISIBLE);
            // Missed and incoming calls get their own icons. Every other call type shows the
            // outgoing icon.
            if (detail.callType == CallLog.Calls.MISSED_TYPE) {
                ivCallType.setBackgroundResource(R.drawable.ic_call_log_missed_call);
            } else if (detail.callType == CallLog.Calls.INCOMING_TYPE) {
                ivCallType.setBackgroundResource(R.drawable.ic_call_log_in_coming);
            } else {
                ivCallType.setBackgroundResource(R.drawable.ic_call_log_out_going);
            }
            CharSequence formattedTime = DateUtils.formatDateTime(mContext, detail.date, DateUtils.FORMAT_SHOW_TIME);
            // Calls from today show the word "Today" in place of the date. The date and time are
            // then joined with a newline into two lines.
            CharSequence formattedDate = DateUtils.isToday(detail.date) ? "Today" : DateUtils.formatDateTime(mContext, detail.date,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
            tvDateText.setText(formattedDate + "\n" + formattedTime.toString());
            // Runs a database query on every bind to find the thumbnail.
            setContactImage(detail.contactId,ivContactThumb);
        }

        /**
         * Reads from the last bound entry, so setData must have run on this holder first.
         */
        public int getContactId()
        {
            return callLogData.contactId;
        }
    }

    /**
     * Set Contact Image
     *
     * @param contactId
     * @param img
     */
    public void setContactImage(int contactId, ImageView img) {
        // Fetches the lookup key for the given contact id. This runs on the calling thread, which
        // for getView is the UI thread.
        Cursor lookUpCursor = RalriRio.sqLiteDatabase.rawQuery("select _look_up_key from tbl_contacts where _id = " + contactId, null);
        // A null cursor or no matching row falls back to the default avatar, and the cursor is
        // closed on both paths.
        if (lookUpCursor != null && lookUpCursor.getCount() > 0) {
            lookUpCursor.moveToFirst();
            // Only the first matching row's lookup key is used.
            ImageLoader.loadToView(lookUpCursor.getString(lookUpCursor.getColumnIndex("_look_up_key")),img);
            lookUpCursor.close();
        } else {
            if (lookUpCursor != null) {
                lookUpCursor.close();
            }
            img.setImageResource(R.drawable.avtar);
        }

    }
}
