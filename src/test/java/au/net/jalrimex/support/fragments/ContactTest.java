/*
 * Tests the contact details list and its edit form, the contact screen's dial, mail and wait-time
 * display, and the callback form, all against the stub server with its clock fixed. open() signs
 * in through an ActivityController, waits for the account, picks a navigation drawer entry and
 * returns the fragment view under the given tag. editFirstContact and openCallback click on from
 * there. activity is replaced after a recreate so later lookups use the live one. Saved edits are
 * checked in the form, in the list, and by a separate listContacts query to the server.
 */
package au.net.jalrimex.support.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import au.net.jalrimex.support.AppTest;
import au.net.jalrimex.support.R;
import au.net.jalrimex.support.SupportActivity;
import au.net.jalrimex.support.client.IiClient;
import au.net.jalrimex.support.client.IiJson;
import au.net.jalrimex.support.views.ContactEditView;
import au.net.jalrimex.support.views.ContactView;

import java.time.LocalDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ContactTest extends AppTest {
    ActivityController<SupportActivity> controller;
    SupportActivity activity;

    /**
     * Signs in afresh for each test and sets controller and activity, which the other helpers
     * read.
     */
    private View open(int position, String tag) throws Exception {
        StubServer.ensureStarted().setNow(LocalDateTime.of(2025, 6, 18, 10, 30));
        controller = signInWithController(USER, PASS);
        activity = controller.get();
        waitForAccount(activity, 1, 1, 1);
        activity.onNavigationDrawerItemSelected(position, false);
        return screen(tag);
    }

    private View screen(String tag) {
        // Runs pending main-looper work so a fragment just added or replaced can be found by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private View editFirstContact() throws Exception {
        ((ViewGroup) open(SupportActivity.kContactDetails, "Contact Details").findViewById(R.id.contact_linearlayout))
                .getChildAt(0).findViewById(R.id.edit_contact_button).performClick();
        return screen("editContact");
    }

    private View openCallback() throws Exception {
        open(SupportActivity.kContact, "Contact").findViewById(R.id.button_callback).performClick();
        return screen(CallbackFragment.TAG);
    }

    private static EditText field(View view, int id, String text) {
        EditText field = view.findViewById(id);
        field.setText(text);
        return field;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private Intent click(View screen, int id) {
        screen.findViewById(id).performClick();
        // getNextStartedActivity consumes the recorded intent, so each click's intent is read
        // once.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static AlertDialog waitForDialog(String title) {
        // Polls because the dialog is shown only when the server's reply is handled; matching the
        // title keeps an older dialog from satisfying the wait.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Sets one field of an otherwise valid form, validates, checks the field's mark, and restores it. */
    private static boolean accepts(ContactEditView view, int id, String text) {
        EditText field = view.findViewById(id);
        String old = field.getText().toString();
        field.setText(text);
        // Clearing the mark first means any error seen after validate was set by this call.
        field.setError(null);
        boolean valid = view.validate();
        // The message names the input tried, and the check requires a mark exactly when validation
        // fails.
        assertEquals(text, !valid, field.getError() != null);
        // Restoring the value and clearing the mark leaves the form valid, so each call tests one
        // field alone.
        field.setText(old);
        field.setError(null);
        return valid;
    }

    @Test
    public void editContactStopsOnInvalidFieldsThenSavesToServerAndList() throws Exception {
        View edit = editFirstContact();
        View save = edit.findViewById(R.id.save_button);
        EditText email = field(edit, R.id.contact_email_edit, "jane@");
        EditText postcode = field(edit, R.id.contact_postcode_edit, "60");
        // One press must mark both bad fields, not just the first, and save stays enabled so they
        // can be corrected.
        save.performClick();
        assertNotNull(email.getError());
        assertNotNull(postcode.getError());
        assertTrue(save.isEnabled());

        field(edit, R.id.contact_email_edit, "jane@example.org");
        field(edit, R.id.contact_postcode_edit, "6005");
        field(edit, R.id.contact_suburb_edit, "West Perth");
        save.performClick();
        waitFor(() -> "Updated contact details".equals(ShadowToast.getTextOfLatestToast()));
        View row = ((ViewGroup) screen("Contact Details").findViewById(R.id.contact_linearlayout)).getChildAt(0);
        assertEquals("West Perth", text(row, R.id.contact_suburb));
        assertEquals("6005", text(row, R.id.contact_postcode));
        assertEquals("jane@example.org", text(row, R.id.contact_email));

        // A separate client query reads the contacts back from the server, proving the save
        // reached it and not just the list. The array lets the handler pass its reply out.
        String[] reply = new String[1];
        new IiClient().listContacts(activity.getAccountModel().getToken(), new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                reply[0] = message.getData().getString("response");
            }
        });
        waitFor(() -> reply[0] != null);
        assertTrue(reply[0].contains("\"West Perth\""));
        assertTrue(reply[0].contains("\"jane@example.org\""));
    }

    @Test
    public void contactEditRefusedByTheServerShowsTheErrorDialog() throws Exception {
        View edit = editFirstContact();
        // The server refuses a suburb made of digits; the failure dialog appears and save is
        // enabled again.
        field(edit, R.id.contact_suburb_edit, "123");
        edit.findViewById(R.id.save_button).performClick();
        waitForDialog("Updated Failed");
        assertTrue(edit.findViewById(R.id.save_button).isEnabled());
    }

    @Test
    public void editsSurviveAStopAndARecreationAndALateRefusalIsIgnored() throws Exception {
        View edit = editFirstContact();
        field(edit, R.id.contact_suburb_edit, "123");
        controller.pause().stop().start().resume();
        assertEquals("123", text(edit, R.id.contact_suburb_edit));
        // recreate builds a new activity and view hierarchy, so the form is found again by its
        // tag.
        activity = controller.recreate().get();
        edit = screen("editContact");
        assertEquals("123", text(edit, R.id.contact_suburb_edit));
        View save = edit.findViewById(R.id.save_button);
        // Holding the server's monitor keeps the refusal back until the form has been popped, so
        // it arrives after the screen has gone. Save is re-enabled, but no dialog is shown.
        synchronized (StubServer.ensureStarted()) {
            save.performClick();
            activity.getSupportFragmentManager().popBackStackImmediate();
        }
        waitFor(save::isEnabled);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void contactEditViewChecksEachFieldsRuleAndMarksEveryFailure() {
        // Built without an activity, so the form's validation rules are tested on their own.
        ContactEditView view = new ContactEditView(RuntimeEnvironment.getApplication(), (AttributeSet) null);
        IiJson.Contact contact = new IiJson.Contact();
        contact.EMAIL = "jane.citizen@example.com";
        contact.POSTCODE = 6008;
        contact.MOBILE = "0412345678";
        contact.HOME_PHONE = "";
        contact.WORK_PHONE = "";
        view.setContact(contact);
        assertTrue(view.validate());
        // Postcode 800 passes validation, and the list row shows it padded to four digits as 0800.
        contact.POSTCODE = 800;
        view.setContact(contact);
        assertTrue(view.validate());
        ContactView row = new ContactView(RuntimeEnvironment.getApplication(), (AttributeSet) null);
        row.setContact(contact);
        assertEquals("0800", text(row, R.id.contact_postcode));
        // Clicking a row's edit button outside any activity must not throw.
        row.findViewById(R.id.edit_contact_button).performClick();

        // Each rule is tried alone. Email needs a value and refuses jane@example. Each phone field
        // may be empty or in international form, but not words. The postcode needs exactly four
        // digits, and a leading zero is allowed.
        assertFalse(accepts(view, R.id.contact_email_edit, ""));
        assertFalse(accepts(view, R.id.contact_email_edit, "jane@example"));
        for (int phone : new int[] { R.id.contact_mobile_phone_edit, R.id.contact_home_phone_edit,
                R.id.contact_work_phone_edit }) {
            assertTrue(accepts(view, phone, ""));
            assertTrue(accepts(view, phone, "+61 8 9345 1276"));
            assertFalse(accepts(view, phone, "call me"));
        }
        assertTrue(accepts(view, R.id.contact_postcode_edit, "0800"));
        assertFalse(accepts(view, R.id.contact_postcode_edit, "600"));
        assertFalse(accepts(view, R.id.contact_postcode_edit, "60a8"));

        // With two fields bad at once, each gets its own message.
        EditText email = field(view, R.id.contact_email_edit, "");
        EditText postcode = field(view, R.id.contact_postcode_edit, "1");
        assertFalse(view.validate());
        assertEquals("A valid entry is required", email.getError().toString());
        assertEquals("The postcode must be 4 digits", postcode.getError().toString());
    }

    @Test
    public void contactScreenDialsMailsShowsTheWaitAndOpensCallback() throws Exception {
        View screen = open(SupportActivity.kContact, "Contact");
        assertEquals("4m : 20s", text(screen, R.id.wait_time_text));

        // Dial buttons start ACTION_DIAL with the number as a tel: URI, leaving the call to the
        // user.
        Intent dial = click(screen, R.id.call_button);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());
        assertEquals("tel:5550199", click(screen, R.id.call_business_button).getDataString());

        // Mail goes through a chooser wrapping an ACTION_SENDTO intent. Its mailto URI carries the
        // encoded subject, and the body holds the signed-in user's name.
        Intent chooser = click(screen, R.id.mail_button);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@helpdesk.example?subject=Helpdesk%20Support%20Request%20via%20Android%20App",
                mail.getDataString());
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("jcitizen"));
        mail = click(screen, R.id.mail_business_button).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getDataString().startsWith("mailto:business@helpdesk.example?subject="));

        screen.findViewById(R.id.button_callback).performClick();
        assertNotNull(screen(CallbackFragment.TAG));
    }

    @Test
    public void waitTimeShowsHoursOnlyAboveAnHourAndDotsUntilKnown() {
        ContactFragment fragment = new ContactFragment();
        // 3725 s is 1 h, 2 m and 5 s. Exactly 3600 still shows as 60 minutes because hours appear
        // only above an hour. 0 or less means the wait is not known yet.
        assertEquals("1h : 2m : 5s", fragment.formatWaitTime(3725));
        assertEquals("60m : 0s", fragment.formatWaitTime(3600));
        assertEquals("...", fragment.formatWaitTime(0));
        assertEquals("...", fragment.formatWaitTime(-1));
    }

    @Test
    public void callbackPrefillsTheFirstContactsNumberAndReportsSuccess() throws Exception {
        View screen = openCallback();
        // The number is filled from the first contact's mobile.
        assertEquals("0412345678", text(screen, R.id.number_text));
        screen.findViewById(R.id.call_button).performClick();
        waitForDialog("Request successful");
    }

    @Test
    public void callbackRefusesAnEmptyNumberAndShowsTheServersRefusal() throws Exception {
        View screen = openCallback();
        field(screen, R.id.number_text, "");
        screen.findViewById(R.id.call_button).performClick();
        // An empty number is refused before any request, so the dialog is there at once with no
        // wait.
        assertEquals("Invalid number", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // 12345 passes the local check and reaches the server, whose refusal message is shown in
        // the dialog.
        field(screen, R.id.number_text, "12345");
        screen.findViewById(R.id.call_button).performClick();
        AlertDialog refusal = waitForDialog("Request unsuccessful");
        assertEquals("Please enter a valid phone number, including the area code",
                shadowOf(refusal).getMessage().toString());
    }
}
