/*
 * Shows one service's usage card (name, icon, quota bar, days bar, connection status and a
 * suggested-usage line), all filled from an AccountModel.UsageModel. Each constructor inflates the
 * layout and caches its child views. After that, setUsageModel drives every update and chooses
 * between a single quota bar and a split peak/off-peak bar. A data-cap override must be set with
 * setOverrideDataCap before setUsageModel, because it is read only while the model is applied.
 */
package au.net.jalrimex.support.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import au.net.jalrimex.support.AccountModel;
import au.net.jalrimex.support.Helper;
import au.net.jalrimex.support.R;

public class ProductView extends FrameLayout {
	protected TextView mName;
	protected TextView mConnectionStatus;
	protected TextView mTextQuota;
	protected TextView mSuggestedUsage;
	protected TextView mTextDays;
	protected ProductIconView mIcon;
	protected BarView mQuotaBar;
	protected BarView mDaysBar;
	/**
	 * Token from the last setUsageModel call, returned unchanged by getServiceToken; null until
	 * then.
	 */
	protected String mServiceToken;
	protected int mPrimaryColor;
	protected int mSecondaryColor;
	protected int mOverrideDataCap = -1; // -1 means do not override
	
	public ProductView(Context context) {
		super(context);
		setupView(context);
	}

	public ProductView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView(context);
	}

	public ProductView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupView(context);
	}
	
	/**
	 * Must run before any setter, since every setter writes to the child views looked up here.
	 */
	void setupView(Context context) {
		View.inflate(context, R.layout.view_product, this);
		
		mPrimaryColor = context.getResources().getInteger(R.integer.primary_int);
		mSecondaryColor = context.getResources().getInteger(R.integer.secondary_int);
		
		mName = (TextView)findViewById(R.id.product_name);
		mTextQuota = (TextView)findViewById(R.id.product_quota_text);
		mTextDays = (TextView)findViewById(R.id.product_days_text);
		mConnectionStatus = (TextView)findViewById(R.id.product_connection_status);
		mSuggestedUsage = (TextView)findViewById(R.id.product_suggested_usage);
		mIcon = (ProductIconView)findViewById(R.id.product_icon);
		mQuotaBar = (BarView)findViewById(R.id.product_quota_image);
		mDaysBar = (BarView)findViewById(R.id.product_days_image);
	}
	
	public void setOverrideDataCap(int dataCapBytes) {
		mOverrideDataCap = dataCapBytes;
	}
	
	/**
	 * Products whose name contains "Mobile" are labelled with pk_v, but the icon is still chosen
	 * from the full name. Only a positive override replaces the summed total, so -1 and 0 both
	 * keep the account's figure. The peak/off-peak path ignores the override and uses the two
	 * quotas' own totals.
	 */
	public void setUsageModel(String serviceToken, AccountModel.UsageModel model) {		
		mServiceToken = serviceToken;
		AccountModel.Quota sumQuota = model.getUsageQuota();
		setName((model.name.contains("Mobile") ? model.pk_v : model.name));
		setIcon(model.name);
		setDays(model.days.used, model.days.total);

		int quotaTotal = sumQuota.total;
		if (mOverrideDataCap > 0) {
			quotaTotal = mOverrideDataCap;
		}
		mQuotaBar.setColor(mPrimaryColor);
		if (model.isPeakOffpeak()) {
			setPeakQuota(model.getQuota("peak"), model.getQuota("offpeak"));
		} else {
			setQuota(sumQuota.used, quotaTotal);
		}
		model.getQuotaState();
		mIcon.setIconColor(mPrimaryColor);
		mDaysBar.setColor(mPrimaryColor);
		
		final String state = model.getConnectionStatus();
		// With no status from the model, the row is removed entirely so it takes no space in the
		// card.
		if (state!=null) {
			mConnectionStatus.setVisibility(View.VISIBLE);
			mConnectionStatus.setText(state);
		} else {
			mConnectionStatus.setVisibility(View.GONE);
		}
		
		mSuggestedUsage.setText(model.getSuggestedUsageStatus(mOverrideDataCap));
	}
	
	void updateBars() {
		mDaysBar.invalidate();
		mQuotaBar.invalidate();
	}
	
	public String getServiceToken() {
		return mServiceToken;
	}
	
	void setName(String productName) {
		mName.setText(productName);
	}
	
	void setIcon(String forServiceName) {
		mIcon.setIcon(forServiceName);
	}
	
	/**
	 * Maps the sign of a value to one of three fixed messages: negative, zero or positive.
	 */
	String productTextFromValue(int value) {
		if (value<0) {
			return "Whoah, slow down!";
		} else if (value==0) {
			return "Watch out!";
		} else {
			return "Looking good!";
		}
	}
	
	/**
	 * Fraction of days elapsed, e.g. 10 of 30 gives 0.333; because the division is done in double,
	 * a zero total gives Infinity or NaN instead of throwing.
	 */
	void setDays(int numDays, int totalDays) {
		mDaysBar.setPercent((double)numDays / totalDays);		
		mTextDays.setText(String.format("%d / %d days elapsed in total", numDays, totalDays));
	}
	
	/**
	 * Fills the single bar, e.g. 25 used of 100 gives 0.25, with both amounts formatted by
	 * Helper.getQuotaAmount.
	 */
	void setQuota(int quotaUsed, int quotaTotal) {
		String quotaText = String.format("%s / %s used in total", Helper.getQuotaAmount(quotaUsed), Helper.getQuotaAmount(quotaTotal));
		mTextQuota.setText(quotaText);
		mQuotaBar.setPercent((double)quotaUsed / quotaTotal);
		updateBars();
	}
	
	/**
	 * Both segments use the combined total as denominator so they stack inside one bar. For
	 * example, peak 30 of 100 plus off-peak 20 of 50 shows 50 / 150, a primary segment of 0.2 and
	 * an off-peak segment of about 0.133.
	 */
	void setPeakQuota(AccountModel.Quota peak, AccountModel.Quota offpeak) {
		int quotaPeak = peak.used;
		int quotaTotalPeak = peak.total;
		int quotaOffpeak = offpeak.used;
		int quotaTotalAllUsed = quotaTotalPeak + offpeak.total;
		int quotaTotalUsed = quotaPeak + quotaOffpeak;
		String quotaText = String.format("%s / %s used in total", Helper.getQuotaAmount(quotaTotalUsed), Helper.getQuotaAmount(quotaTotalAllUsed));
		mTextQuota.setText(quotaText);
		
		mQuotaBar.setPercent((double)quotaPeak / quotaTotalAllUsed);
		mQuotaBar.setPeakStyle(true);
		mQuotaBar.setOffpeakColor(mSecondaryColor);
		mQuotaBar.setOffpeakPercent((double)quotaOffpeak / quotaTotalAllUsed);
		updateBars();		
	}
}
