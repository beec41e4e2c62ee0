/*
 * Lists InvitedTourist entries in the contact row layout, and every row is marked checked. Each
 * row reads as the inviter's name, then the invite_tourist string, then the invited user's name.
 */
package com.lorrirex.client.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;

import com.lorrirex.client.R;
import com.lorrirex.client.dto.InvitedTourist;

import java.util.List;

public class InvitedAdapter extends ArrayAdapter<InvitedTourist> {

    private List<InvitedTourist> users;
    private Context context;

    public InvitedAdapter(@NonNull Context context, @NonNull List<InvitedTourist> users) {
        super(context, R.layout.row_layout_contact, users);
        this.context = context;
        this.users = users;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("ViewHolder") View rowView = inflater.inflate(R.layout.row_layout_contact, null, true);
        InvitedTourist invitation = users.get(position);
        // For inviter "A" and user "B" the text is "A", a space, the invite_tourist string, a
        // space, then "B".
        String touristInvitation = invitation.getInviterName()
                + " " + context.getString(R.string.invite_tourist)
                + " " + invitation.getUser().getName();
        CheckedTextView contactNameLabel = rowView.findViewById(R.id.contact_item);
        // Rows are set checked unconditionally, and nothing in this adapter clears the mark.
        contactNameLabel.setChecked(true);
        contactNameLabel.setText(touristInvitation);
        return rowView;
    }
}
