package au.net.jalrimex.support;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import au.net.jalrimex.support.client.IiClient;
import au.net.jalrimex.support.client.IiJson;
import au.net.jalrimex.support.client.NovusClient;
import au.net.jalrimex.support.util.FlavorConfig;
import au.net.jalrimex.support.views.Fonts;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

import stubs.crash.CrashReporter;

/**
 * Launcher screen. With a stored token it goes straight on to SupportActivity; otherwise it signs
 * in through Novus first and falls back to the toolbox API (IiClient) when Novus refuses.
 */
public class LoginActivity extends AppCompatActivity {
    static final String TAG = "jalrimex-support:LoginActivity";

    private EditText mUserView;
    private EditText mPasswordView;
    private View mLoginFormView;
    private View mLoginStatusView;

    // The credentials of the sign-in in progress.
    private String mUser;
    private String mPassword;

    /**
     * Receives IiClient's "authenticate" reply on the main looper, so it may touch the views.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onAuthenticateReply(msg.getData());
        }
    };

    /**
     * Hands the activity to the crash-report service. Called from every activity's onResume.
     */
    public static void checkForCrashes(Activity activity) {
        CrashReporter.register(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any font view is inflated.
        Fonts.create(this);

        // A stored token means a signed-in user: skip the form. Logout removes it.
        SharedPreferences prefs = getSharedPreferences("jalrimex", MODE_PRIVATE);
        if (prefs.getString("token", null) != null) {
            startSupportActivity();
            return;
        }

        setContentView(R.layout.activity_login);

        mLoginFormView = findViewById(R.id.login_form);
        mLoginStatusView = findViewById(R.id.login_status);
        mUserView = (EditText) findViewById(R.id.username);
        mPasswordView = (EditText) findViewById(R.id.password);

        String lastUser = SupportApp.getInstance().getSecureString(SupportApp.KEY_USER);
        if (!TextUtils.isEmpty(lastUser)) {
            mUserView.setText(lastUser);
            mPasswordView.requestFocus();
        }

        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        SupportApp.getInstance().reportActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkForCrashes(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SupportApp.getInstance().reportActivityStop(this);
    }

    /**
     * An empty field gets an error and nothing is sent. Otherwise the Novus sign-in starts.
     */
    void attemptLogin() {
        // A sign-in is already running.
        if (mLoginStatusView.getVisibility() == View.VISIBLE)
            return;

        mUserView.setError(null);
        mPasswordView.setError(null);

        String user = mUserView.getText().toString().trim();
        String password = mPasswordView.getText().toString();

        // Checked bottom up, so the focus ends on the first empty field.
        View focusView = null;
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
        }
        if (TextUtils.isEmpty(user)) {
            mUserView.setError(getString(R.string.error_field_required));
            focusView = mUserView;
        }
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }

        mUser = user;
        mPassword = password;
        showProgress(true);
        novusLogin();
    }

    /**
     * A reply with an access token is a Novus sign-in. A failure status, or a reply without a
     * token, falls back to the toolbox sign-in.
     */
    void novusLogin() {
        // Made on the main thread, so its callbacks run there too.
        new NovusClient().authenticate(mPassword, FlavorConfig.getNovusUsername(mUser), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                if (isDestroyed())
                    return;

                NovusClient.NovusAuthResponse auth = null;
                try {
                    auth = IiJson.mapper().readValue(body, NovusClient.NovusAuthResponse.class);
                } catch (Exception e) {
                    // Not a Novus account reply (or no body); the toolbox sign-in decides.
                    Log.d(TAG, "Novus reply not parsed: " + e);
                }

                if (auth != null && !TextUtils.isEmpty(auth.accessToken)) {
                    // Novus sign-in: no "auth", so ServiceFragment lists the services with the token.
                    signedIn(auth.accessToken, null);
                } else {
                    iiLogin();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                if (isDestroyed())
                    return;

                Log.d(TAG, "Novus sign-in refused, status " + statusCode + " error: " + error);
                iiLogin();
            }
        });
    }

    void iiLogin() {
        new IiClient().authenticate(mPassword, FlavorConfig.getUsername(mUser), mHandler);
    }

    /**
     * Handles the "authenticate" message of IiClient.HttpResponseHandler: "ok" false for a failed
     * request, otherwise "response" holds the AuthCall's JSON.
     */
    void onAuthenticateReply(Bundle bundle) {
        if (isDestroyed() || !"authenticate".equals(bundle.getString("tag")))
            return;

        String response = bundle.getString("response");
        IiJson.AuthCall call = null;
        if (bundle.getBoolean("ok") && response != null) {
            call = IiJson.readValue(response, IiJson.AuthCall.class);
        }

        if (call == null) {
            showProgress(false);
            Toast.makeText(this, getString(R.string.error_no_response), Toast.LENGTH_LONG).show();
        } else if (call.success == 0) {
            // Wrong credentials: the form stays, with the server's error on the password.
            showProgress(false);
            mPasswordView.setError(call.error != null ? call.error : getString(R.string.error_no_response));
            mPasswordView.requestFocus();
        } else {
            // The whole reply is kept as "auth"; ServiceFragment reads it back as an AuthCall.
            signedIn(call.token, response);
        }
    }

    /**
     * Stores the token (and the toolbox reply, or none for Novus) and the credentials, then
     * moves on to SupportActivity.
     */
    void signedIn(String token, String auth) {
        SharedPreferences.Editor edit = getSharedPreferences("jalrimex", MODE_PRIVATE).edit();
        edit.putString("token", token);
        if (auth != null) {
            edit.putString("auth", auth);
        } else {
            edit.remove("auth");
        }
        edit.commit();

        SupportApp.getInstance().putSecureString(SupportApp.KEY_USER, mUser);
        SupportApp.getInstance().putSecureString(SupportApp.KEY_PASS, mPassword);

        startSupportActivity();
    }

    void startSupportActivity() {
        startActivity(new Intent(this, SupportActivity.class));
        // finish() keeps Back in SupportActivity from returning here.
        finish();
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Both views are made visible before the fade so it can be seen; the hidden one becomes
        // GONE when the animation ends.
        mLoginStatusView.setVisibility(View.VISIBLE);
        mLoginStatusView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

        mLoginFormView.setVisibility(View.VISIBLE);
        mLoginFormView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
    }
}
