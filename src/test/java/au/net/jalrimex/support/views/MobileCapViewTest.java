/*
 * Checks under Robolectric the text MobileCapView shows for a voice cap: spend and value in cents
 * as dollars, then a label taken from the cap's name, or "included value" when the value is -1.
 */
package au.net.jalrimex.support.views;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import au.net.jalrimex.support.R;
import au.net.jalrimex.support.client.IiJson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobileCapViewTest {
    @Test
    public void capNamesAreShortenedForTheWestnetNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        Fonts.create(context);
        MobileCapView view = new MobileCapView(context);
        // Each pair is a cap name and the label expected after the amounts. "Exclude" names count
        // as other networks, and a name matching no rule, such as Roaming, is shown as is, without
        // parentheses.
        String[][] cases = {
            {"SMS to any network", "(SMS)"},
            {"Calls to jalrimex mobile", "(Westnet to Westnet)"},
            {"Calls to westnet mobile", "(Westnet to Westnet)"},
            {"Calls to any network", "(Westnet to other)"},
            {"Calls exclude jalrimex mobile", "(Westnet to other)"},
            {"Calls exclude westnet mobile", "(Westnet to other)"},
            {"Calls to international numbers", "(International)"},
            {"ineligible calls", "(Non-included)"},
            {"Roaming", "Roaming"},
        };
        IiJson.MobileVoiceCapSummary cap = new IiJson.MobileVoiceCapSummary();
        // 1550 and 5000 cents are expected to render as $15.50 and $50.00.
        cap.totalSpend = 1550;
        cap.totalValue = 5000;
        for (String[] c : cases) {
            cap.name = c[0];
            view.setMobileCap(cap);
            assertEquals("$15.50 / $50.00 " + c[1], ((TextView) view.findViewById(R.id.cap_text)).getText().toString());
        }
        // The name is still "Roaming" from the last loop pass, so this checks that -1 replaces "/
        // $50.00" with "included value".
        cap.totalValue = -1;
        view.setMobileCap(cap);
        assertEquals("$15.50 included value Roaming", ((TextView) view.findViewById(R.id.cap_text)).getText().toString());
    }
}
