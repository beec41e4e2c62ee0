/*
 * Checks what MainActivity shows at start for three device states: a first launch, a later launch
 * with a token the server accepts, and a later launch with a token it rejects. assertNavigation
 * ties the app bar's visibility to the drawer's lock mode, so navigation is either fully available
 * or fully off. Each test begins from a device reset by setUp.
 */
package com.lorrirex.client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.lorrirex.client.R;
import com.lorrirex.client.activities.login.LoginActivity;
import com.lorrirex.client.fragments.FindGuideFragment;
import com.lorrirex.client.presentation.onboarding.OnboardingFragment;
import com.lorrirex.client.utils.SP;
import com.lorrirex.host.Host;
import com.lorrirex.host.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** J1: the start, as the manifest starts the app, against the backend stand-in. */
@RunWith(HostRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Host.prepareDevice();
    }

    private static Fragment shown(Activity activity) {
        return ((MainActivity) activity).getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    private static void assertNavigation(Activity activity, boolean shown) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertEquals(shown ? View.VISIBLE : View.GONE, activity.findViewById(R.id.appBarLayout).getVisibility());
        assertEquals(shown ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                drawer.getDrawerLockMode(Gravity.START));
    }

    @Test
    public void firstLaunchShowsOnboardingWhoseEndOpensFindGuide() {
        Activity activity = Host.launch();
        assertTrue(shown(activity) instanceof OnboardingFragment);
        assertNavigation(activity, false);

        View next = activity.findViewById(R.id.onboarding_next_button);
        // Two clicks advance and the third, on the last page, ends onboarding.
        for (int page = 0; page < 3; page++) {
            next.performClick();
            Host.idle();
        }
        // The flag is written by the last click, before the switch to the guide search.
        assertFalse(SP.isFirstLaunch(activity));
        assertTrue(shown(activity) instanceof FindGuideFragment);
        assertNavigation(activity, true);
    }

    @Test
    public void laterLaunchWithAKnownTokenStaysOnFindGuide() {
        SP.setNotFirstLaunch(Host.app());
        Host.signIn("89161234567");
        Activity activity = Host.launch();
        Host.settle();
        assertTrue(shown(activity) instanceof FindGuideFragment);
        assertNavigation(activity, true);
        assertFalse(activity.isFinishing());
        // No other activity was started, so an accepted token never leads to login.
        assertNull(Host.startNext());
    }

    @Test
    public void aTokenTheServerRejectsOpensLogin() {
        SP.setNotFirstLaunch(Host.app());
        SP.saveAccessToken(Host.app(), "unknown-token");
        Activity activity = Host.launch();
        // A rejected token is only found out once the server answers, hence the wait; the activity
        // then finishes and LoginActivity is the next started activity.
        assertTrue(Host.waitUntil(activity::isFinishing, 5000));
        assertTrue(Host.startNext() instanceof LoginActivity);
    }
}
