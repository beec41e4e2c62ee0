/*
 * Drives the sign-in screen and the token refresh under HostRunner. Each test starts from
 * Host.prepareDevice, opens screens with Host.launch or Host.start, and follows the activity the
 * app asks for next with Host.startNext. Results are checked against Host.control listings parsed
 * with Gson. The helpers submit, codeShown, code and state keep view ids and query strings in one
 * place. The first two tests go through the UI. The third calls the API client directly, to
 * exercise the retry after a 401 and the case where that retry is refused.
 */
package com.lorrirex.client.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException;
import com.lorrirex.client.R;
import com.lorrirex.client.activities.MainActivity;
import com.lorrirex.client.dto.findguide.FreeExcursionRequest;
import com.lorrirex.client.fragments.FindGuideFragment;
import com.lorrirex.client.firebase.FirebaseService;
import com.lorrirex.client.rest.ApiClient;
import com.lorrirex.client.utils.SP;
import com.lorrirex.host.Host;
import com.lorrirex.host.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** J2: sign in by phone and one-time code, and the token refresh on 401, against the stand-in. */
@RunWith(HostRunner.class)
public class LoginActivityTest {

    /**
     * Phone taken as already known to the host; the registration test uses a different number so
     * that its user and session checks start clean.
     */
    private static final String PHONE = "89164567890";

    @Before
    public void setUp() {
        // Runs before every test, so each one starts from the same device state; the wrong-code
        // test relies on this when it expects an empty access token.
        Host.prepareDevice();
    }

    private static JsonArray state(String listing) {
        // Sends a control query such as "sessions?phone=..." and parses the reply as a JSON array;
        // a reply that is not an array makes Gson throw IllegalStateException, which fails the
        // test.
        return new JsonParser().parse(Host.control(listing)).getAsJsonArray();
    }

    private static String code(String phone) {
        // Reads the one-time code the host issued for the phone from the "code" field of the
        // control reply, so the test can type the real code.
        return new JsonParser().parse(Host.control("code?phone=" + phone)).getAsJsonObject().get("code").getAsString();
    }

    /** Types into a field and presses the screen's one button. */
    private static void submit(Activity login, int field, String text) {
        ((EditText) login.findViewById(field)).setText(text);
        // One button serves both steps: the first click sends the phone, the second sends the code
        // once the code field is shown.
        login.findViewById(R.id.login_button).performClick();
    }

    private static boolean codeShown(Activity login) {
        // True once the code field is visible, which is how the tests know the phone step got its
        // answer.
        return login.findViewById(R.id.login_code).getVisibility() == View.VISIBLE;
    }

    @Test
    public void knownPhoneAndCodeFromTheControlEntrySignIn() {
        // A push token the messaging service handed over earlier goes out with the sign-in.
        Robolectric.buildService(FirebaseService.class).create().get().onNewToken("push-token-j2");
        // Skipping the first-launch path and holding a token the host does not know make the
        // launched main screen finish and hand over to LoginActivity, as the next two assertions
        // check.
        SP.setNotFirstLaunch(Host.app());
        SP.saveAccessToken(Host.app(), "stale-token");
        Activity main = Host.launch();
        assertTrue(Host.waitUntil(main::isFinishing, 5000));
        Activity login = Host.startNext();
        assertTrue(login instanceof LoginActivity);

        submit(login, R.id.login_phone, PHONE);
        assertTrue(Host.waitUntil(() -> codeShown(login), 5000));
        // The phone field is locked while the code is awaited, so the number cannot change between
        // the two steps.
        assertFalse(login.findViewById(R.id.login_phone).isEnabled());
        submit(login, R.id.login_code, code(PHONE));
        assertTrue(Host.waitUntil(login::isFinishing, 5000));

        String token = SP.getAccessToken(Host.app());
        JsonObject session = null;
        // Picks the host session whose access token equals the one the app kept; its refresh
        // token, device id and push token must then match what the app holds and what the
        // messaging service received.
        for (JsonElement s : state("sessions?phone=" + PHONE)) {
            if (s.getAsJsonObject().get("accessToken").getAsString().equals(token)) {
                session = s.getAsJsonObject();
            }
        }
        assertTrue("the stored token is a session of " + PHONE, session != null);
        assertEquals(SP.getRefreshToken(Host.app()), session.get("refreshToken").getAsString());
        assertEquals(SP.getDeviceID(Host.app()), session.get("deviceId").getAsString());
        assertEquals("push-token-j2", session.get("fcmToken").getAsString());

        // After login finishes, MainActivity is the next screen; settling lets its start-up work
        // run before checking that it stays open and shows FindGuideFragment.
        Activity signedIn = Host.startNext();
        assertTrue(signedIn instanceof MainActivity);
        Host.settle();
        assertFalse(signedIn.isFinishing());
        assertTrue(((MainActivity) signedIn).getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof FindGuideFragment);
    }

    @Test
    public void newPhoneIsRegisteredAndAWrongCodeSignsNobodyIn() {
        String phone = "89170000042";
        Activity login = Host.start(new Intent(Host.app(), LoginActivity.class));
        submit(login, R.id.login_phone, phone);
        assertTrue(Host.waitUntil(() -> codeShown(login), 5000));
        assertTrue(Host.control("users").contains("\"login\":\"" + phone + "\""));

        // Chooses a code that cannot be the issued one: "0000", unless that is the real code, in
        // which case "1111".
        String wrong = code(phone).equals("0000") ? "1111" : "0000";
        submit(login, R.id.login_code, wrong);
        // A wrong code shows the generic error toast and leaves the screen open, with no token
        // stored and no session opened for the phone.
        assertTrue(Host.waitUntil(() -> login.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(login.isFinishing());
        assertEquals("", SP.getAccessToken(Host.app()));
        assertEquals(0, state("sessions?phone=" + phone).size());
    }

    /**
     * Places a free excursion request with the token currently held; blockingFirst waits for the
     * reply and throws a RuntimeException on error, whose cause the refusal check reads as the
     * HttpException.
     */
    private static Integer orderGuide() {
        FreeExcursionRequest request = new FreeExcursionRequest(System.currentTimeMillis(), Host.LATITUDE, Host.LONGITUDE,
                null, null, null, null);
        return ApiClient.getApiService().orderGuide(SP.getAccessToken(Host.app()), request).blockingFirst();
    }

    @Test
    public void anExpiredTokenIsRefreshedOnceTheServerAnswers401() {
        Host.signIn(PHONE);
        String access = SP.getAccessToken(Host.app());
        String refresh = SP.getRefreshToken(Host.app());
        // Makes the host reject the current access token, so the next call gets a 401 and must go
        // through the refresh.
        Host.control("expire?token=" + access);

        // The call still returns an order: after the 401 both tokens are replaced and the request
        // is retried, as the changed tokens, the order in the host's list and the new session
        // show.
        Integer orderId = orderGuide();
        String newAccess = SP.getAccessToken(Host.app());
        assertNotEquals(access, newAccess);
        assertNotEquals(refresh, SP.getRefreshToken(Host.app()));
        boolean stored = false;
        for (JsonElement order : state("free-excursions?phone=" + PHONE)) {
            stored |= order.getAsJsonObject().get("id").getAsInt() == orderId;
        }
        assertTrue(stored);
        assertTrue(Host.control("sessions?phone=" + PHONE).contains(newAccess));

        // A refresh token the server no longer knows (it was just replaced) is refused: the 401 stands.
        Host.control("expire?token=" + newAccess);
        // Puts back the refresh token the host has already replaced, so the refresh attempt after
        // the next 401 fails.
        SP.setRefreshToken(Host.app(), refresh);
        try {
            orderGuide();
            fail("the call succeeded without a valid token");
        } catch (RuntimeException e) {
            assertEquals(401, ((HttpException) e.getCause()).code());
        }
        // The failed refresh leaves the stored access token unchanged.
        assertEquals(newAccess, SP.getAccessToken(Host.app()));
    }
}
