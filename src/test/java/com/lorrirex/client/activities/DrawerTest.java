/*
 * Tests MainActivity's navigation drawer for a signed-in user: the header shows the server's name
 * and avatar, each drawer item swaps in its fragment, and the exit item signs the user out.
 * Sign-out is checked on every side: tokens cleared from SP, the session gone from the server,
 * onboarding shown with the app bar hidden and the drawer locked, and the exit item hidden once
 * onboarding is passed again. setUp resets the device and marks onboarding as seen, so the launch
 * goes straight to the main screen.
 */
package com.lorrirex.client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrirex.client.R;
import com.lorrirex.client.fragments.AllExcursionsFragments;
import com.lorrirex.client.fragments.FindGuideFragment;
import com.lorrirex.client.fragments.MyExcursionsFragments;
import com.lorrirex.client.fragments.ProfileFragment;
import com.lorrirex.client.fragments.SupportFragment;
import com.lorrirex.client.presentation.onboarding.OnboardingFragment;
import com.lorrirex.client.utils.SP;
import com.lorrirex.host.Host;
import com.lorrirex.host.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** J3: the drawer of MainActivity, against the backend stand-in. */
@RunWith(HostRunner.class)
public class DrawerTest {

    private static final String PHONE = "89163456789";

    @Before
    public void setUp() {
        Host.prepareDevice();
        // Without this the launch would show onboarding instead of the drawer screens.
        SP.setNotFirstLaunch(Host.app());
    }

    private static Fragment shown(Activity activity) {
        return ((MainActivity) activity).getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    private static Menu menu(Activity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    private static String nameOf(String phone) {
        // Takes the expected header name from the server's user list by login rather than fixing
        // it in the test; an unknown phone fails the test.
        for (JsonElement u : new JsonParser().parse(Host.control("users")).getAsJsonArray()) {
            if (u.getAsJsonObject().get("login").getAsString().equals(phone)) {
                return u.getAsJsonObject().get("name").getAsString();
            }
        }
        throw new AssertionError("no user " + phone);
    }

    private static void select(Activity activity, int item, Class<? extends Fragment> screen) {
        ((MainActivity) activity).onNavigationItemSelected(menu(activity).findItem(item));
        // The drawer handler is called directly rather than tapping the drawer, and the wait lets
        // the fragment transaction finish before the class is checked; the class's simple name is
        // the failure message.
        Host.settle();
        assertTrue(screen.getSimpleName(), screen.isInstance(shown(activity)));
    }

    @Test
    public void headerShowsTheUserAndExitSignsOut() {
        // Signed in as the app does it, with this device's id.
        JsonObject tokens = new JsonParser().parse(Host.control("sign-in?phone=" + PHONE + "&deviceId=" + SP.getDeviceID(Host.app())))
                .getAsJsonObject();
        String token = tokens.get("accessToken").getAsString();
        // Both tokens are stored as the app stores them after sign-in, so the launch counts as
        // signed in.
        SP.saveAccessToken(Host.app(), token);
        SP.setRefreshToken(Host.app(), tokens.get("refreshToken").getAsString());
        Activity activity = Host.launch();
        TextView name = activity.findViewById(R.id.account_name_sidebar);
        ImageView avatar = activity.findViewById(R.id.profile_image);
        // The drawable shown before loading is kept so the wait below can tell when the avatar has
        // been replaced.
        Drawable before = avatar.getDrawable();
        String expected = nameOf(PHONE);
        assertTrue(Host.waitUntil(() -> expected.equals(name.getText().toString()), 5000));
        assertTrue(Host.waitUntil(() -> avatar.getDrawable() != before, 5000));
        assertEquals("0.1.16", ((TextView) activity.findViewById(R.id.version_name)).getText().toString());
        assertTrue(menu(activity).findItem(R.id.exit_profile).isVisible());

        select(activity, R.id.nav_my_excursions, MyExcursionsFragments.class);
        select(activity, R.id.nav_account, ProfileFragment.class);
        select(activity, R.id.nav_search, AllExcursionsFragments.class);
        select(activity, R.id.nav_support, SupportFragment.class);
        select(activity, R.id.nav_find_guide, FindGuideFragment.class);

        ((MainActivity) activity).onNavigationItemSelected(menu(activity).findItem(R.id.exit_profile));
        assertTrue(Host.waitUntil(() -> shown(activity) instanceof OnboardingFragment, 5000));
        assertEquals("", SP.getAccessToken(activity));
        assertEquals("", SP.getRefreshToken(activity));
        String sessions = Host.control("sessions?phone=" + PHONE);
        // Neither the old access token nor this device's id may remain among the phone's sessions,
        // which shows that sign-out reached the server.
        assertFalse(sessions.contains(token) || sessions.contains(SP.getDeviceID(activity)));
        assertEquals(View.GONE, activity.findViewById(R.id.appBarLayout).getVisibility());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));

        // Past onboarding again, the drawer holds no exit item for the signed-out user.
        View next = activity.findViewById(R.id.onboarding_next_button);
        // Two clicks advance and the third, on the last of three pages, closes onboarding.
        for (int page = 0; page < 3; page++) {
            next.performClick();
            Host.idle();
        }
        assertTrue(shown(activity) instanceof FindGuideFragment);
        assertFalse(menu(activity).findItem(R.id.exit_profile).isVisible());
    }
}
