/*
 * Shows a list of messages as rows with the body, date and time, sender name, contact thumbnail,
 * and icons for direction and priority. The adapter reads directly from the list given to its
 * constructor. getView recycles rows and has the inner ViewHolder bind each MessageData. Binding
 * looks up the contact's base data through ContactsHelper by contact id to find an image, and
 * falls back to a default avatar. setData refills that same list; the list view shows the new rows
 * only after notifyDataSetChanged is called.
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
import android.widget.TextView;

import com.ralririo.common.ContactsHelper;
import com.ralririo.common.MessageHelper;
import com.ralririo.constants.Constants;
import com.ralririo.data.ContactBaseData;
import com.ralririo.data.MessageData;
import com.ralririo.util.ImageLoader;
import com.vips.ralririo.R;

import java.util.List;

public class MessageLogAdapter extends BaseAdapter {

    /**
     * The context is kept for ContactsHelper lookups and for locale-aware date formatting. It is
     * also written to ImageLoader's static context, replacing any earlier value.
     */
    public MessageLogAdapter(Context context, List<MessageData> lstMessages) {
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
        // A recycled row already holds its ViewHolder in its tag, so the view lookups run only for
        // newly inflated rows.
        if (convertView == null) {
            convertView = mLayoutInflator.inflate(R.layout.layout_item_message_logs, null);

            holder = new ViewHolder();

            holder.tvReceivedMessage = (TextView) convertView.findViewById(R.id.txtMessage);
            holder.tvReceivedDate    = (TextView) convertView.findViewById(R.id.txtLogDate);
            holder.tvContactName     = (TextView) convertView.findViewById(R.id.txtContactName);
            holder.ivContactImage    = (ImageView)convertView.findViewById(R.id.imgContactThumb);
            holder.ivMessagePriority = (ImageView) convertView.findViewById(R.id.imgMessagePriority);
            holder.ivMessageType     = (ImageView) convertView.findViewById(R.id.imgMessageType);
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
     * Non-static, so it can reach the adapter's mContext when binding.
     */
    public class ViewHolder {

        TextView tvReceivedMessage, tvReceivedDate, tvContactName;
        ImageView ivContactImage, ivMessagePriority , ivMessageType;
        StringBuilder date;
        public MessageData detailBean;
        public ContactBaseData contactBaseData;
        void setSMSData(MessageData detail) {
            // Looked up again on every bind. A null result, meaning no contact for that id,
            // selects the default avatar below.
            contactBaseData = ContactsHelper.getInstance(mContext).getContactBaseDataById(detail.contactId);
            detailBean = detail;
            date = new StringBuilder();
            Time time = new Time();
            time.set(detail.date);
            time.normalize(false);
            // Date and time are formatted separately from the same millisecond timestamp and
            // joined with a newline, so they sit on two lines. The exact wording follows the
            // device locale and its 12- or 24-hour setting.
            CharSequence formattedDate = DateUtils.formatDateTime(mContext, detail.date,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
            CharSequence formattedTime = DateUtils.formatDateTime(mContext, detail.date, DateUtils.FORMAT_SHOW_TIME);
            date.append(formattedDate);
            date.append('\n'); // \n to get currentTime on next line.
            date.append(formattedTime);
            // Both text views are made visible on every bind, so a recycled row always shows its
            // body and date.
            tvReceivedMessage.setVisibility(View.VISIBLE);
            tvReceivedDate.setVisibility(View.VISIBLE);
            tvReceivedMessage.setText(detail.body);
            tvReceivedDate.setText(date.toString());

            // An empty person name falls back to the raw address, and without either the name
            // is blank.
            if (detailBean.person != null && detailBean.person.length() > 0) {
                tvContactName.setText(detailBean.person);
            } else if (detailBean.address != null) {
                tvContactName.setText(detailBean.address);
            } else {
                tvContactName.setText("");
            }

            // The thumbnail comes from the contact's lookup key when a contact was found;
            // otherwise the default avatar is shown.
            if(contactBaseData != null){
                ImageLoader.loadToView(contactBaseData.lookUpKey,ivContactImage);
            }else{
                ivContactImage.setImageResource(R.drawable.avtar);
            }
            // Only a sent message gets the outgoing icon. Inbox messages and any other type show
            // the received icon.
            switch (detailBean.type) {
                case MessageHelper.SMSUriConsts.MESSAGE_TYPE_INBOX:
                    ivMessageType.setImageResource(R.drawable.receive_messge);
                    break;
                case MessageHelper.SMSUriConsts.MESSAGE_TYPE_SENT:
                    ivMessageType.setImageResource(R.drawable.send_messg);
                    break;
                default:
                    ivMessageType.setImageResource(R.drawable.receive_messge);
                    break;
            }

            // A priority that matches no case falls back to the casual icon, the same as CASUAL.
            switch (detail.msgPriority) {
                case Constants.Priority.CASUAL:
                    ivMessagePriority.setImageResource(R.drawable.message_casual);
                    break;
                case Constants.Priority.EMERGENCY:
                    ivMessagePriority.setImageResource(R.drawable.message_emergency);
                    break;
                case Constants.Priority.URGENT:
                    ivMessagePriority.setImageResource(R.drawable.message_urgent);
                    break;
                case Constants.Priority.IMPORTANT:
                    ivMessagePriority.setImageResource(R.drawable.message_important);
                    break;
                default:
                    ivMessagePriority.setImageResource(R.drawable.message_casual);
                    break;
            }
        }

        /**
         * Reads from the last bound message, so setSMSData must have run on this holder first.
         */
        public int getContactId() {
            return detailBean.contactId;
        }

    }

    /**
     * Clears and refills the list the adapter was built with. If the argument is that same list
     * object, the result is empty.
     */
    public void setData(List<MessageData> lstMessages) {
        this.lstMessages.clear();
        this.lstMessages.addAll(lstMessages);
    }

}
