/*
 * Shows and edits the signed-in user's profile: name, email, phone, WhatsApp and Telegram handles,
 * native and excursion languages, partner visibility, a saved bank card and the avatar.
 * onCreateView binds the views. Each onResume reads the access token from stored preferences,
 * loads the profile when the token is valid, and attaches the click handlers that open edit
 * dialogs or language-picker activities. Each edit sends one request carrying the token and
 * changes only its own label once the server accepts it, while a blocking progress dialog held in
 * updateLoading covers the request. A phone change takes two steps, first requesting a passcode
 * for the new number and then confirming it, and a new avatar goes from openGallery through
 * onActivityResult to uploadImage.
 */
package com.lorrirex.client.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorrirex.client.R;
import com.lorrirex.client.activities.MainActivity;
import com.lorrirex.client.constants.Constants;
import com.lorrirex.client.constants.RequestConstants;
import com.lorrirex.client.dto.ChangePhoneResult;
import com.lorrirex.client.dto.LanguageExt;
import com.lorrirex.client.dto.Result;
import com.lorrirex.client.dto.User;
import com.lorrirex.client.fragments.base.BaseFragment;
import com.lorrirex.client.helpers.ByteArrayHelper;
import com.lorrirex.client.helpers.RestHelper;
import com.lorrirex.client.presentation.profile.SelectExcursionLanguagesActivity;
import com.lorrirex.client.presentation.profile.SelectNativeLanguageActivity;
import com.lorrirex.client.rest.ApiClient;
import com.lorrirex.client.utils.Alert;
import com.lorrirex.client.utils.AuthUtil;
import com.lorrirex.client.utils.CommunicationUtils;
import com.lorrirex.client.utils.FirebaseAnaliticsUtils;
import com.lorrirex.client.utils.GlideApp;
import com.lorrirex.client.utils.LangUtil;
import com.lorrirex.client.utils.SP;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileFragment extends BaseFragment {

    /**
     * Host activity and context are captured once in onCreate, before any view exists, and every
     * dialog, alert and request callback below uses them.
     */
    private FragmentActivity activity;
    private Context context;
    /**
     * Blocking dialog for single edit requests; beginUpdateLoading puts a new dialog here on each
     * call, and stopUpdateLoading cancels the one it currently holds.
     */
    private ProgressDialog updateLoading;
    /**
     * Starts as an empty User so that code reading it before the first load has an object to use;
     * loadAccount replaces it with the response body, which can be null.
     */
    private User user = new User();

    private TextView name;
    private TextView email;
    private TextView phone;
    private TextView whatsapp;
    private TextView telegram;
    private TextView language;
    private TextView excursionsLanguagesLabel;
    /**
     * Mirrors whether the user is shown as a partner; its change listener sends each toggle to the
     * server through setVisibility.
     */
    private Switch showPartner;
    private ImageView avatar;
    /**
     * Spinner over the avatar, shown by openGallery and hidden again in onActivityResult.
     */
    private ProgressBar loadingProfileImage;

    /**
     * Edit buttons and rows, each opening one dialog or picker; their listeners are attached in
     * onResume.
     */
    private ImageButton editAvatar;
    private ImageButton nameRow;
    private ImageButton emailRow;
    private ImageButton whatsAppRow;
    private ImageButton telegramRow;
    private ImageButton phoneRow;
    private ConstraintLayout languageRow;
    private ConstraintLayout excursionLanguageRow;


    private Button save;
    private TextView addCardText;
    private FloatingActionButton addCardButton;

    /**
     * Read again on every resume and passed with every request this screen makes.
     */
    private String accessToken;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        setHasOptionsMenu(true);

        if (activity != null) {
            activity.setTitle(getString(R.string.profile));
        }

        // These two fields are inherited from BaseFragment rather than declared here.
        loading = view.findViewById(R.id.loading_indicator);
        swipeRefreshLayout = view.findViewById(R.id.profile_refresh);

        name = view.findViewById(R.id.name);
        email = view.findViewById(R.id.email);
        phone = view.findViewById(R.id.phone);
        whatsapp = view.findViewById(R.id.whatsapp);
        telegram = view.findViewById(R.id.telegram);
        avatar = view.findViewById(R.id.avatar);
        language = view.findViewById(R.id.language);
        excursionsLanguagesLabel = view.findViewById(R.id.excursions_languages);
        showPartner = view.findViewById(R.id.show_me_button);
        loadingProfileImage = view.findViewById(R.id.avatar_loading);
        // Hidden until the user opens the gallery.
        loadingProfileImage.setVisibility(View.INVISIBLE);

        editAvatar = view.findViewById(R.id.edit_avatar_button);
        nameRow = view.findViewById(R.id.edit_name);
        emailRow = view.findViewById(R.id.edit_email);
        phoneRow = view.findViewById(R.id.edit_phone);
        whatsAppRow = view.findViewById(R.id.edit_whatsapp);
        telegramRow = view.findViewById(R.id.edit_telegram);
        languageRow = view.findViewById(R.id.language_row);
        excursionLanguageRow = view.findViewById(R.id.excursion_language_row);


        save = view.findViewById(R.id.save_profile);
        addCardText = view.findViewById(R.id.add_card_text);
        addCardButton = view.findViewById(R.id.add_card_button);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The token is read again here so that a sign-in completed elsewhere takes effect when the
        // screen comes back.
        accessToken = SP.getAccessToken(context);
        // Without a valid token, only the not-authorised dialog is shown and nothing loads, but
        // the listeners below are still attached.
        if (AuthUtil.isAuth(accessToken)) {
            loadAccount();
        } else {
            Alert.notAuthDialog(activity);
        }

        // Pull-to-refresh repeats the same profile load.
        swipeRefreshLayout.setOnRefreshListener(this::loadAccount);

        // Listeners are set on every resume; each setter replaces the previous listener, so
        // repeated resumes do not stack handlers.
        editAvatar.setOnClickListener(view -> openGallery());
        nameRow.setOnClickListener(view -> updateName());
        emailRow.setOnClickListener(view -> updateEmail());
        phoneRow.setOnClickListener(view -> prepareForUpdatePhone());
        whatsAppRow.setOnClickListener(view -> updateWhatsApp());
        telegramRow.setOnClickListener(view -> updateTelegram());
        languageRow.setOnClickListener(view -> updateNativeLanguage());
        excursionLanguageRow.setOnClickListener(view -> updateExcursionsLanguages());

        // Save logs an analytics event and then restarts MainActivity.
        save.setOnClickListener(view -> {
            FirebaseAnaliticsUtils.INSTANCE.logFirebaseEvent(activity, FirebaseAnaliticsUtils.EVENT_SAVE_PROFILE);
            backToMain();
        });
    }

    /**
     * Fetches the profile, fills the labels and switch, sets the card button's look, and then
     * starts a second request for the language list, because the language labels need both that
     * list and the user's stored language ids.
     */
    private void loadAccount() {
        beginLoading();

        ApiClient.getApiService().getProfile(accessToken).enqueue(new Callback<User>() {
            @Override
            public void onResponse(@NotNull Call<User> call, @NotNull Response<User> response) {
                // An unsuccessful HTTP status shows an error. A successful one touches views only
                // while the fragment is still added, because the callback can arrive after it has
                // been detached.
                if (response.isSuccessful()) {
                    if (isAdded()) {
                        user = response.body();

                        if (user != null) {
                            name.setText(user.getName());
                            phone.setText(user.getLogin());
                            whatsapp.setText(user.getWhatsapp());
                            telegram.setText(user.getTelegram());
                            email.setText(user.getEmail());
                            // The listener is removed before the server value is applied, so that
                            // filling in the switch does not call setVisibility and send the same
                            // value back. It is attached again immediately afterwards.
                            showPartner.setOnCheckedChangeListener(null);
                            showPartner.setChecked(user.isShowAsPartner());
                            showPartner.setOnCheckedChangeListener((compoundButton, isChecked) -> setVisibility(isChecked));
                            // A saved card token turns the button grey with a delete icon.
                            // Otherwise the button keeps its look from the layout.
                            if (user.isTokenSet()) {
                                addCardText.setText(R.string.card_saved);
                                addCardButton.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
                                addCardButton.setImageResource(android.R.drawable.ic_menu_delete);
                            }
                            // The handler is attached in both cases, but updateBankCard acts only
                            // when a token is set.
                            addCardButton.setOnClickListener(view -> updateBankCard());

                            // This request starts only after the profile arrived with a non-null
                            // body, since it reads the user's selected excursion languages and
                            // native language id.
                            ApiClient.getLanguages().enqueue(new Callback<List<LanguageExt>>() {
                                @Override
                                public void onResponse(@NotNull Call<List<LanguageExt>> call, @NotNull Response<List<LanguageExt>> response) {
                                    if (response.isSuccessful()) {
                                        List<LanguageExt> languages = response.body();

                                        // A null or empty list leaves both language labels as they
                                        // were.
                                        if (languages != null && !languages.isEmpty()) {
                                            String excursionsLanguages = LangUtil.getLanguages(
                                                    context,
                                                    user.getSelectedExcursionLanguages(),
                                                    languages
                                            );

                                            excursionsLanguagesLabel.setText(excursionsLanguages);

                                            // The native language id is matched against the list,
                                            // and the first match sets the label. If no id
                                            // matches, the label is unchanged.
                                            for (LanguageExt language : languages) {
                                                if (language.getId() == user.getNativeLanguage()) {
                                                    ProfileFragment.this.language.setText(language.getLanguage());
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(@NotNull Call<List<LanguageExt>> call, @NotNull Throwable t) {
                                    Alert.showNetworkError(context);
                                }
                            });

                            // A timestamp signature together with disabled disk and memory caching
                            // makes Glide fetch the avatar fresh on every load, so a newly
                            // uploaded picture shows. The app icon appears while loading and on
                            // error.
                            GlideApp.with(context)
                                    .load(user.getAvatarUrl())
                                    .placeholder(R.drawable.icon)
                                    .error(R.drawable.icon)
                                    .signature(new ObjectKey(System.currentTimeMillis()))
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .skipMemoryCache(true)
                                    .into(avatar);
                        }
                    }
                } else {
                    Alert.showError(context);
                }

                // Runs for both HTTP outcomes, including when the fragment is no longer added, so
                // the loading state always ends.
                stopLoading();
            }

            @Override
            public void onFailure(@NotNull Call<User> call, @NotNull Throwable t) {
                stopLoading();
                Alert.showNetworkError(context);
            }
        });
    }

    /**
     * Opens a dialog filled with the current name. On confirm, a name of at most MAX_NAME_LENGTH
     * characters is sent through updateProfileValue, while a longer one shows an error and sends
     * nothing.
     */
    private void updateName() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.change_name);

        final EditText input = new EditText(context);
        input.setText(name.getText());
        input.setTextColor(Color.BLACK);
        builder.setView(input);

        builder.setPositiveButton(R.string.confirm, (dialog, which) -> {
            // This local variable hides the field of the same name, which is why the label is
            // passed as ProfileFragment.this.name.
            String name = input.getText().toString();
            if (name.length() <= Constants.MAX_NAME_LENGTH) {
                updateProfileValue(
                        ApiClient.getApiService().updateName(accessToken, name),
                        ProfileFragment.this.name,
                        name
                );
            } else {
                Alert.showDialog(context, getString(R.string.error), getString(R.string.name_length_error));
            }
        });
        builder.setNegativeButton(R.string.cancel, null);

        builder.show();
    }

    /**
     * First step of a phone change. The entered number is normalised with formatPhone and
     * validated, and the server is then asked to send a passcode for it. Invalid input shows the
     * phone error and makes no request.
     */
    private void prepareForUpdatePhone() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.change_phone);

        final EditText input = new EditText(context);
        input.setHint(R.string.enter_new_phone_number);
        input.setTextColor(Color.BLACK);
        builder.setView(input);

        builder.setPositiveButton(R.string.confirm, (dialog, which) -> {
            String newPhone = input.getText().toString();

            String finalNewPhone = CommunicationUtils.formatPhone(newPhone);
            if (CommunicationUtils.isPhone(finalNewPhone)) {
                ApiClient.getApiService().getPassForUpdatePhone(accessToken, finalNewPhone).enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(@NotNull Call<Result> call, @NotNull Response<Result> response) {
                        // The next step starts only when the request succeeded and a profile is
                        // loaded. The local user takes the new login at this point, while the
                        // phone label changes only after the passcode is confirmed.
                        if (RestHelper.isSuccessful(response) && user != null) {
                            user.setLogin(finalNewPhone);
                            updatePhone(finalNewPhone);
                        } else {
                            Alert.showError(context);
                        }
                    }

                    @Override
                    public void onFailure(@NotNull Call<Result> call, @NotNull Throwable t) {
                        Alert.showNetworkError(context);
                    }
                });
            } else {
                Alert.showDialog(context, getString(R.string.error), getString(R.string.phone_error));
            }
        });
        builder.setNegativeButton(R.string.cancel, null);

        builder.show();
    }

    /**
     * Second step of a phone change. Asks for the passcode and sends it with the number to
     * updateLogin. The number is formatted and validated again before sending, just as in the
     * first step.
     */
    private void updatePhone(final String newPhone) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.change_phone);

        final EditText input = new EditText(context);
        input.setHint(R.string.enter_passcode);
        input.setTextColor(Color.BLACK);
        builder.setView(input);

        builder.setPositiveButton(R.string.confirm, (dialog, which) -> {
            String pass = input.getText().toString();

            String finalNewPhone = CommunicationUtils.formatPhone(newPhone);
            if (CommunicationUtils.isPhone(finalNewPhone)) {
                ApiClient.getApiService().updateLogin(accessToken, finalNewPhone, pass).enqueue(new Callback<ChangePhoneResult>() {
                    @Override
                    public void onResponse(@NotNull Call<ChangePhoneResult> call, @NotNull Response<ChangePhoneResult> response) {
                        // Stays false unless the HTTP call succeeded and the body reports success.
                        // Any of the other cases falls through to the generic error below.
                        boolean isSuccessful = false;

                        if (response.isSuccessful()) {
                            ChangePhoneResult result = response.body();
                            if (result != null
                                    && result.isSuccessful()) {
                                isSuccessful = true;

                                // The status string picks the message. "ok" also updates the phone
                                // label, while "busy" means the number is already in use. A status
                                // not listed here shows nothing, because isSuccessful is already
                                // true.
                                switch (result.getStatus()) {
                                    case "ok":
                                        Alert.show(context, getString(R.string.updated));
                                        phone.setText(newPhone);
                                        break;
                                    case "busy":
                                        Alert.show(context, getString(R.string.login_already_added));
                                        break;
                                    case "fail":
                                        Alert.show(context, getString(R.string.error));
                                        break;
                                }
                            }
                        }
                        if (!isSuccessful) {
                            Alert.showError(context);
                        }
                    }

                    @Override
                    public void onFailure(@NotNull Call<ChangePhoneResult> call, @NotNull Throwable t) {
                        Alert.showNetworkError(context);
                    }
                });
            } else {
                Alert.showDialog(context, getString(R.string.error), getString(R.string.phone_error));
            }
        });
        builder.setNegativeButton(R.string.cancel, null);

        builder.show();
    }

    /**
     * Same flow as the name edit, but a WhatsApp value of up to 150 characters is accepted.
     */
    private void updateWhatsApp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.change_whatsapp);

        final EditText input = new EditText(context);
        input.setText(whatsapp.getText());
        input.setTextColor(Color.BLACK);
        builder.setView(input);

        builder.setPositiveButton(R.string.confirm, (dialog, which) -> {
            String whatsapp = input.getText().toString();
            if (whatsapp.length() <= 150) {
                updateProfileValue(
                        ApiClient.getApiService().updateWhatsApp(accessToken, whatsapp),
                        ProfileFragment.this.whatsapp,
                        whatsapp);
            } else {
                Alert.showDialog(context, getString(R.string.error), getString(R.string.name_length_error));
            }
        });
        builder.setNegativeButton(R.string.cancel, null);

        builder.show();
    }

    /**
     * Same flow as the WhatsApp edit, with the same 150-character limit, for the Telegram handle.
     */
    private void updateTelegram() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.change_telegram);

        final EditText input = new EditText(context);
        input.setText(telegram.getText());
        input.setTextColor(Color.BLACK);
        builder.setView(input);

        builder.setPositiveButton(R.string.confirm, (dialog, which) -> {
            String telegram = input.getText().toString();
            if (telegram.length() <= 150) {
                updateProfileValue(
                        ApiClient.getApiService().updateTelegram(accessToken, telegram),
                        ProfileFragment.this.telegram,
                        telegram
                );
            } else {
                Alert.showDialog(context, getString(R.string.error), getString(R.string.name_length_error));
            }
        });
        builder.setNegativeButton(R.string.cancel, null);

        builder.show();
    }

    /**
     * Same flow as the name edit, with the limit taken from MAX_EMAIL_LENGTH and its own length
     * error.
     */
    private void updateEmail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.change_email);

        final EditText input = new EditText(context);
        input.setText(email.getText());
        input.setTextColor(Color.BLACK);
        builder.setView(input);

        builder.setPositiveButton(R.string.confirm, (dialog, which) -> {
            String email = input.getText().toString();
            if (email.length() <= Constants.MAX_EMAIL_LENGTH) {
                updateProfileValue(
                        ApiClient.getApiService().updateEmail(accessToken, email),
                        ProfileFragment.this.email,
                        email
                );
            } else {
                Alert.showDialog(context, getString(R.string.error), getString(R.string.email_length_error));
            }
        });
        builder.setNegativeButton(R.string.cancel, null);

        builder.show();
    }

    /**
     * Shared by the name, email, WhatsApp and Telegram edits. It shows the blocking dialog, runs
     * the prepared call, and on success writes the value that was sent into the given label rather
     * than reading it back from the server. The dialog is closed on success, on a rejected
     * response and on a network failure alike.
     */
    private void updateProfileValue(
            Call<Result> call,
            final TextView textView,
            final String updatedValue
    ) {
        beginUpdateLoading();
        call.enqueue(new Callback<Result>() {
            @Override
            public void onResponse(@NotNull Call<Result> call, @NotNull Response<Result> response) {
                if (RestHelper.isSuccessful(response)) {
                    textView.setText(updatedValue);
                } else {
                    Alert.showError(context);
                }
                stopUpdateLoading();
            }

            @Override
            public void onFailure(@NotNull Call<Result> call, @NotNull Throwable t) {
                Alert.showNetworkError(context);
                stopUpdateLoading();
            }
        });
    }

    /**
     * Acts only when the user has a saved card token; otherwise a tap does nothing. Confirming
     * sends removeBankCard, and both callbacks switch the screen back to the no-card state.
     */
    private void updateBankCard() {
        if (user.isTokenSet()) {
            // Built on the host activity rather than the stored context, and the button labels are
            // read from the activity as well.
            AlertDialog dialog = new AlertDialog.Builder(activity).create();
            dialog.setTitle(getString(R.string.remove_card_question));
            dialog.setMessage(getString(R.string.remove_card_warning));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.ok), (dialogInterface, i) ->
                    ApiClient.getApiService().removeBankCard(accessToken).enqueue(new Callback<Result>() {
                        @Override
                        public void onResponse(@NotNull Call<Result> call, @NotNull Response<Result> response) {
                            RestHelper.isSuccessful(response);

                            // Clearing the flag locally is what stops a later tap from offering
                            // removal again, because updateBankCard checks this flag first.
                            user.setTokenSet(false);
                            addCardText.setText(R.string.add_credit_card);
                            addCardButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
                            addCardButton.setImageResource(R.drawable.ic_add);
                            // The handler is attached again along with the restored add icon and
                            // accent tint.
                            addCardButton.setOnClickListener(view -> updateBankCard());

                            Alert.showDialog(context, getString(R.string.success), getString(R.string.card_removed));
                        }

                        @Override
                        public void onFailure(@NotNull Call<Result> call, @NotNull Throwable t) {

                            user.setTokenSet(false);
                            addCardText.setText(R.string.add_credit_card);
                            addCardButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
                            addCardButton.setImageResource(R.drawable.ic_add);
                            addCardButton.setOnClickListener(view -> updateBankCard());

                            Alert.showDialog(context, getString(R.string.success), "Card removed");
                        }
                    })
            );
            // The negative button calls the activity's back handling instead of only dismissing
            // the dialog.
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel), (dialogInterface, i) -> activity.onBackPressed());
            dialog.show();
        }
    }

    /**
     * Sends the new partner-visibility flag. The switch already shows the new value when this
     * runs, since the user toggled it.
     */
    private void setVisibility(final boolean isVisibility) {
        beginUpdateLoading();

        ApiClient.getApiService().updateVisibility(accessToken, isVisibility).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(@NotNull Call<Result> call, @NotNull Response<Result> response) {
                if (RestHelper.isSuccessful(response)) {
                    // The switch already holds this value, and setChecked with an unchanged state
                    // does not notify the listener, so no second request is sent.
                    showPartner.setChecked(isVisibility);
                } else {
                    // The switch goes back to the server's value without sending it again.
                    showPartner.setOnCheckedChangeListener(null);
                    showPartner.setChecked(!isVisibility);
                    showPartner.setOnCheckedChangeListener((compoundButton, isChecked) -> setVisibility(isChecked));
                    Alert.showError(context);
                }
                stopUpdateLoading();
            }

            @Override
            public void onFailure(@NotNull Call<Result> call, @NotNull Throwable t) {
                Alert.showNetworkError(context);
                stopUpdateLoading();
            }
        });
    }

    /**
     * Opens the native-language picker with the current language id, or 0 when no profile is
     * loaded. When it closes, onResume runs again and reloads the profile, which refreshes the
     * label.
     */
    private void updateNativeLanguage() {
        int selectedLanguage = user == null ? 0 : user.getNativeLanguage();
        SelectNativeLanguageActivity.Companion.start(
                requireContext(),
                selectedLanguage
        );
    }

    /**
     * Opens the excursion-language picker with the user's current selection, or an empty list when
     * no profile is loaded.
     */
    private void updateExcursionsLanguages() {
        ArrayList<Integer> selectedLanguages = user == null ? new ArrayList<>() : user.getSelectedExcursionLanguages();
        SelectExcursionLanguagesActivity.Companion.start(
                requireContext(),
                selectedLanguages
        );
    }

    /**
     * Uploads the picked image as a multipart part named "avatar" with file name image.jpg and
     * type image/jpeg, whatever the picked file's format. On success, the local image view shows
     * the picked Uri straight away and the host MainActivity is asked to reload the account.
     */
    private void uploadImage(byte[] avatar, Uri imageAvatar) {
        beginUpdateLoading();

        RequestBody fileBody = RequestBody.create(MediaType.parse("image/jpeg"), avatar);
        MultipartBody.Part file = MultipartBody.Part.createFormData("avatar", "image.jpg", fileBody);

        Call<Result> call = ApiClient.getApiService().uploadAvatarUser(file, accessToken);

        call.enqueue(new Callback<Result>() {
            @Override
            public void onResponse(@NotNull Call<Result> call, @NotNull Response<Result> response) {
                if (RestHelper.isSuccessful(response)) {
                    Alert.show(context, context.getString(R.string.avatar_is_set));
                    if (ProfileFragment.this.avatar != null) {
                        ProfileFragment.this.avatar.setImageURI(imageAvatar);
                    }
                    ((MainActivity) activity).loadAccount();
                } else {
                    Alert.showError(context);
                }
                stopUpdateLoading();
            }

            @Override
            public void onFailure(@NotNull Call<Result> call, @NotNull Throwable t) {
                Alert.showError(context);
                stopUpdateLoading();
            }
        });
    }

    /**
     * The new-task and clear-task flags start a fresh MainActivity and remove the activities
     * already in the task, this screen included.
     */
    private void backToMain() {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is the one used in openGallery. The returned data is read only when the
        // picker reports RESULT_OK.
        if (requestCode == RequestConstants.REQUEST_IMAGE_LOADED && resultCode == Activity.RESULT_OK) {
            // A result without a data Uri is ignored. Otherwise the whole image is read into
            // memory and handed to uploadImage. A read failure shows the generic error.
            if (data.getData() != null) {
                Uri imageAvatar = data.getData();
                try (InputStream inputStream = context.getContentResolver().openInputStream(data.getData())) {
                    if (inputStream != null) {
                        byte[] imageBytes = ByteArrayHelper.getBytes(inputStream);
                        uploadImage(imageBytes, imageAvatar);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Alert.showError(context);
                }
            }
        }
        // The avatar spinner is hidden for every result that reaches this method, including
        // cancelled picks and other request codes.
        loadingProfileImage.setVisibility(View.INVISIBLE);
    }


    /**
     * Shows the avatar spinner and opens any app that can provide an image of any type. The result
     * arrives in onActivityResult under REQUEST_IMAGE_LOADED.
     */
    public void openGallery() {
        loadingProfileImage.setVisibility(View.VISIBLE);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        startActivityForResult(intent, RequestConstants.REQUEST_IMAGE_LOADED);
    }

    private void beginUpdateLoading() {
        // An indeterminate dialog that cannot be cancelled, so the user cannot dismiss it while
        // the request runs; the field holds the latest one created.
        updateLoading = ProgressDialog.show(context, null, getString(R.string.loading), true);
        updateLoading.setCancelable(false);
    }

    private void stopUpdateLoading() {
        // The null check covers a call made before any update dialog has been created.
        if (updateLoading != null) {
            updateLoading.cancel();
        }
    }

}
