/*
 * Shows a fixed list of support topics, plus a button for the user's earlier questions. Tapping a
 * topic opens the add-question screen with that topic's text as its title, and the button opens
 * the list of all questions. On each resume the stored token is checked, and a not-authorised
 * dialog appears when it fails.
 */
package com.lorrirex.client.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.lorrirex.client.R;
import com.lorrirex.client.activities.support.AddSupportQuestion;
import com.lorrirex.client.activities.support.AllQuestionsActivity;
import com.lorrirex.client.adapters.SupportListAdapter;
import com.lorrirex.client.fragments.base.BaseFragment;
import com.lorrirex.client.helpers.SupportHelper;
import com.lorrirex.client.utils.Alert;
import com.lorrirex.client.utils.AuthUtil;
import com.lorrirex.client.utils.SP;

public class SupportFragment extends BaseFragment {

    private FragmentActivity activity;

    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_support, container, false);
        setHasOptionsMenu(true);

        if(activity != null)
            activity.setTitle(getString(R.string.support));

        // The same array backs the adapter and the click listener, so the tapped position picks
        // the exact title shown in that row.
        String[] support = SupportHelper.getSupportQuestions(context);
        SupportListAdapter sa = new SupportListAdapter(context, support);
        ListView lv = v.findViewById(R.id.support_topics);
        lv.setAdapter(sa);
        lv.setOnItemClickListener((parent, view, position, id) -> sendQuestion(support[position]));

        Button allQuestionsButton = v.findViewById(R.id.all_support_questions_button);
        allQuestionsButton.setOnClickListener(view -> viewQuestions());

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        String accessToken = SP.getAccessToken(context);
        // A failed check only shows the dialog. The topic list stays on screen and can still be
        // tapped.
        if(!AuthUtil.isAuth(accessToken)){
            Alert.notAuthDialog(activity);
        }
    }

    private void sendQuestion(String title) {
        Intent intent = new Intent(context, AddSupportQuestion.class);
        // The chosen topic text is passed under the "title" extra key.
        intent.putExtra("title", title);
        startActivity(intent);
    }

    private void viewQuestions() {
        Intent intent = new Intent(context, AllQuestionsActivity.class);
        startActivity(intent);
    }
}
