/*
 * Base for screens that map the toolbar home button to Back, share one loading state shown on a
 * progress bar and a pull-to-refresh spinner, and read strings briefly. Subclasses assign either
 * indicator field themselves; a null one is simply skipped.
 */
package com.lorrirex.client.activities.base;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrirex.client.interfaces.OnActivityCreated;

public abstract class BaseActivity extends AppCompatActivity implements OnActivityCreated {

  /**
   * Both public and unset here; subclasses fill them after inflating their layouts.
   */
  public ProgressBar loading;
  public SwipeRefreshLayout swipeRefreshLayout;

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int id = item.getItemId();
    // The home button acts as Back, so subclasses get up navigation without handling it
    // themselves.
    if (id == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Shows both indicators together; stopLoading hides both, so the two never disagree.
   */
  public void beginLoading() {
    if (loading != null) {
      loading.setVisibility(View.VISIBLE);
    }
    if (swipeRefreshLayout != null) {
      swipeRefreshLayout.setRefreshing(true);
    }
  }

  public void stopLoading() {
    if (loading != null) {
      loading.setVisibility(View.GONE);
    }
    if (swipeRefreshLayout != null) {
      swipeRefreshLayout.setRefreshing(false);
    }
  }

  protected void setStatusBarTranslucent() {
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
  }

  /**
   * Static form for callers that have a Context but not a BaseActivity.
   */
  public static String str(Context context, int id) {
    return context.getResources().getString(id);
  }

  public final String str(int id) {
    return getResources().getString(id);
  }

}
