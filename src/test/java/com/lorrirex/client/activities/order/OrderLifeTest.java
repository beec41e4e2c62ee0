/*
 * Plays an order through its statuses. Each test signs in as PHONE, creates orders through the
 * app's own ApiService calls (prepare, then startSearch), and moves them on the host with
 * "order/..." control steps or forced statuses. It then opens the matching screen from My
 * excursions in the drawer and checks both what the screen shows and what the host holds for the
 * order. Every screen returned by next is kept in opened so that tearDown can pause it and stop
 * its timer. Waiting goes through Host.waitUntil, Host.settle and Host.idle, and nextCheck moves
 * the main looper clock 5 s on to run the search screen's polling.
 */
package com.lorrirex.client.activities.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.cocosw.bottomsheet.BottomSheet;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrirex.client.R;
import com.lorrirex.client.activities.MainActivity;
import com.lorrirex.client.activities.excursion.ExcursionActivity;
import com.lorrirex.client.activities.invites.InvitedActivity;
import com.lorrirex.client.helpers.StatusHelper;
import com.lorrirex.client.rest.ApiClient;
import com.lorrirex.client.rest.ApiService;
import com.lorrirex.client.utils.SP;
import com.lorrirex.host.Host;
import com.lorrirex.host.HostRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J8-J11: an order's life, from guide search to rating, with the guide's side played through the stand-in. */
@RunWith(HostRunner.class)
public class OrderLifeTest {

    /**
     * Phone of the signed-in user; held looks orders up in the host's list for this phone.
     */
    private static final String PHONE = "89164567890";
    /**
     * MainActivity launched in setUp; the drawer and the My excursions list are driven through it.
     */
    private MainActivity main;
    /**
     * Every activity handed out by next, so that tearDown can pause it.
     */
    private final List<Activity> opened = new ArrayList<>();

    @Before
    public void setUp() {
        Host.prepareDevice();
        // The first-launch flag and the sign-in come before the launch, so that Host.launch lands
        // on MainActivity, which the cast relies on.
        SP.setNotFirstLaunch(Host.app());
        Host.signIn(PHONE);
        main = (MainActivity) Host.launch();
    }

    /**
     * The per-second timers of the current-order screens stop on pause, as when the user leaves,
     * once the answers that start them have arrived.
     */
    @After
    public void tearDown() {
        Host.settle();
        // Pauses each opened screen through the instrumentation, the same pause Android sends when
        // the user leaves.
        for (Activity a : opened) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        }
    }

    /** An order of the user made through the app's own calls, searching (1), then the guide's steps. */
    private int order(int excursionID, String... steps) throws IOException {
        long start = System.currentTimeMillis();
        // Default plan: starts now and lasts 5_400_000 ms, which is 90 minutes.
        return order(start, start + 5_400_000L, excursionID, steps);
    }

    /** The same, planned from start to end (ms). */
    private int order(long start, long end, int excursionID, String... steps) throws IOException {
        String token = SP.getAccessToken(main);
        ApiService api = ApiClient.getApiService();
        // prepare creates the order and returns its id; startSearch asks for a guide over the
        // given window at the Host location and must report success before any step is applied.
        int id = api.prepare(token, excursionID, false).execute().body().getOrderID();
        assertTrue(api.startSearch(token, id, start, end, 0, 0, "", Host.LATITUDE, Host.LONGITUDE)
                .execute().body().isSuccessful());
        for (String step : steps) {
            // Each step becomes a control call with the order id appended: "accept?guideID=1" gets
            // "&orderID=", while a bare step such as "start" gets "?orderID=", e.g.
            // "order/start?orderID=12".
            Host.control("order/" + step + (step.contains("?") ? "&" : "?") + "orderID=" + id);
        }
        return id;
    }

    private static JsonObject held(int id) {
        // Scans the host's orders for PHONE; an id not among them fails the test with an
        // AssertionError.
        for (JsonElement o : new JsonParser().parse(Host.control("orders?phone=" + PHONE)).getAsJsonArray()) {
            if (o.getAsJsonObject().get("id").getAsInt() == id) {
                return o.getAsJsonObject();
            }
        }
        throw new AssertionError("no order " + id);
    }

    private static String invites(int id) {
        // Joins every invite of the order as JSON, each followed by a comma, so callers can match
        // substrings such as "\"toUserID\":1," and count invites by splitting on toUserID: n
        // invites give n + 1 pieces.
        StringBuilder held = new StringBuilder();
        for (JsonElement i : new JsonParser().parse(Host.control("invites")).getAsJsonArray()) {
            if (i.getAsJsonObject().get("orderID").getAsInt() == id) {
                held.append(i).append(',');
            }
        }
        return held.toString();
    }

    private static void setStatus(int id, int status) {
        // Forces the order into a status on the host without the guide's steps; -1 makes the
        // search screen's next check show its error text.
        Host.control("order/status?orderID=" + id + "&status=" + status);
    }

    /** My excursions, opened from the drawer, and the row of that order once it shows the status. */
    private View myExcursionsRow(int id, int status) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Opens My excursions through the drawer handler itself, then builds the expected row: the
        // name formatted for this id with an empty suffix, and the label StatusHelper gives for
        // the status.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_my_excursions));
        String name = main.getString(R.string.formatted_name_your_excursion, id, "");
        String label = StatusHelper.getStatus(main, status);
        // One-slot array, so the lambda can hand the matching row back.
        View[] row = new View[1];
        assertTrue(Host.waitUntil(() -> {
            RecyclerView list = main.findViewById(R.id.excursions_list);
            // A row has a view holder only once it is laid out, so each position is scrolled to
            // and the list laid out before its holder is read; the list may still be null before
            // the screen is attached, and the search repeats for up to 8 s until a row matches
            // both name and status.
            for (int i = 0; list != null && i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                layout(list);
                RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
                if (h != null && text(h.itemView, R.id.name_label).startsWith(name)
                        && text(h.itemView, R.id.who_invite_label).equals(label)) {
                    row[0] = h.itemView;
                    return true;
                }
            }
            return false;
        }, 8000));
        return row[0];
    }

    private static void layout(View v) {
        // Gives the view a fixed exact size of 1080×1920 and lays it out, so the RecyclerView
        // places children for the position just scrolled to.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    /** Taps the row of the order in My excursions and returns the screen the app starts for it. */
    private <T extends Activity> T openFromMyExcursions(int id, int status, Class<T> type) {
        myExcursionsRow(id, status).performClick();
        return next(type);
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T next(Class<T> type) {
        // Waits up to 5 s for the app to ask for a screen, then starts it; a missing screen or one
        // of another class fails the test.
        Host.waitUntil(() -> shadowOf(Host.app()).peekNextStartedActivity() != null, 5000);
        Activity a = Host.startNext();
        assertNotNull("nothing started, expected " + type.getSimpleName(), a);
        assertEquals(type, a.getClass());
        opened.add(a);
        return (T) a;
    }

    private static void assertNextIs(Class<? extends Activity> type) {
        // Checks only the requested intent, which Robolectric takes off its queue; the activity
        // itself is not started.
        assertEquals(type.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
    }

    private static void awaitText(Activity a, int id, String expected) {
        // Polls up to 5 s; the expected text doubles as the failure message.
        assertTrue(expected, Host.waitUntil(() -> expected.equals(text(a, id)), 5000));
    }

    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** The guide-search screen's next status check, 5 s on. */
    private static void nextCheck() {
        // Moving the main looper's clock 5 s forward runs the screen's delayed status check once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** The user leaves the screen and comes back: Android's pause, then its resume, fragments included. */
    private static void leaveAndReturn(Activity a) throws Exception {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        Host.idle();
        // performResume is not public, so it is reached by reflection with the boolean and String
        // it takes; if that signature changes, getDeclaredMethod throws NoSuchMethodException.
        Method resume = Activity.class.getDeclaredMethod("performResume", boolean.class, String.class);
        resume.setAccessible(true);
        resume.invoke(a, false, "resume");
    }

    /** The user leaves the screen and comes back; its timer goes on. */
    private static void assertTimerGoesOnAfterAPause(Activity a, TextView timer) throws Exception {
        leaveAndReturn(a);
        // Reads the timer right after the resume and waits for a different value, which only comes
        // if the timer ticks again after the pause.
        String resumed = timer.getText().toString();
        assertTrue(Host.waitUntil(() -> !timer.getText().toString().equals(resumed), 5000));
    }

    private static Dialog dialog() {
        // Idles first so that a dialog just requested is shown, then returns the newest dialog
        // Robolectric recorded.
        Host.idle();
        return ShadowDialog.getLatestDialog();
    }

    // region J8 guide search

    @Test
    public void anOfferedTimeIsAcceptedAndTheStartedOrderOpensAsCurrent() throws IOException {
        // A fresh order, still searching (status 1); its screen shows the excursion name and the
        // searching status.
        int id = order(1);
        SearchGuideActivity search = openFromMyExcursions(id, 1, SearchGuideActivity.class);
        awaitText(search, R.id.order_name_label, "Red Square and the Kremlin walls");
        awaitText(search, R.id.search_status_label, search.getString(R.string.guide_search));

        // Offers a start one hour (3_600_000 ms) ahead; after the next status check the offer list
        // holds exactly that guide's offer.
        long time = System.currentTimeMillis() + 3_600_000L;
        Host.control("order/offer?orderID=" + id + "&guideID=1&time=" + time);
        nextCheck();
        AdapterView<?> offers = search.findViewById(R.id.offers_list);
        assertTrue(Host.waitUntil(() -> offers.getCount() == 1, 5000));
        assertTrue(String.valueOf(offers.getItemAtPosition(0)).contains("Ivan Sokolov"));
        assertEquals(search.getString(R.string.search_guide_choose_offer_hint), text(search, R.id.search_hint_label));

        // Choosing the offer accepts it: the screen shows the guide's name and phone, and the host
        // records status 2, guide 1 and the offered time as startDate.
        shadowOf(offers).performItemClick(0);
        awaitText(search, R.id.guide_name_label, "Ivan Sokolov");
        assertEquals(search.getString(R.string.accepted), text(search, R.id.search_status_label));
        assertEquals("89031112233", text(search, R.id.guide_phone_label));
        JsonObject o = held(id);
        assertEquals(2, o.get("status").getAsInt());
        assertEquals(1, o.get("guideID").getAsInt());
        assertEquals(time, o.get("startDate").getAsLong());

        // A friend invited to the order is listed; unchecked and updated, the invite is dropped.
        Host.control("invite?fromPhone=" + PHONE + "&toPhone=89161234567&orderID=" + id);
        search.findViewById(R.id.invited_button).performClick();
        InvitedActivity invited = next(InvitedActivity.class);
        ListView friends = invited.findViewById(R.id.list_contacts);
        assertTrue(Host.waitUntil(() -> friends.getCount() == 1, 5000));
        assertTrue(text(friends.getAdapter().getView(0, null, friends), R.id.contact_item).endsWith("Anna Petrova"));
        // The friend's invite is held with toUserID 1; unchecking that row and pressing update
        // removes it on the host.
        assertTrue(invites(id).contains("\"toUserID\":1,"));
        shadowOf(friends).performItemClick(0);
        invited.findViewById(R.id.update_invite).performClick();
        assertTrue(Host.waitUntil(() -> !invites(id).contains("\"toUserID\":1,"), 5000));

        // Once the guide starts the order, the next check closes the search screen and opens
        // CurrentOrderActivity with the same orderID.
        Host.control("order/start?orderID=" + id);
        nextCheck();
        assertTrue(Host.waitUntil(search::isFinishing, 5000));
        assertEquals(id, next(CurrentOrderActivity.class).getIntent().getIntExtra("orderID", 0));
    }

    @Test
    public void invitedFriendsUncheckedDownToTheLimitAreUpdated() throws IOException {
        int id = order(1, "accept?guideID=1");
        // Four friends are invited, one of them a newly signed-up user; unchecking the first row
        // leaves three invites, so the split gives 4 pieces, and user 1 is the one gone.
        Host.signUp("89990000081");
        for (String friend : new String[] {"89161234567", "89162345678", "89163456789", "89990000081"}) {
            Host.control("invite?fromPhone=" + PHONE + "&toPhone=" + friend + "&orderID=" + id);
        }
        SearchGuideActivity search = openFromMyExcursions(id, 2, SearchGuideActivity.class);
        awaitText(search, R.id.guide_name_label, "Ivan Sokolov");
        search.findViewById(R.id.invited_button).performClick();
        InvitedActivity invited = next(InvitedActivity.class);
        ListView friends = invited.findViewById(R.id.list_contacts);
        assertTrue(Host.waitUntil(() -> friends.getCount() == 4, 5000));
        shadowOf(friends).performItemClick(0);
        invited.findViewById(R.id.update_invite).performClick();
        assertTrue(Host.waitUntil(() -> invites(id).split("toUserID").length == 4, 5000));
        assertFalse(invites(id).contains("\"toUserID\":1,"));
    }

    @Test
    public void aRefusalCancelsTheOrderWithItsReasonAndEndsOnTheCancelScreen() throws IOException {
        // Starts an hour ahead and lasts 5_400_000 ms, which is the "01:30" the cancel screen
        // later shows.
        long start = System.currentTimeMillis() + 3_600_000L;
        int id = order(start, start + 5_400_000L, 2, "accept?guideID=2");
        SearchGuideActivity search = openFromMyExcursions(id, 2, SearchGuideActivity.class);
        awaitText(search, R.id.guide_name_label, "Maria Volkova");
        search.findViewById(R.id.refuse_button).performClick();
        RefuseExcursionActivity refuse = next(RefuseExcursionActivity.class);
        assertEquals("Maria Volkova", refuse.getIntent().getStringExtra("guideName"));

        // No reason chosen: a dialog, nothing sent.
        refuse.findViewById(R.id.refuse_button).performClick();
        dialog();
        assertTrue(Host.visibleTexts(refuse).contains(refuse.getString(R.string.reason_not_selected)));
        assertEquals(2, held(id).get("status").getAsInt());

        // Picking the second reason fills the comment with that reason's text; sending then sets
        // status 10 and stores the same text as the reason.
        shadowOf((AdapterView<?>) refuse.findViewById(R.id.reasons_list)).performItemClick(1);
        String reason = refuse.getString(R.string.reason_2);
        assertEquals(reason, ((EditText) refuse.findViewById(R.id.comment)).getText().toString());
        refuse.findViewById(R.id.refuse_button).performClick();
        assertTrue(Host.waitUntil(refuse::isFinishing, 5000));
        JsonObject o = held(id);
        assertEquals(10, o.get("status").getAsInt());
        assertEquals(reason, o.get("reason").getAsString());

        CancelOrderActivity cancel = next(CancelOrderActivity.class);
        assertEquals("Zaryadye Park and the floating bridge", text(cancel, R.id.name_body));
        assertEquals("Maria Volkova", text(cancel, R.id.guide_name_body));
        assertEquals("89032223344", text(cancel, R.id.guide_phone_body));
        assertEquals("01:30", text(cancel, R.id.excursion_time_body));
        // The button closes the cancel screen and asks for MainActivity.
        cancel.findViewById(R.id.to_orders_button).performClick();
        assertTrue(cancel.isFinishing());
        assertNextIs(MainActivity.class);
    }

    /** No guide found (9), declined by the tourist (10) and a status check that fails. */
    @Test
    public void guideSearchShowsNotFoundDeclinedAndAFailedCheck() throws IOException {
        // An order moved straight to not found (status 9): the screen shows it, gives the matching
        // hint and hides the refuse button.
        int notFound = order(3, "not-found");
        SearchGuideActivity search = openFromMyExcursions(notFound, 9, SearchGuideActivity.class);
        awaitText(search, R.id.search_status_label, search.getString(R.string.guide_not_found));
        assertEquals(search.getString(R.string.search_guide_not_found_hint), text(search, R.id.search_hint_label));
        assertEquals(View.GONE, search.findViewById(R.id.refuse_button).getVisibility());

        int id = order(4);
        SearchGuideActivity other = openFromMyExcursions(id, 1, SearchGuideActivity.class);
        awaitText(other, R.id.search_status_label, other.getString(R.string.guide_search));
        // Status -1 makes the next check show the error text.
        setStatus(id, -1);
        nextCheck();
        awaitText(other, R.id.search_status_label, other.getString(R.string.order_status_error));
        // The checks stop while the screen is paused, and go on when it is resumed.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(other);
        // While the screen is paused, the change to 10 and a full check period go by without
        // updating the label; only after resume does it show the declined status.
        setStatus(id, 10);
        nextCheck();
        Host.settle();
        assertEquals(other.getString(R.string.order_status_error), text(other, R.id.search_status_label));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(other);
        awaitText(other, R.id.search_status_label, other.getString(R.string.declined_by_you));
        assertEquals(other.getString(R.string.search_guide_declined_by_you_hint), text(other, R.id.search_hint_label));
        assertEquals(View.GONE, other.findViewById(R.id.refuse_button).getVisibility());
    }

    // endregion

    // region J9 my excursions

    @Test
    public void myExcursionsShowStatusesAndRouteATapByStatus() throws IOException {
        // One order per status; routes holds the screen a tap should start, or null for status 5,
        // where no screen starts and a dialog asks the user to wait for the guide's answer.
        int[] statuses = {0, 1, 3, 4, 5, 6, 7};
        int[] ids = new int[statuses.length];
        for (int i = 0; i < statuses.length; i++) {
            ids[i] = order(1);
            setStatus(ids[i], statuses[i]);
        }
        Class<?>[] routes = {ExcursionActivity.class, SearchGuideActivity.class, CurrentOrderActivity.class,
                EndOrderActivity.class, null, CurrentAdditionalTimeActivity.class, EndOrderActivity.class};
        for (int i = 0; i < statuses.length; i++) {
            myExcursionsRow(ids[i], statuses[i]).performClick();
            // Reads and consumes the intent the tap asked for; for status 5 nothing was asked for,
            // so it is null.
            Intent started = shadowOf(Host.app()).getNextStartedActivity();
            if (routes[i] == null) {
                assertEquals(null, started);
                dialog();
                assertTrue(Host.visibleTexts(main).contains(main.getString(R.string.wait_guide_answer)));
                continue;
            }
            assertEquals(routes[i].getName(), started.getComponent().getClassName());
            assertEquals(ids[i], started.getIntExtra("orderID", 0));
            if (routes[i] == EndOrderActivity.class) {
                // The end screen gets additionTime true only for status 4, and a price of 1500 for
                // both 4 and 7; the other screens get an id extra of 1.
                assertEquals(statuses[i] == 4, started.getBooleanExtra("additionTime", false));
                assertEquals(1500.0, started.getDoubleExtra("price", 0), 0);
            } else {
                assertEquals(1, started.getIntExtra("id", 0));
            }
        }
    }

    @Test
    public void myExcursionsFollowTheSignedInUserAndReportAFailedLoad() throws Exception {
        // Shows the first user's order, then switches to a new user with no orders; the pause and
        // resume reload the list, which must then be empty with the no-orders hint shown.
        myExcursionsRow(order(1), 1);
        Host.signUp("89990000082");
        Host.signIn("89990000082");
        leaveAndReturn(main);
        RecyclerView list = main.findViewById(R.id.excursions_list);
        assertTrue(Host.waitUntil(() -> list.getAdapter().getItemCount() == 0, 5000));
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_orders_hint).getVisibility());

        // With the new user's session expired, the next reload fails and shows the error toast.
        Host.control("expire?phone=89990000082");
        leaveAndReturn(main);
        assertTrue(Host.waitUntil(() -> main.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    // endregion

    // region J10 current order

    @Test
    public void theCurrentOrderShowsItsGuideAndTimerAndCallsOrMessagesTheGuide() throws Exception {
        // Accepted and started, the order opens as current (status 3); the guide, the description
        // and the timer prefix may take up to 8 s to arrive.
        int id = order(1, "accept?guideID=1", "start");
        CurrentOrderActivity current = openFromMyExcursions(id, 3, CurrentOrderActivity.class);
        TextView timer = current.findViewById(R.id.time_left_button);
        String prefix = current.getString(R.string.excursion_time) + ": ";
        assertTrue(Host.waitUntil(() -> text(current, R.id.guide_languages).contains("English")
                && !text(current, R.id.description).isEmpty() && timer.getText().toString().startsWith(prefix), 8000));
        assertEquals("1500", text(current, R.id.excursion_price_label));
        assertEquals("90", text(current, R.id.excursion_time_label));
        assertEquals("Red Square and the Kremlin walls", text(current, R.id.description));
        assertTrue(text(current, R.id.excursion_description_label).contains("Saint Basil's Cathedral"));
        assertEquals("Ivan Sokolov", text(current, R.id.guide_name_row));
        assertEquals(current.getString(R.string.man), text(current, R.id.guide_gender));
        assertEquals("89031112233", text(current, R.id.guide_phone));
        String first = timer.getText().toString();
        // The timer text must change within 5 s, which shows it ticks.
        assertTrue(Host.waitUntil(() -> !timer.getText().toString().equals(first), 5000));
        assertTimerGoesOnAfterAPause(current, timer);

        // Call opens the dialer with the guide's number.
        current.findViewById(R.id.phone_call_button).performClick();
        Intent dial = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:89031112233", dial.getDataString());

        current.findViewById(R.id.email_call_button).performClick();
        // Messaging opens a bottom sheet of apps; its grid is filled before it is searched, and
        // Telegram opens a tg link to the guide's username; neither choice changes the order
        // status.
        AdapterView<?> sheet = ((BottomSheet) dialog()).findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        shadowOf(sheet).populateItems();
        assertTrue(shadowOf(sheet).findIndexOfItemContainingText("WhatsApp") >= 0);
        shadowOf(sheet).performItemClick(shadowOf(sheet).findIndexOfItemContainingText("Telegram"));
        Intent telegram = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, telegram.getAction());
        assertEquals("tg://resolve?domain=ivan_walks", telegram.getDataString());
        assertEquals(3, held(id).get("status").getAsInt());
    }

    @Test
    public void anOrderWhoseTimeIsUpSaysSo() throws IOException {
        long now = System.currentTimeMillis();
        // The window ran from two hours ago to half an hour ago, so the current-order screen shows
        // the time-ended text.
        int id = order(now - 7_200_000L, now - 1_800_000L, 1, "accept?guideID=1");
        setStatus(id, 3);
        CurrentOrderActivity current = openFromMyExcursions(id, 3, CurrentOrderActivity.class);
        assertTrue(Host.waitUntil(() -> Host.visibleTexts(current).contains(current.getString(R.string.time_ended)), 5000));
    }

    // endregion

    // region J11 extra time, end and rating

    @Test
    public void extraTimeIsOrderedGivenAndEnded() throws Exception {
        // Ended after its start, the order opens on the end screen (status 4), with extra time
        // offered.
        int id = order(1, "accept?guideID=1", "start", "end");
        EndOrderActivity end = openFromMyExcursions(id, 4, EndOrderActivity.class);
        assertEquals(end.getString(R.string.excursion_ended, "Red Square and the Kremlin walls"), text(end, R.id.end_excursion_hint));
        assertEquals("1500", text(end, R.id.price_label));
        end.findViewById(R.id.additional_time_button).performClick();
        OrderAdditionalTimeActivity extra = next(OrderAdditionalTimeActivity.class);

        extra.findViewById(R.id.time_label).performClick();
        TimePickerDialog picker = (TimePickerDialog) dialog();
        // Picking 1 h 25 min shows "01 h 25 min", and ordering sends 85 minutes (60 + 25) and
        // moves the order to status 5.
        picker.updateTime(1, 25);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("01 h 25 min", text(extra, R.id.time_label));
        extra.findViewById(R.id.order_time_button).performClick();
        assertTrue(Host.waitUntil(extra::isFinishing, 5000));
        assertEquals(5, held(id).get("status").getAsInt());
        assertEquals(85, held(id).get("requestedMinutes").getAsInt());
        assertNextIs(MainActivity.class);

        // The guide agrees; the order runs in extra time until the user ends it.
        Host.control("order/extra-time?agree=true&orderID=" + id);
        // Once the guide agrees, status 6 opens the extra-time screen, whose timer uses the
        // extra-time prefix.
        CurrentAdditionalTimeActivity additional = openFromMyExcursions(id, 6, CurrentAdditionalTimeActivity.class);
        TextView timer = additional.findViewById(R.id.time_left_button);
        assertTrue(Host.waitUntil(() -> "Ivan Sokolov".equals(text(additional, R.id.guide_name_row))
                && timer.getText().toString().startsWith(additional.getString(R.string.extra_time) + ": "), 8000));
        assertEquals("1500", text(additional, R.id.excursion_price_label));
        assertTimerGoesOnAfterAPause(additional, timer);
        // Ending needs confirming in the dialog; afterwards the order has status 7 and 85
        // additional minutes, and the end screen hides the extra-time button.
        additional.findViewById(R.id.end_button).performClick();
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitUntil(additional::isFinishing, 5000));
        assertEquals(7, held(id).get("status").getAsInt());
        assertEquals(85, held(id).get("additionalMinutes").getAsInt());

        EndOrderActivity ended = next(EndOrderActivity.class);
        assertEquals(View.INVISIBLE, ended.findViewById(R.id.additional_time_button).getVisibility());
        ended.findViewById(R.id.complete_order_button).performClick();
        // Completing opens the rating screen with this order's id.
        assertEquals(id, next(RateOrderActivity.class).getIntent().getIntExtra("id", 0));
    }

    @Test
    public void anEndedOrderIsRatedAndItsDetailsShown() throws IOException {
        int id = order(1, "accept?guideID=1", "start", "end");
        EndOrderActivity end = openFromMyExcursions(id, 4, EndOrderActivity.class);
        end.findViewById(R.id.complete_order_button).performClick();
        RateOrderActivity rate = next(RateOrderActivity.class);
        // The rating screen shows the price as a double, "1500.0", while the end screen shows
        // "1500".
        assertEquals("1500.0", text(rate, R.id.price_label));

        rate.findViewById(R.id.excursion_details).performClick();
        // The details screen loads the order and shows its guide, name, ended status and 90
        // minutes.
        DetailsActivity details = next(DetailsActivity.class);
        awaitText(details, R.id.guide_name_value, "Ivan Sokolov");
        assertEquals("Red Square and the Kremlin walls", text(details, R.id.name_value));
        assertEquals(details.getString(R.string.ended), text(details, R.id.status_value));
        assertEquals("90 " + details.getString(R.string.minutes), text(details, R.id.time_value));

        // No comment: a dialog, nothing sent.
        rate.findViewById(R.id.complete_button).performClick();
        dialog();
        assertTrue(Host.visibleTexts(rate).contains(rate.getString(R.string.enter_comment)));
        assertFalse(held(id).get("ratedByUser").getAsBoolean());

        ((RatingBar) rate.findViewById(R.id.rate_excursion)).setRating(4);
        ((RatingBar) rate.findViewById(R.id.rate_guide)).setRating(5);
        ((EditText) rate.findViewById(R.id.comment)).setText("Lovely walk");
        // With both ratings and a comment set, sending stores them on the host and marks the order
        // rated.
        rate.findViewById(R.id.complete_button).performClick();
        assertTrue(Host.waitUntil(rate::isFinishing, 5000));
        JsonObject o = held(id);
        assertTrue(o.get("ratedByUser").getAsBoolean());
        assertEquals(4.0, o.get("excursionRating").getAsDouble(), 0);
        assertEquals(5.0, o.get("guideRating").getAsDouble(), 0);
        assertEquals("Lovely walk", o.get("ratingComment").getAsString());
        assertNextIs(MainActivity.class);

        // Once rated, the end screen offers no second rating.
        EndOrderActivity again = openFromMyExcursions(id, 4, EndOrderActivity.class);
        // The complete button is hidden once the order is rated.
        assertEquals(View.INVISIBLE, again.findViewById(R.id.complete_order_button).getVisibility());
    }

    // endregion
}
