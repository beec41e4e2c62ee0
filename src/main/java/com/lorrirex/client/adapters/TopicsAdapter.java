/*
 * Lists topics as checkable rows and marks only the topic whose id equals the id given at
 * construction. Each call inflates row_layout_topics, sets the checked and selected states
 * together and shows the topic name.
 */
package com.lorrirex.client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;

import com.lorrirex.client.R;
import com.lorrirex.client.dto.Topic;

import java.util.List;

public class TopicsAdapter extends ArrayAdapter<Topic> {
    private List<Topic> topics;
    private  Context context;
    /**
     * Set only in the constructor; an id that no topic has leaves every row unchecked.
     */
    private int selectedID;

    public TopicsAdapter(Context context, List<Topic> topics, int selectedTopic) {
        super(context, R.layout.row_layout_filter, topics);
        this.context=context;
        this.topics = topics;
        this.selectedID =selectedTopic;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View listViewItem = inflater.inflate(R.layout.row_layout_topics, null, true);

        Topic topic = topics.get(position);
        // For example, with selectedID 3 and topic ids 1, 3 and 5, only the second row is checked
        // and selected.
        boolean isChecked = topic.getId() == selectedID;
        CheckedTextView topicItem = listViewItem.findViewById(R.id.topic_item);
        topicItem.setChecked(isChecked);
        topicItem.setSelected(isChecked);
        topicItem.setText(topic.getName());

        return listViewItem;
    }
}
