/*
 * Shows the interest names from InterestHelper as a multiple-choice list, pre-checks the positions
 * passed in the selectedInterestsID extra, and on save returns the checked positions to the
 * caller. Positions go in and come out as list indices, so they match only if InterestHelper gives
 * the same order each time. The result comes back through setResult under the key "result", not
 * the input key, so the launching screen must read that key.
 */
package com.lorrirex.client.activities.customExcursion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.lorrirex.client.R;
import com.lorrirex.client.activities.base.BaseActivity;
import com.lorrirex.client.helpers.InterestHelper;

import java.util.ArrayList;

public class SelectInterestActivity extends BaseActivity {

    private ListView interestList;
    private Button saveInterest;
    /**
     * Starts empty, so the pre-check loop does nothing when the screen opens without extras.
     */
    private ArrayList<Integer> selectedInterestsID = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_interest);

        initUI();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selectedInterestsID = extras.getIntegerArrayList("selectedInterestsID");
        }

        final ArrayList<String> interests = InterestHelper.getInterests(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_list_item_multiple_choice, interests);
        interestList.setAdapter(adapter);

        // selectedInterestsID holds the list positions that were checked
        for (int i : selectedInterestsID) {
            interestList.setItemChecked(i, true);
        }

        saveInterest.setOnClickListener(view -> {
            save();
        });
    }

    private void save() {
        // The array can keep a position that was checked and then unchecked, with a false value,
        // so only true entries are copied; for example, checking rows 0 and 3 and then unchecking
        // 3 yields [0].
        SparseBooleanArray checkedItems = interestList.getCheckedItemPositions();
        selectedInterestsID = new ArrayList<>();
        for (int i = 0; i < checkedItems.size(); i++) {
            if (checkedItems.valueAt(i)) {
                selectedInterestsID.add(checkedItems.keyAt(i));
            }
        }
        Intent result = new Intent();
        result.putIntegerArrayListExtra("result", selectedInterestsID);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    public void initUI() {
        interestList = findViewById(R.id.select_interest);
        saveInterest = findViewById(R.id.save_interest);
    }
}
