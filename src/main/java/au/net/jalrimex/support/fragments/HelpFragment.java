/*
 * Shows the help page in a WebView, loading its URL from a string resource, with a progress bar
 * that tracks page loading. onAttach tells the host SupportActivity that the help section is
 * active, and getTrackedName returns the help title.
 */
package au.net.jalrimex.support.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import au.net.jalrimex.support.R;
import au.net.jalrimex.support.SupportActivity;

public class HelpFragment extends TrackedFragment
{
    public final static String TAG = "jalrimex-support:HelpFragment";

    private SupportActivity mActivity;
    private WebView         mWebView;

    public static HelpFragment newInstance()
    {
        HelpFragment fragment =  new HelpFragment();
        return fragment;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_web, null);

        mWebView = (WebView) rootView.findViewById(R.id.webView);
        // getActivity is non-null here because onCreateView runs after onAttach.
        mActivity = (SupportActivity) getActivity();

        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        mWebView.setWebChromeClient(new WebChromeClient()
        {
            public void onProgressChanged(WebView view, int progress)
            {
                Log.i(TAG, "Progress: " + progress);
                progressBar.setProgress(progress);
                // The bar hides once progress reaches 100, and onPageStarted shows it again for
                // each new page, so navigating within the WebView shows progress anew.
                if (progress >= 100)
                    progressBar.setVisibility(View.GONE);
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap bitmap) {
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        mWebView.loadUrl(mActivity.getString(R.string.help_url));

        return rootView;
    }

    @Override public void onAttach(Activity activity)
    {
        // The host must be a SupportActivity, or the cast below throws.
        super.onAttach(activity);
        ((SupportActivity) activity).onSectionAttached(SupportActivity.kHelp);
    }

    @Override public String getTrackedName()
    {
        return getActivity().getString(R.string.help_title);
    }
}
