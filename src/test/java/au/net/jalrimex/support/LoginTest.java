/*
 * Checks signing in through the login form against the stub server. It covers which token and
 * "auth" entries each kind of account leaves in the app's preferences, how empty fields and a
 * wrong password are refused, and that a stored token skips the form. It also checks that logging
 * out from the drawer clears the session and prefills the username. prefs() opens the same private
 * preference file the app writes, so the tests read the stored session directly.
 */
package au.net.jalrimex.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("jalrimex", Context.MODE_PRIVATE);
    }

    @Test
    public void novusSignInLoadsTheAccount() {
        SupportActivity activity = signIn(USER, PASS);
        waitForAccount(activity, 1, 1, 1);
        // The account holds three services, although waitForAccount only waited for one usage, one
        // call and one mobile model.
        assertEquals(3, activity.getAccountModel().getServices().size());
        // A novus sign-in stores a token with the "nv-" prefix and no "auth" entry.
        assertTrue(prefs(activity).getString("token", "").startsWith("nv-"));
        assertNull(prefs(activity).getString("auth", null));

        activity.logout();
        // A second sign-in after logout, with a password that has non-ASCII letters, must also end
        // with an "nv-" token.
        activity = signIn("zofia.lis", "Żółw-2025");
        assertTrue(prefs(activity).getString("token", "").startsWith("nv-"));
    }

    @Test
    public void toolboxOnlyUserSignsInThroughTheToolbox() {
        SupportActivity activity = signIn("mnguyen", "nguyen456");
        // This user has a usage but no call or mobile models, so the wait expects zero for both.
        waitForAccount(activity, 1, 0, 0);
        assertEquals(1, activity.getAccountModel().getServices().size());
        // A toolbox-only sign-in stores a "tb-" token, and its "auth" entry names the user's
        // service.
        assertTrue(prefs(activity).getString("token", "").startsWith("tb-"));
        assertTrue(prefs(activity).getString("auth", "").contains("S7101-adsl"));
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefusedWithAMessage() {
        LoginActivity login = launch().get();
        EditText user = login.findViewById(R.id.username);
        EditText pass = login.findViewById(R.id.password);
        String required = login.getString(R.string.error_field_required);

        // With both fields empty, both show the required message and focus goes to the username
        // field.
        login.findViewById(R.id.sign_in_button).performClick();
        assertEquals(required, user.getError().toString());
        assertEquals(required, pass.getError().toString());
        assertTrue(user.hasFocus());
        user.setText(USER);
        // Once the username is filled in, only the password error remains and the status view
        // stays hidden, so no request was started.
        login.findViewById(R.id.sign_in_button).performClick();
        assertNull(user.getError());
        assertEquals(required, pass.getError().toString());
        assertTrue(login.findViewById(R.id.login_status).getVisibility() != View.VISIBLE);

        pass.setText("wrong");
        login.findViewById(R.id.sign_in_button).performClick();
        // The wrong password is refused only when the server replies, so the test idles until the
        // error appears.
        waitFor(() -> pass.getError() != null);
        assertEquals("Invalid username or password", pass.getError().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        assertEquals(USER, user.getText().toString());
        // A refusal keeps the login activity open and stores neither a token nor a user.
        assertFalse(login.isFinishing());
        assertNull(prefs(login).getString("token", null));
        assertNull(SupportApp.getInstance().getSecureString(SupportApp.KEY_USER));
    }

    @Test
    public void storedTokenOpensTheAccountWithoutTheForm() {
        waitForAccount(signIn(USER, PASS), 1, 1, 1);
        // With a token already stored, the login activity finishes during setup without inflating
        // its form and starts the account activity itself.
        LoginActivity login = launch().get();
        assertTrue(login.isFinishing());
        assertNull(login.findViewById(R.id.login_form));
        SupportActivity activity = startNext(login, SupportActivity.class);
        waitForAccount(activity, 1, 1, 1);
    }

    @Test
    public void logoutFromTheDrawerForgetsTheTokenAndShowsTheForm() {
        SupportActivity activity = signIn("mnguyen", "nguyen456");
        waitForAccount(activity, 1, 0, 0);
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ListView menu = (ListView) activity.getNavigationDrawer().getView();
        // Clicks the logout row the way the drawer's list reports an item click, with no row view.
        menu.performItemClick(null, SupportActivity.kLogout, SupportActivity.kLogout);

        assertTrue(activity.isFinishing());
        assertNull(prefs(activity).getString("token", null));
        assertNull(prefs(activity).getString("auth", null));
        LoginActivity login = startNext(activity, LoginActivity.class);
        assertNotNull(login.findViewById(R.id.login_form));
        // The username of the user who just logged out is prefilled in the new form.
        assertEquals("mnguyen", ((EditText) login.findViewById(R.id.username)).getText().toString());
    }
}
