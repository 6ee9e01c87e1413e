/*
 * Stand-in server written for this project's tests and local runs: the toolbox API part. Replies have
 * the shape of the app's IiJson classes and are computed from the account data file and the request.
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Every call is a form POST to /toolbox/ with the action as the query string; authenticate has no
 * action. Replies are {success, token, error, response}. Any action but authenticate needs a _TOKEN
 * from authenticate or from the Novus login.
 */
class ToolboxApi {
    static final String AUTH_ERROR = "Authentication required or token has expired";

    static final DateTimeFormatter SQL_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter PERIOD = DateTimeFormatter.ofPattern("yyyyMMdd");
    /** For fields the app reads as java.util.Date; Jackson parses this form by default. */
    static final DateTimeFormatter JSON_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    /** Relative household traffic per hour of the day, quiet overnight and busiest in the evening. */
    static final int[] HOUR_PROFILE = { 3, 2, 1, 1, 1, 1, 2, 3, 4, 4, 4, 4, 5, 5, 5, 5, 6, 7, 9, 10, 10, 9, 7, 5 };

    static final String[] ACCOUNT_ACTIONS = { "ListServices", "Usage", "CallSummary", "CallQuery", "CallWaitTime",
            "ListInvoices", "GetInvoice", "ListContacts", "EditContact", "Callback" };

    static final String[] STATES = { "ACT", "NSW", "NT", "QLD", "SA", "TAS", "VIC", "WA" };

    /** Thrown by an action to answer with success 0 and this message. */
    static class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Failure(String message) {
            super(message);
        }
    }

    private final StubServer mServer;

    ToolboxApi(StubServer server) {
        mServer = server;
    }

    ObjectNode call(String action, Map<String, String> p) {
        try {
            if (action == null || action.isEmpty()) {
                return authenticate(p);
            }
            String token = p.get("_TOKEN");
            // One lock for the data tree, which EditContact changes and reset() replaces.
            synchronized (mServer) {
                JsonNode account = mServer.sessionAccount(token);
                if (account == null) {
                    // Tokens here carry no time and are never removed, even by reset(), so this
                    // reply comes only for a missing or unknown token, although its message and
                    // the Novus reply's ExpiresIn speak of expiry.
                    return reply(0, null, AUTH_ERROR, null);
                }
                return reply(1, token, "", perform(action, account, p));
            }
        } catch (Failure f) {
            return reply(0, p.get("_TOKEN"), f.getMessage(), null);
        }
    }

    private JsonNode perform(String action, JsonNode account, Map<String, String> p) {
        switch (action) {
            case "ListServices":
                return authResponse(account);
            case "Usage": {
                JsonNode service = service(account, p.get("_SERVICE"));
                if (!has(service, "traffic")) {
                    throw new Failure("Usage is not available for service " + p.get("_SERVICE"));
                }
                if ("2".equals(p.get("version"))) {
                    return usageV2(account, service, p.get("startDate"), p.getOrDefault("granularity", "daily"));
                }
                return usage(service);
            }
            case "CallSummary": {
                JsonNode service = service(account, p.get("_SERVICE"));
                if (!has(service, "calls")) {
                    throw new Failure("Call summary is not available for service " + p.get("_SERVICE"));
                }
                return has(service, "caps") ? mobileCallSummary(service) : callSummary(service);
            }
            case "CallQuery":
                return callQuery(account, p);
            case "CallWaitTime":
                return obj().put("ewt", waitTime());
            case "ListInvoices": {
                ObjectNode r = obj();
                ArrayNode list = r.putArray("invoices");
                for (JsonNode invoice : account.path("invoices")) {
                    list.add(invoiceJson(account, invoice));
                }
                return r;
            }
            case "GetInvoice":
                return getInvoice(account, p);
            case "ListContacts": {
                ObjectNode r = obj();
                ArrayNode list = r.putArray("contacts");
                for (JsonNode contact : account.path("contacts")) {
                    list.add(contactJson(account, contact));
                }
                return r;
            }
            case "EditContact":
                return editContact(account, p);
            case "Callback":
                return callback(p);
            default:
                throw new Failure("Unknown action: " + action);
        }
    }

    private ObjectNode authenticate(Map<String, String> p) {
        JsonNode account = mServer.checkLogin(p.get("_USERNAME"), p.get("_PASSWORD"));
        if (account == null) {
            return reply(0, null, "Invalid username or password", null);
        }
        return reply(1, mServer.newSession(account, "tb-"), "", authResponse(account));
    }

    /** IiJson.AuthResponse: the account's actions and its services with their own actions. */
    private ObjectNode authResponse(JsonNode account) {
        ObjectNode r = obj();
        ArrayNode actions = r.putArray("actions");
        for (String a : ACCOUNT_ACTIONS) {
            actions.add(a);
        }
        ArrayNode list = r.putArray("service_list");
        for (JsonNode service : account.path("services")) {
            ObjectNode s = list.addObject();
            s.put("s_token", service.path("token").asText());
            s.put("pk_v", service.path("number").asText());
            s.put("type", service.path("kind").asText());
            s.put("name", service.path("plan").asText());
            ArrayNode serviceActions = s.putArray("actions");
            if (has(service, "traffic")) {
                serviceActions.add("Usage");
            }
            if (has(service, "calls")) {
                serviceActions.add("CallSummary");
            }
        }
        return r;
    }

    // ===============================================================================================
    // Periods and generated usage.
    // ===============================================================================================

    LocalDateTime now() {
        return mServer.now();
    }

    LocalDate today() {
        return now().toLocalDate();
    }

    /** The given day in that date's month, or the month's last day when it is shorter. */
    static LocalDate onDay(LocalDate month, int day) {
        return month.withDayOfMonth(Math.min(day, month.lengthOfMonth()));
    }

    /** First day of the period that holds today, for a period that starts on the anniversary day. */
    LocalDate periodStart(int anniversary) {
        LocalDate start = onDay(today(), anniversary);
        return start.isAfter(today()) ? onDay(today().minusMonths(1), anniversary) : start;
    }

    static LocalDate periodEnd(LocalDate start, int anniversary) {
        return onDay(start.plusMonths(1), anniversary).minusDays(1);
    }

    /**
     * A full hour's bytes for one traffic type: the type's daily average, spread over its hours by
     * HOUR_PROFILE and varied by a factor drawn from the date, so the same day always gives the same
     * figure. Zero outside the type's "hours" window, e.g. [8, 24] for peak.
     */
    static long hourBytes(JsonNode service, JsonNode traffic, LocalDate day, int hour) {
        int from = traffic.path("hours").path(0).asInt(0);
        int to = traffic.path("hours").path(1).asInt(24);
        if (hour < from || hour >= to) {
            return 0;
        }
        int weights = 0;
        for (int h = from; h < to; h++) {
            weights += HOUR_PROFILE[h];
        }
        // Usage is generated here, not measured: a Random seeded from the day, the service oid and
        // the classification gives the same bytes for the same day on every call and every run.
        long seed = day.toEpochDay() * 1_000_003L + service.path("oid").asLong() * 7919L
                + traffic.path("classification").asText().hashCode();
        double dayFactor = 0.55 + 0.9 * new Random(seed).nextDouble();
        if (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) {
            dayFactor *= 1.2;
        }
        double hourFactor = 0.8 + 0.4 * new Random(seed * 31 + hour).nextDouble();
        return Math.round(traffic.path("daily").asDouble() * 1_000_000 * dayFactor * hourFactor * HOUR_PROFILE[hour] / weights);
    }

    /** The bytes of an hour that fall before now: all of a past hour, part of the current one. */
    long usedInHour(JsonNode service, JsonNode traffic, LocalDate day, int hour) {
        LocalDateTime start = day.atTime(hour, 0);
        if (!start.isBefore(now())) {
            return 0;
        }
        long bytes = hourBytes(service, traffic, day, hour);
        if (start.plusHours(1).isAfter(now())) {
            return bytes * Duration.between(start, now()).toMinutes() / 60;
        }
        return bytes;
    }

    long usedInDay(JsonNode service, JsonNode traffic, LocalDate day) {
        long total = 0;
        for (int h = 0; h < 24; h++) {
            total += usedInHour(service, traffic, day, h);
        }
        return total;
    }

    /** IiJson.UsageResponse for the current period; used bytes are the sums of the daily figures. */
    private ObjectNode usage(JsonNode service) {
        int anniversary = service.path("anniversary").asInt(1);
        LocalDate start = periodStart(anniversary);
        LocalDate end = periodEnd(start, anniversary);

        ObjectNode r = obj();
        ArrayNode connections = r.putArray("connections");
        JsonNode connection = service.path("connection");
        if (connection.isObject()) {
            LocalDateTime since = today().minusDays(connection.path("up_days").asInt())
                    .atTime(LocalTime.parse(connection.path("up_time").asText("00:00")));
            ObjectNode c = connections.addObject();
            c.put("ip", connection.path("ip").asText());
            c.put("on_since", since.format(SQL_TIME));
            c.put("on_since_utc_timestamp", since.atZone(ZoneId.systemDefault()).toEpochSecond());
        }
        r.putObject("account_info")
                .put("plan", service.path("plan").asText())
                .put("product", service.path("product").asText(service.path("plan").asText()));
        r.putObject("quota_reset")
                .put("days_so_far", ChronoUnit.DAYS.between(start, today()) + 1)
                .put("anniversary", anniversary)
                .put("days_remaining", ChronoUnit.DAYS.between(today(), end) + 1);

        ObjectNode info = r.putObject("usage");
        ArrayNode data = info.putArray("data");
        Map<String, Long> used = new LinkedHashMap<>();
        for (LocalDate day = start; !day.isAfter(end); day = day.plusDays(1)) {
            ObjectNode d = data.addObject();
            d.put("period", day.format(PERIOD));
            ArrayNode types = d.putArray("types");
            for (JsonNode traffic : service.path("traffic")) {
                String name = traffic.path("classification").asText();
                long bytes = usedInDay(service, traffic, day);
                types.addObject().put("type", name).put("value", bytes);
                used.merge(name, bytes, Long::sum);
            }
        }
        ArrayNode trafficTypes = info.putArray("traffic_types");
        for (JsonNode traffic : service.path("traffic")) {
            String name = traffic.path("classification").asText();
            long allocation = traffic.path("allocation").asLong() * 1_000_000;
            long usedBytes = used.getOrDefault(name, 0L);
            boolean shaped = allocation > 0 && usedBytes >= allocation;
            trafficTypes.addObject()
                    .put("allocation", allocation)
                    .put("used", usedBytes)
                    .put("classification", name)
                    .put("name", traffic.path("name").asText(name))
                    .put("is_shaped", shaped ? 1 : 0)
                    .put("shaping_speed", shaped ? service.path("shaping_speed").asText("") : "");
        }
        if (has(service, "caps")) {
            info.set("call_cap", callCap(service));
        } else {
            info.putNull("call_cap");
        }
        return r;
    }

    /**
     * IiJson.UsageV2Response. Hourly gives the rows of the startDate's day (today without one); any
     * other granularity gives a row per day of the current period. TOTAL counts every type, freezone
     * included; PEAK and OFFPEAK appear only for peak/off-peak services, FREEZONE only when the
     * service has one.
     */
    private ObjectNode usageV2(JsonNode account, JsonNode service, String startDate, String granularity) {
        List<String> columns = new ArrayList<>(List.of("TIMESTAMP", "TOTAL"));
        for (JsonNode traffic : service.path("traffic")) {
            String name = traffic.path("classification").asText();
            if (name.equals("freezone") || name.equals("peak") || name.equals("offpeak")) {
                columns.add(name.toUpperCase(Locale.ROOT));
            }
        }

        ArrayNode rows = StubServer.MAPPER.createArrayNode();
        if (granularity.equals("hourly")) {
            LocalDate day = startDate == null || startDate.isEmpty() ? today() : parseDay(startDate);
            for (int h = 0; h < 24 && day.atTime(h, 0).isBefore(now()); h++) {
                Map<String, Long> values = new LinkedHashMap<>();
                for (JsonNode traffic : service.path("traffic")) {
                    values.put(traffic.path("classification").asText().toUpperCase(Locale.ROOT), usedInHour(service, traffic, day, h));
                }
                rows.add(usageRow(columns, day.atTime(h, 0), values));
            }
        } else {
            int anniversary = service.path("anniversary").asInt(1);
            LocalDate start = periodStart(anniversary);
            for (LocalDate day = start; !day.isAfter(today()); day = day.plusDays(1)) {
                Map<String, Long> values = new LinkedHashMap<>();
                for (JsonNode traffic : service.path("traffic")) {
                    values.put(traffic.path("classification").asText().toUpperCase(Locale.ROOT), usedInDay(service, traffic, day));
                }
                rows.add(usageRow(columns, day.atStartOfDay(), values));
            }
        }

        ObjectNode r = obj();
        r.put("responseCode", 200);
        r.put("username", account.path("username").asText());
        r.put("serviceOid", service.path("oid").asInt());
        r.put("usageUnit", "bytes");
        r.set("usageData", rows);
        r.putArray("deletedUsageData");
        r.set("grossUsageData", rows.deepCopy());
        ArrayNode columnNames = r.putArray("usageColumns");
        columns.forEach(columnNames::add);
        return r;
    }

    private static ArrayNode usageRow(List<String> columns, LocalDateTime time, Map<String, Long> values) {
        ArrayNode row = StubServer.MAPPER.createArrayNode();
        for (String column : columns) {
            if (column.equals("TIMESTAMP")) {
                row.add(time.format(SQL_TIME));
            } else if (column.equals("TOTAL")) {
                row.add(values.values().stream().mapToLong(Long::longValue).sum());
            } else {
                row.add(values.getOrDefault(column, 0L));
            }
        }
        return row;
    }

    // ===============================================================================================
    // Calls.
    // ===============================================================================================

    /**
     * The calls of a phone or mobile service that started in [from, to) and before now, newest
     * first. A call listed in the data repeats on each of its "days_ago" (0 is today), or every day
     * when "daily" is set.
     */
    private List<ObjectNode> calls(JsonNode service, LocalDateTime from, LocalDateTime to) {
        List<LocalDateTime> starts = new ArrayList<>();
        List<ObjectNode> calls = new ArrayList<>();
        for (JsonNode call : service.path("calls")) {
            List<LocalDate> days = new ArrayList<>();
            if (call.path("daily").asBoolean()) {
                LocalDate first = from.toLocalDate().isBefore(today().minusDays(400)) ? today().minusDays(400) : from.toLocalDate();
                for (LocalDate day = first; !day.isAfter(today()); day = day.plusDays(1)) {
                    days.add(day);
                }
            } else {
                for (JsonNode n : call.path("days_ago")) {
                    days.add(today().minusDays(n.asInt()));
                }
            }
            LocalTime time = LocalTime.parse(call.path("time").asText("12:00"));
            for (LocalDate day : days) {
                LocalDateTime start = day.atTime(time);
                if (start.isBefore(from) || !start.isBefore(to) || !start.isBefore(now())) {
                    continue;
                }
                ObjectNode c = obj();
                c.put("category", call.path("category").asText());
                c.put("cost", call.path("cost").asInt());
                c.put("callingNumber", service.path("number").asText());
                c.put("calledNumber", call.path("called").asText());
                c.put("duration", call.path("duration").asInt());
                c.put("startDate", jsonDate(start));
                c.put("endDate", jsonDate(start.plusSeconds(call.path("duration").asInt())));
                // Newest first: insert before the first older call.
                int at = 0;
                while (at < starts.size() && !starts.get(at).isBefore(start)) {
                    at++;
                }
                starts.add(at, start);
                calls.add(at, c);
            }
        }
        return calls;
    }

    private List<ObjectNode> periodCalls(JsonNode service) {
        return calls(service, periodStart(service.path("anniversary").asInt(1)).atStartOfDay(), now());
    }

    /** IiJson.CallSummaryResponse: the current period's calls, totalled per category. */
    private ObjectNode callSummary(JsonNode service) {
        int anniversary = service.path("anniversary").asInt(1);
        Map<String, ObjectNode> categories = new LinkedHashMap<>();
        for (ObjectNode call : periodCalls(service)) {
            ObjectNode c = categories.computeIfAbsent(call.path("category").asText(),
                    name -> obj().put("category", name).put("count", 0).put("duration", 0).put("totalCost", 0));
            c.put("count", c.path("count").asInt() + 1);
            c.put("duration", c.path("duration").asInt() + call.path("duration").asInt());
            c.put("totalCost", c.path("totalCost").asInt() + call.path("cost").asInt());
        }
        ObjectNode r = obj();
        r.put("anniversaryDay", anniversary);
        r.put("startDate", jsonDate(periodStart(anniversary).atStartOfDay()));
        r.putArray("calls").addAll(categories.values());
        return r;
    }

    /** Spend in cents per cap of a mobile, from the period's calls in the cap's categories. */
    private Map<JsonNode, Integer> capSpend(JsonNode service) {
        Map<JsonNode, Integer> spend = new LinkedHashMap<>();
        List<ObjectNode> calls = periodCalls(service);
        for (JsonNode cap : service.path("caps")) {
            int total = 0;
            for (ObjectNode call : calls) {
                for (JsonNode category : cap.path("categories")) {
                    if (category.asText().equals(call.path("category").asText())) {
                        total += call.path("cost").asInt();
                    }
                }
            }
            spend.put(cap, total);
        }
        return spend;
    }

    /** IiJson.MobileCallSummaryResponse. A cap value of -1 means included value with no set total. */
    private ObjectNode mobileCallSummary(JsonNode service) {
        int anniversary = service.path("anniversary").asInt(1);
        ObjectNode r = obj();
        r.put("responseCode", 200);
        r.put("anniversaryDay", anniversary);
        r.put("startDate", jsonDate(periodStart(anniversary).atStartOfDay()));
        r.put("mobileNumber", service.path("number").asText());
        r.put("serviceOid", service.path("oid").asText());
        ObjectNode summary = r.putObject("summary");
        ArrayNode caps = summary.putObject("voice").putArray("cap_summary");
        for (Map.Entry<JsonNode, Integer> e : capSpend(service).entrySet()) {
            int value = e.getKey().path("value").asInt();
            caps.addObject()
                    .put("name", e.getKey().path("name").asText())
                    .put("total_value", value)
                    .put("total_credit", value < 0 ? 0 : Math.max(0, value - e.getValue()))
                    .put("total_spend", e.getValue());
        }
        // The data cap is in megabytes, the unit the app's quotas use.
        long cap = 0;
        for (JsonNode traffic : service.path("traffic")) {
            cap += traffic.path("allocation").asLong();
        }
        summary.putObject("data").putObject("home").put("cap", cap);
        return r;
    }

    /** IiJson.UsageCallCap for a mobile's Usage reply. */
    private ObjectNode callCap(JsonNode service) {
        ObjectNode r = obj();
        int capped = 0;
        ArrayNode list = StubServer.MAPPER.createArrayNode();
        for (Map.Entry<JsonNode, Integer> e : capSpend(service).entrySet()) {
            long value = e.getKey().path("value").asLong();
            list.addObject()
                    .put("name", e.getKey().path("name").asText())
                    .put("allocation", value)
                    .put("used", e.getValue())
                    .put("remaining", value < 0 ? -1 : Math.max(0, value - e.getValue()));
            capped += e.getValue();
        }
        int all = 0;
        for (ObjectNode call : periodCalls(service)) {
            all += call.path("cost").asInt();
        }
        r.put("cap_ineligible_total", String.format(Locale.ROOT, "%.2f", (all - capped) / 100.0));
        r.put("applies", 1);
        r.set("cap_summary", list);
        return r;
    }

    /** IiJson.CallQueryResponse for _SERVICE (the line's number) from startTime to endTime, days inclusive. */
    private ObjectNode callQuery(JsonNode account, Map<String, String> p) {
        JsonNode service = service(account, p.get("_SERVICE"));
        if (!has(service, "calls")) {
            throw new Failure("Call details are not available for service " + p.get("_SERVICE"));
        }
        String startTime = p.get("startTime");
        String endTime = p.get("endTime");
        LocalDateTime from = startTime == null || startTime.isEmpty()
                ? periodStart(service.path("anniversary").asInt(1)).atStartOfDay() : parseDay(startTime).atStartOfDay();
        LocalDateTime to = endTime == null || endTime.isEmpty() ? now() : parseDay(endTime).plusDays(1).atStartOfDay();
        List<ObjectNode> calls = calls(service, from, to);
        ObjectNode r = obj();
        r.putArray("calls").addAll(calls);
        r.put("count", calls.size());
        return r;
    }

    // ===============================================================================================
    // Support, invoices and contacts.
    // ===============================================================================================

    /** Estimated wait in seconds: longer within the support line's busy hours. */
    int waitTime() {
        JsonNode support = mServer.data().path("support");
        int hour = now().getHour();
        // The wait is one of two fixed figures from the data file, chosen by the clock's hour (by
        // default 240 seconds from 9 until 17 and 60 otherwise), not a measure of a live queue.
        boolean busy = hour >= support.path("busy_from").asInt(9) && hour < support.path("busy_until").asInt(17);
        return busy ? support.path("wait_busy").asInt(240) : support.path("wait_quiet").asInt(60);
    }

    /** A plausible Australian number: 10 digits from 02, 03, 04, 07 or 08, or +61 and 9 digits. */
    private ObjectNode callback(Map<String, String> p) {
        String number = p.getOrDefault("number", "").replace(" ", "");
        if (!number.matches("0[23478]\\d{8}|\\+61[23478]\\d{8}")) {
            throw new Failure("Please enter a valid phone number, including the area code");
        }
        // Nothing is booked here, although the help page says a callback asks the support team to
        // ring back: a number that passes the pattern is only echoed back with the current wait.
        return obj().put("number", number).put("ewt", waitTime());
    }

    /** Issue date: the account's bill day in the month "months_ago" before the latest bill. */
    LocalDate invoiceIssued(JsonNode account, JsonNode invoice) {
        int billDay = account.path("bill_day").asInt(1);
        // Issue dates are worked out from the clock on each call, so they move with now() or
        // stubs.now; with bill day 31 in mid June, periodStart gives 31 May, and months_ago 1
        // gives 30 April.
        return onDay(periodStart(billDay).minusMonths(invoice.path("months_ago").asInt()), billDay);
    }

    static int invoiceTotal(JsonNode invoice) {
        int total = 0;
        for (JsonNode line : invoice.path("lines")) {
            total += line.path(1).asInt();
        }
        return total;
    }

    /** IiJson.Invoice: dates are "yyyy-MM-dd HH:mm:ss", money in cents, due 14 days after issue. */
    ObjectNode invoiceJson(JsonNode account, JsonNode invoice) {
        LocalDate issued = invoiceIssued(account, invoice);
        LocalDate due = issued.plusDays(14);
        int total = invoiceTotal(invoice);
        boolean paid = invoice.path("paid").asBoolean();
        // No payment day is stored: a paid invoice shows as paid at 10:15 nine days after issue,
        // or today when that day is still ahead.
        LocalDate paidOn = issued.plusDays(9).isAfter(today()) ? today() : issued.plusDays(9);

        ObjectNode r = obj();
        r.put("OID", invoice.path("oid").asLong());
        r.put("external", invoice.path("external").asInt());
        r.put("invoice_email_format", "pdf");
        r.put("CUSTOMER", account.path("customer").asLong());
        r.put("WHEN_ISSUED", issued.atTime(2, 0).format(SQL_TIME));
        r.put("WHEN_DUE", due.atTime(23, 59, 59).format(SQL_TIME));
        r.put("CREATED", issued.atTime(2, 0).format(SQL_TIME));
        r.put("CREATED_BY", "billing");
        r.put("WHEN_SENT", issued.atTime(6, 30).format(SQL_TIME));
        if (paid) {
            r.put("WHEN_PAID", paidOn.atTime(10, 15).format(SQL_TIME));
        } else {
            r.putNull("WHEN_PAID");
        }
        r.put("TOTAL_DUE", total);
        r.put("TOTAL_PAID", paid ? total : 0);
        r.put("STATUS", paid ? "PAID" : due.isBefore(today()) ? "OVERDUE" : "UNPAID");
        return r;
    }

    private ObjectNode getInvoice(JsonNode account, Map<String, String> p) {
        String format = p.getOrDefault("format", "pdf");
        if (!format.equalsIgnoreCase("pdf")) {
            throw new Failure("Unsupported invoice format: " + format);
        }
        for (JsonNode invoice : account.path("invoices")) {
            if (invoice.path("oid").asText().equals(p.get("invoice"))) {
                byte[] pdf = InvoicePdf.build(mServer.data().path("brand").asText(), account, invoiceJson(account, invoice), invoice.path("lines"));
                return obj()
                        .put("invoice", invoice.path("oid").asLong())
                        .put("format", "pdf")
                        .put("filename", invoice.path("oid").asText() + ".pdf")
                        .put("data", Base64.getEncoder().encodeToString(pdf));
            }
        }
        throw new Failure("Invoice not found: " + p.get("invoice"));
    }

    /** IiJson.Contact: the stored fields plus CUSTOMER and NAME. */
    private ObjectNode contactJson(JsonNode account, JsonNode contact) {
        ObjectNode c = contact.deepCopy();
        c.put("CUSTOMER", account.path("customer").asLong());
        if (!c.hasNonNull("NAME")) {
            c.put("NAME", (c.path("FIRSTNAME").asText() + " " + c.path("SURNAME").asText()).trim());
        }
        return c;
    }

    /**
     * action "update" sets the fields sent (email, address, suburb, state, postcode, mobile,
     * home_phone, work_phone) after checking them all; action "delete" removes the contact.
     */
    private ObjectNode editContact(JsonNode account, Map<String, String> p) {
        ArrayNode contacts = (ArrayNode) account.path("contacts");
        int index = -1;
        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i).path("OID").asText().equals(p.get("contact"))) {
                index = i;
            }
        }
        if (index < 0) {
            throw new Failure("Contact not found: " + p.get("contact"));
        }
        String action = p.getOrDefault("action", "");
        if (action.equals("delete")) {
            // Edits change only the in-memory tree; reset() or a restart reloads the data file and
            // brings back a deleted or changed contact.
            contacts.remove(index);
            return obj().put("OID", Long.parseLong(p.get("contact"))).put("action", "delete");
        }
        if (!action.equals("update")) {
            throw new Failure("Unknown EditContact action: " + action);
        }

        Map<String, String> changes = new LinkedHashMap<>();
        check(p, "email", "EMAIL", "[^@\\s]+@[^@\\s]+\\.[^@\\s]+", "Invalid email address", changes);
        check(p, "address", "ADDRESS", ".*\\S.*", "Address must not be empty", changes);
        check(p, "suburb", "SUBURB", "[A-Za-z][A-Za-z .'-]*", "Invalid suburb", changes);
        check(p, "state", "STATE", "(?i)" + String.join("|", STATES), "State must be one of " + String.join(", ", STATES), changes);
        check(p, "postcode", "POSTCODE", "\\d{3,4}", "Postcode must be 4 digits", changes);
        for (String phone : new String[] { "mobile", "home_phone", "work_phone" }) {
            check(p, phone, phone.toUpperCase(Locale.ROOT), "|\\+?[0-9 ()-]{6,20}", "Invalid phone number in " + phone, changes);
        }

        ObjectNode contact = (ObjectNode) contacts.get(index);
        for (Map.Entry<String, String> e : changes.entrySet()) {
            if (e.getKey().equals("POSTCODE")) {
                contact.put("POSTCODE", Integer.parseInt(e.getValue()));
            } else if (e.getKey().equals("STATE")) {
                contact.put("STATE", e.getValue().toUpperCase(Locale.ROOT));
            } else {
                contact.put(e.getKey(), e.getValue().trim());
            }
        }
        contact.put("LAST_MODIFIED", now().format(SQL_TIME));
        contact.put("MODIFIED_BY", mServer.normalUser(account.path("username").asText()));
        return obj().put("OID", contact.path("OID").asLong()).put("action", "update");
    }

    /** Adds a sent field to changes when it matches the pattern; fails with the message otherwise. */
    private static void check(Map<String, String> p, String param, String field, String pattern, String message, Map<String, String> changes) {
        String value = p.get(param);
        if (value == null) {
            return;
        }
        if (!value.trim().matches(pattern)) {
            throw new Failure(message + ": \"" + value + "\"");
        }
        changes.put(field, value.trim());
    }

    // ===============================================================================================
    // Helpers.
    // ===============================================================================================

    /** The account's service with this token or number (pk_v). */
    private static JsonNode service(JsonNode account, String id) {
        for (JsonNode service : account.path("services")) {
            if (service.path("token").asText().equals(id) || service.path("number").asText().equals(id)) {
                return service;
            }
        }
        throw new Failure("Unknown service: " + id);
    }

    private static boolean has(JsonNode node, String field) {
        return node.path(field).isArray() && node.path(field).size() > 0;
    }

    /** Reads "yyyy-MM-dd" or "yyyyMMdd"; anything after the date, such as a time, is ignored. */
    static LocalDate parseDay(String text) {
        try {
            if (text.matches("\\d{8}")) {
                return LocalDate.parse(text, PERIOD);
            }
            return LocalDate.parse(text.length() > 10 ? text.substring(0, 10) : text);
        } catch (DateTimeParseException e) {
            throw new Failure("Invalid date: " + text);
        }
    }

    static String jsonDate(LocalDateTime time) {
        return time.atZone(ZoneId.systemDefault()).format(JSON_DATE);
    }

    static ObjectNode obj() {
        return StubServer.MAPPER.createObjectNode();
    }

    private static ObjectNode reply(int success, String token, String error, JsonNode response) {
        ObjectNode r = obj();
        r.put("success", success);
        r.put("token", token);
        r.put("error", error);
        r.set("response", response);
        return r;
    }
}
