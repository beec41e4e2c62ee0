/*
 * Tests four drawer screens (favorites, sales, custom order and who with me) against a test server
 * reached through Host. Server-side helpers create a fresh user for each test. They act for other
 * devices through form posts under api/ and read server state as JSON listings through
 * Host.control. App-side helpers sign in, pick a drawer item, wait for a list to reach an exact
 * item count, and drive date, time and interest pickers. Tests seed server state first, open a
 * screen, act on rows and then compare the server's state with what the screen shows.
 */
package com.lorrirex.client.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrirex.client.R;
import com.lorrirex.client.activities.MainActivity;
import com.lorrirex.client.activities.customExcursion.SelectInterestActivity;
import com.lorrirex.client.activities.excursion.ExcursionActivity;
import com.lorrirex.client.dto.Excursion;
import com.lorrirex.client.dto.WhoWithMe;
import com.lorrirex.client.utils.SP;
import com.lorrirex.host.Host;
import com.lorrirex.host.HostRunner;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/** J14-J17: the four drawer screens (favorites, sales, custom order, who with me) against the stand-in. */
@RunWith(HostRunner.class)
public class DrawerScreensTest {

    /**
     * Sender of every invite made here; its user record must exist on the server, because one test
     * reads its name from the users listing.
     */
    private static final String INVITER = "89162345678";
    /**
     * Added to the clock so two users made in the same microsecond still get different numbers.
     */
    private static int users;

    @Before
    public void setUp() {
        Host.prepareDevice();
        SP.setNotFirstLaunch(Host.app());
    }

    // --- the stand-in: a new user each (signed up as the app does), its old API, its state

    private static String post(String path, String type, String body) {
        return Host.post(path, RequestBody.create(MediaType.parse(type), body));
    }

    private static String newUser() {
        // Seven digits from microseconds plus the counter, modulo 10,000,000 and zero-padded. For
        // example, 123456789012 µs with counter 0 gives 6789012 and phone "89556789012". Numbers
        // can wrap, so a clash is unlikely but possible.
        String phone = String.format("8955%07d", (System.nanoTime() / 1000 + users++) % 10_000_000);
        Host.signUp(phone);
        return phone;
    }

    private static String token(String phone) {
        // The sign-in listing returns JSON whose accessToken the api calls pass as a form field.
        return json(Host.control("sign-in?phone=" + phone)).get("accessToken").getAsString();
    }

    /** What another screen or device of a user does through the old API. */
    private static String api(String path, String form) {
        // Sent form-encoded; callers pass already joined key=value&key=value text, which is not
        // encoded here.
        return post("api/" + path, "application/x-www-form-urlencoded", form);
    }

    private static JsonObject json(String s) {
        return new JsonParser().parse(s).getAsJsonObject();
    }

    private static JsonObject find(String listing, String key, String value) {
        // Compares each element's field as a string and returns the first match or null. Callers
        // dereference the result directly, so a missing record fails with an exception.
        for (JsonElement e : new JsonParser().parse(Host.control(listing)).getAsJsonArray()) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonArray likes(String phone) {
        return find("users", "login", phone).getAsJsonArray("likes");
    }

    private static int inviteStatus(JsonObject invite) {
        // Re-reads the invites listing each time. Tests expect 0 while pending, 1 after accepting
        // and 2 after declining.
        return find("invites", "id", invite.get("id").getAsString()).get("status").getAsInt();
    }

    // --- the app

    private static Activity open(String phone, int item) {
        // Signs in before launch, so the screen loads as that user.
        Host.signIn(phone);
        Activity a = Host.launch();
        select(a, item);
        return a;
    }

    /** The drawer item as the user taps it. */
    private static void select(Activity a, int item) {
        NavigationView nav = a.findViewById(R.id.nav_view);
        ((MainActivity) a).onNavigationItemSelected(nav.getMenu().findItem(item));
        Host.idle();
        // Clears queued starts made while opening, so later checks see only starts caused by the
        // test's taps.
        shadowOf(Host.app()).clearNextStartedActivities();
    }

    private static ListView list(Activity a, int id, int count) {
        ListView list = a.findViewById(id);
        // Waits up to 10 s until the adapter holds exactly count items; a count of 0 waits for an
        // empty list.
        assertTrue(Host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count, 10000));
        return list;
    }

    /** The row on screen, built anew by the app's adapter if the list has not laid it out yet. */
    private static View row(ListView list, int position) {
        Host.idle();
        // The child index is the position minus the first visible position. If the list has not
        // laid that row out, the adapter builds one.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return row != null ? row : list.getAdapter().getView(position, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void openedExcursion(int id) {
        Intent next = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(ExcursionActivity.class.getName(), next.getComponent().getClassName());
        // The next start must be ExcursionActivity carrying the excursion id as an int extra.
        assertEquals(id, next.getIntExtra("id", 0));
    }

    private static boolean shows(Activity a, String text) {
        return Host.waitUntil(() -> Host.visibleTexts(a).contains(text), 5000);
    }

    private static int distance(double lat, double lon) {
        Location here = new Location("a"), there = new Location("b");
        here.setLatitude(Host.LATITUDE);
        here.setLongitude(Host.LONGITUDE);
        there.setLatitude(lat);
        there.setLongitude(lon);
        // distanceTo gives float metres, truncated here to match the whole-metre labels like "734
        // m".
        return (int) here.distanceTo(there);
    }

    @Test
    public void favoritesListLikedExcursionsWithDistanceAndTheHeartUnlikes() {
        String phone = newUser();
        String token = token(phone);
        // Likes excursions 6 and 1 from another device before the screen opens.
        api("set-like", "excursionID=6&accessToken=" + token);
        api("set-like", "excursionID=1&accessToken=" + token);
        Activity a = open(phone, R.id.nav_favorites);
        assertEquals("Favorites", a.getTitle().toString());

        ListView list = list(a, R.id.excursions_list, 2);
        View first = row(list, 0);
        assertEquals("Red Square and the Kremlin walls", text(first, R.id.name_label));
        assertEquals(distance(55.7539, 37.6208) + " m", text(first, R.id.excursion_distance));
        assertEquals(distance(55.7298, 37.6012) + " m", text(row(list, 1), R.id.excursion_distance));

        // Unliking the first row leaves likes as [6], so the first row was excursion 1; the
        // remaining row then opens 6.
        first.findViewById(R.id.favorite_button).performClick();
        list(a, R.id.excursions_list, 1);
        assertEquals("[6]", likes(phone).toString());

        row(list, 0).performClick();
        openedExcursion(6);
    }

    @Test
    public void salesShowOldAndNewPricesTheHeartLikesAndFarAwayTheHint() {
        String phone = newUser();
        Activity a = open(phone, R.id.nav_sales);
        assertEquals("Sales", a.getTitle().toString());
        ListView list = list(a, R.id.excursions_list, 3);
        View first = row(list, 0);
        assertEquals("Palaces underground: metro stations tour", text(first, R.id.name_label));
        // The old price is shown bare and the sale price with the currency.
        assertEquals("1500", text(first, R.id.excursion_price_old));
        assertEquals("1100 RUB", text(first, R.id.sale_price));
        assertEquals(View.GONE, a.findViewById(R.id.no_active_sales).getVisibility());

        first.findViewById(R.id.favorite_button).performClick();
        // The heart toggles isFavorite on the adapter's item and the server's likes: [7], then []
        // after the second tap.
        assertTrue(Host.waitUntil(() -> ((Excursion) list.getAdapter().getItem(0)).isFavorite(), 5000));
        assertEquals("[7]", likes(phone).toString());
        row(list, 0).findViewById(R.id.favorite_button).performClick();
        assertTrue(Host.waitUntil(() -> !((Excursion) list.getAdapter().getItem(0)).isFavorite(), 5000));
        assertEquals("[]", likes(phone).toString());

        row(list, 0).performClick();
        openedExcursion(7);

        // Far from every sale (St Petersburg), a refresh finds none and shows the hint.
        LocationManager lm = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        // A St Petersburg fix dated a minute ahead is fed to the shadow LocationManager. onRefresh
        // then reloads the sales directly.
        Location far = new Location(LocationManager.GPS_PROVIDER);
        far.setLatitude(59.9343);
        far.setLongitude(30.3351);
        far.setTime(System.currentTimeMillis() + 60_000);
        shadowOf(lm).simulateLocation(far);
        ((SalesFragment) ((MainActivity) a).getSupportFragmentManager().findFragmentById(R.id.main_fragment)).onRefresh();
        // No sale is near, so the list empties and the hint becomes visible.
        list(a, R.id.excursions_list, 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_active_sales).getVisibility());
    }

    private static void pickDate(Activity a, Calendar day) {
        a.findViewById(R.id.meet_date_row).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, matching what DatePickerDialog.updateDate expects.
        d.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    private static void pickTime(Activity a, int row, int hour, int minute) {
        a.findViewById(row).performClick();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /**
     * Midnight local time, fromToday days away; -1 is yesterday and 2 is the day after tomorrow.
     */
    private static Calendar day(int fromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, fromToday);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** The interests picked as SelectInterestActivity gives them back (request 102). */
    private static void interests(Activity a, Integer... ids) {
        // Skips the picker's screen: the test answers its start with RESULT_OK and an integer list
        // under "result". With no ids, the list is empty.
        a.findViewById(R.id.interest_row).performClick();
        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(SelectInterestActivity.class.getName(), started.getComponent().getClassName());
        shadowOf(a).receiveResult(started, Activity.RESULT_OK,
                new Intent().putIntegerArrayListExtra("result", new ArrayList<>(Arrays.asList(ids))));
        Host.idle();
    }

    @Test
    public void customOrderWithAFutureStartAndInterestsIsSentAndReturnsToMain() {
        String phone = newUser();
        Activity a = open(phone, R.id.nav_custom_excursion);
        assertEquals("Apply order", a.getTitle().toString());

        a.findViewById(R.id.interest_row).performClick();
        Activity picker = Host.startNext();
        ListView choices = picker.findViewById(R.id.select_interest);
        // Positions 0 and 5 are shown as "Theatre, Zoo" and sent as topics [0,5].
        choices.performItemClick(row(choices, 0), 0, 0);
        choices.performItemClick(row(choices, 5), 5, 5);
        picker.findViewById(R.id.save_interest).performClick();
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are passed back to the order screen by hand, since
        // each activity here is driven separately.
        shadowOf(a).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Host.idle();
        assertEquals("Theatre, Zoo", text(a.getWindow().getDecorView(), R.id.interest_body));

        Calendar tomorrow = day(1);
        pickDate(a, tomorrow);
        pickTime(a, R.id.meet_time_row, 9, 30);
        // A duration of 1:30 makes endDate minus startDate 90 minutes.
        pickTime(a, R.id.duration_row, 1, 30);
        assertEquals("09:30", text(a.getWindow().getDecorView(), R.id.meet_time_body));
        ((EditText) a.findViewById(R.id.meet_location_body)).setText("Pushkin monument");
        ((EditText) a.findViewById(R.id.offer_body)).setText("Old courtyards");
        // A price that is no number: the app asks for a sum and sends nothing.
        ((EditText) a.findViewById(R.id.price_label)).setText("abc");
        a.findViewById(R.id.offer_button).performClick();
        // A non-numeric price shows the sum dialog. After settling, the user's order list is still
        // empty, so nothing was sent.
        assertTrue(shows(a, "Нет суммы"));
        Host.settle();
        assertEquals("[]", Host.control("orders?phone=" + phone));
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) a.findViewById(R.id.price_label)).setText("2500");
        a.findViewById(R.id.offer_button).performClick();

        // A valid send ends with a start of MainActivity; the wait allows up to 10 s for the
        // reply.
        assertTrue(Host.waitUntil(() -> shadowOf(Host.app()).peekNextStartedActivity() != null, 10000));
        assertEquals(MainActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        JsonObject order = find("orders?phone=" + phone, "custom", "true");
        // Tomorrow's midnight plus (9*60+30)*60000 = 34,200,000 ms. The 999 ms tolerance allows
        // for a seconds or millisecond part.
        long start = tomorrow.getTimeInMillis() + (9 * 60 + 30) * 60_000L;
        assertEquals(start, order.get("startDate").getAsLong(), 999);
        assertEquals(90 * 60_000L, order.get("endDate").getAsLong() - order.get("startDate").getAsLong());
        assertEquals("[0,5]", order.get("topics").toString());
        assertEquals("Pushkin monument", order.get("locationName").getAsString());
        assertEquals("Old courtyards", order.get("description").getAsString());
        assertEquals(2500, order.get("price").getAsInt());
    }

    @Test
    public void customOrderCheckRefusesAPastStartAndNoInterestAndBlankRestartsMain() {
        String phone = newUser();
        Activity a = open(phone, R.id.nav_custom_excursion);
        // Each failed check shows only its own message. A past date with one interest shows the
        // past-date text; a future date with no interests shows the interest text.
        String pastDate = "Choose a date and time in the future.", noInterest = "Choose at least one interest.";

        interests(a, 1);
        pickDate(a, day(-1));
        pickTime(a, R.id.meet_time_row, 10, 0);
        a.findViewById(R.id.offer_button).performClick();
        assertTrue(shows(a, pastDate));
        assertFalse(Host.visibleTexts(a).contains(noInterest));

        interests(a);
        pickDate(a, day(2));
        a.findViewById(R.id.offer_button).performClick();
        assertTrue(shows(a, noInterest));
        assertFalse(Host.visibleTexts(a).contains(pastDate));

        // After settling, neither check sent an order or started a screen.
        Host.settle();
        assertEquals("[]", Host.control("orders?phone=" + phone));
        assertNull(shadowOf(Host.app()).getNextStartedActivity());

        a.findViewById(R.id.blank_button).performClick();
        Intent main = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The blank button restarts MainActivity with exactly NEW_TASK and CLEAR_TASK as flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
    }

    private static JsonObject invite(String from, String to, String what) {
        // Returns the created invite's JSON with its id and orderID. what is either excursionID=n
        // for a new order or orderID=n to join an existing one.
        return json(Host.control("invite?fromPhone=" + from + "&toPhone=" + to + "&" + what));
    }

    @Test
    public void whoWithMeListsInvitesOpensTheExcursionAndDeclines() {
        String phone = newUser();
        JsonObject arbat = invite(INVITER, phone, "excursionID=4");
        Activity a = open(phone, R.id.nav_who_with_me);
        assertEquals("Who with me", a.getTitle().toString());
        ListView list = list(a, R.id.invites_list, 1);
        View first = row(list, 0);
        // The row names the inviter as the server's record has it.
        assertEquals(find("users", "login", INVITER).get("name").getAsString(), text(first, R.id.who_invite_label));
        assertEquals("Evening on the Old Arbat", text(first, R.id.name_label));

        first.performClick();
        openedExcursion(4);
        // Declining empties the list and sets the invite's status to 2.
        first.findViewById(R.id.decline_button).performClick();
        list(a, R.id.invites_list, 0);
        assertEquals(2, inviteStatus(arbat));
    }

    @Test
    public void whoWithMeTwoQuickDeclinesRemoveBothInvites() {
        String phone = newUser();
        JsonObject arbat = invite(INVITER, phone, "excursionID=4"), other = invite(INVITER, phone, "excursionID=2");
        ListView list = list(open(phone, R.id.nav_who_with_me), R.id.invites_list, 2);
        View first = row(list, 0), second = row(list, 1);
        // Both taps before either reply is handled; the second once the server has taken the first.
        first.findViewById(R.id.decline_button).performClick();
        // Busy-waits up to 5 s until the server records the first decline, then taps the second
        // before the app handles the first reply.
        for (long end = System.currentTimeMillis() + 5000; inviteStatus(arbat) != 2 && System.currentTimeMillis() < end; ) Thread.yield();
        second.findViewById(R.id.decline_button).performClick();
        assertTrue(Host.waitUntil(() -> list.getAdapter().getCount() == 0, 5000));
        assertEquals(2, inviteStatus(arbat));
        assertEquals(2, inviteStatus(other));
    }

    private static void accept(ListView list, JsonObject invite) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches the row by WhoWithMe id, since row order is not assumed; it throws if no row
            // holds the invite.
            if (((WhoWithMe) list.getAdapter().getItem(i)).getId() == invite.get("id").getAsInt()) {
                row(list, i).findViewById(R.id.accept_button).performClick();
                return;
            }
        }
        throw new AssertionError("no row for invite " + invite);
    }

    @Test
    public void acceptingAnInviteDropsTheRowOrShowsTheErrorOrTheTouristLimit() {
        String phone = newUser();
        // An order whose three places are taken: three friends accepted it on their phones.
        JsonObject first = invite(INVITER, newUser(), "excursionID=7");
        // The first invite creates an order for excursion 7, and two more invitees join it. Every
        // invitee of that order then accepts from their own token, taking all three places.
        String full = "orderID=" + first.get("orderID").getAsString();
        for (int i = 0; i < 2; i++) invite(INVITER, newUser(), full);
        for (JsonElement e : new JsonParser().parse(Host.control("invites")).getAsJsonArray()) {
            JsonObject friend = e.getAsJsonObject();
            if (friend.get("orderID").getAsInt() == first.get("orderID").getAsInt()) {
                String friendPhone = find("users", "id", friend.get("toUserID").getAsString()).get("login").getAsString();
                api("invites-flow/apply-invite", full + "&accessToken=" + token(friendPhone));
            }
        }
        // Three invites for the user: one into the full order, one for excursion 2, and one for
        // excursion 8 that is declined elsewhere.
        JsonObject limited = invite(INVITER, phone, full);
        JsonObject fine = invite(INVITER, phone, "excursionID=2");
        JsonObject stale = invite(INVITER, phone, "excursionID=8");
        Activity a = open(phone, R.id.nav_who_with_me);
        ListView list = list(a, R.id.invites_list, 3);
        // Declined on the user's other phone after the list was loaded.
        api("invites-flow/decline-invite", "inviteID=" + stale.get("id").getAsString() + "&accessToken=" + token(phone));
        // The invite declined on another device after loading makes accept show an "Error" toast.
        accept(list, stale);
        assertTrue(Host.waitUntil(() -> "Error".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The full order shows "Too many tourists"; the invite stays pending and all three rows
        // remain.
        accept(list, limited);
        assertTrue(shows(a, "Too many tourists"));
        assertEquals(0, inviteStatus(limited));
        assertEquals(3, list.getAdapter().getCount());

        // A normal accept drops its row, leaving two, and sets its status to 1.
        accept(list, fine);
        list(a, R.id.invites_list, 2);
        assertEquals(1, inviteStatus(fine));
    }

    @Test
    public void signedOutEachScreenAsksToSignIn() {
        // Never signed in: each item shows the not-signed-in dialog, which is dismissed before the
        // next.
        Activity a = Host.launch();
        for (int item : new int[] {R.id.nav_favorites, R.id.nav_custom_excursion, R.id.nav_who_with_me, R.id.nav_sales}) {
            select(a, item);
            if (item == R.id.nav_sales) {
                // Sales still loads its three rows signed out. A heart tap leaves the like
                // progress invisible, so no like request is shown as running.
                View row = row(list(a, R.id.excursions_list, 3), 0);
                row.findViewById(R.id.favorite_button).performClick();
                assertEquals(View.INVISIBLE, row.findViewById(R.id.progress_like).getVisibility());
            }
            assertTrue(shows(a, "You are not signed in"));
            ShadowDialog.getLatestDialog().dismiss();
        }
    }
}
