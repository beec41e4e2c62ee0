/*
 * Shows a two-row filter list, category and topic, each with its current value, and opens a
 * selection screen for the tapped row. The selection screens save their choice through
 * FilterHelper and are started without expecting a result. So this screen rebuilds its rows from
 * FilterHelper in onResume each time it comes back to the front. A stored topic ID of 0 means no
 * topic; any other ID is looked up on the server to get its name. The apply button only goes back,
 * because the choices are already saved.
 */
package com.lorrirex.client.activities.filter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;

import com.lorrirex.client.R;
import com.lorrirex.client.activities.base.BaseActivity;
import com.lorrirex.client.adapters.FilterListAdapter;
import com.lorrirex.client.dto.Topic;
import com.lorrirex.client.helpers.FilterHelper;
import com.lorrirex.client.rest.ApiClient;
import com.lorrirex.client.utils.Alert;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FilterActivity extends BaseActivity {

    private Context context;
    private ListView filterList;
    private Button apply;
    /**
     * Row labels, built in onCreate before the first onResume so that both row-building paths can
     * use them.
     */
    private String[] titles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        initUI();

        context = this;

        titles = new String[] {
                getString(R.string.excursion_category),
                getString(R.string.excursion_topic)};

        filterList.setOnItemClickListener((parent, view, position, id) -> {
            // Row 0 is the category; any other position opens the topic screen, which covers the
            // only other row.
            if (position == 0) {
                selectCategory();
            } else {
                selectTopic();
            }
        });

        apply.setOnClickListener(view -> {
            onBackPressed();
        });
    }

    private void selectCategory() {
        Intent intent = new Intent(context, SelectCategoryActivity.class);
        intent.putExtra("selectedCategoryID", FilterHelper.getCategoryID(context));
        startActivity(intent);
    }

    private void selectTopic() {
        Intent intent = new Intent(context, SelectTopicActivity.class);
        intent.putExtra("selectedTopicID", FilterHelper.getTopicID(context));
        startActivity(intent);
    }

    private void loadCurrentTopic(int topicID) {

        ApiClient.getApiService().getTopic(topicID).enqueue(new Callback<Topic>() {
            @Override
            public void onResponse(Call<Topic> call, Response<Topic> response) {
                // A failed status and an empty body both fall back to the blank topic row, which
                // also clears the stored topic.
                if (response.isSuccessful()) {
                    Topic topic = response.body();

                    if (topic != null) {
                        final String[] records = new String[] {
                                FilterHelper.getCategory(context),
                                topic.getName() };

                        FilterListAdapter adapter = new FilterListAdapter(context, titles, records);
                        filterList.setAdapter(adapter);
                    } else {
                        showBlankTopic();
                    }
                } else {
                    showBlankTopic();
                }
            }

            @Override
            public void onFailure(Call<Topic> call, Throwable t) {
                // On a network failure no adapter is set, so the list keeps what it showed before,
                // or stays empty on first display.
                Alert.showNetworkError(context);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        int topicID = FilterHelper.getTopicID(context);
        // Zero means no topic is selected and skips the server call.
        if (topicID == 0) {
            showBlankTopic();
        } else {
            loadCurrentTopic(topicID);
        }
    }

    private void showBlankTopic() {
        final String[] records = new String[] {
                FilterHelper.getCategory(context),
                getString(R.string.topic_not_selected) };

        FilterListAdapter adapter = new FilterListAdapter(context, titles, records);
        filterList.setAdapter(adapter);
        // Resetting the stored topic to 0 keeps it in step with the "not selected" label, so a
        // topic the server cannot return is dropped from the filter.
        FilterHelper.saveTopic(context, 0);
    }

    @Override
    public void initUI() {
        filterList = findViewById(R.id.filters_list);
        apply = findViewById(R.id.apply_filter);
    }
}
