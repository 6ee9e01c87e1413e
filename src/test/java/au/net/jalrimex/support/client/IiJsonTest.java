/*
 * Checks IiJson's parsing helpers on small JSON texts: dates, usage totals by type, replies
 * lacking their lists, and column lookup in usage rows. json() lets the literals use single quotes
 * by swapping them for double quotes before parsing. day() wraps a list of type entries in a usage
 * record for a single period.
 */
package au.net.jalrimex.support.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IiJsonTest {
    static <T> T json(String text, Class<T> type) {
        return IiJson.readValue(text.replace('\'', '"'), type);
    }

    static IiJson.UsageData day(String types) {
        return json("{'period':'20150307','types':[" + types + "]}", IiJson.UsageData.class);
    }

    @Test
    public void datesDropTheFractionAndBadOnesAreNull() {
        // The fraction of a second is dropped, so both strings give the same date;
        // GregorianCalendar's month 2 is March.
        assertEquals(IiJson.parseDate("2015-03-07 14:05:09"), IiJson.parseDate("2015-03-07 14:05:09.123"));
        assertEquals(new GregorianCalendar(2015, 2, 7, 14, 5, 9).getTime(), IiJson.parseDate("2015-03-07 14:05:09"));
        // Another date format gives null, and a date without a time gives no calendar.
        assertNull(IiJson.parseDate("07/03/2015"));
        assertNull(IiJson.parseCalendar("2015-03-07"));
    }

    @Test
    public void totalUsageLeavesOutFreezoneAndOnPeakPlansUploads() {
        IiJson.UsageData peak = day("{'type':'peak','value':2500000},{'type':'offpeak','value':1000000},"
                + "{'type':'uploads','value':400000000},{'type':'Freezone','value':700000000}");
        // Values come back in whole millions with the remainder dropped, 2500000 giving 2. Total
        // is peak 2 plus offpeak 1, leaving out uploads and Freezone, and type names match case
        // exactly, so "Peak" gives 0.
        assertEquals(3, peak.getUsage("total"));
        assertEquals(2, peak.getUsage("peak"));
        assertEquals(0, peak.getUsage("Peak"));
        assertEquals(700, peak.getUsage("Freezone"));
        IiJson.UsageData anytime = day("{'type':'anytime','value':2500000},"
                + "{'type':'Uploads','value':400000000},{'type':'freezone','value':700000000}");
        // With anytime usage, uploads count: 2 plus 400 gives 402, still without freezone.
        assertEquals(402, anytime.getUsage("total"));
        assertEquals(0, anytime.getUsage("offpeak"));
    }

    @Test
    public void repliesWithoutTheirListsStillParse() {
        // A reply whose list is missing still parses and leaves that field null.
        assertNull(json("{'success':1,'response':{}}", IiJson.CallSummaryCall.class).response.calls);
        assertNull(json("{'success':1,'response':{}}", IiJson.CallQueryCall.class).response.calls);
        assertNull(json("{'success':1,'response':{}}", IiJson.UsageCall.class).response.connections);
    }

    @Test
    public void getColumnFindsValuesByColumnName() {
        IiJson.UsageV2Response usage = json("{'usageColumns':['TOTAL','TIMESTAMP','PEAK'],"
                + "'grossUsageData':[[1500,'2015-03-07 01:00:00',5000000000]]}", IiJson.UsageV2Response.class);
        List<Object> row = usage.netUsageData.get(0);
        // getColumn finds the name's position in usageColumns and returns that element of the row
        // as the given type; 5000000000 does not fit an int but comes back as a Long.
        assertEquals("2015-03-07 01:00:00", usage.getColumn(String.class, "TIMESTAMP", row));
        assertEquals(Long.valueOf(1500), usage.getColumn(Long.class, "TOTAL", row));
        assertEquals(Long.valueOf(5000000000L), usage.getColumn(Long.class, "PEAK", row));
        // An unknown column gives null, and so does a row too short to hold the column's position.
        assertNull(usage.getColumn(Long.class, "FREEZONE", row));
        assertNull(usage.getColumn(Long.class, "PEAK", row.subList(0, 2)));
    }
}
