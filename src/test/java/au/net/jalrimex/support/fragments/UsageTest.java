/*
 * Tests the usage details opened from a product row: the quota pages, the daily bar graph with its
 * tap callout, the hourly graph, the landscape layout, and the mobile view's switch to calls.
 * Every test first sets the stub server's clock to 23:00 today; open() then signs in, taps a row
 * of the given class and idles. fragment() returns whatever the container holds, totalPage() finds
 * the Total page among the details' child fragments, and tapToday() taps the latest day with data.
 * The tests read fragments' package-private fields directly, and the static controller lets them
 * drive the lifecycle.
 */
package au.net.jalrimex.support.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import au.net.jalrimex.support.AccountModel;
import au.net.jalrimex.support.AppTest;
import au.net.jalrimex.support.Helper;
import au.net.jalrimex.support.R;
import au.net.jalrimex.support.SupportActivity;
import au.net.jalrimex.support.client.IiJson;
import au.net.jalrimex.support.views.MobileProductView;
import au.net.jalrimex.support.views.ProductView;

import com.echo.holographlibrary.Bar;
import com.echo.holographlibrary.BarGraph;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
// On the default 320x470dp screen the portrait graph is too short to tap.
@Config(qualifiers = "w360dp-h740dp")
public class UsageTest extends AppTest {
    // So that today's bar has peak usage whatever the time of day.
    @Before
    public void lateInTheDay() throws Exception {
        StubServer.ensureStarted().setNow(LocalDate.now().atTime(23, 0));
    }

    @Test
    public void usageDetailsShowQuotaPagesDailyBarsTheTappedBarsFiguresAndTheRotateHintTwice() {
        SupportActivity activity = open(ProductView.class);
        DetailsFragment details = (DetailsFragment) fragment(activity);
        List<String> titles = new ArrayList<>();
        // Page titles come from the pager adapter, one per usage type, in page order.
        for (int i = 0; i < details.mPager.getAdapter().getCount(); i++) {
            titles.add(details.mPager.getAdapter().getPageTitle(i).toString());
        }
        assertEquals(List.of("Total", "Peak", "Offpeak", "Uploads", "Freezone"), titles);
        GraphFragment graph = totalPage(details);
        Bar bar = tapToday(graph);
        IiJson.UsageData day = null;
        // Finds the usage record for the tapped bar's period, so the callout can be compared with
        // the same figures formatted by Helper.getQuotaAmount.
        for (IiJson.UsageData d : graph.mUsageModel.info.data) {
            if (d.period.equals(bar.getBundle().getString("period"))) day = d;
        }
        assertEquals(View.VISIBLE, graph.mCallout.getVisibility());
        assertEquals(Helper.getQuotaAmount(day.getUsage("total")).toString(), text(graph.mCallout, R.id.total));
        assertEquals(Helper.getQuotaAmount(day.getUsage("freezone")).toString(), text(graph.mCallout, R.id.freezone));
        assertEquals(Helper.getQuotaAmount(day.getUsage("offpeak")).toString(), text(graph.mCallout, R.id.offpeak));
        assertEquals("View Hourly", text(graph.mCallout, R.id.action));
        assertEquals(View.VISIBLE, details.mRotateOverlay.getVisibility());
        // The first open showed the rotate hint. Reopening shows it on the second visit and hides
        // it from the third, so it appears twice.
        for (int visit = 2; visit <= 3; visit++) {
            activity.onBackPressed();
            idle();
            row(activity, ProductView.class).performClick();
            idle();
            details = (DetailsFragment) fragment(activity);
            assertEquals(visit == 2 ? View.VISIBLE : View.GONE, details.mRotateOverlay.getVisibility());
        }
    }

    @Test
    @Config(qualifiers = "+land")
    public void landscapeDetailsHaveTheirOwnHeaderAndABarPerDayOfThePeriod() {
        SupportActivity activity = open(ProductView.class);
        DetailsFragment details = (DetailsFragment) fragment(activity);
        View view = details.getView();
        assertNull(view.findViewById(R.id.view_product));
        assertEquals("NBN Home Peak/Offpeak 200GB", text(view, R.id.product_name));
        // Uses the real calendar; the stub clock is set to today, so the header's month and year
        // match.
        Calendar now = new GregorianCalendar();
        assertEquals(now.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH) + " "
                + now.get(Calendar.YEAR), text(view, R.id.product_period));
        assertFalse(activity.getSupportActionBar().isShowing());
        BarGraph bars = totalPage(details).getView().findViewById(R.id.bargraph);
        // One bar per day of the usage period, as the model counts them.
        assertEquals(details.mUsageModel.days.total, bars.getBars().size());
    }

    @Test
    public void viewHourlyRequestsThatDaysHoursAndDraws24Bars() {
        SupportActivity activity = open(ProductView.class);
        GraphFragment graph = totalPage((DetailsFragment) fragment(activity));
        // The tapped bar's period is turned into an ISO date, the key the hourly usage is stored
        // under.
        String date = Helper.isoDateFromDate(tapToday(graph).getBundle().getString("period"));
        graph.mCallout.performClick();
        idle();
        GraphHourlyFragment hourly = (GraphHourlyFragment) fragment(activity);
        // The hourly fragment loads its data after opening, so the test waits for the full 24
        // bars.
        waitFor(() -> hourly.mBarGraph.getBars().size() == 24);
        assertEquals(View.GONE, hourly.mProgress.getVisibility());
        IiJson.UsageV2Response usage = activity.getAccountModel().getHourlyUsage("S7001-nbn", date);
        assertTrue(usage.getColumn(String.class, "TIMESTAMP", usage.netUsageData.get(0)).startsWith(date));
        // An hour with neither a total nor a peak figure counts as no usage.
        activity.getAccountModel().setHourlyUsage("S7001-nbn", date, IiJson.readValue(("{'usageColumns':"
                + "['TIMESTAMP','OFFPEAK'],'grossUsageData':[['" + date + " 01:00:00',5000000]]}").replace('\'', '"'),
                IiJson.UsageV2Response.class));
        idle();
        // The 01:00 entry lands on bar 1. Its bar height is 0, while the bar's bundle still shows
        // 5000000 bytes as 5 MB.
        assertEquals(0, hourly.mBarGraph.getBars().get(1).getValue(), 0);
        assertEquals("5 MB", hourly.mBarGraph.getBars().get(1).getBundle().getString("offpeak"));
    }

    @Test
    public void mobileCapUsageOpensTheCallsAndDataUsageGoesBack() {
        SupportActivity activity = open(MobileProductView.class);
        DetailsFragment details = (DetailsFragment) fragment(activity);
        assertTrue(details.mMobile);
        // Pause and resume come first, so the action bar's custom view is checked after the screen
        // has come back.
        controller.pause().resume();
        Spinner spinner = activity.getSupportActionBar().getCustomView().findViewById(R.id.spinner);
        assertEquals("Data Usage", spinner.getSelectedItem());
        spinner.setSelection(1);
        idle();
        CallsFragment calls = (CallsFragment) fragment(activity);
        AccountModel.MobileModel mobile = activity.getAccountModel().getMobiles().get("S7003-mob");
        waitFor(() -> calls.mCallList.getAdapter() != null);
        assertEquals(mobile.getCallModel().getCallQueries().size(), calls.mCallList.getAdapter().getCount());
        // Looked up again because the calls screen shows its own spinner, now on Cap Usage.
        spinner = activity.getSupportActionBar().getCustomView().findViewById(R.id.spinner);
        assertEquals("Cap Usage", spinner.getSelectedItem());
        spinner.setSelection(0);
        idle();
        // Choosing Data Usage again brings back the same DetailsFragment instance, not a new one.
        assertEquals(details, fragment(activity));
    }

    static void idle() {
        // Advances the main looper by 100 ms, running work posted within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Set by open() and used by the test that drives pause and resume.
     */
    static ActivityController<SupportActivity> controller;

    static SupportActivity open(Class<?> rowType) {
        controller = signInWithController(USER, PASS);
        SupportActivity activity = controller.get();
        waitForAccount(activity, 1, 1, 1);
        LinearLayout rows = activity.findViewById(R.id.product_linearlayout);
        // Three rows appear once the account has loaded, and the row to tap is among them.
        waitFor(() -> rows.getChildCount() == 3);
        row(activity, rowType).performClick();
        idle();
        return activity;
    }

    static View row(SupportActivity activity, Class<?> type) {
        LinearLayout rows = activity.findViewById(R.id.product_linearlayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Exact class match, so a row of a subclass is not taken for its parent type.
            if (rows.getChildAt(i).getClass() == type) return rows.getChildAt(i);
        }
        throw new AssertionError("no row " + type);
    }

    static Fragment fragment(SupportActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static GraphFragment totalPage(DetailsFragment details) {
        for (Fragment f : details.getChildFragmentManager().getFragments()) {
            // Every child fragment of the details pager is treated as a GraphFragment.
            if (((GraphFragment) f).mServiceType.equals("total")) return (GraphFragment) f;
        }
        throw new AssertionError("no Total page");
    }

    static Bar tapToday(GraphFragment graph) {
        BarGraph bars = graph.getView().findViewById(R.id.bargraph);
        assertEquals(7, bars.getBars().size());
        int today = 0;
        while (today < 6 && bars.getBars().get(today + 1).getBundle().getString("period") != null) today++;
        Rect r = bars.getBars().get(today).getRegion().getBounds();
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point make a tap at the bar's centre. Idling lets the
        // selection settle before it is checked.
        bars.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        bars.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
        idle();
        assertEquals(today, bars.getSelectedIndex());
        return bars.getBars().get(today);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
