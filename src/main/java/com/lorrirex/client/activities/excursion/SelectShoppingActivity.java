/*
 * Shows the shopping options from ShoppingHelper as a single-choice list and lets the user pick
 * one and type a comment. On save it writes the chosen position and the comment through
 * ShoppingHelper and goes back. Nothing is returned to the caller, so the earlier screen has to
 * read the saved values.
 */
package com.lorrirex.client.activities.excursion;

import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.lorrirex.client.R;
import com.lorrirex.client.activities.base.BaseActivity;
import com.lorrirex.client.helpers.ShoppingHelper;

import java.util.ArrayList;

public class SelectShoppingActivity extends BaseActivity {

    private ListView shoppingList;
    private EditText comment;
    private Button save;
    /**
     * A list position, not an identifier; it defaults to 0, so the first row is pre-checked when
     * no extra is passed.
     */
    private int shoppingID;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_shopping);
        setTitle(getString(R.string.select_fashion_style));

        initUI();

        context = this;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            shoppingID = extras.getInt("selectedShopping");
        }

        ArrayList<String> shopping = ShoppingHelper.getAllShopping(context);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                context, android.R.layout.simple_list_item_single_choice, shopping);
        // Only taps change the choice, so saving without a tap keeps the incoming position.
        shoppingList.setOnItemClickListener((parent, view, position, id) -> shoppingID = position);
        shoppingList.setAdapter(adapter);
        // Done after the adapter is set, so the row it checks is already in the list.
        shoppingList.setItemChecked(shoppingID, true);

        save.setOnClickListener(view -> {
            // The comment text is read when the button is clicked, so edits made up to that moment
            // are saved.
            save(shoppingID, comment.getText().toString());
        });
    }

    private void save(int id, String comment) {
        ShoppingHelper.saveShopping(context, id);
        ShoppingHelper.saveShoppingComment(context, comment);
        onBackPressed();
    }

    @Override
    public void initUI() {
        shoppingList = findViewById(R.id.shopping_list);
        comment = findViewById(R.id.comment);
        save = findViewById(R.id.apply_shopping_button);
    }
}
