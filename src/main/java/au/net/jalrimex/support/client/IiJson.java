/*
 * Defines plain Jackson-mapped classes for the API's JSON replies, plus helpers that parse JSON
 * text and the API's date strings. readValue builds a mapper that ignores unknown fields and
 * returns null instead of throwing when parsing fails. Each *Call class extends ApiCall to fix the
 * type of its response field and overrides toString for the debug line readValue logs. The date
 * helpers log unparseable input and return null. A few classes add computed accessors: UsageData
 * totals converted to megabytes, and UsageV2Response's lookup of row values by column name.
 */
package au.net.jalrimex.support.client;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/**
 * Deserialisation container classes.
 */
public class IiJson {
    public static final String TAG = "jalrimex-support:IiJson";

    /**
     * A new mapper is built on each call, so no mapper state is shared between parses.
     */
    public static ObjectMapper mapper() {
        ObjectMapper mapper = new ObjectMapper();

        // Makes the deserialiser ignore any JSON fields that weren't defined in the class.
        // Without enabling this, it throws an exception.
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        return mapper;
    }

    /**
     * Generic deserialisation method.
     */
    public static <T> T readValue(String json, Class<T> classType) {
        // Jackson's parse errors extend IOException, so malformed JSON ends up in the catch block
        // and yields null. Callers must null-check the result.
        T results = null;

        try {
            results = mapper().readValue(json, classType);
            // Uses the target class's toString, which is why each *Call class overrides it.
            Log.d(TAG, "--> " + results.toString());
        } catch (IOException e) {
            Log.e(TAG, "readValue IOException: " + e);
            results = null;
        }

        return results;
    }

    /**
     * dateString must be non-null. Parsing uses the device's default time zone.
     */
    public static Date parseDate(String dateString) {
        String useString = dateString;

        // strip out everything greater than seconds.
        int lastdot = dateString.lastIndexOf('.');
        // Requiring lastdot > 0 leaves a dot at position 0 alone. For a "yyyy-MM-dd HH:mm:ss.SSS"
        // shaped value, the ".SSS" part is dropped before parsing.
        if (lastdot > 0) {
            useString = dateString.substring(0, lastdot);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;

        try {
            date = sdf.parse(useString);
        } catch (ParseException e) {
            Log.e(TAG, "Date parse exception on " + dateString + " : " + e);
            date = null;
        }

        return date;
    }

    /**
     * Returns null whenever parseDate does, so callers check for null rather than catching
     * exceptions.
     */
    public static Calendar parseCalendar(String dateString) {
        Date date = parseDate(dateString);
        Calendar cal = null;

        if (date != null) {
            cal = new GregorianCalendar();
            cal.setTime(date);
        }

        return cal;
    }

    // ===============================================================================================
    // Generic operation.
    // ===============================================================================================
    public static class ApiCall<T> {
        public int success;
        public String token;
        public String error;
        public T response;
    }

    public static class AuthService {
        public String s_token;
        public String pk_v;

        public ArrayList<String> actions;

        /**
         * Each supports* check is a case-sensitive exact match against actions, which must be
         * non-null.
         */
        public boolean supportsUsage() {
            return actions.contains("Usage");
        }

        public boolean supportsCallSummary() {
            return actions.contains("CallSummary");
        }

        public boolean supportsOutage() {
            return actions.contains("Outage");
        }

        public boolean supportsConnectionHistory() {
            return actions.contains("ConnectionHistory");
        }
    }

    public static class AuthResponse {
        public ArrayList<String> actions;
        public ArrayList<AuthService> service_list;
    }

    public static class AuthCall extends ApiCall<AuthResponse> {
        public String toString() {
            return String.format("Success %d token %s", success, token);
        }
    }

    public static class CallSummary {
        public String category;
        public int count;
        public int duration;
        public int totalCost;
    }

    public static class CallSummaryResponse {
        public int anniversaryDay;
        public Date startDate;

        public ArrayList<CallSummary> calls;
    }

    /**
     * Null-safe for an empty payload and reports how many summary entries arrived.
     */
    public static class CallSummaryCall extends ApiCall<CallSummaryResponse> {
        public String toString() {
            return (response == null || response.calls == null)
                    ? "NULL response"
                    : String.format("Call summary: %d summaries", response.calls.size());
        }
    }

    public static class CallQuery {
        public String category;
        public int cost;
        public String callingNumber;
        public String calledNumber;
        public int duration;
        public Date startDate;
        public Date endDate;

        public String toString() {
            return String.format("%s -> %s : %d", callingNumber, calledNumber, cost);
        }
    }

    public static class CallQueryResponse {
        public ArrayList<CallQuery> calls;
        public int count;
    }

    public static class CallQueryCall extends ApiCall<CallQueryResponse> {
        public String toString() {
            return (response == null || response.calls == null)
                    ? "NULL response"
                    : String.format("Call queries: %d calls", response.calls.size());
        }
    }

    public static class UsageInfo {
        public ArrayList<UsageData> data;
        public ArrayList<UsageTraffic> traffic_types;
        public UsageCallCap call_cap;
    }

    static public class UsageResponse {
        public ArrayList<UsageConnection> connections;
        public UsageAccountInfo account_info;
        public UsageQuotaReset quota_reset;
        public UsageInfo usage;
    }

    static public class UsageCall extends ApiCall<UsageResponse> {
        public String toString() {
            if (response == null || response.connections == null) {
                return "NULL response";
            }

            return String.format("Usage connections %d", response.connections.size());
        }
    }

    static public class UsageV2Response {
        public int responseCode;
        public String username;
        public int serviceOid;

        public String usageUnit;
        public ArrayList<ArrayList<Object>> usageData;
        public ArrayList<ArrayList<Object>> deletedUsageData;

        @JsonProperty("grossUsageData") // For some reason, the name is different in the JSON to our codebase.
        public ArrayList<ArrayList<Object>> netUsageData;

        public ArrayList<String> usageColumns;

        // This function can correctly get the data from ArrayList index when the columns are reordered.
        public <T> T getColumn(Class<T> clazz, String name, List<Object> row) {
            int index = usageColumns.indexOf(name);
            if (index < 0 || index >= row.size()) {
                return null;
            }

            Object value = row.get(index);

            // Sometimes long values come back as Integers, need to check for that.
            if (value instanceof Integer && clazz == Long.class) {
                value = new Long((Integer) value);
            }

            return (T) value;
        }
    }

    static public class UsageV2Call extends ApiCall<UsageV2Response> {
        public String toString() {
            // Reports the number of usage columns, not the number of connections.
            if (response != null && response.usageColumns != null) {
                return String.format("Usage connections %d", response.usageColumns.size());
            } else {
                return "NULL response";
            }
        }
    }

    static public class UsageConnection {
        public String ip;
        public String on_since;
        public long on_since_utc_timestamp;
    }

    static public class UsageAccountInfo {
        public String plan;
        public String product;
    }

    static public class UsageQuotaReset {
        public int days_so_far;
        public int anniversary;
        public int days_remaining;
    }

    static public class UsageData {
        public String period;
        public ArrayList<UsageType> types;

        /**
         * True if any type is named "peak", ignoring case. getUsage calls this to decide whether
         * uploads count toward the total.
         */
        private boolean isPeakOffpeak() {
            for (UsageType type : types) {
                if (type.type.equalsIgnoreCase("peak")) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Exact, case-sensitive match that returns the first hit, or null when no type has that
         * name.
         */
        public UsageType getUsageType(String typeName) {
            UsageType type = null;

            for (UsageType localType : this.types) {
                if (localType.type.equals(typeName)) {
                    type = localType;
                    break;
                }
            }

            return type;
        }

        /**
         * For "total", the sum skips freezone and, when a peak type is present, also skips
         * uploads. For example, peak 3,000,000 plus offpeak 2,000,000, with uploads 1,000,000 and
         * freezone 5,000,000 both skipped, gives 5,000,000 bytes, which returns 5. The "total"
         * check is case-sensitive.
         */
        public int getUsage(String typeName) {
            UsageType type = null;

            if (typeName.equals("total")) {
                // Freezone is never counted.
                // Uploads don't count for peak/off-peak plans.

                type = new UsageType();
                type.type = typeName;
                type.value = 0;
                for (UsageType localType : this.types) {
                    if (localType.type.equalsIgnoreCase("freezone")) {
                        continue;
                    }

                    if (isPeakOffpeak()) {
                        // It's an off-peak plan.

                        if (localType.type.equalsIgnoreCase("uploads")) {
                            continue;
                        }
                    }

                    type.value += localType.value;
                }
            } else {
                type = getUsageType(typeName);
            }

            // Convert from bytes to megabytes
            return (type == null) ? 0 : (int) (type.value / 1000000) ;
        }

        /**
         * period is expected in yyyyMMdd form. On failure the error is logged and null is
         * returned.
         */
        public Date getDate() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            Date date = null;

            try {
                date = sdf.parse(this.period);
            } catch (ParseException e) {
                Log.e(TAG, "Error parsing date: " + e);
            }

            return date;
        }

        public Calendar getCalendar() {
            Calendar cal = null;
            Date date = getDate();

            if (date != null) {
                cal = new GregorianCalendar();
                cal.setTime(date);
            }

            return cal;
        }
    }

    static public class UsageType {
        public String type;
        public long value;
    }

    static public class UsageTraffic {
        public long allocation;
        public long used;
        public String classification;
        public String name;
        public int is_shaped;
        public String shaping_speed;
    }

    static public class UsageCallCap {
        public String cap_ineligible_total;
        public int applies;

        public ArrayList<UsageCapSummary> cap_summary;
    }

    static public class UsageCapSummary {
        public String name;
        public long allocation;
        public long used;
        public long remaining;
    }

    public static class MobileVoiceCapSummary {
        public String name;

        /**
         * Maps the JSON's snake_case keys onto camelCase fields, as in the other annotated fields
         * here.
         */
        @JsonProperty("total_value")
        public int totalValue;

        @JsonProperty("total_credit")
        public int totalCredit;

        @JsonProperty("total_spend")
        public int totalSpend;
    }

    public static class MobileVoiceSummary {
        @JsonProperty("cap_summary")
        public ArrayList<MobileVoiceCapSummary> capSummary;
    }

    public static class MobileDataSummary {
        public int cap;
    }

    public static class MobileSummary {
        public MobileVoiceSummary voice;
        /**
         * Each key in the JSON "data" object becomes a map entry holding that entry's cap.
         */
        public Map<String, MobileDataSummary> data;
    }

    public static class MobileCallSummaryResponse {
        public int responseCode;

        public int anniversaryDay;
        public Date startDate;
        public String mobileNumber;
        public String serviceOid;

        public MobileSummary summary;
    }

    public static class MobileSummaryCall extends ApiCall<MobileCallSummaryResponse> {
        @Override
        public String toString() {
            return "Mobile blah";
        }
    }

    public static class ConnectionHistoryResponse {
        public ArrayList<CurrentConnection> current_connection;
        public ArrayList<ConnectionHistory> connection_history;
    }

    public static class ConnectionHistoryCall extends ApiCall<ConnectionHistoryResponse> {
        @Override
        public String toString() {
            return String.format("ConnectionHistory");
        }
    }

    public static class CurrentConnection {
        public String ip;
        public long on_since;
        public String username;
        public String called_number;
    }

    public static class ConnectionHistory {
        public String called_station;
        public String calling_station;
        public long start;
        public long stop;
        public String ip;
        public String reason;
        public long time_online;
    }

    public static class Contact {
        public long OID;
        public long CUSTOMER;
        public String CREATED;
        public String FIRSTNAME;
        public String SURNAME;
        public String NAME;
        public String POSITION;
        public String CREATED_BY;
        public String LAST_MODIFIED;
        public String MODIFIED_BY;
        public int ACTIVE;
        public String ARCHIVED_DATE;
        public String TITLE;
        public String ADDRESS;
        public String SUBURB;
        public String STATE;
        public int POSTCODE;
        public String COUNTRY;
        public String EMAIL;
        public String HOME_PHONE;
        public String WORK_PHONE;
        public String MOBILE;
        public String COMPANY_NUMBER;
        public String COMPANY_NAME;
        public String FAX;

        /**
         * Identity is the OID alone, whatever the other fields hold. obj must be a Contact, or the
         * cast throws ClassCastException.
         */
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            Contact that = (Contact) obj;
            return that.OID == this.OID;
        }
    }

    public static class ContactListResponse {
        public ArrayList<Contact> contacts;
    }

    public static class ContactListCall extends ApiCall<ContactListResponse> {
        @Override
        public String toString() {
            return String.format("Contact list");
        }
    }

    public static class WaitTimeResponse {
        public int ewt;
    }

    public static class WaitTimeCall extends ApiCall<WaitTimeResponse> {
        @Override
        public String toString() {
            return String.format("Estimated wait time");
        }
    }

    public static class EditContactResponse {
    }

    public static class EditContactCall extends ApiCall<EditContactResponse> {
        public String toString() {
            return String.format("EditContactCall");
        }
    }

    public static class InvoiceListResponse {
        public ArrayList<Invoice> invoices;
    }

    public static class Invoice {
        public int external;
        public long OID;
        public String invoice_email_format;
        public long CUSTOMER;
        public String WHEN_ISSUED;
        public String WHEN_DUE;
        public String CREATED;
        public String CREATED_BY;
        public String LAST_MODIFIED;
        public String MODIFIED_BY;
        public String WHEN_MERCANTILE;
        public String WHEN_PAID;
        public String WHEN_SENT;
        public String WHEN_WARNED;
        public String WHEN_REMINDED;
        public String EXTENDED_TO;
        public int TOTAL_PAID;
        public int TOTAL_DUE;
        public String STATUS;

        /**
         * Both dates go through parseDate, so a malformed value gives null rather than an
         * exception.
         */
        public Date issueDate() {
            return parseDate(WHEN_ISSUED);
        }

        public Date dueDate() {
            return parseDate(WHEN_DUE);
        }
    }

    public static class InvoiceListCall extends ApiCall<InvoiceListResponse> {
        @Override
        public String toString() {
            return String.format("Invoice list");
        }
    }

    public static class GetInvoiceResponse {
        public String data;
    }

    public static class GetInvoiceCall extends ApiCall<GetInvoiceResponse> {
        public String toString() {
            return String.format("Get invoice");
        }
    }
}
