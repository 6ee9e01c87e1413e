/*
 * Shows one day's usage for a service as 24 hourly bars, opened from the daily graph with the
 * chosen date. onCreateView caches the graph, progress and callout views, and onActivityCreated
 * reads the arguments and the account model. onStart fills the header, takes any hourly usage the
 * account model already holds, then draws. While resumed, the fragment is the account model's
 * hourly update listener; an update for the same date replaces mUsage and redraws on the UI
 * thread. The progress view stays visible until setupGraph finishes with data.
 */
package au.net.jalrimex.support.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import au.net.jalrimex.support.AccountModel;
import au.net.jalrimex.support.Helper;
import au.net.jalrimex.support.R;
import au.net.jalrimex.support.SupportActivity;
import au.net.jalrimex.support.client.IiJson;
import au.net.jalrimex.support.views.Fonts;
import au.net.jalrimex.support.views.ProductIconView;
import au.net.jalrimex.support.views.QuotaCalloutView;

import com.echo.holographlibrary.Bar;
import com.echo.holographlibrary.BarGraph;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GraphHourlyFragment extends TrackedFragment implements BarGraph.LabelGenerator, BarGraph.OnBarClickedListener, AccountModel.OnHourlyUsageUpdateListener
{
    static final String TAG = "jalrimex-support:GraphHourlyFragment.java";

    boolean mPortrait;
    boolean mMobile;

    View           mProgress;
    BarGraph       mBarGraph;
    QuotaCalloutView  mCallout;
    AccountModel mAccountModel;
    String        mServiceToken;
    String        mServiceType;
    String        mDate;
    /**
     * Hourly rows for mDate; while null, setupGraph draws nothing.
     */
    IiJson.UsageV2Response mUsage;

    public int[] graphColors;

    /**
     * Any failure while looking up the model, such as a token missing from the map, falls back to
     * a fixed product name instead of throwing.
     */
    @Override public String getTrackedName()
    {
        String product;
        try {
            AccountModel.UsageModel model = mMobile ? mAccountModel.getMobiles().get(mServiceToken).getUsage()
                    : mAccountModel.getUsage().get(mServiceToken);
            product = model.name;
        } catch (Exception e) {
            product = "Unknown account type";
        }

        return String.format("Hourly Usage (%s)", product);
    }

    /**
     * The date keys the getHourlyUsage lookup, is matched against incoming updates and is shown in
     * the header.
     */
    static GraphHourlyFragment newInstance(String serviceToken, String serviceType, String date, boolean mobile)
    {
        GraphHourlyFragment f = new GraphHourlyFragment();
        Bundle              b = new Bundle();

        b.putString("serviceToken", serviceToken);
        b.putString("serviceType",  serviceType);
        b.putString("date",         date);
        b.putBoolean("mobile",      mobile);
        f.setArguments(b);

        return f;
    }

    @Override public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        mPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        graphColors = new int[] { getResources().getColor(R.color.freezone),
                getResources().getColor(R.color.jalrimex_orange),
                getResources().getColor(R.color.jalrimex_orange),
                Color.argb(255, 234, 131, 0),
                Color.argb(255, 245, 121, 33),
                Color.argb(255, 196, 19, 63),
        };
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_graph_hourly, null);

        mBarGraph = (BarGraph)rootView.findViewById(R.id.bargraph);
        mProgress = rootView.findViewById(R.id.progress);

        mCallout = (QuotaCalloutView)rootView.findViewById(R.id.callout);
        // The callout is attached once per view creation; setupGraph later replaces only the bars
        // and series.
        if (mBarGraph != null && mCallout != null)
            mBarGraph.setCalloutView(mCallout);

        return rootView;
    }

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        mDate         = getArguments().getString("date");
        mServiceToken = getArguments().getString("serviceToken");
        mServiceType  = getArguments().getString("serviceType");
        mMobile       = getArguments().getBoolean("mobile");
        mAccountModel = ((SupportActivity)getActivity()).getAccountModel();
    }

    @Override public void onStart()
    {
        super.onStart();

        if (!mPortrait) ((AppCompatActivity)getActivity()).getSupportActionBar().hide();

        View           rootView    = getView();
        // Unlike getTrackedName there is no fallback here, so the token must be present in the
        // chosen map.
        AccountModel.UsageModel model = mMobile ? mAccountModel.getMobiles().get(mServiceToken).getUsage()
                                    : mAccountModel.getUsage().get(mServiceToken);
        ProductIconView productIcon = (ProductIconView)rootView.findViewById(R.id.product_icon);

        productIcon.setIcon(model.name);
        ((TextView)rootView.findViewById(R.id.product_name)).setText(model.name);
        TextView   textView = (TextView)rootView.findViewById(R.id.product_period);

        // mDate must be parseable by Helper.calendarFromString; the header shows it as short
        // weekday, day, short month name and four-digit year.
        Calendar cal = Helper.calendarFromString(mDate);
        SimpleDateFormat format = new SimpleDateFormat("EEE d MMM yyyy");
        textView.setText(format.format(cal.getTime()));

        // If this is null, setupGraph returns early and the progress view stays until
        // onHourlyUsageUpdate delivers data.
        mUsage = mAccountModel.getHourlyUsage(mServiceToken, mDate, mMobile);

        setupGraph();
    }

    @Override public void onResume()
    {
        super.onResume();

        // The callback is registered only between onResume and onPause, so updates redraw the
        // graph only while this fragment is in the foreground.
        mAccountModel.setHourlyUsageUpdateCallback(this);
        getView().invalidate();
    }

    @Override public void onPause()
    {
        super.onPause();

        mAccountModel.setHourlyUsageUpdateCallback(null);
    }

    boolean isSameDay(Calendar a, Calendar b)
    {
        if (a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
                a.get(Calendar.MONTH) == b.get(Calendar.MONTH) &&
                a.get(Calendar.DAY_OF_MONTH) == b.get(Calendar.DAY_OF_MONTH))
        {
            return true;
        }
        return false;
    }

    int colorFromUsage(int value)
    {
        if (mServiceType.equals("freezone")) return graphColors[0];
        return graphColors[2];
    }

    void setupGraph()
    {
        // This guard covers both the first draw from onStart and redraws from the update callback.
        if (getView() == null || mBarGraph == null) return;
        if (mUsage == null || mUsage.netUsageData == null) return;

        ArrayList<Bar> graphPoints           = new ArrayList<Bar>();
        ArrayList<ArrayList<Bar>> allGraphs  = new ArrayList<ArrayList<Bar>>();
        ArrayList<Bar> offpeakPoints         = new ArrayList<Bar>();
        ArrayList<Bar> freezonePoints        = new ArrayList<Bar>();
        Map<Integer, Bar> totalBars          = new HashMap<>();
        Map<Integer, Bar> freezoneBars       = new HashMap<>();
        Map<Integer, Bar> offpeakBars        = new HashMap<>();

        boolean hasOffpeak = false;

        // Each cell is read by column name, and the code below treats a null column as absent.
        for (List<Object> item : mUsage.netUsageData) {
            String timestamp = mUsage.getColumn(String.class, "TIMESTAMP", item);
            // The hour comes from characters 11 and 12 of the timestamp, as in a yyyy-MM-ddTHH
            // layout; a shorter or non-numeric timestamp makes this throw.
            int hour         = Integer.parseInt(timestamp.substring(11, 13));

            Long total    = mUsage.getColumn(Long.class, "TOTAL",    item);
            Long freezone = mUsage.getColumn(Long.class, "FREEZONE", item);
            Long peak     = mUsage.getColumn(Long.class, "PEAK",     item);
            Long offpeak  = mUsage.getColumn(Long.class, "OFFPEAK",  item);
            Double value;
            // Peak replaces total when present. Byte counts are divided by 1,000,000 with
            // truncation, e.g. 2,500,000 becomes 2. hasOffpeak is never reset, so one row with
            // peak or offpeak sets it for all later rows. A row with neither total nor peak counts
            // as no usage.
            if (peak != null) {
                    total = peak / 1000000L;
                hasOffpeak = true;
            } else if(total != null)
                total    /= 1000000L;
            else
                total = 0L;
            if (offpeak != null) {
                offpeak /= 1000000L;
                hasOffpeak = true;
            }
            if (freezone != null)
                freezone /= 1000000L;

            // Freezone is subtracted from total only while no peak or offpeak has been seen. For
            // example, total 500 and freezone 120 give a bar of 380, while with peak present the
            // peak figure is used unchanged.
            if (freezone != null && !hasOffpeak)
                value = (double)(total - freezone);
            else
                value = total.doubleValue();

            String valueString = Helper.getQuotaAmount(value.intValue()).toString();

            // Hours 0 and 12 are labelled "am" and "pm" and all others as two digits, so 7 becomes
            // "07".
            Bar bar = new Bar().setColor(colorFromUsage(0))
                    .setName(hour == 0 ? "am" : hour == 12 ? "pm" : String.format("%02d", hour))
                    .setValue(value)
                    .setValueString(valueString);

            // A zero or negative hour stores null instead of a formatted zero.
            bar.getBundle().putString("usage", value > 0 ? valueString : null);
            // Rows are keyed by hour, so a later row for the same hour replaces the earlier bar.
            totalBars.put(hour, bar);

            if (offpeak != null) {
                Bar offpeakBar = new Bar()
                        .setColor(getResources().getInteger(R.integer.secondary_int))
                        .setValue(offpeak);
                offpeakBars.put(hour, offpeakBar);

                valueString = Helper.getQuotaAmount(offpeak.intValue()).toString();
                bar.getBundle().putString("offpeak", offpeak.intValue() > 0 ? valueString : null);
            }

            if (freezone != null) {
                Bar barFZ = new Bar().setColor(getResources().getColor(R.color.freezone))
                        .setValue(freezone);
                freezoneBars.put(hour, barFZ);

                valueString = Helper.getQuotaAmount(freezone.intValue()).toString();
                bar.getBundle().putString("free", valueString);
            }
        }

        // hasFreezone depends only on some row having a freezone column, whereas hasOffpeak is
        // also set by peak.
        boolean hasFreezone = freezoneBars.size() > 0;

        // Expands the maps into exactly 24 main bars in hour order. Hours without a row get a zero
        // bar labelled with two digits, including "00" and "12". The stacked series get one entry
        // per hour, null where that hour had no offpeak or freezone value.
        for (int i = 0; i < 24; i++) {
            Bar bar = totalBars.get(i);
            if (bar == null)
                bar = new Bar().setColor(colorFromUsage(0)).setName(String.format("%02d", i)).setValue(0);

            graphPoints.add(bar);
            if (hasOffpeak) offpeakPoints.add(offpeakBars.get(i));
            if (hasFreezone) freezonePoints.add(freezoneBars.get(i));
        }

        mBarGraph.setPadding(3f)
                .setShowGraphLines(false)
                .setShowBarBack(true)
                .setBarBackColor(Color.parseColor("#e1e1e1"))
                .setXLabelColor(Color.parseColor("#474747"))
                .setYLabelColor(Color.parseColor("#474747"))
                .setShowBarTextMax(true)
                .setShowBarText(true)
                .setBars(graphPoints)
                .setLabelGenerator(this)
                .setTypeface(Fonts.getInstance().getTypeface("fonts/Pluto-Light.ttf"));

        if (hasOffpeak)
            allGraphs.add(offpeakPoints);

        if (hasFreezone)
            allGraphs.add(freezonePoints);

        if (allGraphs.size() > 0)
            mBarGraph.setStackedBars(allGraphs);

        // The progress view gives way to the graph only here, so any early return above leaves it
        // showing.
        mProgress.setVisibility(View.GONE);
        mBarGraph.setVisibility(View.VISIBLE);
    }

    // Implement BarGraph.LabelGenerator
    @Override public void mapLabels(double[] values, String[] labels)
    {
        // The largest value, floored at 0, sets a common unit. From index 2 upward, every even
        // label gets a value in that unit, odd labels get null, and label 0 gets the unit name;
        // with six values, labels 2 and 4 carry numbers.
        if (values.length != labels.length)
            Log.e(TAG, "mapLabels mismatched sizes for value and label arrays");

        int len = Math.min(values.length, labels.length);
        double maxValue = 0;
        for (double d : values)
            maxValue = Math.max(maxValue, d);

        Helper.QuotaAmount maxAmount = Helper.getQuotaAmount((int)maxValue);

        for (int i = 1; i < len; i++)
        {
            Helper.QuotaAmount amount = Helper.getQuotaAmount((int)values[i]).setUnit(maxAmount);
            labels[i] = i % 2 == 0 ? amount.valueString() : null;
        }

        labels[0] = maxAmount.unit;
    }

    //Implement BarGraph.OnBarClickedListener
    @Override public void onClick(int index)
    {
        // Only logs the tapped index.
        Log.i(TAG, "Clicked bar at index: " + index);
    }

    @Override public void onHourlyUsageUpdate(String date, final IiJson.UsageV2Response usage)
    {
        // Updates for other dates are ignored, so a response for another day never replaces this
        // day's data.
        if (date.equals(mDate)) {
            mUsage = usage;

            // mUsage is set on the calling thread, but the redraw is posted to the UI thread
            // because setupGraph changes views.
            getActivity().runOnUiThread(new Runnable() {
                @Override public void run()
                {
                    setupGraph();
                }
            });
        }
    }
}
