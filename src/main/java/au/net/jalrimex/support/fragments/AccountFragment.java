/*
 * Lists the account's services as tappable rows (usage products, mobile services and call
 * summaries) in one layout, built from the host activity's AccountModel. onStart empties the
 * layout, then either builds rows at once if the model already has services or shows a spinner,
 * and then registers for model updates. Each update adds rows only for tokens not yet shown and
 * restripes the list. Row taps go to the host through OnAccountSelectedListener, and onStop
 * unregisters and forgets the shown tokens.
 */
package au.net.jalrimex.support.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import au.net.jalrimex.support.AccountModel;
import au.net.jalrimex.support.DeviceProfile;
import au.net.jalrimex.support.R;
import au.net.jalrimex.support.SupportActivity;
import au.net.jalrimex.support.views.CallSummaryView;
import au.net.jalrimex.support.views.MobileProductView;
import au.net.jalrimex.support.views.ProductView;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AccountFragment extends TrackedFragment implements AccountModel.OnAccountInfoUpdateListener {
    static final String TAG = "jalrimex-support:AccountFragment";
    ScrollView mScrollView;
    /**
     * Holds the spinner; while it is visible the rows have not been shown yet.
     */
    LinearLayout mAccountStatusView;
    protected AccountModel mAccountModel;
    protected HandlerThread mHandlerThread;
    /**
     * Tokens that already have a row, so repeated updates add rows only for new services.
     * Recreated in onStart, emptied in onStop.
     */
    protected Set mUsageSet;
    protected Set mCallSet;
    protected Set mMobileSet;
    /**
     * Set to the host activity in onAttach.
     */
    protected OnAccountSelectedListener mCallback = null;

    public AccountFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment AccountFragment.
     */
    public static AccountFragment newInstance() {
        return new AccountFragment();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_account, container, false);

        LinearLayout productLayout = (LinearLayout)rootView.findViewById(R.id.product_linearlayout);
        // The CHANGING transition type needs API 16; with it, views whose bounds change as rows
        // are added animate instead of jumping.
        if (DeviceProfile.supportsAnimationApi16()) {
            LayoutTransition transitioner = new LayoutTransition();
            transitioner.enableTransitionType(LayoutTransition.CHANGING);
            productLayout.setLayoutTransition(transitioner);
        }

        mAccountStatusView = (LinearLayout)rootView.findViewById(R.id.account_status);
        mScrollView = (ScrollView) rootView.findViewById(R.id.account_scroll);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((SupportActivity) activity).onSectionAttached(SupportActivity.kMyAccount);
        // The host must be a SupportActivity that also implements OnAccountSelectedListener, or
        // these casts throw ClassCastException.
        mCallback = (OnAccountSelectedListener)activity;
    }

    /**
     * May run off the UI thread: only the layout lookup happens on the caller's thread, and all
     * view changes are posted to the UI thread.
     */
    public void onAccountInfoUpdate(AccountModel accountModel) {
        final AccountModel model = accountModel;
        final LinearLayout productLayout = (LinearLayout)getView().findViewById(R.id.product_linearlayout);
        // The sets are captured now, so the posted work updates the sets current at this call even
        // if onStart replaces them before it runs.
        final Set usageSet = mUsageSet;
        final Set callSet = mCallSet;
        final Set mobileSet = mMobileSet;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (mAccountStatusView.getVisibility() == View.VISIBLE) { // Signifies we're not displaying account usage yet
                    // Fades the spinner out and the rows in on the first update that arrives after
                    // the spinner was shown.
                    showProgress(false);
                }
                // Holds the model's monitor while iterating its three maps, so code that changes
                // them under the same lock waits until the rows are built.
                synchronized (model) {
                    for (Map.Entry<String,AccountModel.UsageModel> entry : model.getUsage().entrySet()) {
                        String usageServiceToken = entry.getKey();
                        // A token already in the set is skipped, so an existing row is not
                        // refreshed when its usage changes.
                        if (!usageSet.contains(usageServiceToken)) {
                            final ProductView pv = new ProductView(getActivity());
                            pv.setUsageModel(usageServiceToken, entry.getValue());
                            pv.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    // The token is read from the row at tap time and passed to the
                                    // host.
                                    mCallback.onUsageSelected(pv.getServiceToken());
                                }
                            });
                            // Within one update, usage rows come first, then mobile rows, then
                            // call rows; rows from later updates are appended at the end.
                            productLayout.addView(pv);
                            usageSet.add(usageServiceToken);
                        }
                    }

                    for (Map.Entry<String,AccountModel.MobileModel> entry : model.getMobiles().entrySet()) {
                        String mobileServiceToken = entry.getKey();
                        AccountModel.MobileModel mobileModel = entry.getValue();
                        if (!mobileSet.contains(mobileServiceToken)) {
                            final MobileProductView mpv = new MobileProductView(getActivity());
                            mpv.setMobileModel(mobileServiceToken, mobileModel);
                            mpv.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    mCallback.onMobileServiceSelected(mpv.getServiceToken());
                                }
                            });
                            productLayout.addView(mpv);
                            mobileSet.add(mobileServiceToken);
                        }
                    }

                    for (Map.Entry<String,AccountModel.CallModel> entry : model.getCalls().entrySet()) {
                        String callServiceToken = entry.getKey();
                        AccountModel.CallModel callModel = entry.getValue();
                        if (!callSet.contains(callServiceToken)) {
                            final CallSummaryView csv = new CallSummaryView(getActivity());
                            csv.setModel(callServiceToken, callModel);
                            csv.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    mCallback.onCallSummarySelected(csv.getServiceToken());
                                }
                            });
                            productLayout.addView(csv);
                            callSet.add(callServiceToken);
                        }
                    }

                    // The whole layout is restriped, covering the rows added by this update.
                    stripeGroup(productLayout);
                }
            }

            // Alternates the row backgrounds between white and grey
            void stripeGroup(ViewGroup group) {
                for (int i = 0, n = group.getChildCount(); i < n; i++) {
                    View view = group.getChildAt(i);
                    // Even indexes are white and odd ones grey: rows 0, 1 and 2 become white, grey
                    // and white.
                    int colId = (i % 2 == 0) ? android.R.color.white : R.color.bg_grey;
                    view.setBackgroundColor(getResources().getColor(colId));
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fresh sets match the emptied layout below, so every service gets its row again.
        mUsageSet = new HashSet<String>();
        mCallSet = new HashSet<String>();
        mMobileSet = new HashSet<String>();
        LinearLayout productLayout = (LinearLayout)getView().findViewById(R.id.product_linearlayout);
        productLayout.removeAllViews();
        mAccountModel = ((SupportActivity)getActivity()).getAccountModel();
        // Any usage, mobile or call service shows the rows at once; with none the spinner shows
        // until the first callback.
        if (!mAccountModel.getUsage().isEmpty() || !mAccountModel.getMobiles().isEmpty()
                || !mAccountModel.getCalls().isEmpty()) {
            onAccountInfoUpdate(mAccountModel);
        } else {
            showProgress(true);
        }
        // Registered after the initial build, so later changes arrive through onAccountInfoUpdate.
        mAccountModel.setAccountInfoUpdateCallback(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        //Needed to re-show the toolbar after returning from the previous fragment
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistered so the model stops calling into this fragment while stopped; onStart
        // registers it again and rebuilds the rows.
        mAccountModel.setAccountInfoUpdateCallback(null);
        mUsageSet.clear();
        mCallSet.clear();
        mMobileSet.clear();
    }

    /**
     * Shows the progress UI and hides the account usage list.
     */
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Both views are made visible first so the fade can be seen; each listener applies the
            // final visibility once its fade ends.
            mAccountStatusView.setVisibility(View.VISIBLE);
            mAccountStatusView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The hidden view ends GONE, so it takes no space in the layout.
                    mAccountStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            mScrollView.setVisibility(View.VISIBLE);
            mScrollView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mScrollView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mAccountStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            mScrollView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public String getTrackedName() {
        return "Service Usage (Main Screen)";
    }

    /**
     * Implemented by the host activity; each method receives the service token of a tapped row.
     */
    public interface OnAccountSelectedListener {
        void onUsageSelected(String serviceToken);
        void onCallSummarySelected(String serviceToken);
        void onMobileServiceSelected(String serviceToken);
        void onMobileCallSummarySelected(String serviceToken);
    }
}
