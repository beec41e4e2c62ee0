/*
 * Walks one user through the excursion screen end to end: finding excursion 4 by search, opening
 * it from the row's intent, and checking details, likes, ratings, shopping style, invites and
 * ordering against the server's recorded state. A second user is first created through the same
 * HTTP endpoints the app uses, given a name and a like on the excursion, so the interested-users
 * label has someone to show. Child screens are started by clicks and taken from Host.startNext,
 * and their results are fed back by hand through receiveResult. A second test opens the
 * interested-users screen for an excursion nobody likes and checks that no button finds anyone.
 */
package com.lorrirex.client.activities.excursion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrirex.client.R;
import com.lorrirex.client.activities.MainActivity;
import com.lorrirex.client.activities.invites.InterestUsersActivity;
import com.lorrirex.client.activities.invites.InviteActivity;
import com.lorrirex.client.activities.order.SearchGuideActivity;
import com.lorrirex.client.utils.SP;
import com.lorrirex.host.Host;
import com.lorrirex.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import okhttp3.MediaType;
import okhttp3.RequestBody;

/** J7: the excursion screen as a row of the search list opens it, against the stand-in. */
@RunWith(HostRunner.class)
public class ExcursionActivityTest {

    /**
     * Excursion id used throughout; the search for "Arbat" must return this id.
     */
    private static final int ARBAT = 4;
    /**
     * Two separate logins: ME drives the app, FRIEND only acts through direct server calls.
     */
    private static final String ME = "89990000071", FRIEND = "89990000072";

    /** Another user of the app, as their own app would call the stand-in. */
    private static String post(String path, String type, String body) {
        // Sends a raw POST with the given content type, as another client would.
        return Host.post(path, RequestBody.create(MediaType.parse(type), body));
    }

    private static String signUp(String phone) {
        Host.signUp(phone);
        // Returns the new user's access token so the test can call endpoints as that user.
        return new JsonParser().parse(Host.control("sign-in?phone=" + phone)).getAsJsonObject().get("accessToken").getAsString();
    }

    private static JsonArray myOrders() {
        return new JsonParser().parse(Host.control("orders?phone=" + ME)).getAsJsonArray();
    }

    private static JsonObject myOrder() {
        JsonArray orders = myOrders();
        // Fails unless ME has exactly one order, so a second order made by the invite or order
        // step would be caught.
        assertEquals(1, orders.size());
        return orders.get(0).getAsJsonObject();
    }

    private static JsonArray myLikes() {
        // Likes of ME only, read from the server's user list.
        for (JsonElement u : new JsonParser().parse(Host.control("users")).getAsJsonArray()) {
            if (ME.equals(u.getAsJsonObject().get("login").getAsString())) return u.getAsJsonObject().getAsJsonArray("likes");
        }
        throw new AssertionError("no user " + ME);
    }

    @Test
    public void showsLikesRatesInvitesAndOrdersIntoGuideSearch() {
        Host.prepareDevice();
        SP.setNotFirstLaunch(Host.app());
        String friend = signUp(FRIEND);
        post("api/user-update-name", "application/x-www-form-urlencoded", "accessToken=" + friend + "&name=Boris");
        post("api/set-like", "application/x-www-form-urlencoded", "accessToken=" + friend + "&excursionID=" + ARBAT);
        signUp(ME);
        Host.signIn(ME);

        // Search "Arbat" and tap its row.
        MainActivity main = (MainActivity) Host.launch();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_search));
        Host.idle();
        ListView list = main.findViewById(R.id.excursions_list);
        Host.settle();
        ((SearchView) main.findViewById(R.id.searchView)).setQuery("Arbat", true);
        // A count of 2 is one matching row plus the footer, so exactly one excursion matched.
        assertTrue(Host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 8000)); // row and footer
        list.getAdapter().getView(0, null, list).performClick();
        // Clicking the row only records the intent; the screen is then built from that intent, so
        // its extras are the ones the list sent.
        Intent opened = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(ARBAT, opened.getIntExtra("id", 0));
        ActivityController<ExcursionActivity> controller = Robolectric.buildActivity(ExcursionActivity.class, opened).setup();
        ExcursionActivity excursion = controller.get();

        // The details, the friend among the interested users and the seeded ratings.
        assertTrue(Host.waitUntil(() -> Host.visibleTexts(excursion).contains("Evening on the Old Arbat"), 5000));
        assertTrue(Host.waitUntil(() -> text(excursion, R.id.interest_users_label).contains("Boris"), 5000));
        assertEquals("1000 RUB", text(excursion, R.id.excursion_price_label));
        assertEquals("1400 RUB", text(excursion, R.id.excursion_sale_price_label));
        assertEquals("75 minutes", text(excursion, R.id.excursion_time_label));
        assertTrue(text(excursion, R.id.excursion_description_label).contains("The Pushkin house"));
        ViewPager pages = (ViewPager) ((ViewGroup) excursion.findViewById(R.id.excursion_images_carousel)).getChildAt(0);
        // The carousel's first child is a ViewPager, and two pages means two images.
        assertEquals(2, pages.getAdapter().getCount());

        // Like, then unlike: the stand-in's likes follow.
        ImageButton like = excursion.findViewById(R.id.favorite_button);
        like.performClick();
        // The icon is checked by the resource it was created from, once the server call has
        // returned.
        assertTrue(Host.waitUntil(() -> shadowOf(like.getDrawable()).getCreatedFromResId() == R.drawable.ic_favorite_activated, 5000));
        // After one like the list holds only this id, printed as "[4]".
        assertEquals("[" + ARBAT + "]", myLikes().toString());
        like.performClick();
        assertTrue(Host.waitUntil(() -> shadowOf(like.getDrawable()).getCreatedFromResId() == R.drawable.ic_favorite_disabled, 5000));
        assertEquals(0, myLikes().size());

        // A new rating appears in the list once its screen closes.
        excursion.findViewById(R.id.add_rating_button).performClick();
        AddRatingActivity rating = (AddRatingActivity) Host.startNext();
        assertEquals(ARBAT, rating.getIntent().getIntExtra("id", 0));
        ((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(4);
        ((TextView) rating.findViewById(R.id.comment)).setText("Music on every corner");
        rating.findViewById(R.id.send_button).performClick();
        assertTrue(Host.waitUntil(rating::isFinishing, 5000));
        // Delivered by hand with RESULT_CANCELED and no data, yet the new rating must still show,
        // so the screen reloads ratings whatever the result code.
        shadowOf(excursion).receiveResult(rating.getIntent(), Activity.RESULT_CANCELED, null);
        assertTrue(Host.waitUntil(() -> Host.visibleTexts(excursion).contains("Music on every corner"), 5000));

        // The shopping style, kept by ShoppingHelper, shows on return.
        excursion.findViewById(R.id.shopping_button).performClick();
        SelectShoppingActivity shopping = (SelectShoppingActivity) Host.startNext();
        ((ListView) shopping.findViewById(R.id.shopping_list)).performItemClick(null, 2, 2);
        ((TextView) shopping.findViewById(R.id.comment)).setText("Bring an umbrella");
        shopping.findViewById(R.id.apply_shopping_button).performClick();
        // Pausing and resuming makes the screen read back the style kept by ShoppingHelper.
        controller.pause().resume();
        assertEquals("Sport", text(excursion, R.id.shopping_button));

        // The invite screen gets the excursion and no order yet.
        excursion.findViewById(R.id.invite_button).performClick();
        Activity invite = Host.startNext();
        assertTrue(invite instanceof InviteActivity);
        assertEquals(ARBAT, invite.getIntent().getIntExtra("excursionID", 0));
        // Default -1 tells a missing extra apart from the 0 sent when no order exists yet.
        assertEquals(0, invite.getIntent().getIntExtra("orderID", -1));

        // Inviting an interested user prepares an order (status 0), whose id comes back.
        excursion.findViewById(R.id.interest_users_layout).performClick();
        InterestUsersActivity interest = (InterestUsersActivity) Host.startNext();
        assertTrue(Host.waitUntil(() -> text(interest, R.id.invite_description_label).endsWith("Evening on the Old Arbat"), 5000));
        interest.findViewById(R.id.button_invite).performClick();
        Host.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until ME has one order and some invite refers to that order's id.
        assertTrue(Host.waitUntil(() -> myOrders().size() == 1 && Host.control("invites").contains("\"orderID\":" + myOrder().get("id")), 5000));
        int orderID = myOrder().get("id").getAsInt();
        // Status 0 before ordering; the order step below moves it to 1.
        assertEquals(0, myOrder().get("status").getAsInt());
        interest.onBackPressed();
        // Leaving with back still returns the order id, which is then passed to the excursion
        // screen by hand.
        assertEquals(orderID, shadowOf(interest).getResultIntent().getIntExtra("orderID", 0));
        shadowOf(excursion).receiveResult(interest.getIntent(), shadowOf(interest).getResultCode(), shadowOf(interest).getResultIntent());

        // Ordering searches for a guide on that order, with the style and position, and opens
        // guide search for it.
        excursion.findViewById(R.id.order_button).performClick();
        assertTrue(Host.waitUntil(excursion::isFinishing, 5000));
        JsonObject order = myOrder();
        // The prepared order is reused rather than a new one made, since myOrder asserts a single
        // order.
        assertEquals(orderID, order.get("id").getAsInt());
        assertEquals(1, order.get("status").getAsInt());
        assertEquals(2, order.get("category").getAsInt());
        assertEquals("Bring an umbrella", order.get("suggestion").getAsString());
        // Compared within 1e-6 degrees, as the position is stored as a double.
        assertEquals(Host.LATITUDE, order.get("touristLatitude").getAsDouble(), 1e-6);
        Intent search = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(SearchGuideActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(ARBAT, search.getIntExtra("id", 0));
        assertEquals(orderID, search.getIntExtra("orderID", 0));
        // 75 minutes is 75 × 60,000 = 4,500,000 ms between the order's start and end, matching the
        // duration label.
        assertEquals(75 * 60_000L, order.get("endDate").getAsLong() - order.get("startDate").getAsLong());
    }

    /** Nobody is interested in the Bolshoi night: stepping through or inviting finds no one. */
    @Test
    public void nobodyInterestedLeavesNoOneToStepToOrInvite() {
        Host.prepareDevice();
        Host.signIn("89161234567");
        // Started directly with excursion id 8 and its name, not from the excursion screen.
        InterestUsersActivity interest = (InterestUsersActivity) Host.start(new Intent(Host.app(), InterestUsersActivity.class)
                .putExtra("excursionID", 8).putExtra("excursionName", "A night at the Bolshoi Theatre"));
        Host.settle();
        interest.findViewById(R.id.dislike_button).performClick();
        interest.findViewById(R.id.like_button).performClick();
        interest.findViewById(R.id.button_invite).performClick();
        Host.idle();
        // No dialog means the invite button had no user to confirm an invite for.
        assertNull(ShadowDialog.getLatestDialog());
        // The description stays empty because there is no user to describe.
        assertEquals("", text(interest, R.id.invite_description_label));
    }

    /**
     * A view of another type with this id fails with a cast error.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
