/*
 * Row that shows spending against one mobile cap as a line of text and a BarView filled in the
 * primary colour. setupView, run by each constructor, inflates the layout, reads the colours and
 * tints the bar; setMobileCap then fills the text and bar from a cap summary, or clears them for
 * null. A totalValue of -1 is treated as having no total: the text calls the spend included value
 * and the bar is drawn full.
 */
package au.net.jalrimex.support.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.net.jalrimex.support.R;
import au.net.jalrimex.support.client.IiJson;
import au.net.jalrimex.support.util.Config;
import au.net.jalrimex.support.util.FlavorConfig;

public class MobileCapView extends RelativeLayout {

    BarView mCapBar;
    ImageView mCapIcon;
    TextView mCapText;
	protected int mPrimaryColor;
	protected int mSecondaryColor;

    public MobileCapView(Context context) {
        super(context);
        setupView(context);
    }
    public MobileCapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }
    public MobileCapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupView(context);
    }

    void setupView(Context context)
    {
        View.inflate(context, R.layout.view_mobile_cap, this);

		mPrimaryColor = context.getResources().getInteger(R.integer.primary_int);
		mSecondaryColor = context.getResources().getInteger(R.integer.secondary_int);

        mCapText = (TextView) findViewById(R.id.cap_text);
        mCapBar = (BarView) findViewById(R.id.mobile_cap_image);
        mCapIcon = (ImageView) findViewById(R.id.dollar_icon);

        mCapBar.setColor(mPrimaryColor);
    }

    public void setMobileCap(IiJson.MobileVoiceCapSummary capSummary) {
        // Null clears the text and empties the bar, so the row shows no leftover cap.
        if (capSummary == null) {
            mCapText.setText(null);
            mCapBar.setPercent(0.0);
        } else {
            mCapText.setText(getSpendInfo(capSummary));
            mCapBar.setPercent(getSpendPercentage(capSummary));
        }
    }

    private String getSpendInfo(IiJson.MobileVoiceCapSummary voiceCap) {
        // Both amounts are in cents: totalSpend 1250 and totalValue 5000 format as "$12.50" and
        // "$50.00".
        String spendText = String.format("$%.2f", voiceCap.totalSpend / 100f);
        String totalText = String.format("$%.2f", voiceCap.totalValue / 100f);
        String name = getName(voiceCap);

        if (voiceCap.totalValue == -1) {
            return spendText + " included value " + name;
        } else {
            return spendText + " / " + totalText + " " + name;
        }
    }

    private double getSpendPercentage(IiJson.MobileVoiceCapSummary voiceCap) {
        if (voiceCap.totalValue == -1) {
            return 1;
        }
        // Multiplying by 1f forces float division, so 1250 over 5000 gives 0.25 rather than
        // integer 0.
        return voiceCap.totalSpend / (voiceCap.totalValue * 1f);
    }

    private String getName(IiJson.MobileVoiceCapSummary voiceCap){
        String network;
        // The network label depends only on the build flavour, not on the cap itself.
        if (FlavorConfig.BUILD_TYPE == Config.BuildType.JALRIMEX) {
            network = "jalriMex";
        } else {
            network = "Westnet";
        }

        // Checks run in order and the first substring match wins, case-sensitively; a name
        // containing both "SMS" and "to any network" yields "(SMS)". Names that match nothing are
        // shown unchanged.
        if (voiceCap.name.contains("SMS")) {
            return "(SMS)";
        } else if (voiceCap.name.contains("to jalrimex mobile")) {
            return "(" + network + " to " + network + ")";
        } else if (voiceCap.name.contains("to westnet mobile")){
            return "(" + network + " to " + network + ")";
        } else if(voiceCap.name.contains("to any network")){
            return "(" + network + " to other)";
        } else if (voiceCap.name.contains("exclude jalrimex mobile")) {
            return "(" + network + " to other)";
        } else if (voiceCap.name.contains("exclude westnet mobile")) {
            return "(" + network + " to other)";
        } else if (voiceCap.name.contains("to international numbers")){
            return "(International)";
        } else if(voiceCap.name.contains("ineligible")){
            return "(Non-included)";
        } else {
            return voiceCap.name;
        }
    }
}
