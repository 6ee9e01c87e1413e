/*
 * Shows usage for one service as a header plus a swipeable set of graph pages. onAttach records
 * the orientation, onActivityCreated resolves the usage model from the activity's account model,
 * and onStart uses both. Those three steps have to run in that order. onStart fills the header,
 * builds a pager with one "Total" page and one page per quota, and counts and fades the rotate
 * hint. For mobile services it also installs an action bar dropdown that can switch to the cap
 * usage screen. onStop removes that dropdown again.
 */
package au.net.jalrimex.support.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import au.net.jalrimex.support.AccountModel;
import au.net.jalrimex.support.Helper;
import au.net.jalrimex.support.R;
import au.net.jalrimex.support.SupportActivity;
import au.net.jalrimex.support.SupportApp;
import au.net.jalrimex.support.views.ProductIconView;
import au.net.jalrimex.support.views.ProductView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DetailsFragment extends TrackedFragment {

    static final String TAG = "jalrimex-support:DetailsFragment";

    /**
     * Preference key, in the activity's private preferences, that counts how many times the rotate
     * overlay has been shown.
     */
    static final String kRotateCountPrefKey = "iisRotateKey";

    /**
     * These match the spinner item order in setupSpinner: 0 is "Data Usage" and 1 is "Cap Usage".
     */
    static final int kDataIndex = 0;
    static final int kCapIndex = 1;

    AccountModel mAccountModel;
    /**
     * Resolved in onActivityCreated. For mobile services it is taken from the mobile entry,
     * otherwise from the account's usage map, keyed by mServiceToken in both cases.
     */
    AccountModel.UsageModel mUsageModel;
    ViewPager mPager;
    PagerAdapter mAdapter;
    String mServiceToken;
    /**
     * Portrait shows the action bar. Landscape hides it and fills the compact product header
     * instead.
     */
    boolean mPortrait;
    boolean mMobile;
    ImageView mRotateOverlay;

    /**
     * Set when the spinner hands off to the call summary screen.
     */
    boolean mPushedCalls = false;

    /**
     * The token and flag go into the arguments so that a recreated fragment can read them again in
     * onActivityCreated.
     */
    public static DetailsFragment newInstance(String token, boolean mobile) {
        DetailsFragment fragment = new DetailsFragment();
        Bundle args = new Bundle();
        args.putString("serviceToken", token);
        args.putBoolean("mobile", mobile);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTrackedName() {
        // This reads mUsageModel, so it needs onActivityCreated to have resolved the model first.
        return String.format("Data Usage (%s) (Android/%s)", mUsageModel.name, mPortrait ? "Portrait" : "Landscape");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Configuration config = getResources().getConfiguration();
        // Read once at attach time, then used by onStart to choose between the action bar and the
        // landscape header.
        mPortrait = config.orientation == Configuration.ORIENTATION_PORTRAIT;

        SupportActivity sa = (SupportActivity) activity;
        sa.onSectionAttached(SupportActivity.kDetails);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_details, container, false);

        PagerTabStrip tabStrip = (PagerTabStrip) v.findViewById(R.id.pager_tab_strip);

        tabStrip.setTabIndicatorColorResource(R.color.jalrimex_orange);
        tabStrip.setBackgroundColor(getResources().getColor(R.color.pager_grey));
        tabStrip.setTextColor(getResources().getColor(R.color.pager_darkgrey));

        // The overlay is later hidden or faded by displayRotateOverlay.
        mRotateOverlay = (ImageView) v.findViewById(R.id.rotate_view);

        mPager = (ViewPager) v.findViewById(R.id.pager);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SupportActivity ac = (SupportActivity) getActivity();
        // These values come from the bundle built in newInstance.
        mServiceToken = getArguments().getString("serviceToken");
        mMobile = getArguments().getBoolean("mobile");

        mAccountModel = ac.getAccountModel();
        // For a mobile service the token must be a key of getMobiles(), because the usage is read
        // through that entry.
        if (mMobile) {
            mUsageModel = mAccountModel.getMobiles().get(mServiceToken).getUsage();
            // onStop turns the dropdown action bar off again.
            ac.setDropdownActionBar(true);
        } else {
            // If the token is not in the usage map, mUsageModel stays null and onStart skips the
            // ProductView branch.
            mUsageModel = mAccountModel.getUsage().get(mServiceToken);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (mPortrait) {
            actionBar.show();
        } else {
            actionBar.hide();
        }

        View v = getView();
        // Only some layouts contain a ProductView. In the others findViewById returns null.
        ProductView pv = (ProductView) v.findViewById(R.id.view_product);

        if (pv != null && mUsageModel != null) {

            if (mMobile) {
                // The mobile entry's data cap is applied before the model is set, so the view
                // draws against that cap.
                pv.setOverrideDataCap(mAccountModel.getMobiles().get(mServiceToken).getDataCap());
            }

            pv.setUsageModel(mServiceToken, mUsageModel);
        } else if (!mPortrait) {

            // Landscape header: the icon is chosen by product name and coloured from the quota
            // state through Helper.colorFromValue.
            ProductIconView icon = (ProductIconView) v.findViewById(R.id.product_icon);
            icon.setIcon(mUsageModel.name);
            int quotaState = mUsageModel.getQuotaState();
            icon.setIconColor(Helper.colorFromValue(getActivity(), quotaState));

            TextView nametv = (TextView) v.findViewById(R.id.product_name);
            TextView period = (TextView) v.findViewById(R.id.product_period);
            nametv.setText(mUsageModel.name);
            Calendar cal = new GregorianCalendar();
            // The period shows the current month's full English name followed by the year.
            period.setText(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH) + " " + cal.get(Calendar.YEAR));
        }


        // A new adapter is built on every start from the current model. It uses the child fragment
        // manager so the graph pages belong to this fragment.
        mAdapter = new PagerAdapter(getChildFragmentManager(), mUsageModel);
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                SupportApp.getInstance().reportPageSwipe();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mAdapter.notifyDataSetChanged();

        // Called on every start, so each start counts toward the overlay limit.
        displayRotateOverlay();

        setupSpinner();

    }

    @Override
    public void onStop() {
        super.onStop();

        SupportActivity ac = (SupportActivity) getActivity();
        // Undoes the dropdown mode switched on in onActivityCreated and setupSpinner.
        ac.setDropdownActionBar(false);

        destroySpinner();
    }

    void destroySpinner() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Removes the spinner view that setupSpinner installed.
        actionBar.setCustomView(null);
    }

    void setupSpinner() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        // Only mobile services get the spinner. For other services the action bar is left as it
        // is.
        if (mMobile) {

            final SupportActivity activity = (SupportActivity) getActivity();
            activity.setDropdownActionBar(true);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            // The title is cleared and hidden so the spinner takes its place.
            actionBar.setTitle("");
            actionBar.setDisplayShowTitleEnabled(false);

            LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflator.inflate(R.layout.bar_spinner, null);

            final Spinner spinner = (Spinner) v.findViewById(R.id.spinner);

            List<String> items = new ArrayList<String>();
            items.add("Data Usage");
            // The order must match kDataIndex and kCapIndex.
            items.add("Cap Usage");

            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.view_spin_element, items);
            spinner.setAdapter(adapter);

            actionBar.setCustomView(v);

            adapter.notifyDataSetChanged();

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                    // A Spinner also reports its initial selection, position 0, which here only
                    // keeps the title hidden. Only "Cap Usage" leaves the screen, by handing the
                    // token to the activity's call summary.
                    actionBar.setDisplayShowTitleEnabled(false);

                    if (position == kCapIndex) {
                        activity.onMobileCallSummarySelected(mServiceToken);
                        mPushedCalls = true;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    void displayRotateOverlay() {

        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        // The count includes this showing. A stored 0 gives 1, which shows the overlay and stores
        // 1. A stored 1 gives 2, shown and stored. A stored 2 gives 3, which hides the overlay and
        // stores nothing, so the hint appears on the first two starts only.
        int prefCount = 1 + prefs.getInt(kRotateCountPrefKey, 0);

        if (prefCount > 2) {
            mRotateOverlay.setVisibility(View.GONE);
        } else {
            // commit writes synchronously, so the next start reads the new count.
            prefs.edit().putInt(kRotateCountPrefKey, prefCount).commit();
            // The overlay stays fully visible for 3000 ms and then fades.
            fadeOverlay(3000);
        }
    }

    void fadeOverlay(int offset) {
        // Fades from opaque to clear over 500 ms after the offset. fillAfter keeps it clear until
        // the end listener sets it to GONE, which also stops it taking layout space.
        Animation anim = new AlphaAnimation(1f, 0f);
        anim.setStartOffset(offset);
        anim.setDuration(500);
        anim.setFillAfter(true);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mRotateOverlay.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mRotateOverlay.startAnimation(anim);
    }

    /**
     * Inner, non-static adapter that reads the outer mServiceToken and mMobile. Each page title,
     * lowercased, becomes the graph name passed to GraphFragment.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {
        AccountModel.UsageModel mUsageModel;
        ArrayList<String> mPageTitles;

        public PagerAdapter(FragmentManager fm, AccountModel.UsageModel model) {
            super(fm);
            mUsageModel = model;

            mPageTitles = new ArrayList<String>();
            mPageTitles.add("Total");

            // Quota pages follow "Total" in the map's iteration order.
            for (Map.Entry<String, AccountModel.Quota> quota : mUsageModel.quotas.entrySet()) {
                String quotaName = quota.getKey();
                // Capitalises the first letter, so "peak" becomes "Peak". An empty key makes
                // substring(0, 1) throw StringIndexOutOfBoundsException.
                quotaName = quotaName.substring(0, 1).toUpperCase() + quotaName.substring(1);
                mPageTitles.add(quotaName);
            }

        }

        @Override
        public int getCount() {
            return mPageTitles.size();
        }

        @Override
        public Fragment getItem(int i) {

            // The graph name is the lowercased title, so "Total" becomes "total" and "Peak"
            // becomes "peak".
            return GraphFragment.newInstance(mServiceToken, getPageTitle(i).toString().toLowerCase(), mMobile);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mPageTitles.get(position);
        }
    }
}
