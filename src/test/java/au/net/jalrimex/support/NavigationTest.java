/*
 * Checks the drawer's navigation rules. Tapping a screen that is already on the back stack pops
 * back to that same fragment instead of adding a new one. Back at the root moves the task to the
 * back rather than finishing. popFragmentStack pops the top screen and shows its message as a
 * toast. Titles and back-stack counts are read after each tap.
 */
package au.net.jalrimex.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends AppTest {

    @Test
    public void drawerOpensEachScreenOnceAndBackAtTheRootLeavesTheApp() {
        SupportActivity activity = signIn(USER, PASS);
        FragmentManager fm = activity.getSupportFragmentManager();
        ListView rows = activity.findViewById(R.id.navigation_drawer);
        // The drawer lists eight rows.
        assertEquals(8, rows.getAdapter().getCount());
        Fragment account = shown(activity);
        assertEquals("My Account", title(activity));

        tap(activity, SupportActivity.kContact);
        Fragment contact = shown(activity);
        assertEquals("Contact", title(activity));
        tap(activity, SupportActivity.kInvoices);
        assertEquals("Invoices", title(activity));
        tap(activity, SupportActivity.kHelp);
        assertEquals("Help", title(activity));
        // Three screens pushed above the account screen give three back-stack entries.
        assertEquals(3, fm.getBackStackEntryCount());

        // Tapping Contact again pops Invoices and Help and shows the very same contact fragment,
        // with one entry left.
        tap(activity, SupportActivity.kContact);
        assertSame(contact, shown(activity));
        assertEquals(1, fm.getBackStackEntryCount());

        // The first My Account tap leaves Contact shown; only the second returns to the original
        // account fragment with an empty back stack.
        tap(activity, SupportActivity.kMyAccount);
        assertSame(contact, shown(activity));
        tap(activity, SupportActivity.kMyAccount);
        assertSame(account, shown(activity));
        assertEquals(0, fm.getBackStackEntryCount());

        // Back at the root screen moves the task to the back while the activity keeps running.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void popFragmentStackPopsTheTopScreenAndShowsItsMessage() {
        SupportActivity activity = signIn(USER, PASS);
        tap(activity, SupportActivity.kContactDetails);
        Fragment details = shown(activity);
        tap(activity, SupportActivity.kPaymentDetails);
        activity.popFragmentStack("Updated contact details");
        // The pop and its toast are posted to the main looper, so it must idle before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(details, shown(activity));
        // Only Payment Details is popped, so the entry for Contact Details remains.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("Updated contact details", ShadowToast.getTextOfLatestToast());
    }
}
