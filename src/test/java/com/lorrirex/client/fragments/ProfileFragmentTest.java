/*
 * Tests that open the profile screen from the drawer for a user signed up fresh for each test, and
 * check both the views and the user record returned by Host.control("users"). newUser must run
 * first, because it sets the userID and token that api and serverUser use. The api helper then
 * sets a starting state through form posts before openProfile launches the app and waits for the
 * load. Edits go through the row dialogs (edit, answer, enterCode) or the language pickers (pick),
 * and the avatar goes through the gallery result (pickAvatar). The results are then read from the
 * screen and from the server.
 */
package com.lorrirex.client.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrirex.client.R;
import com.lorrirex.client.activities.MainActivity;
import com.lorrirex.client.presentation.profile.SelectExcursionLanguagesActivity;
import com.lorrirex.client.presentation.profile.SelectNativeLanguageActivity;
import com.lorrirex.client.utils.SP;
import com.lorrirex.host.Host;
import com.lorrirex.host.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** J12: the profile (drawer item "account") of a new user, against the backend stand-in. */
@RunWith(HostRunner.class)
public class ProfileFragmentTest {

    /**
     * Seeded from the current time in microseconds, taken modulo 100000, so separate runs most
     * likely draw different numbers; incrementAndGet gives a new value on each call within a run.
     */
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.nanoTime() / 1000 % 100_000));

    private MainActivity main;
    private int userID;
    private String token;

    @Before
    public void setUp() {
        Host.prepareDevice();
        SP.setNotFirstLaunch(Host.app());
    }

    /** A new phone number no one holds yet. */
    private static String newPhone() {
        // "8977" followed by the counter padded to seven digits; for example, 42 gives
        // 89770000042, which is eleven digits, the same length as the fixed numbers used
        // elsewhere.
        return String.format("8977%07d", NEXT.incrementAndGet());
    }

    /** Signs up a new user as the app's sign-up does, then signs it in. */
    private void newUser() {
        String phone = newPhone();
        // The id returned by signUp is the one serverUser searches for.
        userID = Host.signUp(phone);
        Host.signIn(phone);
        // Read after signIn, because the token is stored by the sign-in.
        token = SP.getAccessToken(Host.app());
    }

    /** A call of the old API with the user's token, to give the new user a starting state. */
    private void api(String path, String... fields) {
        // Fields come in name/value pairs after the access token; a name may repeat, as
        // excursionLanguages does, to send several values.
        FormBody.Builder form = new FormBody.Builder().add("accessToken", token);
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        Host.post("api/" + path, form.build());
    }

    private JsonObject serverUser() {
        // Scans every user on the server; if the id is not found, an AssertionError is thrown
        // rather than null returned.
        for (JsonElement e : new JsonParser().parse(Host.control("users")).getAsJsonArray()) {
            if (e.getAsJsonObject().get("id").getAsInt() == userID) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no user " + userID);
    }

    /** Launches the app and opens the profile from the drawer, as a user does; waits for the load. */
    private void openProfile() {
        main = (MainActivity) Host.launch();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Selects the account item by calling the activity's listener directly, without opening
        // the drawer.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_account));
        Host.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof ProfileFragment);
        // Waits up to 8000 ms until the phone row equals the server's login and the
        // excursion-languages row is non-empty; the not_selected text also counts as non-empty.
        assertTrue(Host.waitUntil(() -> text(R.id.phone).equals(serverUser().get("login").getAsString())
                && !text(R.id.excursions_languages).isEmpty(), 8000));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String str(int id) {
        return Host.app().getString(id);
    }

    /** The text field of an edit dialog (the view the dialog was given). */
    private static EditText input(Dialog dialog) {
        // The dialog's view is placed in the R.id.custom frame, and the EditText is its first
        // child.
        return (EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
    }

    /** Types into the edit dialog that a row opened and confirms it. */
    private static void answer(String text) {
        // The latest dialog is the one the row just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        input(dialog).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    private void edit(int button, String text) {
        main.findViewById(button).performClick();
        Host.idle();
        answer(text);
    }

    /** The second step of a phone change: once the server has sent a code, its dialog takes one. */
    private void enterCode(String phone, boolean right) {
        // The code dialog is recognised by its hint being R.string.enter_passcode, which tells it
        // apart from the phone dialog before it.
        assertTrue(Host.waitUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && str(R.string.enter_passcode).equals(String.valueOf(input(ShadowDialog.getLatestDialog()).getHint())), 5000));
        String code = new JsonParser().parse(Host.control("code?phone=" + phone)).getAsJsonObject().get("code").getAsString();
        // A wrong code is "0000", or "1111" when the real code is "0000", so it never matches the
        // code the server sent.
        answer(right ? code : code.equals("0000") ? "1111" : "0000");
    }

    /** The message of the dialog on top (the app's error dialogs). */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String repeat(char c, int n) {
        // Fills n NUL characters and replaces each one; for example, repeat('n', 3) gives "nnn".
        return new String(new char[n]).replace('\0', c);
    }

    @Test
    public void loadsAndEachEditReachesTheServerAndTheScreen() {
        newUser();
        api("user-update-name", "name", "Olga");
        api("user-update-email", "email", "olga@example.com");
        api("user-update-native-language", "languageID", "3");
        api("user-update-excursion-languages", "excursionLanguages", "1", "excursionLanguages", "4");
        api("user-add-bank-card", "cardToken", "card-1", "price", "1");
        openProfile();
        assertEquals("Olga", text(R.id.name));
        assertEquals("olga@example.com", text(R.id.email));
        // The native-language name arrives after the rest of the profile, so the test waits for
        // it.
        assertTrue(Host.waitUntil(() -> text(R.id.language).equals("German"), 5000));
        // The list is shown with a trailing ", " after the last language.
        assertEquals("English, French, ", text(R.id.excursions_languages));
        assertEquals(str(R.string.card_saved), text(R.id.add_card_text));

        edit(R.id.edit_name, "Olga Ivanova");
        assertTrue(Host.waitUntil(() -> text(R.id.name).equals("Olga Ivanova"), 5000));
        assertEquals("Olga Ivanova", serverUser().get("name").getAsString());
        edit(R.id.edit_whatsapp, "+7 977 000 11 22");
        edit(R.id.edit_telegram, "olga_i");
        edit(R.id.edit_email, "olga.i@example.com");
        assertTrue(Host.waitUntil(() -> serverUser().get("email").getAsString().equals("olga.i@example.com"), 5000));

        // Too long: the app's length error, nothing sent.
        edit(R.id.edit_name, repeat('n', 151));
        assertEquals(str(R.string.name_length_error), dialogMessage());
        edit(R.id.edit_email, repeat('e', 96) + "@x.ru");
        assertEquals(str(R.string.email_length_error), dialogMessage());
        // Lets pending work finish, so a request sent late would show up in the server checks
        // below.
        Host.settle();
        assertEquals("Olga Ivanova", serverUser().get("name").getAsString());
        assertEquals("olga.i@example.com", serverUser().get("email").getAsString());

        main.findViewById(R.id.show_me_button).performClick();
        assertTrue(Host.waitUntil(() -> serverUser().get("showAsPartner").getAsBoolean(), 5000));

        // The stored card's row removes it.
        main.findViewById(R.id.add_card_button).performClick();
        Host.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitUntil(() -> text(R.id.add_card_text).equals(str(R.string.add_credit_card)), 5000));
        assertFalse(serverUser().get("tokenSet").getAsBoolean());

        // After a new start the screen shows what the server keeps.
        openProfile();
        assertEquals("Olga Ivanova", text(R.id.name));
        assertEquals("+7 977 000 11 22", text(R.id.whatsapp));
        assertEquals("olga_i", text(R.id.telegram));
        assertEquals("olga.i@example.com", text(R.id.email));
        assertTrue(((android.widget.Switch) main.findViewById(R.id.show_me_button)).isChecked());
        assertEquals(str(R.string.add_credit_card), text(R.id.add_card_text));

        // The save button goes back to a fresh main screen.
        main.findViewById(R.id.save_profile).performClick();
        Intent next = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The flags must be exactly NEW_TASK and CLEAR_TASK, with no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }

    @Test
    public void phoneChangesInTwoStepsWithTheServersCode() {
        newUser();
        openProfile();

        edit(R.id.edit_phone, "not a number");
        assertEquals(str(R.string.phone_error), dialogMessage());

        // A number of another account: busy.
        edit(R.id.edit_phone, "+7 (916) 234-56-78");
        enterCode("89162345678", true);
        assertTrue(Host.waitUntil(() -> str(R.string.login_already_added).equals(ShadowToast.getTextOfLatestToast()), 5000));

        // A wrong code: fail.
        String phone = newPhone();
        // Replaces the leading 8 with +7; the app must turn it back into the phone the code is
        // held for.
        edit(R.id.edit_phone, "+7" + phone.substring(1));
        enterCode(phone, false);
        assertTrue(Host.waitUntil(() -> str(R.string.error).equals(ShadowToast.getTextOfLatestToast()), 5000));
        // A wrong code must leave the login unchanged.
        assertFalse(phone.equals(serverUser().get("login").getAsString()));

        // The number formatted, the code the server sent: ok.
        edit(R.id.edit_phone, "+7 (" + phone.substring(1, 4) + ") " + phone.substring(4, 7) + "-" + phone.substring(7));
        enterCode(phone, true);
        assertTrue(Host.waitUntil(() -> text(R.id.phone).equals(phone), 5000));
        assertEquals(str(R.string.updated), ShadowToast.getTextOfLatestToast());
        assertEquals(phone, serverUser().get("login").getAsString());
    }

    /** Android's lifecycle call on the activity under one that covers it (stop) or that finished (restart, resume). */
    private static void lifecycle(Activity activity, String name, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            // Each Boolean argument maps to the boolean parameter type and anything else to
            // String, so only methods taking these types can be reached.
            types[i] = args[i] instanceof Boolean ? boolean.class : String.class;
        }
        // Looked up on Activity itself and opened with setAccessible, because these lifecycle
        // methods are not public.
        Method method = Activity.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        method.invoke(activity, args);
    }

    /** Opens a language picker from its profile row, taps the rows at the positions given and saves. */
    private void pick(int row, Class<? extends Activity> picker, int... positions) throws Exception {
        main.findViewById(row).performClick();
        // Pauses and stops main by hand, as Android does when the picker covers it.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        lifecycle(main, "performStop", false, "stop");
        Activity activity = Host.startNext();
        assertTrue(picker.isInstance(activity));
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Waits until all five languages are both in the adapter and laid out, so
        // findViewHolderForAdapterPosition finds the rows.
        assertTrue(Host.waitUntil(() -> list.getAdapter().getItemCount() == 5 && list.getChildCount() == 5, 5000));
        for (int position : positions) {
            list.findViewHolderForAdapterPosition(position).itemView.performClick();
            Host.idle();
        }
        activity.findViewById(R.id.btn_save).performClick();
        assertTrue(Host.waitUntil(activity::isFinishing, 5000));
        // Restarts and resumes main after the picker finishes, so the profile's resume path runs
        // as it does on return.
        lifecycle(main, "performRestart", true);
        lifecycle(main, "performResume", false, "resume");
    }

    @Test
    public void languagesChosenInTheirPickersShowOnReturn() throws Exception {
        newUser();
        openProfile();
        assertEquals(str(R.string.not_selected), text(R.id.excursions_languages));

        pick(R.id.language_row, SelectNativeLanguageActivity.class, 3);
        // Position 3 is saved as language 4; in the same way, positions 1 and 2 below are saved as
        // [2,3].
        assertEquals(4, serverUser().get("nativeLanguage").getAsInt());
        assertTrue(Host.waitUntil(() -> text(R.id.language).equals("French"), 5000));

        pick(R.id.excursion_language_row, SelectExcursionLanguagesActivity.class, 1, 2);
        assertEquals("[2,3]", serverUser().get("selectedExcursionLanguages").toString());
        assertTrue(Host.waitUntil(() -> text(R.id.excursions_languages).equals("Russian, German, "), 5000));
    }

    /** Picks a small PNG in the gallery the avatar button opens; the upload starts. */
    private File pickAvatar() throws Exception {
        main.findViewById(R.id.edit_avatar_button).performClick();
        // Captures the gallery intent for result instead of starting it.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());

        File file = new File(main.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8x8 ARGB bitmap written as PNG into the cache directory; the quality argument has
            // no effect on PNG.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returns the file's URI as the picked content, which starts the upload.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return file;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedAvatarIsUploaded() throws Exception {
        newUser();
        openProfile();
        File file = pickAvatar();
        assertTrue(Host.waitUntil(() -> serverUser().get("hasAvatar").getAsBoolean(), 5000));
        assertTrue(Host.waitUntil(() -> str(R.string.avatar_is_set).equals(ShadowToast.getTextOfLatestToast()), 5000));
        Request request = new Request.Builder().url(Host.baseUrl() + "avatars/" + userID + ".jpg").build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // The served avatar must equal the picked file byte for byte, even though it is served
            // under a .jpg name.
            assertArrayEquals(java.nio.file.Files.readAllBytes(file.toPath()), response.body().bytes());
        }
        assertNotNull(((android.widget.ImageView) main.findViewById(R.id.avatar)).getDrawable());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void leavingTheProfileWhileTheAvatarUploadsIsHarmless() throws Exception {
        newUser();
        openProfile();
        pickAvatar();
        // Another drawer screen replaces the profile before the upload's answer is handled.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_sales));
        // Runs the fragment switch at once, so the profile is gone before settle lets the upload's
        // answer be handled.
        main.getSupportFragmentManager().executePendingTransactions();
        Host.settle();
        // The upload still reaches the server after the profile is replaced.
        assertTrue(serverUser().get("hasAvatar").getAsBoolean());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof SalesFragment);
    }

    @Test
    public void signedOutShowsTheNotAuthorisedDialog() {
        main = (MainActivity) Host.launch();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Counts the shown dialogs beforehand, so exactly one new dialog can be required.
        int before = ShadowDialog.getShownDialogs().size();
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_account));
        Host.idle();
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(Host.visibleTexts(main).contains(str(R.string.not_auth_alert_title)));
    }
}
