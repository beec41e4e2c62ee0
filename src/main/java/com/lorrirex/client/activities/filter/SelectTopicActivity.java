/*
 * Fetches all topics from the server, puts a "not selected" entry with ID 0 at the top, and shows
 * them with the incoming topic checked. Unlike the category screen, it tracks the choice by topic
 * ID, not by list position. Saving writes that ID through FilterHelper and goes back. The save
 * button works before the list has loaded, and then it stores the incoming ID unchanged.
 */
package com.lorrirex.client.activities.filter;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;

import com.lorrirex.client.R;
import com.lorrirex.client.activities.base.BaseActivity;
import com.lorrirex.client.adapters.TopicsAdapter;
import com.lorrirex.client.dto.Topic;
import com.lorrirex.client.helpers.FilterHelper;
import com.lorrirex.client.rest.ApiClient;
import com.lorrirex.client.utils.Alert;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SelectTopicActivity extends BaseActivity {

    private ListView topicsList;
    private List<Topic> topics;
    /**
     * A topic ID, not a row index; 0 stands for no topic, which is how the filter screen reads it.
     */
    private int topicID;
    private Context context;
    private Button save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_topic);
        initUI();

        context = this;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            topicID = extras.getInt("selectedTopicID");
        }

        save.setOnClickListener(view -> {
            save(topicID);
        });

        loadTopics();
    }

    private void loadTopics() {
        ApiClient.getApiService().topics().enqueue(new Callback<List<Topic>>() {
            @Override
            public void onResponse(Call<List<Topic>> call, Response<List<Topic>> response) {
                if (response.isSuccessful()) {
                    topics = response.body();
                    if (topics != null) {
                        // The placeholder at index 0 moves every server topic down one row, so
                        // rows are matched by ID below; for example, server IDs [5, 9] become rows
                        // [0, 5, 9].
                        topics.add(0, nonSelectTopic());
                        displayTopics(topics);
                    } else {
                        Alert.showError(context);
                    }
                } else {
                    Alert.showError(context);
                }
            }

            @Override
            public void onFailure(Call<List<Topic>> call, Throwable t) {
                Alert.showNetworkError(context);
            }
        });
    }

    private void displayTopics(List<Topic> topics) {
        TopicsAdapter adapter = new TopicsAdapter(context, topics, topicID);
        topicsList.setAdapter(adapter);
        topicsList.setOnItemClickListener((parent, view, position, id) -> {
            // Maps the tapped row back to its topic's ID, so picking the placeholder stores 0.
            topicID = topics.get(position).getId();
        });
        // Checks the row whose ID equals topicID; with topicID 9 in the example above, row 2 is
        // checked, and if no row matches, none is checked.
        for (int i = 0; i < topics.size(); i++) {
            if (topics.get(i).getId() == topicID) {
                topicsList.setItemChecked(i, true);
            }
        }
    }

    private Topic nonSelectTopic() {
        Topic topic = new Topic();
        topic.setId(0);
        topic.setName(getString(R.string.not_selected));
        topic.setSelected(true);
        return topic;
    }

    private void save(int topicID) {
        FilterHelper.saveTopic(context, topicID);
        onBackPressed();
    }

    @Override
    public void initUI() {
        topicsList = findViewById(R.id.topics_list);
        save = findViewById(R.id.apply_topic_button);
    }
}
