/*
 * Tests the invoice list and the View PDF button against the stub server with its clock fixed.
 * openInvoices signs in, opens the invoices section from the navigation drawer and waits for its
 * three rows. The tests check row text and the PDF saved to app external storage and handed out
 * through the FileProvider. They also check the toasts for a bad PDF or an unreachable server, and
 * replies that arrive while paused or after leaving the screen. Each stop of the server is undone
 * in a finally block so later tests find it running.
 */
package au.net.jalrimex.support.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.net.jalrimex.support.AppTest;
import au.net.jalrimex.support.R;
import au.net.jalrimex.support.SupportActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InvoiceTest extends AppTest {
    ActivityController<SupportActivity> controller;
    SupportActivity activity;

    private ViewGroup openInvoices() throws Exception {
        StubServer.ensureStarted().setNow(LocalDateTime.of(2025, 6, 18, 10, 30));
        // Reports external storage as mounted before sign-in, since the PDF is saved under
        // getExternalFilesDir and read back from there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = signInWithController(USER, PASS);
        activity = controller.get();
        waitForAccount(activity, 1, 1, 1);
        activity.onNavigationDrawerItemSelected(SupportActivity.kInvoices, false);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup list = activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.section_invoices)).getView()
                .findViewById(R.id.invoice_linearlayout);
        waitFor(() -> list.getChildCount() == 3);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void invoicesListAndViewPdfOpensTheSavedFileThroughTheFileProvider() throws Exception {
        View first = openInvoices().getChildAt(0);
        assertEquals("5012345", text(first, R.id.invoice_number));
        assertEquals("14/6/2025", text(first, R.id.invoice_date));
        assertEquals("28/6/2025", text(first, R.id.invoice_date_due));
        assertEquals("$158.93", text(first, R.id.invoice_amount));
        assertEquals("$0.00", text(first, R.id.invoice_paid));

        first.findViewById(R.id.view_pdf_button).performClick();
        // Waits because the viewer is started only after the download has been saved.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        Uri uri = intent.getData();
        // A content URI under the app's provider authority, with a read grant, lets another app
        // open the file without file-system access.
        assertEquals("content", uri.getScheme());
        assertEquals("au.net.jalrimex.support.provider", uri.getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        byte[] pdf = Files.readAllBytes(new File(activity.getExternalFilesDir(null), "5012345.pdf").toPath());
        // A PDF begins with the ASCII bytes %PDF, so this shows real PDF data was saved.
        assertEquals("%PDF", new String(pdf, 0, 4, "US-ASCII"));
        assertEquals("View PDF", text(first, R.id.view_pdf_button));
    }

    @Test
    public void viewPdfReportsBadDataAndNetworkErrors() throws Exception {
        ViewGroup list = openInvoices();
        // Altering the first invoice's OID makes the download return data the app rejects as not
        // being a PDF.
        activity.getAccountModel().getInvoiceList().get(0).OID = 1;
        list.getChildAt(0).findViewById(R.id.view_pdf_button).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid PDF returned by server", ShadowToast.getTextOfLatestToast());

        StubServer.ensureStarted().stop();
        try {
            View button = list.getChildAt(1).findViewById(R.id.view_pdf_button);
            button.performClick();
            // The button is re-enabled once the failure has been handled.
            waitFor(button::isEnabled);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Network error: "));
        } finally {
            StubServer.ensureStarted();
        }
        // Neither failure starts a viewer.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aPdfReplyDuringAPauseIsHandledAndAFailureAfterLeavingIsDropped() throws Exception {
        ViewGroup list = openInvoices();
        TextView button = list.getChildAt(0).findViewById(R.id.view_pdf_button);
        // With the server's monitor held, the reply cannot come until after the pause, so it is
        // handled while paused. After resume the label must be back to View PDF.
        synchronized (StubServer.ensureStarted()) {
            button.performClick();
            controller.pause();
        }
        waitFor(button::isEnabled);
        controller.resume();
        assertEquals("View PDF", button.getText().toString());

        int toasts = ShadowToast.shownToastCount();
        StubServer.ensureStarted().stop();
        try {
            list.getChildAt(1).findViewById(R.id.view_pdf_button).performClick();
            // The fragment is popped before the failure arrives. The log entry proves the failure
            // was received, and the unchanged toast count proves it was not shown.
            activity.getSupportFragmentManager().popBackStackImmediate();
            waitFor(() -> ShadowLog.getLogsForTag(InvoiceFragment.TAG).stream()
                    .anyMatch(log -> log.msg.startsWith("onViewPDFButtonPressed error response")));
        } finally {
            StubServer.ensureStarted();
        }
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
