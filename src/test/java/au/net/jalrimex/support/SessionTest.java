/*
 * Tests how the session is kept: stale resumes, where credentials are stored, their move out of
 * plain preferences, and the key rules of SecurePreferences. A resume more than the automatic
 * refresh time after the last refresh restarts the account activity. Credentials live only
 * encrypted in the "iinetsecure" file, and plain ones left in "jalrimex" move there when the
 * application is created, while a lone username stays. prefs() opens any of the app's preference
 * files by name so the tests can inspect what was written.
 */
package au.net.jalrimex.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import au.net.jalrimex.support.util.SecurePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppTest {
    private static final String USER_KEY = SupportApp.KEY_USER;
    private static final String PASS_KEY = SupportApp.KEY_PASS;

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Launches a fresh login activity and returns the username its form is prefilled with.
     */
    private static String loginFormUser() {
        return ((EditText) launch().get().findViewById(R.id.username)).getText().toString();
    }

    @Test
    public void resumingAfterMoreThanAnHourRestartsTheAccountScreen() {
        ActivityController<SupportActivity> controller = signInWithController(USER, PASS);
        SupportActivity activity = controller.get();
        waitForAccount(activity, 1, 1, 1);
        // A pause and resume soon after sign-in does not restart the activity.
        controller.pause().resume();
        assertFalse(activity.isFinishing());

        // mLastRefreshTime is static, so moving it back by the refresh minimum plus one second
        // makes the next resume count as stale for this activity.
        SupportActivity.mLastRefreshTime -= SupportActivity.AUTOMATIC_REFRESH_MIN_TIME + 1000;
        controller.pause().resume();
        assertTrue(activity.isFinishing());
        SupportActivity restarted = startNext(activity, SupportActivity.class);
        waitForAccount(restarted, 1, 1, 1);
        assertFalse(restarted.isFinishing());
    }

    @Test
    public void signInStoresTheCredentialsEncrypted() {
        waitForAccount(signIn(USER, PASS), 1, 1, 1);
        String stored = prefs("iinetsecure").getAll().toString();
        // The raw file content must not show the username, the password or the user key's name; on
        // failure the message prints that content.
        assertFalse(stored, stored.contains(USER) || stored.contains(PASS) || stored.contains(USER_KEY));
        assertEquals(USER, SupportApp.getInstance().getSecureString(USER_KEY));
        assertEquals(PASS, SupportApp.getInstance().getSecureString(PASS_KEY));
        assertFalse(prefs("jalrimex").contains(USER_KEY) || prefs("jalrimex").contains(PASS_KEY));
    }

    @Test
    public void plainCredentialsMoveToTheSecureStoreAtStartButALoneUserStays() {
        Application app = RuntimeEnvironment.getApplication();
        prefs("jalrimex").edit().putString(USER_KEY, USER).putString(PASS_KEY, PASS).commit();
        // Calling onCreate again runs the application's start-up move on the planted plain values.
        app.onCreate();
        assertFalse(prefs("jalrimex").contains(USER_KEY) || prefs("jalrimex").contains(PASS_KEY));
        assertEquals(PASS, SupportApp.getInstance().getSecureString(PASS_KEY));
        // The form still shows the user even though the plain entry is gone, so the login screen
        // reads it from the secure store.
        assertEquals(USER, loginFormUser());

        // A username stored without a password is left in the plain file, and the form keeps
        // showing the user from the secure store rather than this one.
        prefs("jalrimex").edit().putString(USER_KEY, "mnguyen").commit();
        app.onCreate();
        assertEquals("mnguyen", prefs("jalrimex").getString(USER_KEY, null));
        assertEquals(USER, loginFormUser());
    }

    @Test
    public void securePreferencesGiveAValueBackOnlyForItsKeyAndSecureKey() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A store named "plainkeys" with secure key "one", whose key names are not hashed.
        SecurePreferences store = new SecurePreferences(context, "plainkeys", "one", false);
        store.put("a", "value");
        assertEquals("value", store.getString("a"));
        assertNull(store.getString("b"));
        // The value is saved under the plain key "a", but not as the plain text.
        assertNotEquals("value", prefs("plainkeys").getString("a", null));
        // The same file opened with secure key "two" cannot read the value and gives null.
        assertNull(new SecurePreferences(context, "plainkeys", "two", false).getString("a"));

        SecurePreferences hashed = new SecurePreferences(context, "hashedkeys", "one", true);
        hashed.put("a", "value");
        // A second instance with the same secure key reads what the first wrote.
        assertEquals("value", new SecurePreferences(context, "hashedkeys", "one", true).getString("a"));
        // With hashed keys the name "a" does not appear as a key in the file.
        assertFalse(prefs("hashedkeys").contains("a"));
        // Putting null removes the value, so a later read gives null.
        hashed.put("a", null);
        assertNull(hashed.getString("a"));
    }
}
