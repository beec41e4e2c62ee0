/*
 * Shows two parallel string arrays as rows, pairing the title and the subtitle found at the same
 * index.
 */
package com.lorrirex.client.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lorrirex.client.R;

public class FilterListAdapter extends ArrayAdapter<String> {
    private Context context;
    private String[] titleList;
    private String[] subtitleList;

    public FilterListAdapter(@NonNull Context context, String[] titleList, String[] subtitleList) {
        // The row count comes from titleList, so subtitleList must hold at least as many entries,
        // or getView throws ArrayIndexOutOfBoundsException.
        super(context, R.layout.row_layout_filter, titleList);
        this.titleList = titleList;
        this.subtitleList = subtitleList;
        this.context = context;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("ViewHolder") View rowView = inflater.inflate(R.layout.row_layout_filter, null, true);
        // The title is written into the view with id price_label in this layout.
        TextView mainLabel = rowView.findViewById(R.id.price_label);
        TextView additionalLabel = rowView.findViewById(R.id.subtitle_name);
        mainLabel.setText(titleList[position]);
        additionalLabel.setText(subtitleList[position]);
        return rowView;
    }
}
