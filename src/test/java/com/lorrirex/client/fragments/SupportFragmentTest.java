/*
 * Drives the client's support screens through their UI against the server that Host runs, and
 * checks both what the screens show and what the server stored. A test that needs an account calls
 * newUser first, which signs up and signs in a phone number built from the clock. serverQuestions
 * then narrows the server's whole support list to that user's ID. openSupport launches
 * MainActivity and picks the support drawer item. From there a test follows a topic to
 * AddSupportQuestion, or the all-questions button to AllQuestionsActivity, and reaches each new
 * activity through Host.startNext.
 */
package com.lorrirex.client.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrirex.client.R;
import com.lorrirex.client.activities.MainActivity;
import com.lorrirex.client.activities.support.AddSupportQuestion;
import com.lorrirex.client.activities.support.AllQuestionsActivity;
import com.lorrirex.client.utils.SP;
import com.lorrirex.host.Host;
import com.lorrirex.host.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

/** J13: support (drawer item "support") for a new user, against the backend stand-in. */
@RunWith(HostRunner.class)
public class SupportFragmentTest {

    private MainActivity main;
    /**
     * Set only by newUser. serverQuestions filters on userID, and the re-sign-in in
     * aQuestionOnATopicArrivesIntact reuses phone.
     */
    private int userID;
    private String phone;

    @Before
    public void setUp() {
        Host.prepareDevice();
        SP.setNotFirstLaunch(Host.app());
    }

    /** Signs up a new user as the app's sign-up does, then signs it in. */
    private void newUser() {
        // "8978" is followed by seven zero-padded digits of the microsecond clock. For example,
        // nanoTime 123456789012345 gives 123456789012, then 6789012, then "89786789012", so each
        // run signs up a new number.
        phone = String.format("8978%07d", System.nanoTime() / 1000 % 10_000_000);
        userID = Host.signUp(phone);
        Host.signIn(phone);
    }

    /** The stand-in's questions of this user, oldest first. */
    private List<JsonObject> serverQuestions() {
        List<JsonObject> mine = new ArrayList<>();
        // Host.control("support") returns every user's questions as one JSON array, so they are
        // matched by userID here.
        for (JsonElement e : new JsonParser().parse(Host.control("support")).getAsJsonArray()) {
            if (e.getAsJsonObject().get("userID").getAsInt() == userID) {
                mine.add(e.getAsJsonObject());
            }
        }
        return mine;
    }

    private void openSupport() {
        main = (MainActivity) Host.launch();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_support));
        Host.idle();
        // Fails unless selecting the drawer item really put SupportFragment into the main
        // container.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof SupportFragment);
    }

    private static String str(int id) {
        return Host.app().getString(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aQuestionOnATopicArrivesIntact() {
        newUser();
        openSupport();
        ListView topics = main.findViewById(R.id.support_topics);
        // A new user is offered exactly one topic.
        assertEquals(1, topics.getAdapter().getCount());
        String topic = str(R.string.problem_call_me);
        assertEquals(topic, ((TextView) topics.getAdapter().getView(0, null, topics)).getText().toString());
        // The click is delivered with a freshly built row view and position 0, as a tap on the
        // first topic would be.
        topics.performItemClick(topics.getAdapter().getView(0, null, topics), 0, 0);
        Activity ask = Host.startNext();
        assertTrue(ask instanceof AddSupportQuestion);
        assertEquals(topic, text(ask, R.id.support_question_title));

        // A session the server no longer knows: the app's error, the text kept, nothing stored.
        String body = "Tea & coffee at 10:00? 50% + tips = ok";
        ((EditText) ask.findViewById(R.id.support_question_body)).setText(body);
        // Expires the token the app holds on the server side only, so the next send is refused
        // while the app still uses the old token.
        Host.control("expire?token=" + SP.getAccessToken(Host.app()));
        ask.findViewById(R.id.support_send_button).performClick();
        // Polls for up to 5000 ms, because the request and its toast finish asynchronously.
        assertTrue(Host.waitUntil(() -> str(R.string.error).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(ask.isFinishing());
        assertEquals(body, text(ask, R.id.support_question_body));
        assertTrue(serverQuestions().isEmpty());

        // Signing in again replaces the expired session. Sending again from the same screen, with
        // the kept text, must then succeed.
        Host.signIn(phone);
        ask.findViewById(R.id.support_send_button).performClick();
        assertTrue(Host.waitUntil(ask::isFinishing, 5000));
        assertEquals(str(R.string.support_question_sent), ShadowToast.getTextOfLatestToast());
        List<JsonObject> questions = serverQuestions();
        assertEquals(1, questions.size());
        // The body holds '&', '%' and '+', which have meaning in form encoding, so this checks
        // that it reaches the server unaltered.
        assertEquals(topic, questions.get(0).get("title").getAsString());
        assertEquals(body, questions.get(0).get("body").getAsString());
    }

    private void ask(String title, String body) {
        // Adds a question straight through the API, with no UI, using the current access token.
        // newUser must therefore have run first.
        Host.post("api/support-user/add-support-question", new FormBody.Builder()
                .add("accessToken", SP.getAccessToken(Host.app())).add("title", title).add("body", body).build());
    }

    @Test
    public void allQuestionsListsThemAndShowsAnAnswer() {
        newUser();
        ask("Payment", "Can I pay by card?");
        ask("Meeting point", "Where do we meet?");
        // The first question in server order is "Payment". It gets the answer, and the URL-encoded
        // "Yes%2C+by+any+card" arrives as "Yes, by any card".
        int first = serverQuestions().get(0).get("id").getAsInt();
        Host.control("support/answer?questionID=" + first + "&answer=Yes%2C+by+any+card");

        openSupport();
        main.findViewById(R.id.all_support_questions_button).performClick();
        Activity all = Host.startNext();
        assertTrue(all instanceof AllQuestionsActivity);
        ListView list = all.findViewById(R.id.support_questions_list);
        // The list loads asynchronously, and its adapter stays null until the questions arrive.
        assertTrue(Host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 5000));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.support_item_title) + "|" + text(row, R.id.support_item_status));
        }
        // The rows come in the reverse of server order: "Meeting point", asked second, is row 0
        // and still waiting; "Payment" is row 1 and answered.
        assertEquals("[Meeting point|" + str(R.string.support_waiting_for_answer)
                + ", Payment|" + str(R.string.support_answered) + "]", rows.toString());

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // The details panel appears only after a row is chosen.
        assertTrue(Host.waitUntil(() -> all.findViewById(R.id.support_question_details).getVisibility() == View.VISIBLE, 5000));
        assertEquals("Payment", text(all, R.id.support_detail_title));
        assertEquals("Can I pay by card?", text(all, R.id.support_detail_body));
        assertEquals("Yes, by any card", text(all, R.id.support_detail_answer));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Choosing another row refills the same panel. An unanswered question shows the no-answer
        // text in place of an answer.
        assertTrue(Host.waitUntil(() -> text(all, R.id.support_detail_title).equals("Meeting point"), 5000));
        assertEquals(str(R.string.support_no_answer_yet), text(all, R.id.support_detail_answer));
    }

    /**
     * Overload for a list row; the Activity overload above serves whole screens.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void signedOutTheScreensShowTheNotAuthorisedDialog() {
        // No newUser here, so the app has no session.
        main = (MainActivity) Host.launch();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Dialogs are counted relative to this baseline, so the test needs exactly one new dialog
        // per screen.
        int before = ShadowDialog.getShownDialogs().size();
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_support));
        Host.idle();
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(Host.visibleTexts(main).contains(str(R.string.not_auth_alert_title)));

        // The button can still be clicked behind the dialog. AllQuestionsActivity shows its own
        // dialog, which makes two in total.
        main.findViewById(R.id.all_support_questions_button).performClick();
        Activity all = Host.startNext();
        assertTrue(Host.visibleTexts(all).contains(str(R.string.not_auth_alert_title)));
        assertEquals(before + 2, ShadowDialog.getShownDialogs().size());
    }
}
