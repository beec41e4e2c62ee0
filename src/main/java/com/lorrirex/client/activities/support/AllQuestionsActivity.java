/*
 * onCreate binds the views and then checks the stored token. Without a login it shows the dialog
 * and sends no request. Otherwise it asks for the whole list and, if the extra is present, for
 * that one question too, so both requests run at the same time. Tapping a row starts loadQuestion
 * with that row's id, and showQuestion fills and reveals the detail panel. Each later load
 * overwrites the panel.
 */
package com.lorrirex.client.activities.support;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lorrirex.client.R;
import com.lorrirex.client.activities.base.BaseActivity;
import com.lorrirex.client.dto.SupportTicket;
import com.lorrirex.client.rest.ApiClient;
import com.lorrirex.client.utils.Alert;
import com.lorrirex.client.utils.AuthUtil;
import com.lorrirex.client.utils.SP;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the user's support questions. A tap on one loads it and shows its title, text and answer
 * below the list. Opened with EXTRA_QUESTION_ID, it shows that question at once.
 */
public class AllQuestionsActivity extends BaseActivity {

    /**
     * Int extra: the id of a question to show with its answer.
     */
    public static final String EXTRA_QUESTION_ID = "questionID";

    /**
     * Kept as a field so the anonymous callbacks and the adapter can use the activity as Context.
     */
    private Context context;
    private ListView questionsList;
    private TextView noQuestionsHint;
    /**
     * showQuestion makes it visible; nothing here hides it again.
     */
    private View details;
    private TextView detailTitle;
    private TextView detailBody;
    private TextView detailAnswer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_questions);
        context = this;
        setTitle(R.string.support_all_questions_title);

        // Runs before the login check, so the views are bound even when onCreate returns early.
        initUI();

        String accessToken = SP.getAccessToken(context);
        if (!AuthUtil.isAuth(accessToken)) {
            Alert.notAuthDialog(this);
            // With no login, no request is made and the list stays empty.
            return;
        }
        loadQuestions(accessToken);
        Bundle extras = getIntent().getExtras();
        // containsKey is needed because getInt returns 0 for a missing key, and that would request
        // question 0.
        if (extras != null && extras.containsKey(EXTRA_QUESTION_ID)) {
            // Starts while the list request is still in flight; each request has its own
            // beginLoading and stopLoading.
            loadQuestion(extras.getInt(EXTRA_QUESTION_ID));
        }
    }

    @Override
    public void initUI() {
        questionsList = findViewById(R.id.support_questions_list);
        noQuestionsHint = findViewById(R.id.support_no_questions_hint);
        details = findViewById(R.id.support_question_details);
        detailTitle = findViewById(R.id.support_detail_title);
        detailBody = findViewById(R.id.support_detail_body);
        detailAnswer = findViewById(R.id.support_detail_answer);
        loading = findViewById(R.id.loading);
    }

    private void loadQuestions(String accessToken) {
        beginLoading();
        ApiClient.getApiService().loadSupportQuestions(accessToken).enqueue(new Callback<List<SupportTicket>>() {
            @Override
            public void onResponse(Call<List<SupportTicket>> call, Response<List<SupportTicket>> response) {
                stopLoading();
                List<SupportTicket> tickets = response.body();
                // A successful status with a null body counts as an error, the same as a failed
                // status.
                if (response.isSuccessful() && tickets != null) {
                    questionsList.setAdapter(new QuestionsAdapter(context, tickets));
                    // The listener captures the same tickets list the adapter shows, so position
                    // picks the tapped ticket.
                    questionsList.setOnItemClickListener((parent, view, position, id) ->
                            loadQuestion(tickets.get(position).getId()));
                    // The hint appears only for an empty list; on an error its visibility is left
                    // as it was.
                    noQuestionsHint.setVisibility(tickets.isEmpty() ? View.VISIBLE : View.GONE);
                } else {
                    Alert.showError(context);
                }
            }

            @Override
            public void onFailure(Call<List<SupportTicket>> call, Throwable t) {
                stopLoading();
                Alert.showNetworkError(context);
            }
        });
    }

    private void loadQuestion(int questionID) {
        // The token is read again here because row taps also reach this method, and no login check
        // is repeated.
        String accessToken = SP.getAccessToken(context);
        beginLoading();
        ApiClient.getApiService().loadSupportQuestion(accessToken, questionID).enqueue(new Callback<SupportTicket>() {
            @Override
            public void onResponse(Call<SupportTicket> call, Response<SupportTicket> response) {
                stopLoading();
                SupportTicket ticket = response.body();
                if (response.isSuccessful() && ticket != null) {
                    showQuestion(ticket);
                } else {
                    Alert.showError(context);
                }
            }

            @Override
            public void onFailure(Call<SupportTicket> call, Throwable t) {
                stopLoading();
                Alert.showNetworkError(context);
            }
        });
    }

    private void showQuestion(SupportTicket ticket) {
        detailTitle.setText(ticket.getTitle());
        detailBody.setText(ticket.getBody());
        // Only null gives the placeholder: an answer of "" shows as an empty line.
        detailAnswer.setText(ticket.getAnswer() != null
                ? ticket.getAnswer() : getString(R.string.support_no_answer_yet));
        details.setVisibility(View.VISIBLE);
    }

    /**
     * One row per question: its title, its text on one line and whether it has been answered.
     */
    private static class QuestionsAdapter extends ArrayAdapter<SupportTicket> {

        QuestionsAdapter(Context context, List<SupportTicket> tickets) {
            super(context, R.layout.item_support_question, tickets);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // A reused row keeps its old text, so all three fields are set again below to avoid
            // stale values.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.item_support_question, parent, false);
            SupportTicket ticket = getItem(position);
            ((TextView) row.findViewById(R.id.support_item_title)).setText(ticket.getTitle());
            ((TextView) row.findViewById(R.id.support_item_body)).setText(ticket.getBody());
            ((TextView) row.findViewById(R.id.support_item_status)).setText(ticket.getAnswer() != null
                    ? R.string.support_answered : R.string.support_waiting_for_answer);
            return row;
        }
    }
}
