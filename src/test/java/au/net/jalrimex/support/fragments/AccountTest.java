/*
 * Exercises the signed-in support screen under Robolectric against the stub server. Each test
 * signs in with helpers inherited from AppTest and waits for the AccountModel to fill. It then
 * checks the model, the rows built from it, or how the service fragment's handler reacts to failed
 * replies. Failures are not provoked on the server: failure() builds a Message shaped like a
 * client reply, and the test feeds it straight to that handler, sometimes after changing fields.
 * Holding the StubServer's monitor in a synchronized block delays the server's answers, and
 * ActivityController drives pause, stop and recreate.
 */
package au.net.jalrimex.support.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.net.jalrimex.support.AccountModel;
import au.net.jalrimex.support.AppTest;
import au.net.jalrimex.support.LoginActivity;
import au.net.jalrimex.support.R;
import au.net.jalrimex.support.SupportActivity;
import au.net.jalrimex.support.client.IiJson;
import au.net.jalrimex.support.views.CallSummaryView;
import au.net.jalrimex.support.views.MobileProductView;
import au.net.jalrimex.support.views.ProductView;

import java.time.Duration;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {
    /**
     * Toast text expected once timed-out queries stop being retried; the timeout test compares it
     * with the latest toast.
     */
    static final String NO_RESPONSE = "Server isn't responding to queries, try again later";

    @Test
    public void signInLoadsEveryServiceInvoicesWaitTimeAndContacts() {
        SupportActivity activity = signIn(USER, PASS);
        AccountModel model = waitForAccount(activity, 1, 1, 1);
        AccountModel.CallModel phone = model.getCalls().get("S7002-pstn");
        // waitForAccount can return before the call queries, the three invoices, the two contacts
        // and the wait time have arrived, so this one condition waits for all of them and the
        // asserts below don't race the loading.
        waitFor(() -> phone.getCallQueries() != null && model.getInvoiceList().size() == 3
                && model.getContactDetails().size() == 2 && model.getWaitTime() >= 0);
        assertEquals("NBN Home Peak/Offpeak 200GB", model.getUsage().get("S7001-nbn").name);
        assertEquals("0893451276", phone.getName());
        assertFalse(phone.getCallSummaries().isEmpty());
        assertFalse(phone.getCallQueries().isEmpty());
        // The mobile service keeps its own usage and call model, apart from the fixed-line entries
        // in getCalls.
        AccountModel.MobileModel mobile = model.getMobiles().get("S7003-mob");
        assertEquals("0412345678", mobile.getName());
        assertEquals("Mobile $35 Plan 5GB", mobile.getUsage().name);
        assertEquals(3, mobile.getCapSummaries().size());
        assertFalse(mobile.getCallModel().getCallQueries().isEmpty());
    }

    @Test
    public void myAccountShowsProgressThenOneStripedRowPerService() throws Exception {
        signIn(USER, PASS);
        SupportActivity activity;
        View status;
        LinearLayout rows;
        // The server answers only once its lock is released, so the screen starts without data.
        synchronized (StubServer.ensureStarted()) {
            activity = startNext(launch().get(), SupportActivity.class);
            status = activity.findViewById(R.id.account_status);
            rows = activity.findViewById(R.id.product_linearlayout);
            assertEquals(View.VISIBLE, status.getVisibility());
            assertEquals(0, rows.getChildCount());
        }
        AccountModel model = waitForAccount(activity, 1, 1, 1);
        waitFor(() -> rows.getChildCount() == 3);
        // Runs the main looper's posted work for one second of its clock, so the progress view has
        // been hidden before its visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, status.getVisibility());
        int grey = activity.getResources().getColor(R.color.bg_grey);
        int white = activity.getResources().getColor(android.R.color.white);
        // Rows alternate starting with white: rows 0 and 2 are white and row 1 is grey.
        for (int i = 0; i < 3; i++) {
            View row = rows.getChildAt(i);
            assertEquals(i % 2 == 0 ? white : grey, ((ColorDrawable) row.getBackground()).getColor());
            // A call summary row keeps its name under a different view id from the product rows.
            String name = ((TextView) row.findViewById(row instanceof CallSummaryView
                    ? R.id.call_summary_name : R.id.product_name)).getText().toString();
            if (row instanceof MobileProductView) {
                assertEquals("0412345678", name);
            } else if (row instanceof ProductView) {
                assertEquals("NBN Home Peak/Offpeak 200GB", name);
                // The daily figure of a peak/off-peak plan comes from the whole plan.
                assertEquals(model.getUsage().get("S7001-nbn").getSuggestedUsageStatus(),
                        ((TextView) row.findViewById(R.id.product_suggested_usage)).getText().toString());
            } else {
                assertEquals("0893451276", name);
            }
        }
    }

    @Test
    public void myAccountRowsFollowUpdatesAfterAPauseAndShowWithoutUsage() {
        ActivityController<SupportActivity> controller = signInWithController(USER, PASS);
        SupportActivity activity = controller.get();
        AccountModel model = waitForAccount(activity, 1, 1, 1);
        LinearLayout rows = activity.findViewById(R.id.product_linearlayout);
        waitFor(() -> rows.getChildCount() == 3);
        // The pause and resume come first, so the check is that rows still follow the model after
        // the screen has come back. Adding a call model for another phone service takes the count
        // from 3 to 4.
        controller.pause().resume();
        model.setCallModel("S7004-pstn", "0893450000", new IiJson.CallSummaryResponse());
        waitFor(() -> rows.getChildCount() == 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(4, rows.getChildCount());

        // Clearing the usage map and cycling stop and start rebuilds the rows without the NBN
        // entry: 4 rows minus that one gives 3. The progress view must stay hidden even with no
        // usage.
        model.getUsage().clear();
        controller.pause().stop().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, rows.getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.account_status).getVisibility());
    }

    @Test
    public void timeoutsAreRetriedFiveTimesAndOtherFailuresShowAMessage() {
        SupportActivity activity = signIn(USER, PASS);
        AccountModel model = waitForAccount(activity, 1, 1, 1);
        AccountModel.UsageModel before = model.getUsage().get("S7001-nbn");
        Handler handler = activity.getServiceFragment().getHandler();
        // A timed-out mobile call query is sent again under its own tag.
        AccountModel.MobileModel mobile = model.getMobiles().get("S7003-mob");
        AccountModel.CallModel mobileCalls = mobile.getCallModel();
        Message mobileQuery = failure("mobileCallQuery", true);
        mobileQuery.getData().putString("serviceToken", "S7003-mob");
        mobileQuery.getData().putString("pstn", "0412345678");
        mobileQuery.getData().putLong("startDate", System.currentTimeMillis() - 30 * 86400000L);
        handler.sendMessage(mobileQuery);
        // Waits until the retried query has either replaced the mobile call model or landed in
        // getCalls. The asserts then tell the two apart by requiring getCalls to still hold only
        // the fixed line.
        waitFor(() -> mobile.getCallModel() != mobileCalls || model.getCalls().size() > 1);
        assertEquals(1, model.getCalls().size());
        assertFalse(mobile.getCallModel().getCallQueries().isEmpty());
        // An array, so the posted lambdas can record counts that the test thread reads later.
        int[] toasts = new int[3];
        // The five failures are handled inside one task on the handler's looper. No reply to a
        // retried query is handled between them, and the toast count is read straight after.
        handler.post(() -> {
            for (int i = 0; i < 5; i++) {
                handler.handleMessage(failure("usage", true));
            }
            toasts[0] = ShadowToast.shownToastCount();
        });
        // A fresh usage model shows that a retry succeeded, so the next run of failures starts its
        // count anew.
        waitFor(() -> model.getUsage().get("S7001-nbn") != before);
        handler.post(() -> {
            for (int i = 0; i < 5; i++) {
                handler.handleMessage(failure("usage", true));
            }
            toasts[1] = ShadowToast.shownToastCount();
            // The sixth timeout in a row is the first to show NO_RESPONSE; the five before it,
            // counted in toasts[1], showed nothing.
            handler.handleMessage(failure("usage", true));
            toasts[2] = ShadowToast.shownToastCount();
        });
        waitFor(() -> toasts[2] > 0);
        assertEquals(0, toasts[0]);
        assertEquals(0, toasts[1]);
        assertEquals(NO_RESPONSE, ShadowToast.getTextOfLatestToast());
        // A non-timeout failure is not retried but shown at once with its status code, making it
        // the second toast.
        handler.sendMessage(failure("listInvoices", false));
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("No valid response from server (500)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anExpiredTokenLogsOut() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("jalrimex", Context.MODE_PRIVATE);
        waitForAccount(signIn("mnguyen", "nguyen456"), 1, 0, 0);
        String token = prefs.getString("token", null);
        // Rewrites the stored auth value with the token swapped for "expired", so the next launch
        // presents an expired token to the server.
        prefs.edit().putString("auth", prefs.getString("auth", null).replace(token, "expired")).commit();
        SupportActivity activity = startNext(launch().get(), SupportActivity.class);
        // The server refuses the token and the activity finishes. The stored token must then be
        // gone, and startNext expects the login screen.
        waitFor(activity::isFinishing);
        assertNull(prefs.getString("token", null));
        startNext(activity, LoginActivity.class);
        // The refused contact list is asked for again only up to the retry limit.
        Supplier<Long> refusals = () -> ShadowLog.getLogsForTag("jalrimex-support:IiJson").stream()
                .filter(log -> log.msg.equals("Unsuccessful contact list query")).count();
        // The first sleep lets queries already under way finish; the count taken then must be
        // unchanged a second later.
        Thread.sleep(1000);
        long tries = refusals.get();
        Thread.sleep(1000);
        assertEquals(tries, (long) refusals.get());
    }

    @Test
    public void anExpiredTokenAfterARotationLogsOutTheNewActivity() {
        ActivityController<SupportActivity> controller = signInWithController(USER, PASS);
        waitForAccount(controller.get(), 1, 1, 1);
        // After recreate, the message goes to the new activity's handler with ok set to true and a
        // server body reporting the expired token. The logout must act on the activity that now
        // exists.
        SupportActivity activity = controller.recreate().get();
        Message expired = failure("usage", false);
        expired.getData().putBoolean("ok", true);
        expired.getData().putString("response", "{\"success\":0,\"error\":\"Authentication required or token has expired\"}");
        activity.getServiceFragment().getHandler().sendMessage(expired);
        waitFor(activity::isFinishing);
        startNext(activity, LoginActivity.class);
    }

    /**
     * Builds a Message whose data looks like a failed reply for service S7001-nbn under the given
     * tag. With timeout it carries a SocketTimeoutException and status 0; otherwise it carries
     * HTTP 500 and status 500. Callers change the bundle afterwards for another service, or for an
     * ok reply with a body.
     */
    static Message failure(String tag, boolean timeout) {
        Bundle bundle = new Bundle();
        bundle.putString("serviceToken", "S7001-nbn");
        bundle.putString("pk_v", "jcitizen@nbn");
        bundle.putString("tag", tag);
        bundle.putBoolean("ok", false);
        bundle.putString("error", timeout ? "java.net.SocketTimeoutException" : "HTTP 500");
        bundle.putInt("statusCode", timeout ? 0 : 500);
        bundle.putBoolean("timeout", timeout);
        Message msg = new Message();
        msg.setData(bundle);
        return msg;
    }
}
