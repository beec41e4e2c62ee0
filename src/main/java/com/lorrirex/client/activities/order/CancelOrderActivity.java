/*
 * Shows the summary screen after an excursion order is cancelled. onCreate binds the views through
 * initUI, reads the customer name, the guide's name and phone, and the excursion start and end
 * times from the launching Intent's extras, and fills four labels. The time label shows the
 * remaining time if the excursion is under way, and the full planned span otherwise. The single
 * button closes the screen and opens MainActivity.
 */
package com.lorrirex.client.activities.order;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.lorrirex.client.R;
import com.lorrirex.client.activities.MainActivity;
import com.lorrirex.client.activities.base.BaseActivity;
import com.lorrirex.client.helpers.DateHelper;

import java.util.Date;

public class CancelOrderActivity extends BaseActivity {

    private Button goToOrders;

    private TextView nameBodyLabel;
    private TextView guideNameBodyLabel;
    private TextView guidePhoneBodyLabel;
    private TextView excursionTimeLabel;

    private String name;
    private String guideName;
    private String guidePhone;

    private Long excursionStartTime;
    private Long excursionEndTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_excursion);
        setTitle(getString(R.string.order_cancel));

        initUI();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            name = extras.getString("name");
            guideName = extras.getString("guideName");
            guidePhone = extras.getString("guidePhone");
            // Bundle.getLong returns 0 for a missing key, so an absent time counts as the epoch.
            excursionStartTime = extras.getLong("excursionStartTime");
            excursionEndTime = extras.getLong("excursionEndTime");
        }

        long endTime = excursionEndTime;
        long startTime = excursionStartTime;
        long now = new Date().getTime();

        // Both comparisons are strict, so opening the screen exactly at the start or end instant
        // keeps the full span. An excursion that is already over also keeps the full span.
        if (startTime < now && endTime > now) {
            startTime = now;
        }

        // While the excursion runs this is the time left from now: start 10:00 and end 12:00 give
        // one hour when opened at 11:00. Otherwise it is the full planned span.
        String timeLeftLabel = DateHelper.timeLeft(endTime - startTime);

        nameBodyLabel.setText(name);
        guideNameBodyLabel.setText(guideName);
        guidePhoneBodyLabel.setText(guidePhone);
        excursionTimeLabel.setText(timeLeftLabel);

        goToOrders.setOnClickListener(view -> {
            goToOrdersHandler();
        });
    }

    private void goToOrdersHandler() {
        // Finishing first drops this screen from the back stack, so Back in MainActivity does not
        // return here.
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    public void initUI() {
        // Called from onCreate after setContentView, which findViewById needs. The labels are
        // filled only after this has run.
        goToOrders = findViewById(R.id.to_orders_button);
        nameBodyLabel = findViewById(R.id.name_body);
        guideNameBodyLabel = findViewById(R.id.guide_name_body);
        guidePhoneBodyLabel = findViewById(R.id.guide_phone_body);
        excursionTimeLabel = findViewById(R.id.excursion_time_body);
    }
}
