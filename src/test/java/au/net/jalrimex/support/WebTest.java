/*
 * Tests the web screens. Help loads its URL and ties the progress bar to page progress. External
 * pages post the stored username and password to the external login URL, with a ReturnUrl naming
 * the page. ShadowPostingWebView, registered through @Config, stands in for Robolectric's WebView
 * shadow so the posted URL and body can be read back. web() extracts it from a screen and posted()
 * parses the body as a query string.
 */
package au.net.jalrimex.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebTest.ShadowPostingWebView.class)
public class WebTest extends AppTest {

    /** Records what the page posts, which Robolectric's ShadowWebView drops. */
    @Implements(WebView.class)
    public static class ShadowPostingWebView extends ShadowWebView {
        /**
         * Stays null when the page posts nothing, which the last test relies on.
         */
        String postedUrl;
        String postedData;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            // The body is parsed as a query string, and US-ASCII decoding is enough for a body
            // whose other characters are percent-escaped.
            postedData = new String(data, StandardCharsets.US_ASCII);
        }
    }

    /**
     * Taps the drawer row and returns the view of the fragment then shown in the container;
     * AnalyticsTest uses it as well.
     */
    static View open(SupportActivity activity, int row) {
        tap(activity, row);
        return shown(activity).getView();
    }

    static ShadowPostingWebView web(View screen) {
        return Shadow.extract(screen.findViewById(R.id.webView));
    }

    static Uri posted(ShadowPostingWebView web) {
        // The "?" prefix lets Uri read the body as a query: for
        // "username=jcitizen&ReturnUrl=%2Fbilling" it returns "jcitizen" for username and
        // "/billing" for ReturnUrl, undoing the escapes.
        return Uri.parse("?" + web.postedData);
    }

    @Test
    public void helpLoadsTheHelpPageWithItsProgressBar() {
        SupportActivity activity = signIn(USER, PASS);
        View help = open(activity, SupportActivity.kHelp);
        WebView webView = help.findViewById(R.id.webView);
        ProgressBar bar = help.findViewById(R.id.progressBar);
        ShadowWebView web = shadowOf(webView);

        assertEquals(activity.getString(R.string.help_url), web.getLastLoadedUrl());
        assertEquals("Help", title(activity));
        // At 100 percent the bar hides; after a new page starts, 40 percent shows it again with
        // progress 40.
        web.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, bar.getVisibility());
        web.getWebViewClient().onPageStarted(webView, web.getLastLoadedUrl(), null);
        web.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
    }

    @Test
    public void externalPagesPostTheStoredCredentialsWithThePageToReturnTo() {
        SupportActivity activity = signIn(USER, PASS);
        ShadowPostingWebView payment = web(open(activity, SupportActivity.kPaymentDetails));
        assertEquals(activity.getString(R.string.url_external_login), payment.postedUrl);
        Uri body = posted(payment);
        assertEquals(USER, body.getQueryParameter("username"));
        assertEquals(PASS, body.getQueryParameter("password"));
        assertEquals("true", body.getQueryParameter("useNewToolbox"));
        // Each external page differs only in its ReturnUrl, which the app picks from the drawer
        // row.
        assertEquals("/billing/updatepaymentdetails", body.getQueryParameter("ReturnUrl"));
        assertEquals("Payment Details", title(activity));

        ShadowPostingWebView password = web(open(activity, SupportActivity.kChangePassword));
        assertEquals("/account/changepassword", posted(password).getQueryParameter("ReturnUrl"));
        assertEquals("Change Password", title(activity));
    }

    @Test
    public void aRecreatedActivityKeepsTheExternalPageAndOnePauseState() {
        ActivityController<SupportActivity> controller = signInWithController(USER, PASS);
        open(controller.get(), SupportActivity.kPaymentDetails);
        // Recreation must restore the payment page, which then posts again, and the title it set.
        SupportActivity activity = controller.recreate().get();
        ShadowPostingWebView payment = web(shown(activity).getView());
        assertEquals("/billing/updatepaymentdetails", posted(payment).getQueryParameter("ReturnUrl"));
        assertEquals("Payment Details", title(activity));
        // Exactly one PauseState fragment may exist after recreation, so recreating must not add a
        // second one.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof BaseActivity.PauseState).count());
    }

    @Test
    public void externalPagesWithoutStoredCredentialsAreUnavailable() {
        SupportActivity activity = signIn(USER, PASS);
        // Clearing the stored password leaves the external page nothing to post.
        SupportApp.getInstance().putSecureString(SupportApp.KEY_PASS, null);
        ShadowPostingWebView payment = web(open(activity, SupportActivity.kPaymentDetails));
        // Nothing was posted; an "Unavailable" dialog is shown instead.
        assertNull(payment.postedUrl);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unavailable", shadowOf(dialog).getTitle().toString());
    }
}
