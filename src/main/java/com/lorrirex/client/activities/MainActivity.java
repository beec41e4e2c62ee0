/*
 * Hosts the main screen: a toolbar and navigation drawer around one fragment container,
 * main_fragment, whose content is swapped by replace transactions. On creation a first-launch flag
 * from SP picks either onboarding with navigation hidden or the guide search screen, and for
 * returning users the stored token is checked with the server, which can send the user to
 * LoginActivity. The drawer header gets the profile name and avatar once the options menu is
 * created. Drawer items either swap fragments or log out, which calls the server, clears the local
 * session, hides navigation and returns to onboarding; closeOnboarding does the reverse and is
 * public for other code to call.
 */
package com.lorrirex.client.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.navigation.NavigationView;
import com.lorrirex.client.R;
import com.lorrirex.client.activities.login.LoginActivity;
import com.lorrirex.client.dto.Result;
import com.lorrirex.client.dto.User;
import com.lorrirex.client.dto.signin.LogoutRequest;
import com.lorrirex.client.fragments.AllExcursionsFragments;
import com.lorrirex.client.fragments.CustomExcursionFragment;
import com.lorrirex.client.fragments.FavoritesFragment;
import com.lorrirex.client.fragments.FindGuideFragment;
import com.lorrirex.client.fragments.MyExcursionsFragments;
import com.lorrirex.client.fragments.ProfileFragment;
import com.lorrirex.client.fragments.SalesFragment;
import com.lorrirex.client.fragments.SupportFragment;
import com.lorrirex.client.fragments.WhoWithMeFragment;
import com.lorrirex.client.fragments.base.BaseFragment;
import com.lorrirex.client.presentation.onboarding.OnboardingFragment;
import com.lorrirex.client.rest.ApiClient;
import com.lorrirex.client.utils.Alert;
import com.lorrirex.client.utils.AuthUtil;
import com.lorrirex.client.utils.ImageHelper;
import com.lorrirex.client.utils.SP;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity
    implements NavigationView.OnNavigationItemSelectedListener {

  private Toolbar mToolbar;
  private View mAppBar;
  private DrawerLayout mDrawer;
  private NavigationView mNavigationView;
  private TextView userName;
  private Context context;
  /**
   * Bound to the main looper so profile callbacks can post view updates onto the UI thread.
   */
  private Handler handler;
  /**
   * Token last read by loadAccount.
   */
  private String accessToken;
  /**
   * Drawer logout entry; loadAccount shows it only while AuthUtil accepts the stored token.
   */
  private MenuItem exitProfileItem;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme has to be set before super.onCreate and inflation so the window has no built-in
    // action bar and the Toolbar can become the support action bar in initDrawer.
    setTheme(R.style.AppTheme_NoActionBar);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    context = this;
    handler = new Handler(Looper.getMainLooper());

    mDrawer = findViewById(R.id.drawer_layout);
    mAppBar = findViewById(R.id.appBarLayout);
    mToolbar = findViewById(R.id.toolbar);
    mNavigationView = findViewById(R.id.nav_view);
    // The drawer's name label lives in its first header view, not in the activity layout.
    userName = mNavigationView.getHeaderView(0).findViewById(R.id.account_name_sidebar);
    exitProfileItem = mNavigationView.getMenu().findItem(R.id.exit_profile);

    // Read once so the same answer drives the start fragment, the auth check and the navigation
    // visibility.
    boolean isFirstLaunch = SP.isFirstLaunch(this);

    initDrawer();
    // Only on a fresh start; after recreation the FragmentManager restores the previous fragment,
    // and replacing it here would discard that state.
    if (savedInstanceState == null) {
      if (isFirstLaunch) {
        startFragment(new OnboardingFragment());
      } else {
        startFragment(new FindGuideFragment());
      }
    }
    // Runs on every creation, recreation included, but never during onboarding.
    if (!isFirstLaunch) {
      authCheck(SP.getAccessToken(context));
    }
    // For example, on first launch the app bar is GONE and the drawer is locked closed until
    // closeOnboarding or a later launch.
    updateToolbarNavigation(!isFirstLaunch);
    updateVersionName();
  }

  private void updateToolbarNavigation(boolean showNavigation) {
    mAppBar.setVisibility(showNavigation ? View.VISIBLE : View.GONE);
    // LOCKED_CLOSED also blocks opening the drawer with an edge swipe, not just the toolbar
    // button.
    mDrawer.setDrawerLockMode(showNavigation ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * A null or empty token skips the request. Only a successful HTTP response whose Result body
   * reports failure closes this screen and opens login; an HTTP error, a null body or a network
   * failure leave the user where they are.
   */
  private void authCheck(String accessToken) {
    if (accessToken != null && !accessToken.isEmpty()) {
      ApiClient.getApiService().checkAuth(accessToken).enqueue(new Callback<Result>() {
        @Override
        public void onResponse(Call<Result> call, Response<Result> response) {
          if (response.isSuccessful()) {
            Result result = response.body();
            if (result != null) {
              if (!result.isSuccessful()) {
                MainActivity.this.finish();
                startActivity(new Intent(context, LoginActivity.class));
              }
            }
          }
        }

        @Override
        public void onFailure(Call<Result> call, Throwable t) {

        }
      });
    }
  }

  /**
   * The toggle ties the drawer to the toolbar's menu icon and needs the support action bar set
   * first; syncState makes the icon match the drawer's current open or closed state.
   */
  private void initDrawer() {
    setSupportActionBar(mToolbar);
    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
            this, mDrawer, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
    mDrawer.addDrawerListener(toggle);
    toggle.syncState();
    mNavigationView.setNavigationItemSelectedListener(this);
  }

  /**
   * Public so other screens can refresh the header. The logout item follows the token check even
   * when no request is made; with a valid token the profile name is posted to the label, and the
   * avatar is loaded with memory and disk caches off, so a new image at the same URL is fetched
   * again. A network failure shows an alert.
   */
  public void loadAccount() {
    accessToken = SP.getAccessToken(context);
    boolean isAuth = AuthUtil.isAuth(accessToken);
    enableExitProfileItem(isAuth);
    if (isAuth) {
      ApiClient.getApiService().getProfile(accessToken).enqueue(new Callback<User>() {
        @Override
        public void onResponse(Call<User> call, Response<User> response) {
          if (response.isSuccessful()) {
            User user = response.body();
            if (user != null) {
              ImageView profileImageView = MainActivity.this.findViewById(R.id.profile_image);
              if (userName != null) {
                if (user.getName() != null) {
                  handler.post(() -> userName.setText(user.getName()));
                }
                // Glide.with rejects a destroyed activity, so the avatar load runs only when
                // ImageHelper accepts the context.
                if (ImageHelper.isValidContext(context)) {
                  Glide.with(context)
                          .load(user.getAvatarUrl())
                          .placeholder(R.mipmap.ic_launcher)
                          .error(R.mipmap.ic_launcher)
                          .skipMemoryCache(true)
                          .diskCacheStrategy(DiskCacheStrategy.NONE)
                          .into(profileImageView);
                }
              }
            }
          }
        }

        @Override
        public void onFailure(Call<User> call, Throwable t) {
          Alert.showNetworkError(context);
        }
      });
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.all_excursions, menu);
    // Tied to menu creation, so the header refreshes once after onCreate and again whenever the
    // options menu is rebuilt.
    loadAccount();
    return true;
  }

  /**
   * Unknown ids leave fragment null, so only the drawer closes. The logout case returns early
   * because logOut closes the drawers itself.
   */
  @Override
  public boolean onNavigationItemSelected(final MenuItem item) {
    BaseFragment fragment = null;
    switch (item.getItemId()) {
      case R.id.nav_find_guide:
        fragment = new FindGuideFragment();
        break;
      case R.id.nav_my_excursions:
        fragment = new MyExcursionsFragments();
        break;
      case R.id.nav_account:
        fragment = new ProfileFragment();
        break;
      case R.id.nav_search:
        fragment = new AllExcursionsFragments();
        break;
      case R.id.nav_support:
        fragment = new SupportFragment();
        break;
      case R.id.nav_favorites:
        fragment = new FavoritesFragment();
        break;
      case R.id.nav_sales:
        fragment = new SalesFragment();
        break;
      case R.id.nav_custom_excursion:
        fragment = new CustomExcursionFragment();
        break;
      case R.id.nav_who_with_me:
        fragment = new WhoWithMeFragment();
        break;
      case R.id.exit_profile:
        logOut();
        return true;
    }
    if (fragment != null) {
      startFragment(fragment);
    }

    mDrawer.closeDrawer(Gravity.START);
    return true;
  }

  private void logOut() {
    mDrawer.closeDrawers();
    // Posting to the drawer defers the request to a later main-thread turn, after the close has
    // been started.
    mDrawer.post(() -> {
      String deviceID = SP.getDeviceID(this);
      // The request runs on the io scheduler and results come back on the main thread, so
      // afterLougOut can touch views. Both onError and onComplete lead to afterLougOut, so the
      // local logout happens even when the server call fails; the response body is ignored.
      ApiClient.getApiService()
              .logout(new LogoutRequest(deviceID))
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(new Observer<ResponseBody>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(ResponseBody responseBody) {

                }

                @Override
                public void onError(Throwable e) {
                  afterLougOut();
                }

                @Override
                public void onComplete() {
                  afterLougOut();
                }
              });
    });
  }

  /**
   * Navigation is hidden before SP clears the session, and onboarding then replaces whatever
   * fragment was showing.
   */
  private void afterLougOut() {
    updateToolbarNavigation(false);
    SP.logOut(this);
    startFragment(new OnboardingFragment());
  }

  /**
   * No back stack entry is added, so Back does not return to the previous section; commit is
   * asynchronous and runs on a later frame.
   */
  public void startFragment(Fragment fragment) {
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ft.replace(R.id.main_fragment, fragment);
    ft.commit();
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode,
      final @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Only requests with code 100 are handled. Permissions and grantResults are paired by index,
    // and only the fine location entry acts: granted rebuilds FindGuideFragment so it starts again
    // with access, denied shows an explanation dialog.
    if (requestCode == 100) {
      for (int i = 0; i < permissions.length; i++) {
        String permission = permissions[i];
        int grantResult = grantResults[i];

        if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
          if (grantResult == PackageManager.PERMISSION_GRANTED) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.main_fragment, new FindGuideFragment());
            ft.commit();
          } else {
            Alert.showDialog(context, getString(R.string.no_permission), getString(R.string.please_enable_permission));
          }
        }
      }
    }
  }

  /**
   * commitNow removes the current fragment synchronously before navigation is shown and the guide
   * search screen is queued.
   */
  public void closeOnboarding() {
    Fragment onboardingFragment = getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    if (onboardingFragment != null) {
      getSupportFragmentManager().beginTransaction().remove(onboardingFragment).commitNow();
    }
    updateToolbarNavigation(true);
    startFragment(new FindGuideFragment());
  }

  private void enableExitProfileItem(boolean visiable) {
    exitProfileItem.setVisible(visiable);
  }

  private void updateVersionName() {
    TextView versionName = findViewById(R.id.version_name);
    if (versionName != null) {
      versionName.setText(getVersionName());
    }
  }

  /**
   * If the package lookup throws, the trace is printed and the initial value is returned
   * unchanged.
   */
  private String getVersionName() {
    String name = "";
    try {
      name = getPackageManager()
              .getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return name;
  }
}
