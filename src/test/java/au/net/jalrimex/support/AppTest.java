package au.net.jalrimex.support;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StubServer;

/**
 * Shared steps of the app's tests: the stubs/ server, waiting for replies, launching and signing in
 * as a user does.
 */
public abstract class AppTest {
    public static final String USER = "jcitizen";
    public static final String PASS = "citizen123";

    @Before
    public void resetServer() throws Exception {
        StubServer.ensureStarted().reset();
        StubServer.ensureStarted().setNow(null);
    }

    /** Idles the main looper until the condition holds, for at most twenty seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static ActivityController<LoginActivity> launch() {
        return Robolectric.buildActivity(LoginActivity.class).setup();
    }

    /** Signs in through the form and starts the SupportActivity it opens. */
    public static SupportActivity signIn(String user, String pass) {
        return signInWithController(user, pass).get();
    }

    /** As signIn, but keeps the controller so the activity can be paused, stopped or recreated. */
    public static ActivityController<SupportActivity> signInWithController(String user, String pass) {
        LoginActivity login = launch().get();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(pass);
        login.findViewById(R.id.sign_in_button).performClick();
        waitFor(login::isFinishing);
        return startNextWithController(login, SupportActivity.class);
    }

    /** Starts the activity that the given one started, as Android would. */
    public static <T extends Activity> T startNext(Activity from, Class<T> type) {
        return startNextWithController(from, type).get();
    }

    /** As startNext, but returns the activity's controller. */
    public static <T extends Activity> ActivityController<T> startNextWithController(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, next).setup();
    }

    /** Waits until the account model holds the signed-in user's services, invoices, contacts and wait time. */
    public static AccountModel waitForAccount(SupportActivity activity, int usages, int calls, int mobiles) {
        AccountModel model = activity.getAccountModel();
        waitFor(() -> model.getUsage().size() == usages && model.getCalls().size() == calls
                && model.getMobiles().size() == mobiles
                && model.getMobiles().values().stream().allMatch(m -> m.getCallModel() != null)
                && !model.getInvoiceList().isEmpty() && !model.getContactDetails().isEmpty()
                && model.getWaitTime() >= 0);
        return model;
    }

    /** Taps a row of the navigation drawer. */
    public static void tap(SupportActivity activity, int row) {
        ListView rows = activity.findViewById(R.id.navigation_drawer);
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String title(SupportActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /** The screen shown in the activity's container. */
    public static Fragment shown(SupportActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
