/*
 * Offers the categories from FilterHelper as a single-choice list and stores the chosen list
 * position through FilterHelper before going back to the filter screen, which reads it again when
 * it resumes.
 */
package com.lorrirex.client.activities.filter;

import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.lorrirex.client.R;
import com.lorrirex.client.activities.base.BaseActivity;
import com.lorrirex.client.helpers.FilterHelper;

import java.util.ArrayList;

public class SelectCategoryActivity extends BaseActivity {

    private ListView categoryList;
    private Button save;
    /**
     * A position in the categories list; it is 0 when no extra is passed, which checks the first
     * row.
     */
    private int categoryID;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_category);

        initUI();

        context = this;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            categoryID = extras.getInt("selectedCategoryID");
        }

        ArrayList<String> categories = FilterHelper.getAllCategories(context);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_list_item_single_choice, categories);
        // Only taps change the choice, so saving without a tap keeps the incoming value.
        categoryList.setOnItemClickListener((parent, view, position, id) -> categoryID = position);
        categoryList.setAdapter(adapter);
        // Called after setAdapter so the row being checked already exists.
        categoryList.setItemChecked(categoryID, true);

        save.setOnClickListener(view -> {
            save(categoryID);
        });
    }

    private void save(int id) {
        FilterHelper.saveCategory(context, id);
        onBackPressed();
    }

    @Override
    public void initUI() {
        save = findViewById(R.id.apply_category_button);
        categoryList = findViewById(R.id.category_list);
    }
}
