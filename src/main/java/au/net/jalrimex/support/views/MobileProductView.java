/*
 * ProductView for a mobile service: setMobileModel fills name, icon, billing-period days, voice
 * caps and data quota from an AccountModel.MobileModel. setupView inflates the mobile layout and
 * binds the inherited fields plus the cap container, and setMobileModel relies on those bindings.
 * The first cap summary goes to the cap view already in the layout, and each further one gets a
 * new MobileCapView appended to the caps LinearLayout. Data usage is measured against the model's
 * data cap, which falls back to the quota total when the cap is negative.
 */
package au.net.jalrimex.support.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.net.jalrimex.support.AccountModel;
import au.net.jalrimex.support.R;
import au.net.jalrimex.support.client.IiJson;

import java.util.List;

public class MobileProductView extends ProductView {


    Context mContext;

    private LinearLayout mMobileCaps;

    private MobileCapView mMobileCapView;
    private ImageView mGraphImage;
    public MobileProductView(Context context) {
        super(context);
    }

    public MobileProductView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MobileProductView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    void setupView(Context context) {
        // Kept so setMobileModel can construct extra MobileCapViews later.
        mContext = context;
        View.inflate(context, R.layout.view_mobile, this);

        mPrimaryColor = context.getResources().getInteger(R.integer.primary_int);

        mName = (TextView) findViewById(R.id.product_name);
        mMobileCapView = (MobileCapView) findViewById(R.id.mobile_cap);

        mTextQuota = (TextView) findViewById(R.id.product_quota_text);
        mTextDays = (TextView) findViewById(R.id.product_days_text);
        mConnectionStatus = (TextView) findViewById(R.id.product_connection_status);
        mSuggestedUsage = (TextView) findViewById(R.id.product_suggested_usage);
        mIcon = (ProductIconView) findViewById(R.id.product_icon);
        mQuotaBar = (BarView) findViewById(R.id.product_quota_image);
        mDaysBar = (BarView) findViewById(R.id.product_days_image);
        mGraphImage = (ImageView) findViewById(R.id.graph_icon);
        mMobileCaps = (LinearLayout) findViewById(R.id.mobile_caps);
    }

    public void setMobileModel(String serviceToken, AccountModel.MobileModel mobileModel) {
        mServiceToken = serviceToken;

        setName(mobileModel.getName());
        setIcon("mobile");
        mIcon.setIconColor(mPrimaryColor);

        mQuotaBar.setColor(mPrimaryColor);
        mDaysBar.setColor(mPrimaryColor);

        mConnectionStatus.setVisibility(GONE);

        AccountModel.UsageModel usageModel = mobileModel.getUsage();

        mDaysBar.setPercent(mobileModel.getDaysPercentage());
        mTextDays.setText(mobileModel.getDaysInfo());

        List<IiJson.MobileVoiceCapSummary> capSummaries = mobileModel.getCapSummaries();
        // With no summaries, the built-in cap view is cleared instead of keeping old values.
        if (capSummaries != null && capSummaries.size() > 0) {
            IiJson.MobileVoiceCapSummary capSummary = capSummaries.get(0);
            mMobileCapView.setMobileCap(capSummary);
        } else {
            mMobileCapView.setMobileCap(null);
        }
        // Extra views get ids stepped by 102 from the built-in view's id: with id 500, the second
        // and third caps get 602 and 704.
        int baseId = mMobileCapView.getId();
        if (capSummaries != null && capSummaries.size() > 1) {
            for (int i = 1; i < capSummaries.size(); i++) {
                IiJson.MobileVoiceCapSummary capSummary = capSummaries.get(i);
                MobileCapView capView = new MobileCapView(mContext);
                capView.setMobileCap(capSummary);
                baseId += 102;
                capView.setId(baseId);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                mMobileCaps.addView(capView, layoutParams);
            }
        }

        if (usageModel != null) {
            AccountModel.Quota quota = usageModel.getUsageQuota();

            // Runs only when usage exists, after the days bar and text have already been filled
            // from mobileModel.
            setDays(usageModel.days.used, usageModel.days.total);
            int dataCap = mobileModel.getDataCap();
            // A negative cap means use the quota: cap -1 with quota.total 20000 gives
            // setQuota(quota.used, 20000), and the same 20000 feeds the suggested-usage text.
            if (dataCap < 0) {
                dataCap = quota.total;
            }
            setQuota(quota.used, dataCap);

            mSuggestedUsage.setVisibility(VISIBLE);
            mSuggestedUsage.setText(usageModel.getSuggestedUsageStatus(dataCap));

        } else {
            // Without usage the quota bar is zeroed and the suggestion hidden, while the days bar
            // keeps the values set above.
            setQuota(0, 0);
            mSuggestedUsage.setVisibility(GONE);
        }

    }
}
