package com.lorrirex.client.activities.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jakewharton.retrofit2.adapter.rxjava2.HttpException;
import com.lorrirex.client.R;
import com.lorrirex.client.activities.MainActivity;
import com.lorrirex.client.activities.base.BaseActivity;
import com.lorrirex.client.data.kv.FcmIDKV;
import com.lorrirex.client.dto.signin.PhoneRequest;
import com.lorrirex.client.dto.signin.SignInRequest;
import com.lorrirex.client.dto.signin.SignInResponse;
import com.lorrirex.client.dto.signin.SignUpRequest;
import com.lorrirex.client.rest.ApiClient;
import com.lorrirex.client.utils.Alert;
import com.lorrirex.client.utils.SP;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import okhttp3.ResponseBody;

/**
 * Signs a user in by phone and one-time code. The phone goes out first; a phone the server does
 * not know (HTTP 404) is registered, which sends the code as well. Once the code is sent, the same
 * button signs in with it, the tokens are stored and the app opens again, signed in.
 */
public class LoginActivity extends BaseActivity {

    private static final int UNKNOWN_PHONE = 404;

    private Context context;
    private EditText phoneField;
    private EditText codeField;
    private Button button;
    private boolean codeSent;
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;
        setTitle(R.string.login_title);

        initUI();

        button.setOnClickListener(view -> onButtonClick());
    }

    @Override
    public void initUI() {
        phoneField = findViewById(R.id.login_phone);
        codeField = findViewById(R.id.login_code);
        button = findViewById(R.id.login_button);
        loading = findViewById(R.id.loading);
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    private void onButtonClick() {
        String phone = phoneField.getText().toString().trim();
        if (codeSent) {
            signIn(phone, codeField.getText().toString().trim());
        } else {
            sendPhone(phone);
        }
    }

    private void sendPhone(String phone) {
        beginLoading();
        disposables.add(ApiClient.getApiService()
                .sendPhone(new PhoneRequest(phone))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCodeSent, throwable -> {
                    if (throwable instanceof HttpException
                            && ((HttpException) throwable).code() == UNKNOWN_PHONE) {
                        signUp(phone);
                    } else {
                        onFailure(throwable);
                    }
                }));
    }

    private void signUp(String phone) {
        disposables.add(ApiClient.getApiService()
                .signUp(new SignUpRequest(phone))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCodeSent, this::onFailure));
    }

    /**
     * The phone is fixed from here on, so the code is checked against the number it was sent to.
     */
    private void onCodeSent(ResponseBody body) {
        body.close();
        stopLoading();
        codeSent = true;
        phoneField.setEnabled(false);
        codeField.setVisibility(View.VISIBLE);
        codeField.requestFocus();
        button.setText(R.string.login_sign_in);
    }

    private void signIn(String phone, String code) {
        beginLoading();
        SignInRequest request = new SignInRequest(phone, code, SP.getDeviceID(context), FcmIDKV.get(context));
        disposables.add(ApiClient.getApiService()
                .signIn(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSignedIn, this::onFailure));
    }

    /**
     * MainActivity may have finished itself before opening this screen, so it is started again
     * on top of a cleared task.
     */
    private void onSignedIn(SignInResponse response) {
        stopLoading();
        SP.saveAccessToken(context, response.getAccessToken());
        SP.setRefreshToken(context, response.getRefreshToken());
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * An answer from the server (a refused code or phone) is an error; anything else is the
     * network's fault. The user stays on the screen with what was typed.
     */
    private void onFailure(Throwable throwable) {
        stopLoading();
        if (throwable instanceof HttpException) {
            Alert.showError(context);
        } else {
            Alert.showNetworkError(context);
        }
    }
}
