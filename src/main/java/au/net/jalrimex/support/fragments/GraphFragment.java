/*
 * Draws a per-day usage bar graph for one service and lets the user open an hourly view for a
 * chosen day. The arguments from newInstance are read back in onActivityCreated, which looks up
 * the usage model on the host SupportActivity's account model. onStart then builds the bars from
 * that model and wires the callout. The orientation captured in onAttach decides the bar labels,
 * whether future days are dropped and how many bars are kept. For a "total" view, offpeak and
 * freezone series are built alongside the main series and handed to the graph as stacked bars.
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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import au.net.jalrimex.support.AccountModel;
import au.net.jalrimex.support.Helper;
import au.net.jalrimex.support.R;
import au.net.jalrimex.support.SupportActivity;
import au.net.jalrimex.support.client.IiJson;
import au.net.jalrimex.support.views.Fonts;
import au.net.jalrimex.support.views.QuotaCalloutView;

import com.echo.holographlibrary.Bar;
import com.echo.holographlibrary.BarGraph;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class GraphFragment extends Fragment implements BarGraph.LabelGenerator
{
    static final String TAG = "jalrimex-support:GraphFragment";

    /**
     * Portrait means a seven-day window with weekday labels and no future days; landscape means
     * the whole period with day-of-month labels.
     */
    boolean mPortrait;
    /**
     * When true, the usage model comes from the account's mobiles map instead of its usage map.
     */
    boolean mMobile;

    QuotaCalloutView mCallout;
    AccountModel mAccountModel;
    AccountModel.UsageModel mUsageModel;
    String mServiceToken;
    String mServiceType;

    /**
     * colorFromUsage reads index 0 for freezone services and index 2 for all others.
     */
    int[] graphColors;

    /**
     * The values go into the arguments Bundle rather than fields so the framework can restore them
     * when it recreates the fragment; onActivityCreated reads them back under the same keys.
     */
    static GraphFragment newInstance(String serviceToken, String serviceType, boolean mobile)
    {
        GraphFragment f = new GraphFragment();
        Bundle       b = new Bundle();

        b.putString("serviceToken", serviceToken);
        b.putString("serviceType",  serviceType);
        b.putBoolean("mobile",      mobile);
        f.setArguments(b);

        return f;
    }

    @Override public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Captured once per attach from the current configuration.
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
        View rootView = inflater.inflate(R.layout.fragment_graph, null);
        return rootView;
    }

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The fragment must be created through newInstance; otherwise getArguments is null here.
        mServiceToken = getArguments().getString("serviceToken");
        mServiceType  = getArguments().getString("serviceType");
        mMobile       = getArguments().getBoolean("mobile");
        // The host activity must be a SupportActivity, and the token is expected to be a key in
        // whichever map is chosen below.
        mAccountModel = ((SupportActivity)getActivity()).getAccountModel();

        if (mMobile)
            mUsageModel = mAccountModel.getMobiles().get(mServiceToken).getUsage();
        else
            mUsageModel = mAccountModel.getUsage().get(mServiceToken);
    }

    @Override public void onStart()
    {
        super.onStart();

        View     rootView = getView();
        // findViewById returns null when the layout lacks an id, and graph setup and callout
        // wiring are each skipped in that case.
        BarGraph graph    = rootView.findViewById(R.id.bargraph);

        if (graph != null)
            setupGraph(graph, mUsageModel);

        mCallout = rootView.findViewById(R.id.callout);

        // The callout is handed to the graph and labelled "View Hourly"; tapping it opens the
        // hourly view for whichever bar the graph reports as selected.
        if (graph != null && mCallout != null) {
            mCallout.setAction("View Hourly");
            graph.setCalloutView(mCallout);

            final SupportActivity activity = (SupportActivity) getActivity();
            mCallout.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    int index = graph.getSelectedIndex();
                    // A negative index means no bar is selected.
                    if (index < 0) return;

                    Bar    selected = graph.getBars().get(index);
                    Bundle b        = selected.getBundle();

                    String period = b.getString("period");
                    // Padding bars added by cropGraphPoints carry no period, and days with zero
                    // usage are also skipped, so neither opens an hourly view.
                    if (period == null || selected.getValue() <= 0) return;

                    Log.d(TAG, "Hourly graph: period " + period);
                    // The hourly request goes out before the fragment swap, and
                    // GraphHourlyFragment picks up the result either from getHourlyUsage in its
                    // onStart or through its hourly update callback.
                    String date = Helper.isoDateFromDate(period);

                    activity.getServiceFragment().requestHourlyUsage(mServiceToken, date, mMobile);
                    // addToBackStack lets Back return to this daily graph.
                    activity.beginFragmentTransaction(R.anim.abc_fade_in, R.anim.abc_fade_out)
                            .replace(R.id.container, GraphHourlyFragment.newInstance(mServiceToken, mServiceType, date, mMobile), null)
                            .addToBackStack(null)
                            .commit();
                }
            });
        }
    }

    /**
     * True when both calendars fall on the same year, month and day of month, whatever their time
     * of day.
     */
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

    /**
     * Trims or pads a series in place to exactly daysInPeriod bars. Surplus bars are removed from
     * the front, so the latest entries stay: with 10 bars and a period of 7, subList(0, 3) is
     * cleared and bars 3 to 9 remain. A short series is padded at the end with zero-valued orange
     * bars that have no name and no period: 5 bars and 7 days gives two padding bars.
     */
    void cropGraphPoints(ArrayList<Bar> graphPoints, int daysInPeriod)
    {
        if (graphPoints.size() > daysInPeriod) {
            // Clearing a subList view removes those elements from the backing list.
            List<Bar> points = graphPoints.subList (0, graphPoints.size() - daysInPeriod);
            points.clear();
        }

        if (graphPoints.size() < daysInPeriod) {
            int n = daysInPeriod - graphPoints.size();
            for (int i = 0; i < n; i++)
                graphPoints.add(new Bar().setColor(getResources().getColor(R.color.jalrimex_orange)).setValue(0));
        }
    }

    /**
     * Returns the freezone color when the service type is exactly "freezone" (case-sensitive) and
     * the orange at index 2 for every other type.
     */
    int colorFromUsage(int value)
    {
        if (mServiceType.equals("freezone")) return graphColors[0];
        return graphColors[2];
    }

    void setupQuotaCallout()
    {
    }

    /**
     * Builds one main bar per usable data item, plus optional offpeak and freezone series, crops
     * all three to the period length, then configures the graph. Each main bar's bundle carries
     * the period and the formatted strings that the callout click and the callout read.
     */
    void setupGraph(BarGraph graph, AccountModel.UsageModel model)
    {
        ArrayList<Bar> graphPoints           = new ArrayList<Bar>();
        ArrayList<ArrayList<Bar>> allGraphs  = new ArrayList<ArrayList<Bar>>();
        ArrayList<Bar> offpeakPoints         = new ArrayList<Bar>();
        ArrayList<Bar> freezonePoints        = new ArrayList<Bar>();

        GregorianCalendar today = new GregorianCalendar();

        for (IiJson.UsageData item : model.info.data) {
            Calendar cal = item.getCalendar();

            if (cal == null) continue;
            if (mPortrait && (cal.compareTo(today) > 0)) continue;      // Don't draw any days past today

            String label;
            if (mPortrait)
                label = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH);
            else
                label = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));

            // Bar height uses barType but the text uses mServiceType, so on a peak/offpeak total
            // view the height shows peak usage while the text shows the total.
            String barType = mServiceType;
            // for total usage, show the peak if the service is peak/offpeak
            if (model.isPeakOffpeak() && mServiceType.equalsIgnoreCase("total"))
                barType = "peak";

            int value = item.getUsage(mServiceType);
            String valueString = Helper.getQuotaAmount(value).toString();

            Bar point = new Bar().setColor(colorFromUsage(value))
                    .setName(label)
                    .setValue(item.getUsage(barType))
                    .setValueString(valueString);

            // This is reached only when mServiceType itself is "offpeak", because barType is
            // otherwise the service type or "peak".
            if (barType.equalsIgnoreCase("offpeak"))
                point.setColor(getResources().getInteger(R.integer.secondary_int));

            graphPoints.add(point);
            Bundle b = point.getBundle();
            b.putString("period", item.period);
            b.putString("usage",  valueString);

            // Offpeak bars carry no period of their own; their formatted value is also stored in
            // the main bar's bundle under "offpeak".
            if (model.isPeakOffpeak() && mServiceType.equalsIgnoreCase("total")) {
                // Always draw an offpeak
                value = item.getUsage("offpeak");
                valueString = Helper.getQuotaAmount(value).toString();

                offpeakPoints.add(
                        new Bar().setColor(getResources().getInteger(R.integer.secondary_int))
                                .setName(label)
                                .setValue(value)
                                .setValueString(valueString));
                b.putString("offpeak", valueString);
            }

            if (mServiceType.equalsIgnoreCase("total")) {
                // Always draw a freezone
                value = item.getUsage("freezone");
                valueString = Helper.getQuotaAmount(value).toString();

                // Freezone bars get their own period entry, and their formatted value is also
                // copied into the main bar's bundle under "free".
                Bar bar = new Bar().setColor(getResources().getColor(R.color.freezone))
                                .setName(label)
                                .setValue(value)
                                .setValueString(valueString);
                bar.getBundle().putString("period", item.period);
                freezonePoints.add(bar);
                b.putString("free", valueString);
            }
        }

        // Landscape shows the whole period with at least seven bars: a 30-day period gives 30, a
        // 5-day one gives 7.
        int daysInPeriod;
        if (mPortrait)
            daysInPeriod = 7;
        else
            daysInPeriod = Math.max(model.days.total, 7);
        // After these calls each of the three lists holds exactly daysInPeriod bars, so the series
        // have equal length.
        cropGraphPoints(graphPoints, daysInPeriod);
        cropGraphPoints(offpeakPoints, daysInPeriod);
        cropGraphPoints(freezonePoints, daysInPeriod);

        graph.setPadding(3f)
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

        if (offpeakPoints.size() > 0)
            allGraphs.add(offpeakPoints);

        if (freezonePoints.size() > 0)
            allGraphs.add(freezonePoints);

        // The extra series are passed as stacked bars, offpeak before freezone.
        if (allGraphs.size() > 0)
            graph.setStackedBars(allGraphs);
    }

    // Implement BarGraph.LabelGenerator
    @Override public void mapLabels(double[] values, String[] labels)
    {
        // The largest value, floored at 0, sets a common unit through Helper.getQuotaAmount. From
        // index 2 upward, every even label gets a value string in that unit, odd labels get null,
        // and label 0 receives the unit name. For five values, labels 2 and 4 hold numbers, 1 and
        // 3 are null and 0 is the unit.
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
}
