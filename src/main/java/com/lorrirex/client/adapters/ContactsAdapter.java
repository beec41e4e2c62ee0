/*
 * Renders a list of User objects as checkable rows, each showing a display name followed by the
 * login in parentheses. The list passed in backs both the base ArrayAdapter's row count and the
 * lookup in getView.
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
import com.lorrirex.client.dto.User;

import java.util.List;

public class ContactsAdapter extends ArrayAdapter<User> {

    private List<User> users;
    private Context context;

    public ContactsAdapter(@NonNull Context context, @NonNull List<User> users) {
        super(context, R.layout.row_layout_contact, users);
        this.context = context;
        this.users = users;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("ViewHolder") View rowView = inflater.inflate(R.layout.row_layout_contact, null, true);
        User user = users.get(position);
        // An empty name falls back to the name_not_set string, so a user with name "" and login
        // "ann" shows as that string followed by " (ann)".
        String name = user.getName().isEmpty() ? context.getString(R.string.name_not_set) : user.getName();
        String userCredentials = name + " (" + user.getLogin() + ")";
        CheckedTextView contactNameLabel = rowView.findViewById(R.id.contact_item);
        contactNameLabel.setText(userCredentials);
        return rowView;
    }
}
