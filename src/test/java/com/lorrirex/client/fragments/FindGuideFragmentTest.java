/*
 * Tests that drive the find-guide fragment inside a launched main activity, checking both its
 * views and the orders the backend holds for a phone, which are read back through Host.control.
 * Each test starts from a prepared device (setUp). Each then calls open, which fills the shared
 * main and fragment fields and blocks until the map holds four guide markers. A details or date
 * screen started for a result is fetched with startNext, and its result is passed back to its
 * caller with deliver. The order checks compare a phone's free-order count before and after an
 * action, then read the request of the last order in the list.
 */
package com.lorrirex.client.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrirex.client.R;
import com.lorrirex.client.activities.MainActivity;
import com.lorrirex.client.activities.date.SelectDateActivity;
import com.lorrirex.client.activities.findguide.FindGuideDetailsActivity;
import com.lorrirex.client.dto.findguide.GuideLocation;
import com.lorrirex.client.utils.SP;
import com.lorrirex.host.Host;
import com.lorrirex.host.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

/** J4 and J5: find a guide now, or at a chosen time and place, against the backend stand-in. */
@RunWith(HostRunner.class)
public class FindGuideFragmentTest {

    /**
     * Set by open and read by every helper; null until open has run in the current test.
     */
    private MainActivity main;
    private FindGuideFragment fragment;

    @Before
    public void setUp() {
        Host.prepareDevice();
        // Marks the app as launched before, so the launch in open starts from the main screen
        // rather than any first-launch flow.
        SP.setNotFirstLaunch(Host.app());
    }

    /** The app as a signed-in (or signed-out, for null) onboarded user opens it: Find guide first. */
    private void open(String phone) {
        // A null phone skips sign-in and gives the signed-out session that the last test needs.
        if (phone != null) {
            Host.signIn(phone);
        }
        main = (MainActivity) Host.launch();
        // Casts whatever sits in R.id.main_fragment, so the test fails with a ClassCastException
        // if the app opens on another screen first.
        fragment = (FindGuideFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        // Polls for up to 8000 ms; later code relies on googleMap being set and on there being
        // exactly four guide markers, for example at index 0.
        assertTrue(Host.waitUntil(() -> fragment.googleMap != null && guideMarkers().size() == 4, 8000));
    }

    private List<Marker> guideMarkers() {
        // Keeps only markers tagged with a GuideLocation, so no other marker on the map is
        // counted.
        return fragment.googleMap.getMarkers().stream().filter(m -> m.getTag() instanceof GuideLocation)
                .collect(Collectors.toList());
    }

    private View view(int id) {
        return fragment.requireView().findViewById(id);
    }

    /**
     * True only when the progress layout is visible and the search layout is gone;
     * searchLayoutShown needs the reverse, so in a mixed state both return false.
     */
    private boolean searching() {
        return view(R.id.guideConfirmationProgressLayout).getVisibility() == View.VISIBLE
                && view(R.id.findGuideLayout).getVisibility() == View.GONE;
    }

    private boolean searchLayoutShown() {
        return view(R.id.findGuideLayout).getVisibility() == View.VISIBLE
                && view(R.id.guideConfirmationProgressLayout).getVisibility() == View.GONE;
    }

    private static JsonArray freeOrders(String phone) {
        // Parses the control response as a JSON array; the tests use its size as a count and treat
        // its last element as the order just placed.
        return new JsonParser().parse(Host.control("free-excursions?phone=" + phone)).getAsJsonArray();
    }

    /** The activity the app asked for, started; checks its type. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T startNext(Class<T> type) {
        Activity next = Host.startNext();
        assertNotNull(next);
        // Comparing the exact class makes the unchecked cast below match the requested type.
        assertEquals(type, next.getClass());
        return (T) next;
    }

    /** Hands a finished activity's result to the activity that started it for a result. */
    private static void deliver(Activity caller, Activity finished) {
        // The finished activity must already have called finish; its result code and intent come
        // from its shadow, and idle then runs the work the caller posted in response.
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        Host.idle();
    }

    /** Picks a duration in the dialog the duration row opens: hours and the 5-minute index. */
    private static void chooseDuration(FindGuideDetailsActivity details, int hours, int fiveMinutes) {
        details.findViewById(R.id.durationContainer).performClick();
        Host.idle();
        // The duration dialog is found by its fragment tag, so it must have been shown by the
        // click and idle above.
        View dialog = ((DialogFragment) details.getSupportFragmentManager()
                .findFragmentByTag("SelectDurationDialogFragment")).requireView();
        ((NumberPicker) dialog.findViewById(R.id.hourPicker)).setValue(hours);
        ((NumberPicker) dialog.findViewById(R.id.minutePicker)).setValue(fiveMinutes);
        // The minute picker holds an index in five-minute steps, so the total is hours*60 +
        // fiveMinutes*5; for example, 2 and 3 give 120 + 15 = 135.
        dialog.findViewById(R.id.doneButton).performClick();
        Host.idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void ordersAGuideNowAndCancels() {
        String phone = "89163456789";
        open(phone);
        // The four seeded guide locations as markers, the user's own position once located.
        for (Marker marker : guideMarkers()) {
            // Each guide marker must sit at its own location's latitude, to within 1e-9.
            assertEquals(((GuideLocation) marker.getTag()).getLatitude(), marker.getPosition().latitude, 1e-9);
        }
        // The marker titled with R.string.you appears only after the device location arrives, so
        // the test waits for it before checking the camera.
        assertTrue(Host.waitUntil(() -> fragment.googleMap.getMarkers().stream()
                .anyMatch(m -> main.getString(R.string.you).equals(m.getTitle())), 5000));
        assertEquals(Host.LATITUDE, fragment.googleMap.getCameraPosition().target.latitude, 1e-6);

        // The guide-language item opens the picker; a choice sets the item's icon and closes it.
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The toolbar menu is filled after launch, so the test waits for the language item to
        // exist.
        assertTrue(Host.waitUntil(() -> toolbar.getMenu().findItem(R.id.currentGuideLanguage) != null, 5000));
        Drawable icon = toolbar.getMenu().findItem(R.id.currentGuideLanguage).getIcon();
        View container = view(R.id.containerSelectLanguage);
        assertTrue(Host.waitUntil(() -> {
            // Performs the click again on each poll until the container shows, so an early click
            // that opens nothing does not fail the test.
            toolbar.getMenu().performIdentifierAction(R.id.currentGuideLanguage, 0);
            return container.getVisibility() == View.VISIBLE;
        }, 5000));
        assertTrue(Host.waitUntil(() -> container.findViewById(R.id.languageRecyclerView) != null
                && ((RecyclerView) container.findViewById(R.id.languageRecyclerView)).getChildCount() > 2, 5000));
        ((RecyclerView) container.findViewById(R.id.languageRecyclerView)).getChildAt(2).performClick();
        assertEquals(View.GONE, container.getVisibility());
        // The icon object must differ from the one read before the choice; the new icon may arrive
        // after a delay, so the test polls for it.
        assertTrue(Host.waitUntil(() -> toolbar.getMenu().findItem(R.id.currentGuideLanguage).getIcon() != icon, 5000));

        // Ordering now: the progress layout, cancel clickable once the order id is back.
        int before = freeOrders(phone).size();
        // Time in whole seconds, because startDate is compared in seconds with a tolerance of 5.
        long now = System.currentTimeMillis() / 1000;
        view(R.id.findGuideButton).performClick();
        assertTrue(searching());
        // The wait covers the round trip to the server; until the order returns, the cancel button
        // is not clickable.
        assertTrue(Host.waitUntil(() -> view(R.id.cancelSearchButton).isClickable(), 5000));
        JsonArray held = freeOrders(phone);
        assertEquals(before + 1, held.size());
        JsonObject request = held.get(held.size() - 1).getAsJsonObject().getAsJsonObject("request");
        assertEquals(now, request.get("startDate").getAsLong(), 5);
        assertEquals(Host.LATITUDE, request.get("touristLatitude").getAsDouble(), 1e-6);
        assertEquals(Host.LONGITUDE, request.get("touristLongitude").getAsDouble(), 1e-6);
        // An order placed for now carries no duration key at all.
        assertNull(request.get("duration"));

        view(R.id.cancelSearchButton).performClick();
        assertTrue(Host.waitUntil(this::searchLayoutShown, 5000));
        // Cancelling takes the order off the free list, so the count drops back to its value
        // before the order.
        assertEquals(before, freeOrders(phone).size());
    }

    @Test
    public void ordersAGuideAtAChosenDateDurationAndPlace() {
        // Each test uses a different phone, so each test's free-order counts are its own.
        String phone = "89164567890";
        open(phone);
        view(R.id.calendarButton).performClick();
        FindGuideDetailsActivity details = startNext(FindGuideDetailsActivity.class);

        // The date is asked at once: the third day of the strip (today through a week ahead), 15:40.
        SelectDateActivity date = startNext(SelectDateActivity.class);
        // The day strip is the first child of the first child of calendarView; it has eight
        // children, today plus the seven days after it.
        ViewGroup days = (ViewGroup) ((ViewGroup) ((ViewGroup) date.findViewById(R.id.calendarView)).getChildAt(0)).getChildAt(0);
        assertEquals(8, days.getChildCount());
        // Index 2 is two days ahead, which matches chosen.add(DAY_OF_MONTH, 2) below.
        days.getChildAt(2).performClick();
        TimePicker time = date.findViewById(R.id.timePicker);
        time.setHour(15);
        time.setMinute(40);
        date.findViewById(R.id.confirmButton).performClick();
        // The date screen was started by the details screen, so its result goes there, not to
        // main.
        deliver(details, date);
        // Built after the pick, with seconds and milliseconds left as they are, which is why
        // startDate is later compared with a tolerance of 120 s.
        Calendar chosen = Calendar.getInstance();
        chosen.add(Calendar.DAY_OF_MONTH, 2);
        chosen.set(Calendar.HOUR_OF_DAY, 15);
        chosen.set(Calendar.MINUTE, 40);
        // The expected text is the day of the month, a space, one or more characters (the month),
        // then ", 15:40".
        assertTrue(text(details, R.id.dateTimeCurrentValue).matches(chosen.get(Calendar.DAY_OF_MONTH) + " .+, 15:40"));
        assertEquals(View.VISIBLE, details.findViewById(R.id.dateTimeCancel).getVisibility());

        // Duration: 2 h and minute index 3 (15 min).
        chooseDuration(details, 2, 3);
        // 2*60 + 3*5 = 135 minutes.
        assertEquals("135 " + details.getString(R.string.minutes), text(details, R.id.durationCurrentValue));

        // The meeting place through the place picker.
        details.findViewById(R.id.startLocationContainer).performClick();
        // Only the intent is captured; the picked place is returned straight away through
        // receiveResult with a result built by PlacePicker.
        Intent pick = shadowOf(details).getNextStartedActivity();
        assertEquals(PlacePicker.ACTION_PICK_PLACE, pick.getAction());
        shadowOf(details).receiveResult(pick, Activity.RESULT_OK,
                PlacePicker.newResultIntent(new Place("Bolshoi Theatre", new LatLng(55.7601, 37.6186))));
        assertEquals("Bolshoi Theatre", text(details, R.id.startLocationCurrentValue));

        // "Find" returns them, and the fragment orders with them.
        int before = freeOrders(phone).size();
        details.findViewById(R.id.findExcursionButton).performClick();
        // The details screen was started by main, so its result reaches main and, through it, the
        // fragment, which places the order.
        deliver(main, details);
        assertTrue(searching());
        assertTrue(Host.waitUntil(() -> freeOrders(phone).size() == before + 1, 5000));
        JsonArray held = freeOrders(phone);
        JsonObject request = held.get(held.size() - 1).getAsJsonObject().getAsJsonObject("request");
        // The two times can differ by up to 120 s, because seconds were not cleared in chosen.
        assertEquals(chosen.getTimeInMillis() / 1000, request.get("startDate").getAsLong(), 120);
        assertEquals(135, request.get("duration").getAsInt());
        assertEquals("Bolshoi Theatre", request.get("meetingPlace").getAsString());
        assertEquals(55.7601, request.get("meetingPlaceLatitude").getAsDouble(), 1e-6);
        assertEquals(37.6186, request.get("meetingPlaceLongitude").getAsDouble(), 1e-6);
        // The tourist position is still the device location; only the meeting place comes from the
        // picker.
        assertEquals(Host.LATITUDE, request.get("touristLatitude").getAsDouble(), 1e-6);
    }

    @Test
    public void aMarkerOpensDetailsWithItsPlaceWhoseFiltersClear() {
        String phone = "89162345678";
        open(phone);
        Marker marker = guideMarkers().get(0);
        GuideLocation location = (GuideLocation) marker.getTag();
        // Asserts that the click on the first guide marker was handled.
        assertTrue(fragment.googleMap.clickMarker(marker));
        Host.idle();
        // The dialog fragment is found by a tag equal to its class name.
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(StartLocationDialogFragment.class.getName());
        assertEquals(location.getAddress(), ((TextView) dialog.requireView().findViewById(R.id.locationTextView)).getText().toString());
        assertEquals(location.getAltName(), ((TextView) dialog.requireView().findViewById(R.id.locationNameTextView)).getText().toString());
        dialog.requireView().findViewById(R.id.nextButton).performClick();
        FindGuideDetailsActivity details = startNext(FindGuideDetailsActivity.class);
        // Exactly one activity was started, the details screen, and no date screen followed it.
        assertNull(Host.startNext());
        assertEquals(location.getAddress(), text(details, R.id.startLocationCurrentValue));

        // A row clears alone; the clear-filters item clears them all.
        details.findViewById(R.id.startLocationCancel).performClick();
        // Clearing the start location empties the row and brings back its next arrow.
        assertEquals("", text(details, R.id.startLocationCurrentValue));
        assertEquals(View.VISIBLE, details.findViewById(R.id.startLocationNextImage).getVisibility());
        // 1*60 + 6*5 = 90 minutes.
        chooseDuration(details, 1, 6);
        assertEquals("90 " + details.getString(R.string.minutes), text(details, R.id.durationCurrentValue));
        Menu menu = shadowOf(details).getOptionsMenu();
        // The clear-filters item is visible while at least one filter is set, here the duration.
        assertTrue(menu.findItem(R.id.menu_item_delete_filters).isVisible());
        menu.performIdentifierAction(R.id.menu_item_delete_filters, 0);
        // Clearing needs confirmation through the positive button of the latest alert dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(menu.findItem(R.id.menu_item_delete_filters).isVisible());
        assertEquals("", text(details, R.id.durationCurrentValue));
        // The duration's cancel icon becomes INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, details.findViewById(R.id.durationCancel).getVisibility());

        // Nothing chosen: the order goes out for now, with no duration or meeting place.
        int before = freeOrders(phone).size();
        long now = System.currentTimeMillis() / 1000;
        details.findViewById(R.id.findExcursionButton).performClick();
        deliver(main, details);
        assertTrue(Host.waitUntil(() -> freeOrders(phone).size() == before + 1, 5000));
        JsonArray held = freeOrders(phone);
        JsonObject request = held.get(held.size() - 1).getAsJsonObject().getAsJsonObject("request");
        assertEquals(now, request.get("startDate").getAsLong(), 5);
        assertNull(request.get("duration"));
        assertNull(request.get("meetingPlace"));
    }

    @Test
    public void signedOutAndFailedOrdersStayOnSearch() {
        open(null);
        // Both buttons are checked the same way: each must show the not-authorised dialog, leave
        // the search layout in place and start no activity.
        for (int button : new int[] {R.id.findGuideButton, R.id.calendarButton}) {
            view(button).performClick();
            Host.idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertTrue(Host.visibleTexts(main).contains(main.getString(R.string.not_auth_alert_title)));
            dialog.dismiss();
            assertTrue(searchLayoutShown());
            assertNull(Host.startNext());
        }

        // An access token that expired after the start, with no refresh token: the 401 stands.
        String phone = "89161234567";
        open(phone);
        // Expires the current access token on the server after sign-in.
        Host.control("expire?token=" + SP.getAccessToken(main));
        // An empty refresh token leaves the client unable to renew, so the 401 reaches the order.
        SP.setRefreshToken(main, "");
        int before = freeOrders(phone).size();
        view(R.id.findGuideButton).performClick();
        assertTrue(searching());
        // No order id has come back, so cancel stays unclickable during the failed search.
        assertFalse(view(R.id.cancelSearchButton).isClickable());
        assertTrue(Host.waitUntil(() -> "Something went wrong.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(searchLayoutShown());
        // The failed request leaves the server's free orders unchanged.
        assertEquals(before, freeOrders(phone).size());
    }
}
