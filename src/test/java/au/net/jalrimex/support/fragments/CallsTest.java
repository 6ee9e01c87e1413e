/*
 * Checks the call list opened from a fixed-line row, with the stub server's clock fixed so the
 * returned calls are the same on every run. openPhoneCalls sets that clock before signing in and
 * clicks each CallSummaryView row. It then runs the main looper so the click's fragment change
 * takes effect, and returns the calls fragment's view found under the section title's tag.
 */
package au.net.jalrimex.support.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import au.net.jalrimex.support.AppTest;
import au.net.jalrimex.support.R;
import au.net.jalrimex.support.SupportActivity;
import au.net.jalrimex.support.views.CallSummaryView;

import java.time.LocalDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CallsTest extends AppTest {
    private View openPhoneCalls(LocalDateTime now) throws Exception {
        // Set before signIn so the data loaded at sign-in is computed against this moment.
        StubServer.ensureStarted().setNow(now);
        SupportActivity activity = signIn(USER, PASS);
        waitForAccount(activity, 1, 1, 1);
        ViewGroup rows = activity.findViewById(R.id.product_linearlayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i) instanceof CallSummaryView) {
                rows.getChildAt(i).performClick();
            }
        }
        // Without idling, the fragment transaction started by the click is still pending and
        // findFragmentByTag finds nothing.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.section_calls))
                .getView();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void phoneRowListsCallsNewestFirstWithNumberDateDurationAndCost() throws Exception {
        View screen = openPhoneCalls(LocalDateTime.of(2025, 6, 18, 10, 30));
        ListView list = screen.findViewById(R.id.call_listview);
        // The adapter is attached only once there are calls to show, so its presence marks the end
        // of loading.
        waitFor(() -> list.getAdapter() != null);

        // Fifteen calls from 18/6/2025 back to 12/6/2025, newest at position 0 and oldest at 14.
        assertEquals(15, list.getAdapter().getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.text_nocalls).getVisibility());
        // Passing null as the recycled view makes the adapter build a fresh row for each position.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("08 9322 1190", text(first, R.id.call_number));
        assertEquals("18/6/2025", text(first, R.id.call_time));
        assertEquals("3:04", text(first, R.id.call_duration));
        assertEquals("$0.30", text(first, R.id.call_cost));
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("1800 555 012", text(second, R.id.call_number));
        assertEquals("0:35", text(second, R.id.call_duration));
        assertEquals("$0.00", text(second, R.id.call_cost));
        View last = list.getAdapter().getView(14, null, list);
        assertEquals("12/6/2025", text(last, R.id.call_time));
    }

    @Test
    public void phoneRowWithoutCallsShowsTheNoCallsText() throws Exception {
        View screen = openPhoneCalls(LocalDateTime.of(2025, 6, 12, 0, 0));
        waitFor(() -> screen.findViewById(R.id.text_nocalls).getVisibility() == View.VISIBLE);
        // With nothing to show, the list is left with no adapter at all rather than an empty one.
        assertEquals(null, ((ListView) screen.findViewById(R.id.call_listview)).getAdapter());
    }
}
