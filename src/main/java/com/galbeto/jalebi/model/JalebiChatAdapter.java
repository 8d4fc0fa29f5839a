/*
 * Renders each chat message into a recycled row. The row's LinearLayout gravity and the bubble's
 * color both depend on whether the message is the user's own. The text and the time come straight
 * from the message.
 */
package com.galbeto.jalebi.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galbeto.jalebi.R;

import java.util.List;

/**
 * Adapter for the messages of a chat; the user's own messages stand on the right
 */

public class JalebiChatAdapter extends ArrayAdapter<JalebiChatMessage> {

    /**
     * The layout for every row; its root must be a LinearLayout, because getView casts it to one.
     */
    private int resID;
    private LayoutInflater inflater;

    public JalebiChatAdapter(Context context, int resource, List<JalebiChatMessage> messages) {
        super(context, resource, messages);
        resID = resource;
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View v = convertView;

        // Rows are reused, but gravity and background are set for every position, so a reused row
        // never keeps the side or color of its previous message.
        if (v == null) {
            v = inflater.inflate(resID, parent, false);
        }

        JalebiChatMessage message = getItem(position);
        boolean own = message.isOwnMessage();
        ((LinearLayout) v).setGravity(own ? Gravity.END : Gravity.START);
        v.findViewById(R.id.chat_bubble).setBackgroundResource(own ? R.color.chatOutgoing : R.color.chatIncoming);
        ((TextView) v.findViewById(R.id.chat_message_textView)).setText(message.getMessage());
        ((TextView) v.findViewById(R.id.chat_time_textView)).setText(message.getTimestamp());

        return v;
    }
}
