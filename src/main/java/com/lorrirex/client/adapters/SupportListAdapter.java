/*
 * Shows a fixed array of strings as a list, one row per element. Each row is inflated from
 * row_layout_support, and the string at the row's position goes into its title label.
 */
package com.lorrirex.client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lorrirex.client.R;

public class SupportListAdapter extends ArrayAdapter<String> {

    private String[] supportList;
    private Context context;

    /**
     * The array also goes to ArrayAdapter, which takes the row count from it, so each position
     * passed to getView indexes into supportList.
     */
    public SupportListAdapter(Context context, String[] supportList) {
        super(context, R.layout.row_layout_support, supportList);
        this.supportList = supportList;
        this.context=context;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on each call instead of reusing convertView.
        View listViewItem = inflater.inflate(R.layout.row_layout_support, null, true);

        TextView textViewTitle = listViewItem.findViewById(R.id.title_label);
        textViewTitle.setText(supportList[position]);

        return listViewItem;
    }
}
