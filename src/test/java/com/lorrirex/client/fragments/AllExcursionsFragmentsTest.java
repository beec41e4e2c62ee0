/*
 * Tests the excursion search screen that MainActivity shows for the drawer's search item, in both
 * list and map mode. openSearch launches the main activity, selects the item and keeps the
 * fragment and list that the other helpers read. shown polls until the adapter holds a given
 * number of Excursion items, and rows filters out other items such as the footer. distance
 * measures from the device position fixed in Host, which is used to check nearest-first order. The
 * tests cover ordering, markers and camera, the search key, the filter flow across three filter
 * screens, the empty-result hint, leaving during a load, and the sign-in prompts.
 */
package com.lorrirex.client.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.lorrirex.client.R;
import com.lorrirex.client.activities.MainActivity;
import com.lorrirex.client.activities.excursion.ExcursionActivity;
import com.lorrirex.client.activities.filter.FilterActivity;
import com.lorrirex.client.activities.filter.SelectCategoryActivity;
import com.lorrirex.client.activities.filter.SelectTopicActivity;
import com.lorrirex.client.dto.Excursion;
import com.lorrirex.client.helpers.FilterHelper;
import com.lorrirex.client.utils.SP;
import com.lorrirex.host.Host;
import com.lorrirex.host.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** J6: searching excursions (drawer item "search"), list and map, search key and filter. */
@RunWith(HostRunner.class)
public class AllExcursionsFragmentsTest {

    /**
     * These three fields are set only by openSearch, so every test calls it before using shown or
     * rows.
     */
    private MainActivity main;
    private AllExcursionsFragments fragment;
    private ListView list;

    @Before
    public void setUp() {
        Host.prepareDevice();
        // Applied before any launch, for every test.
        SP.setNotFirstLaunch(Host.app());
    }

    private void openSearch() {
        main = (MainActivity) Host.launch();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Calls the drawer handler as a tap would; idling lets the fragment transaction finish
        // before the lookup by R.id.main_fragment.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_search));
        Host.idle();
        fragment = (AllExcursionsFragments) main.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        list = main.findViewById(R.id.excursions_list);
    }

    /** Names shown in the list (the footer left out), once a load has given the list this many. */
    private List<String> shown(int count) {
        // Waits up to 8 s, counting only Excursion items, so shown(0) waits for an empty result
        // while a footer may still be present.
        assertTrue("list of " + count, Host.waitUntil(() -> list.getAdapter() != null && rows().size() == count, 8000));
        List<String> names = new ArrayList<>();
        for (Excursion e : rows()) names.add(e.getName());
        return names;
    }

    private List<Excursion> rows() {
        List<Excursion> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Excursion) rows.add((Excursion) adapter.getItem(i));
        }
        return rows;
    }

    private static float distance(Excursion e) {
        float[] d = new float[1];
        // distanceBetween writes the metres into d[0]; the array must have at least one element.
        Location.distanceBetween(Host.LATITUDE, Host.LONGITUDE, e.getLatitude(), e.getLongitude(), d);
        return d[0];
    }

    @Test
    public void listsNearestFirstSearchesFiltersAndOpensExcursions() {
        Host.signIn("89163456789");
        openSearch();

        // Every seeded excursion is in the city: all eight, nearest first, as rows and markers.
        List<String> all = shown(8);
        List<Excursion> rows = rows();
        // Adjacent rows must have non-decreasing distance, for example 120 m before 480 m.
        for (int i = 1; i < rows.size(); i++) assertTrue(distance(rows.get(i - 1)) <= distance(rows.get(i)));
        assertTrue(Host.visibleTexts(main).contains(all.get(0)));
        List<Marker> markers = fragment.googleMap.getMarkers();
        // One marker for each of the eight excursions plus the user's own marker.
        assertEquals(9, markers.size()); // eight excursions and "you"

        // Map mode: the nearest-excursion button moves the camera to the nearest one.
        main.findViewById(R.id.mode_button).performClick();
        // In map mode the list's refresh view is hidden.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.excursions_list_refresh).getVisibility());
        main.findViewById(R.id.show_nearest_excursion).performClick();
        LatLng camera = fragment.googleMap.getCameraPosition().target;
        assertEquals(rows.get(0).getLatitude(), camera.latitude, 1e-9);
        assertEquals(rows.get(0).getLongitude(), camera.longitude, 1e-9);

        // A marker opens its excursion.
        fragment.googleMap.clickMarker(markers.get(2));
        // The marker click above starts ExcursionActivity with the third row's id. This relies on
        // the excursion markers at indexes 0 to 2 following list order.
        Activity excursion = Host.startNext();
        assertTrue(excursion instanceof ExcursionActivity);
        assertEquals(rows.get(2).getId(), excursion.getIntent().getIntExtra("id", 0));

        // A search key narrows the list.
        SearchView search = main.findViewById(R.id.searchView);
        // Submitting the query starts a new load; only two excursions match "park", Zaryadye
        // first.
        search.setQuery("park", true);
        List<String> parks = shown(2);
        assertTrue(parks.get(0).startsWith("Zaryadye Park") && parks.get(1).startsWith("Gorky Park"));

        // The filter: category "Impressions" and topic "Art", stored through FilterHelper.
        main.findViewById(R.id.filter_button).performClick();
        // Built through a controller so the filter screen can later be paused and resumed; it is
        // fed the intent the filter button queued.
        ActivityController<FilterActivity> filterScreen = Robolectric.buildActivity(FilterActivity.class,
                shadowOf(Host.app()).getNextStartedActivity()).setup();
        FilterActivity filter = filterScreen.get();
        ListView filters = filter.findViewById(R.id.filters_list);
        // Filter row 0 opens category choice and row 1 opens topic choice; category position 3 is
        // expected to store category id 3.
        filters.performItemClick(null, 0, 0);
        SelectCategoryActivity category = (SelectCategoryActivity) Host.startNext();
        ListView categories = category.findViewById(R.id.category_list);
        categories.performItemClick(null, 3, 3);
        category.findViewById(R.id.apply_category_button).performClick();
        assertTrue(category.isFinishing());
        filters.performItemClick(null, 1, 1);
        SelectTopicActivity topic = (SelectTopicActivity) Host.startNext();
        ListView topics = topic.findViewById(R.id.topics_list);
        // Topics come from the server, so the test waits for the adapter. Position 4 gives topic
        // id 4 because position 0 is "not selected".
        assertTrue(Host.waitUntil(() -> topics.getAdapter() != null, 5000));
        topics.performItemClick(null, 4, 4); // "not selected" first, then the server's topics
        topic.findViewById(R.id.apply_topic_button).performClick();
        assertEquals(3, FilterHelper.getCategoryID(main));
        assertEquals(4, FilterHelper.getTopicID(main));
        // Resuming makes the filter screen show the chosen names, the topic name needing a server
        // reply.
        filterScreen.pause().resume(); // back on the filter: the topic's name comes from the server
        assertTrue(Host.waitUntil(() -> Host.visibleTexts(filter).contains("Art"), 5000));
        assertTrue(Host.visibleTexts(filter).contains("Impressions"));
        filter.findViewById(R.id.apply_filter).performClick();
        assertTrue(filter.isFinishing());

        // The next load (clearing the search) sends the filter: one excursion is left.
        search.setQuery("", false);
        // Clearing the query without submitting still reloads, and that load applies the stored
        // filter, leaving one excursion.
        assertEquals("Tretyakov Gallery highlights", shown(1).get(0));

        // "Find a guide" opens Find guide.
        main.findViewById(R.id.find_nearest).performClick();
        // Idling lets the fragment swap to FindGuideFragment finish.
        Host.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof FindGuideFragment);
    }

    @Test
    public void leavingTheSearchWhileItLoadsIsHarmless() {
        Host.signIn("89163456789");
        openSearch();
        shown(8);
        ((SearchView) main.findViewById(R.id.searchView)).setQuery("park", true);
        // Another drawer screen replaces the search before its answer is handled.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_sales));
        // Runs the swap at once, so the search fragment is detached while its "park" request is
        // still pending.
        main.getSupportFragmentManager().executePendingTransactions();
        assertFalse(fragment.isAdded());
        // Settling lets the pending reply arrive after detachment; the test passes if nothing
        // fails and the sales screen stays.
        Host.settle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof SalesFragment);
    }

    @Test
    public void emptyResultShowsTheHintAndSignedOutShowsTheNotAuthorisedDialog() {
        Host.signIn("89163456789");
        openSearch();
        shown(8);
        SearchView search = main.findViewById(R.id.searchView);
        search.setQuery("no such walk", true);
        // An unmatched key yields zero rows and a visible hint; clearing restores eight rows and
        // sets the hint to GONE.
        shown(0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.not_found_hint).getVisibility());
        search.setQuery("", false);
        shown(8);
        assertEquals(View.GONE, main.findViewById(R.id.not_found_hint).getVisibility());

        // Signed out: a row still opens the excursion, whose like, invite and order buttons
        // ask to sign in; a new search asks too.
        SP.logOut(main);
        // After signing out, a row built by the adapter and clicked directly still opens the
        // excursion page.
        list.getAdapter().getView(0, null, list).performClick();
        ExcursionActivity excursion = (ExcursionActivity) Host.startNext();
        assertNotNull(excursion);
        String title = excursion.getString(R.string.not_auth_alert_title);
        // Waits until the page shows the first row's name, so the buttons act on loaded data.
        assertTrue(Host.waitUntil(() -> Host.visibleTexts(excursion).contains(rows().get(0).getName()), 5000));
        // Each of like, invite and order shows the not-signed-in title. The dialog is dismissed so
        // the next check sees a new one.
        for (int id : new int[] {R.id.favorite_button, R.id.invite_button, R.id.order_button}) {
            excursion.findViewById(id).performClick();
            Host.idle();
            assertTrue(Host.visibleTexts(excursion).contains(title));
            ShadowDialog.getLatestDialog().dismiss();
        }
        // While signed out, a new search also shows that title on the main screen.
        search.setQuery("park", true);
        Host.idle();
        assertTrue(Host.visibleTexts(main).contains(title));
    }
}
