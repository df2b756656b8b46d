/*
 * Launch screen that makes sure the app holds a server token, logs in with it, and then hands off
 * to MainWeb. If no token is saved, checkToken requests one; loginByPhone then authenticates it,
 * saves any Set-Cookie header, and compares the server's version_code before calling openWebView.
 * The saved token and cookie in shared preferences are the state these steps share. Server errors
 * open a dialog whose dismissal runs checkToken again, and a rejected token is cleared so the next
 * checkToken fetches a new one.
 */
package app.lorvetra.phonesho.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.lorvetra.phonesho.R;
import app.lorvetra.phonesho.connection.retrofit.NetworkUtil;
import app.lorvetra.phonesho.connection.retrofit.RetrofitProvider;
import app.lorvetra.phonesho.models.ResponseModel;
import app.lorvetra.phonesho.utils.App;
import app.lorvetra.phonesho.utils.KeyWords;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class SplashActivity extends BaseActivity {

    /**
     * Read once when the activity is constructed, and read again at the start of every checkToken.
     */
    private String token;
    /**
     * Request code for the update page, matched in onActivityResult.
     */
    private final int REQUEST_ACTION_VIEW = 5;
    private final String UPDATE_URL = "https://www.storefront.example/app_update";

    public SplashActivity() {
        this.token = App.getShared().getString(KeyWords.TOKEN.name(), "");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("test-login", "onCreate: token present: " + !token.isEmpty());
        ProgressBar progressBar = findViewById(R.id.progress_splash);

        // The indeterminate drawable is cast to AnimatedVectorDrawable, so the progress bar in the
        // layout must use one.
        AnimatedVectorDrawable animationProgress = (AnimatedVectorDrawable) progressBar.getIndeterminateDrawable();

        animationProgress.start();

        // The end callback restarts the animation so it loops. The callback API exists only from
        // Android M, so on older releases it plays once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            animationProgress.registerAnimationCallback(new Animatable2.AnimationCallback() {
                @Override
                public void onAnimationEnd(Drawable drawable) {
                    animationProgress.start();
                }
            });
        }
        // checkNetwork is given the current connectivity and recreate as the action for a retry.
        checkNetwork(NetworkUtil.isNetworkAvailable(getActivity()), this::recreate);

        // checkToken is deferred by 100 ms instead of running inside onCreate.
        new Handler().postDelayed(this::checkToken, 100);
    }

    private void checkToken() {
        // Reread on each call because loginByPhone and the error paths may have changed or cleared
        // the saved token since construction.
        token = App.getShared().getString(KeyWords.TOKEN.name(), "");

        // Same connectivity check as in onCreate, but with checkToken itself as the retry action.
        checkNetwork(NetworkUtil.isNetworkAvailable(getActivity()), this::checkToken);

        Log.i("test-login", "checkToken: ");
        if (token.isEmpty()) {
            HashMap<String, String> data = new HashMap<>();
            data.put("request", "get_app_token");
            Call<ResponseModel> call = RetrofitProvider.getApi().post(data);

            call.enqueue(new Callback<ResponseModel>() {
                @Override
                @EverythingIsNonNull
                public void onResponse(Call<ResponseModel> call,
                                       Response<ResponseModel> response) {
                    Log.i("test-login", "checkToken: onResponse: response: " + response.toString());
                    Log.i("test-login", "checkToken: onResponse: body: " + String.valueOf(response.body()));
                    Log.i("test-login", "checkToken: onResponse: header: " + response.headers().names());

                    if (response.isSuccessful() && response.body().getStatus() == 1) {
                        Log.i("test-login", "checkToken: onResponse: jsonResponse received");


                        // The token is taken from the response object's "token" field and saved
                        // before login, so loginByPhone below reads back the value just stored.
                        App.getShared().edit().putString(KeyWords.TOKEN.name(), response.body().getResponse().getAsJsonObject().get("token").getAsString()).apply();
                        // The cookie is saved only when the header is present and not empty, so an
                        // earlier cookie survives a response that has none.
                        if (response.headers().get("Set-Cookie") != null && !response.headers().get("Set-Cookie").isEmpty()) {
                            Log.i("test-login", "checkToken: onResponse: cookie received");
                            App.getShared().edit().putString(KeyWords.COOKIE.name(), response.headers().get("Set-Cookie")).apply();
                        }
                        loginByPhone(App.getShared().getString(KeyWords.TOKEN.name(), ""));

                    } else if (!response.isSuccessful()) {
                        Log.i("test-login", "checkToken: onResponse: responseCode: " + response.code());
                        // A non-2xx reply shows the retry dialog; dismissing it runs checkToken
                        // again.
                        showDialog();

                    } else {
                        if (response.body().getStatus() != 1) {
                            Log.i("test-login", "checkToken: onResponse: status !=1");
                            // Status other than 1: token and cookie are overwritten with empty
                            // strings. The next checkToken then sees an empty token and requests a
                            // new one.
                            SharedPreferences.Editor editor = App.getShared().edit();
                            editor.putString(KeyWords.TOKEN.name(), "");
                            editor.putString(KeyWords.COOKIE.name(), "");
                            editor.apply();
                            showDialog();
                        }
                    }
                }

                @Override
                @EverythingIsNonNull
                public void onFailure(Call<ResponseModel> call, Throwable throwable) {
                    Log.i("test-login", "checkToken: onFailure: " + throwable.getMessage());
                    // A network failure only shows a toast: no dialog opens and nothing is
                    // retried, so the splash stays on screen.
                    Toast.makeText(getActivity(), "خطا در ارتباط با سرور", Toast.LENGTH_LONG).show();

                }
            });

        } else {
            loginByPhone(token);
        }
    }

    private void loginByPhone(String token) {
        Log.i("test-login", "loginByPhone: ");
        HashMap<String, String> data = new HashMap<>();
        // Server action "auth_token" checks the given token.
        data.put("request", "auth_token");
        data.put("token", token);

        Call<ResponseModel> call = RetrofitProvider.getApi().post(data);

        call.enqueue(new Callback<ResponseModel>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ResponseModel> call,
                                   Response<ResponseModel> response) {
                Log.i("test-login", "loginByPhone: onResponse: response: " + response.toString());
                Log.i("test-login", "loginByPhone: onResponse: body: " + String.valueOf(response.body()));

                if (response.isSuccessful() && response.body().getStatus() == 1) {
                    Log.i("test-login", "loginByPhone: onResponse: jsonResponse: " + response.body().getResponse());

                    if (response.headers().get("Set-Cookie") != null && !response.headers().get("Set-Cookie").isEmpty()) {
                        Log.i("test-login", "loginByPhone: onResponse: cookie received");
                        App.getShared().edit().putString(KeyWords.COOKIE.name(), response.headers().get("Set-Cookie")).apply();
                    }
                    // version_code is compared with 1. For example, 2 shows the update dialog and
                    // 1 goes straight to the web view.
                    int phonoVersion = response.body().getResponse().getAsJsonObject().get("version_code").getAsInt();
                    // newer app version on the server: offer the update page
                    if (phonoVersion > 1) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(UPDATE_URL));

                        // The dialog cannot be cancelled, so the user must pick one of its two
                        // buttons: update opens the page with startActivityForResult, and cancel
                        // continues into the app.
                        new AlertDialog.Builder(SplashActivity.this)
                                .setTitle(R.string.update_dialog_title)
                                .setMessage(R.string.update_dialog_message)
                                .setCancelable(false)
                                .setPositiveButton(R.string.update_dialog_ok, (dialog, which) -> startActivityForResult(intent, REQUEST_ACTION_VIEW))
                                .setNegativeButton(R.string.update_dialog_cancel, (dialog, which) -> {
                                    openWebView();
                                }).setIcon(0).create().show();

                    } else {
                        openWebView();
                    }

                } else if (!response.isSuccessful()) {
                    Log.i("test-login", "loginByPhone: onResponse: responseCode: " + response.code());
                    showDialog();

                } else {
                    if (response.body().getStatus() != 1) {
                        Log.i("test-login", "loginByPhone: onResponse: status !=1");
                        SharedPreferences.Editor editor = App.getShared().edit();
                        // Here the keys are removed rather than set to empty; either way getString
                        // returns the "" default, so the checkToken call after this fetches a
                        // fresh token.
                        editor.remove(KeyWords.TOKEN.name());
                        editor.remove(KeyWords.COOKIE.name());
                        editor.apply();
                        checkToken();
                    }
                }

            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ResponseModel> call, Throwable throwable) {
                Log.i("test-login", "loginByPhone: onFailure: " + throwable.getMessage());
                Toast.makeText(getActivity(), "خطا در ارتباط با سرور", Toast.LENGTH_LONG).show();

            }
        });
    }

    private void openWebView() {
        // getCategories is called before MainWeb is launched.
        getCategories();
        Log.i("test-login", "openWebView: ");
        Intent intent = new Intent(SplashActivity.this, MainWeb.class);
        // The saved cookie, or "" if none exists, goes to MainWeb as an extra.
        intent.putExtra(KeyWords.COOKIE.name(), App.getShared().getString(KeyWords.COOKIE.name(), ""));

        // The target URL is taken first from a URL extra, then from the launching intent's data
        // URI. If neither exists, MainWeb gets no URL extra.
        if (getIntent().hasExtra(KeyWords.URL.name())) {
            intent.putExtra(KeyWords.URL.name(), getIntent().getStringExtra(KeyWords.URL.name()));
        } else if (getIntent().getData() != null) {
            intent.putExtra(KeyWords.URL.name(), getIntent().getData().toString());
        }
        startActivity(intent);
        // finish removes the splash, so back from MainWeb does not return to it.
        finish();
    }

    private void showDialog() {

        Dialog dialog = new Dialog(SplashActivity.this);
        // A transparent window background lets the dialog_alert layout supply its own shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_alert);
        Button ok = dialog.findViewById(R.id.btn_ok);
        ok.setOnClickListener(v -> {
            dialog.dismiss();
        });
        // Any dismissal, whether from the OK button or from back, runs checkToken again, so errors
        // retry until the server accepts.
        dialog.setOnDismissListener(dialog1 -> checkToken());
        dialog.show();

    }

    @Override
    protected int getViewId() {
        return R.layout.activity_splash;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_ACTION_VIEW) {
            // Only RESULT_OK and RESULT_CANCELED are handled; any other result code leaves the
            // splash on screen.
            switch (resultCode) {
                case RESULT_OK: {
                    // RESULT_OK sends the task to the background and then ends the process, first
                    // with killProcess and then with System.exit.
                    this.moveTaskToBack(true);
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                    break;
                }
                case RESULT_CANCELED: {
                    // If the user comes back from the update page with RESULT_CANCELED, the app
                    // carries on as if the update had been declined.
                    openWebView();
                    break;
                }
            }
        }
    }
}
