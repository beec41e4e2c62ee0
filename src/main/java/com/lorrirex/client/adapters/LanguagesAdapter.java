/*
 * Renders Language objects as single checkable rows showing each language's name, and the class is
 * marked deprecated. The list passed in backs both the base adapter's count and the per-row lookup
 * in getView.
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
import com.lorrirex.client.dto.Language;

import java.util.List;

@Deprecated
public class LanguagesAdapter extends ArrayAdapter<Language> {

    private List<Language> languages;
    private Context context;

    public LanguagesAdapter(@NonNull Context context, @NonNull List<Language> languages) {
        super(context, R.layout.row_layout_languages, languages);
        this.context = context;
        this.languages = languages;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a new row from row_layout_languages without attaching it to a parent.
        @SuppressLint("ViewHolder") View rowView = inflater.inflate(R.layout.row_layout_languages, null, true);
        Language language = languages.get(position);
        CheckedTextView languageNameLabel = rowView.findViewById(R.id.language_item);
        languageNameLabel.setText(language.getName());
        return rowView;
    }
}
