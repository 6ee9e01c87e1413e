/*
 * Checks AccountModel's usage, mobile and call models under Robolectric, against hand-built inputs
 * whose expected values pin down rounding, day counting and order. Small static builders make a
 * UsageModel with one quota, cap summaries and call queries; starts turns a call list into its
 * start times so whole lists can be compared.
 */
package au.net.jalrimex.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import au.net.jalrimex.support.AccountModel.CallModel;
import au.net.jalrimex.support.AccountModel.MobileModel;
import au.net.jalrimex.support.AccountModel.Quota;
import au.net.jalrimex.support.AccountModel.UsageModel;
import au.net.jalrimex.support.client.IiJson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountModelTest {
    static UsageModel usage(int daysUsed, int daysTotal, String type, int used, int total) {
        UsageModel model = new UsageModel();
        model.days = new Quota(daysUsed, daysTotal);
        model.putQuota(type, new Quota(used, total));
        return model;
    }

    @Test
    public void quotaStateComparesTheQuotaLeftWithTheDaysLeft() {
        assertEquals(1, usage(10, 30, "anytime", 30, 100).getQuotaState());
        // 57 of 100 days gone and 60 of 100 quota used is expected to be 0, the warning state; at
        // 50 days, 70 used is expected to be -1.
        assertEquals(0, usage(57, 100, "anytime", 60, 100).getQuotaState());
        assertEquals(-1, usage(50, 100, "anytime", 70, 100).getQuotaState());
        assertEquals(-1, usage(100, 100, "anytime", 100, 100).getQuotaState());
        // The total quota is only 5 of 100 here, so the expected -1 has to come from the peak
        // quota, 90 of 100 at day 10.
        UsageModel peakFirst = usage(10, 100, "total", 5, 100);
        peakFirst.putQuota("peak", new Quota(90, 100));
        assertEquals(-1, peakFirst.getQuotaState());
        UsageModel uploadsOnly = usage(10, 30, "uploads", 30, 100);
        assertEquals(1, uploadsOnly.getQuotaState());
        assertEquals("0 MB/day used, 0 MB/day remaining", uploadsOnly.getSuggestedUsageStatus());
    }

    @Test
    public void suggestedUsageSplitsUsedAndRemainingQuotaOverTheDays() {
        UsageModel anytime = usage(10, 30, "anytime", 2000, 50000);
        // 2000 MB over 10 days is 200 MB/day. The 48000 MB left over 21 days, the 20 left plus
        // today, is about 2286 MB, shown as 2.3 GB. With a total of 5000, 3000 / 21 is about
        // 142.9, which is expected to be cut to 142.
        assertEquals("200 MB/day used, 2.3 GB/day remaining", anytime.getSuggestedUsageStatus());
        assertEquals("200 MB/day used, 142 MB/day remaining", anytime.getSuggestedUsageStatus(5000));
        UsageModel peak = usage(10, 30, "peak", 3000, 100000);
        peak.putQuota("offpeak", new Quota(1000, 100000));
        // Peak and offpeak are added: 4000 used / 10 is 400, and 196000 left / 21 is about 9333
        // MB, shown as 9.3 GB.
        assertEquals("400 MB/day used, 9.3 GB/day remaining", peak.getSuggestedUsageStatus());
    }

    @Test
    public void setUsageCountsTodayOnceAndKeepsWholeMegabytes() {
        // The JSON is written with single quotes, which the replace turns into double quotes. 10
        // days so far plus 21 remaining is 31, so a total of 30 means today is counted once. Byte
        // counts are cut to whole decimal megabytes: 2999999999 gives 2999.
        IiJson.UsageResponse response = IiJson.readValue(("{'account_info':{'plan':'P'},"
                + "'quota_reset':{'days_so_far':10,'days_remaining':21},'usage':{'traffic_types':"
                + "[{'classification':'anytime','used':2999999999,'allocation':50000000000}]}}").replace('\'', '"'), IiJson.UsageResponse.class);
        UsageModel model = new AccountModel().setUsage("S", response, "n");
        assertEquals(30, model.days.total);
        assertEquals(2999, model.getQuota("anytime").used);
        assertEquals(50000, model.getQuota("anytime").total);
    }

    @Test
    public void mobileDaysSoFarCountFromTheAnniversaryDay() {
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_MONTH);
        int last = now.getActualMaximum(Calendar.DAY_OF_MONTH);
        MobileModel mobile = new MobileModel();
        mobile.mAnniversaryDay = today;
        assertEquals(1, mobile.getDaysSoFar());
        mobile.mAnniversaryDay = 1;
        assertEquals(today, mobile.getDaysSoFar());
        // This is tomorrow's day of the month, wrapping to 1 on the month's last day. The test
        // reads the real clock, so the case it covers depends on the day it runs.
        mobile.mAnniversaryDay = today % last + 1;
        assertEquals(last, mobile.getDaysSoFar());
    }

    @Test
    public void capSpendAddsPositiveSpendsAgainstTheFirstPositiveCap() {
        MobileModel mobile = new MobileModel();
        // Spend adds only positive spends, 1550 + 300 = 1850, and the cap is 3500, the first
        // positive value. Amounts are in cents, so 1850 shows as $18.50.
        mobile.mCapSummaries = List.of(cap(-1, 1550), cap(0, -200), cap(3500, 300), cap(1000, 0));
        assertEquals(1850, mobile.getCapSpend());
        assertEquals(3500, mobile.getCapValue());
        assertEquals("$18.50 / $35.00 cap spend", mobile.getSpendInfo());
        mobile.mCapSummaries = List.of(cap(-1, 1250));
        assertEquals("$12.50 included value", mobile.getSpendInfo());
        mobile.mCapSummaries = null;
        assertEquals("$0.00 included value", mobile.getSpendInfo());
    }

    @Test
    public void callQueriesAreNewestFirstAndFilteredFromADate() {
        CallModel model = new CallModel();
        // With no response set, a null list is expected, not an empty one.
        assertNull(model.getCallQueries(new Date()));
        IiJson.CallQueryResponse response = new IiJson.CallQueryResponse();
        response.calls = new ArrayList<>(List.of(call(1000), call(3000), call(2000)));
        model.setCallQueryResponse(response);
        assertEquals(List.of(3000L, 2000L, 1000L), starts(model.getCallQueries()));
        // The filter keeps a call that starts exactly at the given date.
        assertEquals(List.of(3000L, 2000L), starts(model.getCallQueries(new Date(2000))));
        model.setCallQueryResponse(new IiJson.CallQueryResponse());
        assertEquals(0, model.getCallQueries(new Date(0)).size());
    }

    static IiJson.MobileVoiceCapSummary cap(int value, int spend) {
        IiJson.MobileVoiceCapSummary cap = new IiJson.MobileVoiceCapSummary();
        cap.totalValue = value;
        cap.totalSpend = spend;
        return cap;
    }

    static IiJson.CallQuery call(long start) {
        IiJson.CallQuery call = new IiJson.CallQuery();
        call.startDate = new Date(start);
        return call;
    }

    static List<Long> starts(List<IiJson.CallQuery> calls) {
        List<Long> starts = new ArrayList<>();
        calls.forEach(c -> starts.add(c.startDate.getTime()));
        return starts;
    }
}
