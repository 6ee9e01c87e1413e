/*
 * Stand-in server written for this project's tests and local runs: the plain HTML pages, that is the
 * external account pages behind /external/login and the help page, filled in from the account data.
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;

class Pages {

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                + "<title>" + esc(title) + "</title>\n"
                + "<style>body{font-family:sans-serif;margin:16px;color:#333} h1{font-size:1.4em;color:#e35205}"
                + " label{display:block;margin-top:10px} .error{color:#c4133f}</style>\n"
                + "</head>\n<body>\n<h1>" + esc(title) + "</h1>\n" + body + "\n</body>\n</html>\n";
    }

    /** The login form, shown for a GET and, with an error, after a wrong user name or password. */
    static String login(String error, String returnUrl) {
        return page("Sign in",
                (error == null ? "" : "<p class=\"error\">" + esc(error) + "</p>\n")
                + "<form method=\"post\" action=\"/external/login\">\n"
                + "<label>User name <input name=\"username\"></label>\n"
                + "<label>Password <input name=\"password\" type=\"password\"></label>\n"
                + "<input type=\"hidden\" name=\"useNewToolbox\" value=\"true\">\n"
                + "<input type=\"hidden\" name=\"ReturnUrl\" value=\"" + esc(returnUrl) + "\">\n"
                + "<p><button type=\"submit\">Sign in</button></p>\n</form>");
    }

    /** The page for ReturnUrl after a good login, or null for an unknown page. */
    static String external(JsonNode account, String returnUrl) {
        String who = "<p>Account: " + esc(account.path("name").asText()) + " ("
                + esc(account.path("username").asText()) + "), customer number "
                + esc(account.path("customer").asText()) + "</p>\n";
        switch (returnUrl) {
            case "/billing/updatepaymentdetails":
                return page("Update payment details", who
                        + "<p>Current payment method: " + esc(account.path("payment_method").asText()) + "</p>\n"
                        + "<form method=\"post\" action=\"/billing/updatepaymentdetails\">\n"
                        + "<label>Name on card <input name=\"cardName\" value=\"" + esc(account.path("name").asText()) + "\"></label>\n"
                        + "<label>Card number <input name=\"cardNumber\" inputmode=\"numeric\"></label>\n"
                        + "<label>Expiry (MM/YY) <input name=\"cardExpiry\"></label>\n"
                        + "<p><button type=\"submit\">Save payment details</button></p>\n</form>");
            case "/account/changepassword":
                return page("Change password", who
                        + "<form method=\"post\" action=\"/account/changepassword\">\n"
                        + "<label>Current password <input name=\"currentPassword\" type=\"password\"></label>\n"
                        + "<label>New password <input name=\"newPassword\" type=\"password\"></label>\n"
                        + "<label>Confirm new password <input name=\"confirmPassword\" type=\"password\"></label>\n"
                        + "<p><button type=\"submit\">Change password</button></p>\n</form>");
            default:
                return null;
        }
    }

    /** waitSeconds is the support line's current estimated wait. */
    static String help(StubServer server, int waitSeconds) {
        JsonNode data = server.data();
        JsonNode support = data.path("support");
        String brand = esc(data.path("brand").asText());
        return page(brand + " Support Help",
                "<p>Call us on <a href=\"tel:" + esc(support.path("phone").asText().replace(" ", "")) + "\">"
                + esc(support.path("phone").asText()) + "</a> (" + esc(support.path("hours").asText()) + ")"
                + " or email <a href=\"mailto:" + esc(support.path("email").asText()) + "\">"
                + esc(support.path("email").asText()) + "</a>.</p>\n"
                + "<p>Current estimated wait on the support line: about " + Math.max(1, (waitSeconds + 30) / 60) + " minute(s).</p>\n"
                + "<h2>Using this app</h2>\n<ul>\n"
                + "<li>The account screen shows each service's usage for the current period; tap a service for daily and hourly graphs.</li>\n"
                + "<li>The invoices screen lists your recent invoices and opens each one as a PDF.</li>\n"
                + "<li>The contact details screen shows the contacts on your account and lets you edit them.</li>\n"
                + "<li>A callback request asks our support team to ring you back on the number you give.</li>\n"
                + "</ul>\n"
                + "<p>Your usage period starts on your anniversary day each month. Usage is measured in megabytes "
                + "(1 GB = 1000 MB); freezone and uploads do not count towards peak/off-peak quotas.</p>");
    }
}
