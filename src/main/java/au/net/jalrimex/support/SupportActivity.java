/*
 * Hosts the signed-in support screens, swapping section fragments in and out of one container as
 * the navigation drawer or account screen picks them. A section whose fragment already exists
 * under its tag is brought back by posting its code to the pause handler, which pops the back
 * stack to that named entry; otherwise the container is replaced and a named entry added. A
 * view-less fragment tagged "service" supplies the account model to the other screens. The static
 * title and last-refresh time outlive single instances, and onResume restarts the activity once
 * that time is over an hour old.
 */
package au.net.jalrimex.support;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import au.net.jalrimex.support.client.IiClient;
import au.net.jalrimex.support.fragments.AccountFragment;
import au.net.jalrimex.support.fragments.CallbackFragment;
import au.net.jalrimex.support.fragments.CallsFragment;
import au.net.jalrimex.support.fragments.ContactFragment;
import au.net.jalrimex.support.fragments.ContactDetailsFragment;
import au.net.jalrimex.support.fragments.DetailsFragment;
import au.net.jalrimex.support.fragments.ExternalWebFragment;
import au.net.jalrimex.support.fragments.HelpFragment;
import au.net.jalrimex.support.fragments.InvoiceFragment;
import au.net.jalrimex.support.fragments.NavigationDrawerFragment;
import au.net.jalrimex.support.fragments.ServiceFragment;
import au.net.jalrimex.support.helpers.PauseHandler;
import au.net.jalrimex.support.views.Fonts;

public class SupportActivity extends BaseActivity implements
        NavigationDrawerFragment.NavigationDrawerCallbacks, AccountFragment.OnAccountSelectedListener {

    static final String TAG = "jalrimex-support";
    /**
     * 60 × 60 × 1000 = 3,600,000 ms, one hour; onResume compares the time since the last refresh
     * against it.
     */
    static final long AUTOMATIC_REFRESH_MIN_TIME = 60 * 60 * 1000;

    /**
     * Section codes shared by drawer positions, onSectionAttached and the pause handler's message
     * switch, so one code must mean the same section in all three; they run from 0 to 10 and must
     * stay distinct from the handler's negative codes.
     */
    public static final int kMyAccount = 0;
    public static final int kContact = 1;
    public static final int kContactDetails = 2;
    public static final int kPaymentDetails = 3;
    public static final int kChangePassword = 4;
    public static final int kInvoices = 5;
    public static final int kHelp = 6;
    public static final int kLogout = 7;
    public static final int kDetails = 8;
    public static final int kCallback = 9;
    public static final int kHourlyUsage = 10;

    /**
     * Found or created in onCreate; getAccountModel reads through it, so the getters here work
     * only after onCreate.
     */
    ServiceFragment mServiceFragment = null;
    /**
     * Fragment managing the behaviors, interactions and presentation of the
     * navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Used to store the last screen title. For use in
     * {@link #restoreActionBar()}.
     */
    private static CharSequence mTitle;

    AccountModel mAccountModel = null;

    // The time stamp of the last refresh.
    static long mLastRefreshTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView; window features cannot be requested once content has
        // been added. On recreation super.onCreate attaches the restored screens, whose titles
        // add the action bar's content, so it runs before that too.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        Fonts.create(this);

        IiClient.setActivity(this);

        setContentView(R.layout.activity_support);

        // Looking up by tag first makes a recreated activity reuse the fragment the manager
        // restored, rather than adding a second one.
        FragmentManager fm = getSupportFragmentManager();
        // One time setup of service
        mServiceFragment = (ServiceFragment) fm.findFragmentByTag("service");
        if (mServiceFragment == null) {
            mServiceFragment = new ServiceFragment();
            fm.beginTransaction().add(mServiceFragment, "service").commit();
            // A new service fragment counts as a fresh refresh, which restarts the one-hour window
            // that onResume checks.
            mLastRefreshTime = System.currentTimeMillis();
        }

        // Being static, mTitle keeps the last section title across new instances and is only
        // seeded from the activity title the first time.
        mNavigationDrawerFragment = (NavigationDrawerFragment) fm.findFragmentById(R.id.navigation_drawer);
        if (mTitle == null)
            mTitle = getTitle();

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        // The title is pushed to the drawer's action bar here because restoreActionBar only runs
        // when a section attaches or state is restored.
        ActionBar ab = mNavigationDrawerFragment.getActionBar();
        ab.setTitle(mTitle);
    }

    public NavigationDrawerFragment getNavigationDrawer() {
        return mNavigationDrawerFragment;
    }

    public ServiceFragment getServiceFragment() {
        return mServiceFragment;
    }

    public AccountModel getAccountModel() {
        // Goes through the service fragment rather than a field of this activity, so every screen
        // reads the same model.
        return mServiceFragment.getAccountModel();
    }

    public FragmentTransaction beginFragmentTransaction() {
        return beginFragmentTransaction(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public FragmentTransaction beginFragmentTransaction(int in, int out) {
        // The animations are set before the caller adds its replace, since they apply only to
        // operations added after this call.
        return getSupportFragmentManager().beginTransaction().setCustomAnimations(in, out);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop so analytics sees each visible span of this
        // screen.
        SupportApp.getInstance().reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SupportApp.getInstance().reportActivityStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LoginActivity.checkForCrashes(this);
        IiClient.updateProgress();
        long now = System.currentTimeMillis();
        // Example: last refresh at 1,000,000 ms and resume at 4,600,001 ms gives a delta of
        // 3,600,001, over the limit, so the activity restarts.
        long delta = now - mLastRefreshTime;
        if (delta > AUTOMATIC_REFRESH_MIN_TIME) {
            Intent intent = getIntent();
            // Finishing and starting the same intent, with zero-duration transitions on both,
            // gives a fresh instance with no saved state; its onCreate finds no service fragment,
            // builds one and resets the refresh time.
            finish();
            overridePendingTransition(0, 0);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    public void setProgressVisibility(final boolean visible){
        // Posting to the UI thread lets background work call this directly.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setSupportProgressBarIndeterminateVisibility(visible);
            }
        });
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Reads the key written in onSaveInstanceState; if it is missing, the activity's own title
        // is used instead.
        mTitle = state.getString("title");
        if (mTitle == null)
            mTitle = this.getTitle().toString();
        // The restored screens set their titles as they attached, so the saved one is shown again.
        restoreActionBar();
    }

    @Override
    public void onUsageSelected(String serviceId) {
        String tag = getString(R.string.section_details);
        // The false flag marks a non-mobile service; onMobileServiceSelected passes true for the
        // same fragment type.
        DetailsFragment fragment = DetailsFragment.newInstance(serviceId, false);
        // The back stack entry is unnamed, so the back key pops it, but none of the handler's pops
        // by name can target it.
        beginFragmentTransaction(R.anim.abc_fade_in, R.anim.abc_fade_out).replace(R.id.container, fragment, tag)
                .addToBackStack(null).commit();
    }

    @Override
    public void onCallSummarySelected(String serviceId) {
        String tag = getString(R.string.section_calls);
        // The call model's name becomes the calls screen's header; the mobile variant below reads
        // the mobile model and passes true.
        String name = getAccountModel().getCallModel(serviceId).getName();
        CallsFragment fragment = CallsFragment.newInstance(serviceId, name);
        beginFragmentTransaction(R.anim.abc_fade_in, R.anim.abc_fade_out).replace(R.id.container, fragment, tag)
                .addToBackStack(null).commit();
    }

    @Override
    public void onMobileCallSummarySelected(String serviceId) {
        String tag = getString(R.string.section_calls);
        String name = getAccountModel().getMobileModel(serviceId).getName();
        CallsFragment fragment = CallsFragment.newInstance(serviceId, name, true);
        beginFragmentTransaction(R.anim.abc_fade_in, R.anim.abc_fade_out).replace(R.id.container, fragment, tag)
                .addToBackStack(null).commit();
    }

    @Override
    public void onMobileServiceSelected(String serviceId) {
        String tag = getString(R.string.section_mobile);
        getAccountModel().getMobileModel(serviceId).getName();
        DetailsFragment fragment = DetailsFragment.newInstance(serviceId, true);
        beginFragmentTransaction(R.anim.abc_fade_in, R.anim.abc_fade_out).replace(R.id.container, fragment, tag)
                .addToBackStack(null).commit();
    }

    public void onCallbackSelected() {
        // The tag matches the one the drawer's kCallback branch looks up, so a callback screen
        // opened here is seen as already present.
        CallbackFragment callbackFragment = new CallbackFragment();
        beginFragmentTransaction(R.anim.abc_fade_in, R.anim.abc_fade_out)
                .replace(R.id.container, callbackFragment, "jalrimex-support:CallbackFragment")
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position, boolean same) {

        FragmentManager fm = getSupportFragmentManager();

        // Each branch below follows one pattern: find the section's fragment by tag; if found, ask
        // the handler to pop back to it, else replace the container and add a back stack entry
        // named with the same tag.
        if (position == kLogout) {
            logout();
        } else if (position == kContact) {

            String tag = getString(R.string.section_contact);

            ContactFragment fragment = (ContactFragment) getSupportFragmentManager().findFragmentByTag(tag);

            if (fragment != null) {
                // Posting the section code rather than popping here sends the stack change through
                // the pause handler, whose switch maps kContact to a pop to the entry named by the
                // contact tag.
                postToPauseHandler(kContact);

            } else {
                beginFragmentTransaction().replace(R.id.container, ContactFragment.newInstance(kContact), tag)
                        .addToBackStack(tag)
                        .commit();
            }

        } else if (position == kMyAccount) {

            String tag = getString(R.string.section_account);
            AccountFragment fragment = (AccountFragment) fm.findFragmentByTag(tag);

            // The account screen is the root, so it is replaced without a back stack entry.
            // Selecting it again while it exists clears the whole stack; selecting it anew while
            // it exists does nothing.
            if (same && fragment != null) {

                int stackCount = fm.getBackStackEntryCount();
                // Example: entries [Contact, Invoices] give a count of 2, and the handler pops
                // from entry 0 inclusive, leaving the account screen. With 0 entries nothing is
                // posted, since that pop needs entry 0.
                if (stackCount > 0)
                    postToPauseHandler(SupportActivityPauseHandler.kPopOneBackStackInclusive);
            } else if (fragment == null) {
                beginFragmentTransaction().replace(R.id.container, AccountFragment.newInstance(), tag).commit();
            }

        } else if (position == kContactDetails) {

            String tag = getString(R.string.section_contact_details);

            ContactDetailsFragment fragment = (ContactDetailsFragment) getSupportFragmentManager()
                    .findFragmentByTag(tag);

            if (fragment != null) {
                postToPauseHandler(kContactDetails);
            } else {
                beginFragmentTransaction().replace(R.id.container, ContactDetailsFragment.newInstance(), tag)
                        .addToBackStack(tag)
                        .commit();
            }

        } else if (position == kCallback) {

            CallbackFragment callbackFragment = (CallbackFragment) getSupportFragmentManager()
                    .findFragmentByTag("jalrimex-support:CallbackFragment");

            if (callbackFragment != null) {
                postToPauseHandler(kCallback);
            } else {
                beginFragmentTransaction().replace(R.id.container, CallbackFragment.newInstance(),
                        "jalrimex-support:CallbackFragment")
                        .addToBackStack("jalrimex-support:CallbackFragment")
                        .commit();
            }

        } else if (position == kInvoices) {

            String tag = getString(R.string.section_invoices);

            InvoiceFragment fragment = (InvoiceFragment) getSupportFragmentManager().findFragmentByTag(tag);

            if (fragment != null) {
                postToPauseHandler(kInvoices);
            } else {
                beginFragmentTransaction().replace(R.id.container, InvoiceFragment.newInstance(), tag)
                        .addToBackStack(tag)
                        .commit();
            }

        } else if (position == kHelp) {

            HelpFragment helpFragment = (HelpFragment) getSupportFragmentManager()
                    .findFragmentByTag("jalrimex-support:HelpFragment");

            if (helpFragment != null) {
                postToPauseHandler(kHelp);
            } else {
                beginFragmentTransaction().replace(R.id.container, HelpFragment.newInstance(),
                        "jalrimex-support:HelpFragment")
                        .addToBackStack("jalrimex-support:HelpFragment")
                        .commit();
            }

        } else if (position == kPaymentDetails) {

            // The tag comes from tagByType so that the handler's kPaymentDetails pop names the
            // same entry added below.
            String tag = ExternalWebFragment.tagByType(ExternalWebFragment.ExternalType.PaymentDetails);
            ExternalWebFragment fragment = (ExternalWebFragment) fm.findFragmentByTag(tag);

            if (fragment != null) {
                postToPauseHandler(kPaymentDetails);
            } else {
                ExternalWebFragment external = ExternalWebFragment
                        .newInstance(ExternalWebFragment.ExternalType.PaymentDetails);
                beginFragmentTransaction().replace(R.id.container, external, tag).addToBackStack(tag)
                        .commit();
            }

        } else if (position == kChangePassword) {

            String tag = ExternalWebFragment.tagByType(ExternalWebFragment.ExternalType.ChangePassword);
            ExternalWebFragment fragment = (ExternalWebFragment) fm.findFragmentByTag(tag);

            if (fragment != null) {
                postToPauseHandler(kChangePassword);
            } else {
                ExternalWebFragment external = ExternalWebFragment
                        .newInstance(ExternalWebFragment.ExternalType.ChangePassword);
                beginFragmentTransaction().replace(R.id.container, external, tag).addToBackStack(tag)
                        .commit();
            }
        }
    }

    public void popFragmentStack(String msg) {
        // The top entry is popped through the handler and the message is shown as a long toast.
        postToPauseHandler(SupportActivityPauseHandler.kPopOne);
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    public void logout() {
        // Removing both keys and committing synchronously makes sure the login screen starts
        // without the stored session.
        SharedPreferences prefs = getSharedPreferences("jalrimex", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("token");
        edit.remove("auth");
        edit.commit();

        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        // Finishing keeps the back key from returning to this signed-out screen.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press counts; auto-repeated key-down events pass to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            int stackCount = getSupportFragmentManager().getBackStackEntryCount();
            // With no fragments on the back stack, back sends the task to the background instead
            // of finishing on the account screen.
            if (stackCount == 0) {
                moveTaskToBack(true);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Maps a section code to the title, then applies it through restoreActionBar.
     */
    public void onSectionAttached(int number) {
        switch (number) {
            case kMyAccount:
                mTitle = getString(R.string.section_account);
                break;
            case kContact:
                mTitle = getString(R.string.section_contact);
                break;
            case kContactDetails:
                mTitle = getString(R.string.section_contact_details);
                break;
            case kPaymentDetails:
                mTitle = "Payment Details";
                break;
            case kChangePassword:
                mTitle = "Change Password";
                break;
            case kInvoices:
                mTitle = getString(R.string.section_invoices);
                break;
            // kMyAccount is 0, so these three cases equal kDetails (8), kCallback (9) and
            // kHourlyUsage (10).
            case kMyAccount + kDetails:
                mTitle = getString(R.string.section_account);
                break;
            case kMyAccount + kCallback:
                mTitle = "Callback Request";
                break;
            case kMyAccount + kHourlyUsage:
                mTitle = getString(R.string.section_account);
                break;
            case kHelp:
                mTitle = getString(R.string.help_title);
                break;
            // Any code not listed, such as kLogout, shows the app name.
            default:
                mTitle = getString(R.string.app_name);
                break;
        }

        restoreActionBar();
    }

    public void restoreActionBar() {
        // While dropdown mode is set, the title is still stored in mTitle but the action bar is
        // left alone, so a later call after clearing the flag shows it.
        if (!mDropdownActionBar) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(mTitle);
                actionBar.setDisplayShowCustomEnabled(false);
            }
        }
    }

    private boolean mDropdownActionBar = false;

    public void setDropdownActionBar(boolean dropdown) {
        mDropdownActionBar = dropdown;
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy so IiClient no longer refers to this activity once it is
        // being torn down.
        IiClient.setActivity(null);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mTitle is set in onCreate before this can run, so toString has a value to read.
        outState.putString("title", mTitle.toString());
    }

    @Override
    protected PauseHandler createPauseHandler() {
        // Supplies the handler that processes the codes posted by postToPauseHandler.
        return new SupportActivityPauseHandler();
    }

    /**
     * Turns posted section codes into back stack changes. The two extra codes are negative so they
     * never clash with section codes 0 to 10.
     */
    protected static class SupportActivityPauseHandler extends PauseHandler {

        public static final int kPopOne = -1;
        public static final int kPopOneBackStackInclusive = -2;

        @Override
        final protected void processMessage(Message msg) {
            // With no attached activity the message is dropped, since there is no fragment manager
            // to change.
            Activity activity = this.activity;
            if (activity == null)
                return;

            FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();

            switch (msg.what) {
            case kPopOne:
                fm.popBackStack();
                break;
            case kPopOneBackStackInclusive:
                // Reading entry 0 needs a non-empty stack, which the account branch checks before
                // posting; popping it inclusive empties the stack.
                int id = fm.getBackStackEntryAt(0).getId();
                fm.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
            // These codes have no back stack entry of their own, so they do nothing here.
            case kHourlyUsage:
                break;
            case kCallback:
                // Flags of 0 pop every entry above the most recent one with this name and keep
                // that entry, so its screen returns to the top.
                fm.popBackStack("jalrimex-support:CallbackFragment", 0);
                break;
            case kDetails:
                break;
            case kLogout:
                break;
            case kHelp:
                fm.popBackStack("jalrimex-support:HelpFragment", 0);
                break;
            case kInvoices:
                fm.popBackStack(activity.getString(R.string.section_invoices), 0);
                break;
            case kChangePassword:
                fm.popBackStack(ExternalWebFragment.tagByType(ExternalWebFragment.ExternalType.ChangePassword), 0);
                break;
            case kPaymentDetails:
                fm.popBackStack(ExternalWebFragment.tagByType(ExternalWebFragment.ExternalType.PaymentDetails), 0);
                break;
            case kContactDetails:
                fm.popBackStack(activity.getString(R.string.section_contact_details), 0);
                break;
            case kContact:
                fm.popBackStack(activity.getString(R.string.section_contact), 0);
                break;
            case kMyAccount:
                break;
            }
        }
    }

}
