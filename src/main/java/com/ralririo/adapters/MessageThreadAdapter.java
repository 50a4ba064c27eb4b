/*
 * Shows one message thread as a chat-style list, where each row displays either an incoming bubble
 * or an outgoing bubble for its MessageData. getView recycles rows through the inner ViewHolder,
 * which formats the timestamp and uses the message type to choose which side of the row layout to
 * show. Incoming rows load the other party's picture using the lookup key read from the hosting
 * ContactDetailsActivity, so the context passed in must be that activity. The adapter reads the
 * constructor's list directly and offers no method to replace it.
 */
package com.ralririo.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralririo.common.MessageHelper;
import com.ralririo.data.MessageData;
import com.ralririo.util.ImageLoader;
import com.example.ralririo.ContactDetailsActivity;
import com.vips.ralririo.R;

import java.util.List;

public class MessageThreadAdapter extends BaseAdapter {

    /**
     * The context must be a ContactDetailsActivity, because incoming rows cast it to read the
     * receiver's lookup key. It is also written to ImageLoader's static context.
     */
    public MessageThreadAdapter(Context context, List<MessageData> lstMessages) {
        mContext            = context;
        this.lstMessages    = lstMessages;
        mLayoutInflator     = LayoutInflater.from(context);
        ImageLoader.context = context;
    }
    private List<MessageData> lstMessages;
    private LayoutInflater mLayoutInflator;
    private Context mContext;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are looked up only for newly inflated rows. A recycled row reuses the holder
        // stored in its tag.
        if (convertView == null) {
            convertView = mLayoutInflator.inflate(R.layout.message_thread_item, null);

            holder = new ViewHolder();

            holder.tvReceivedMessage = (TextView) convertView.findViewById(R.id.tv_msg_received);
            holder.tvReceivedDate = (TextView) convertView.findViewById(R.id.tv_msg_received_date);
            holder.tvSentMessage = (TextView) convertView.findViewById(R.id.tv_msg_sent);
            holder.tvSentDate = (TextView) convertView.findViewById(R.id.tv_msg_sent_date);
            holder.llIn = (LinearLayout) convertView.findViewById(R.id.llIn);
            holder.llOut = (LinearLayout) convertView.findViewById(R.id.llOut);
            holder.ivIn = (ImageView)convertView.findViewById(R.id.ivIn);
            holder.ivOut = (ImageView) convertView.findViewById(R.id.ivOut);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.setSMSData(getItem(position));
        return convertView;
    }

    @Override
    public int getCount() {
        return lstMessages.size();
    }

    @Override
    public MessageData getItem(int position) {
        return lstMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id of 0.
        return 0;
    }

    /**
     * Non-static, so it can use the adapter's mContext for formatting and for reading the lookup
     * key.
     */
    public class ViewHolder {

        TextView tvReceivedMessage, tvReceivedDate, tvSentMessage, tvSentDate;
        ImageView ivIn, ivOut;
        LinearLayout llIn, llOut;
        StringBuilder date;
        public MessageData detailBean;

        /**
         * Date and time are formatted from the same timestamp and joined with a space onto one
         * line, in the device locale's style.
         */
        void setSMSData(MessageData detail) {
            detailBean = detail;
            date = new StringBuilder();
            Time time = new Time();
            time.set(detail.date);
            time.normalize(false);
            CharSequence formattedDate = DateUtils.formatDateTime(mContext, detail.date,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
            CharSequence formattedTime = DateUtils.formatDateTime(mContext, detail.date, DateUtils.FORMAT_SHOW_TIME);
            date.append(formattedDate);
            date.append(' ');
            date.append(formattedTime);
            // Only inbox messages count as incoming. Every other type, sent included, takes the
            // outgoing branch.
            if (detail.type == MessageHelper.SMSUriConsts.MESSAGE_TYPE_INBOX) { // For incoming sms
                // Each branch sets visibility on both sides because a recycled row may last have
                // shown the other direction.
                tvReceivedMessage.setVisibility(View.VISIBLE);
                tvReceivedDate.setVisibility(View.VISIBLE);
                tvSentDate.setVisibility(View.GONE);
                tvSentMessage.setVisibility(View.GONE);
                tvReceivedMessage.setText(detail.body);
                tvReceivedDate.setText(date.toString());
                llIn.setVisibility(View.VISIBLE);
                llOut.setVisibility(View.GONE);
                // Casts the context to ContactDetailsActivity; with a context of any other type,
                // this throws ClassCastException on the first incoming row.
                ImageLoader.loadToView(((ContactDetailsActivity) mContext).getReceiverLookUpKey(), ivIn);
            } else { // For outgoing sms
                tvReceivedMessage.setVisibility(View.GONE);
                tvReceivedDate.setVisibility(View.GONE);
                tvSentDate.setVisibility(View.VISIBLE);
                tvSentMessage.setVisibility(View.VISIBLE);
                tvSentMessage.setText(detail.body);
                tvSentDate.setText(date.toString());
                llIn.setVisibility(View.GONE);
                llOut.setVisibility(View.VISIBLE);
            }
        }
    }
}
