/*
 * Shows one dialog built from the launching intent's title, message, type and id extras, then
 * finishes when that dialog closes. The type code picks the dialog: 1, 3 and 5 give a plain
 * message, 4 offers to open the current order with the id, and 2 offers a jump to support. Any
 * other type, including 0 when there are no extras, shows no dialog.
 */
package com.lorrirex.client.activities.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lorrirex.client.R;
import com.lorrirex.client.activities.order.CurrentOrderActivity;
import com.lorrirex.client.activities.support.AllQuestionsActivity;

public class AlertActivity extends AppCompatActivity {

  /**
   * Only two of the type codes have names; 3, 4 and 5 are matched as literals in onCreate.
   */
  private static final int OTHER_NOTIFICATION = 1;
  private static final int SUPPORT_ANSWER_NOTIFICATION = 2;

  private Activity activity;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    activity = this;
    String title = null;
    String message = null;
    int type = 0;
    int orderId = 0;

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      title = extras.getString("title");
      message = extras.getString("message");
      type = extras.getInt("type");
      orderId = extras.getInt("id");
    }

    switch (type) {
      case 3:
      case 5:
        showPlainDialog(title, message);
        break;
      case 4:
        showStartExcursionDialog(title, message, orderId);
        break;
      case OTHER_NOTIFICATION:
        showPlainDialog(title, message);
        break;
      case SUPPORT_ANSWER_NOTIFICATION:
        showSupportAnswerDialog(title, message);
    }
  }

  private void showPlainDialog(String title, String body) {
    AlertDialog dialog = new AlertDialog.Builder(this).create();
    dialog.setTitle(title);
    dialog.setMessage(body);
    dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
            "Ok",
            (dialogInterface, i) -> close(dialogInterface));
    // The dismiss listener also finishes the activity, so Back or a tap outside the dialog closes
    // the screen as well as the button does.
    dialog.setOnDismissListener(this::close);
    dialog.show();
  }

  /**
   * Ok opens CurrentOrderActivity with the id under the "orderID" extra; the dismiss it triggers
   * fires the dismiss listener, so this activity finishes too.
   */
  private void showStartExcursionDialog(String title, String message, int orderId) {
    AlertDialog dialog = new AlertDialog.Builder(this).create();
    dialog.setTitle(title);
    dialog.setMessage(message);
    dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
            "Ok",
            (dialogInterface, which) -> openCurrentOrderScreen(dialogInterface, orderId));
    dialog.setOnDismissListener(this::close);
    dialog.show();
  }

  /**
   * Positive is labelled cancel and just closes; negative opens the support question list.
   */
  private void showSupportAnswerDialog(String title, String message) {
    AlertDialog dialog = new AlertDialog.Builder(this).create();
    dialog.setTitle(title);
    dialog.setMessage(message);
    dialog.setButton(DialogInterface.BUTTON_POSITIVE,
            getString(R.string.cancel),
            (dialogInterface, i) -> close(dialogInterface));
    dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
            getString(R.string.to_support),
            (dialogInterface, i) -> openSupportScreen(dialogInterface));
    dialog.setOnDismissListener(this::close);
    dialog.show();
  }

  private void openSupportScreen(DialogInterface dialogInterface) {
    dialogInterface.dismiss();
    startActivity(new Intent(activity, AllQuestionsActivity.class));
    activity.finish();
  }

  private void openCurrentOrderScreen(DialogInterface dialogInterface, int orderId) {
    dialogInterface.dismiss();
    Intent intent = new Intent(activity, CurrentOrderActivity.class);
    intent.putExtra("orderID", orderId);
    startActivity(intent);
  }

  /**
   * Shared by buttons and the dismiss listener, so every way out of a dialog ends the activity.
   */
  private void close(DialogInterface dialogInterface) {
    dialogInterface.dismiss();
    activity.finish();
  }
}
