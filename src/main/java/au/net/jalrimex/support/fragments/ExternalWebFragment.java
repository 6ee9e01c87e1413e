/*
 * The page comes from ExternalType, whose path is sent as the login form's ReturnUrl. onAttach
 * restores the type from the arguments and tells the activity which section is showing.
 * onCreateView then sets up the web view and posts the form at once. The progress bar follows each
 * page load. Without stored credentials a dialog appears and nothing is posted.
 */
package au.net.jalrimex.support.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import au.net.jalrimex.support.R;
import au.net.jalrimex.support.SupportActivity;
import au.net.jalrimex.support.SupportApp;

import org.apache.http.util.EncodingUtils;

/**
 * Fragment that logs in with the stored credentials and shows an external account page in a web view
 */

public class ExternalWebFragment extends TrackedFragment {

    public static final String TAG = "jalrimex-support:ExternalWebFragment";

    /**
     * Each type pairs the path sent as ReturnUrl with a title used for the tag and the tracked
     * name.
     */
    public enum ExternalType {
        PaymentDetails("/billing/updatepaymentdetails", "Payment Details"),
        ChangePassword("/account/changepassword", "Change Password");

        public final String RedirectUrl;
        public final String Title;

        private ExternalType(String url, String title) {
            RedirectUrl = url;
            Title = title;
        }
    }

    private WebView mWebView;
    private SupportActivity mActivity;
    private ExternalType mType;

    private String mTitle;


    /**
     * Gives each external page its own fragment tag.
     */
    public static String tagByType(ExternalType type) {
        return TAG + type.Title;
    }

    public static ExternalWebFragment newInstance(ExternalType type) {
        ExternalWebFragment fragment = new ExternalWebFragment();
        fragment.setType(type);
        // Kept in the arguments too, so a fragment that the system recreates knows its page.
        Bundle args = new Bundle();
        args.putSerializable("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    public ExternalWebFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle state) {
        View v = inflator.inflate(R.layout.fragment_web, null);

        mWebView = (WebView) v.findViewById(R.id.webView);

        mActivity = (SupportActivity) getActivity();

        final ProgressBar bar = (ProgressBar) v.findViewById(R.id.progressBar);
        // The progress bar follows the load and hides at 100. onPageStarted shows it again for
        // every new page, including the redirect.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int progress) {
                bar.setProgress(progress);
                if (progress >= 100)
                    bar.setVisibility(View.GONE);

            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                bar.setVisibility(View.VISIBLE);
            }
        });

        // JavaScript is enabled so the login page's scripts can run and open windows.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Login starts as soon as the view is built. mType is set through newInstance, or from
        // the arguments when the fragment is recreated.
        startPostRequest();

        return v;
    }

    private void startPostRequest() {
        final String url = getActivity().getString(R.string.url_external_login);
        final String user = SupportApp.getInstance().getSecureString("lastUser");
        final String pass = SupportApp.getInstance().getSecureString("lastPass");

        // Both stored credentials are needed. If either is missing, the dialog is shown instead.
        if (user != null && pass != null) {
            // Credentials are URI-encoded, so a user "a@b" is sent as "username=a%40b". The
            // ReturnUrl path is appended as is.
            String postData = "username=" + Uri.encode(user);
            postData += "&password=" + Uri.encode(pass);
            postData += "&useNewToolbox=true";
            postData += "&ReturnUrl=" + mType.RedirectUrl;

            mWebView.postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));
        } else {
            // The dialog cannot be dismissed by back or outside touch, and OK only closes it.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Unavailable")
                    .setCancelable(false)
                    .setMessage("External login features are currently unavailable.")
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreateView, so startPostRequest sees the type. The arguments must
        // come from newInstance.
        setType((ExternalType) getArguments().getSerializable("type"));

        ((SupportActivity) activity).onSectionAttached(mType == ExternalType.PaymentDetails
                ? SupportActivity.kPaymentDetails : SupportActivity.kChangePassword);
    }

    @Override
    public String getTrackedName() {
        // Tracked as "ExternalWeb:" plus the type title, for example "ExternalWeb:Change
        // Password".
        return "ExternalWeb:" + mType.Title;
    }

    /**
     * Set which external page to open
     */
    public void setType(ExternalType type) {
        mType = type;
    }
}
