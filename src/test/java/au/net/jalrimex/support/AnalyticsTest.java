/*
 * Drives a signed-in session through the drawer, an invoice's PDF button, a product row and a
 * pager swipe, then checks the list of hits the app's tracker recorded, in order. tracked() turns
 * each recorded hit into one string. An event hit gives its action and any other hit gives its
 * screen name, and a label, when present, follows after a colon.
 */
package au.net.jalrimex.support;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends AppTest {

    /**
     * For example, an event hit with action "Button Press" and label "View PDF (Android)" becomes
     * "Button Press: View PDF (Android)", and a screen hit named "Invoice List" with no label
     * stays "Invoice List".
     */
    static List<String> tracked() {
        List<String> hits = new ArrayList<>();
        for (Map<String, String> hit : SupportApp.getInstance().getTracker().getHits()) {
            hits.add(hit.get(HitBuilders.TYPE_EVENT.equals(hit.get(HitBuilders.HIT_TYPE))
                    ? HitBuilders.ACTION : HitBuilders.SCREEN_NAME)
                    + (hit.containsKey(HitBuilders.LABEL) ? ": " + hit.get(HitBuilders.LABEL) : ""));
        }
        return hits;
    }

    @Test
    public void screensButtonsMenuAndSwipesReachTheTracker() {
        SupportActivity activity = signIn(USER, PASS);
        AccountModel model = waitForAccount(activity, 1, 1, 1);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        drawer.closeDrawer(GravityCompat.START, false);

        // The invoice list must be loaded before the screen opens, or there is no first row to
        // take the PDF button from.
        waitFor(() -> !model.getInvoiceList().isEmpty());
        ViewGroup invoices = WebTest.open(activity, SupportActivity.kInvoices)
                .findViewById(R.id.invoice_linearlayout);
        View viewPdf = invoices.getChildAt(0).findViewById(R.id.view_pdf_button);
        viewPdf.performClick();
        // Idles the looper until the button reports enabled, so the work the click started has run
        // before the test moves on.
        waitFor(viewPdf::isEnabled);

        // As NavigationTest shows, the first My Account tap from a deeper screen leaves that
        // screen shown and the second brings the account screen back, which adds a single screen
        // hit.
        tap(activity, SupportActivity.kMyAccount);
        tap(activity, SupportActivity.kMyAccount);
        ViewGroup products = activity.findViewById(R.id.product_linearlayout);
        products.getChildAt(0).performClick();
        // Lets the product click's work run before the page swipe, so its hit comes before the
        // swipe's.
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);

        // Opening and closing the drawer must give exactly one shown and one dismissed hit between
        // the first account screen and the invoice list.
        assertEquals(List.of("Service Usage (Main Screen)", "Menu Shown", "Menu Dismissed", "Invoice List",
                "Button Press: View PDF (Android)", "Service Usage (Main Screen)",
                "Data Usage (NBN Home Peak/Offpeak 200GB) (Android/Portrait)", "Page Change via Swipe"),
                tracked());
    }
}
