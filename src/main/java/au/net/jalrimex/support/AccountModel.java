/*
 * Holds the signed-in account's data: the auth token and service list, invoices, contacts, and
 * per-service usage, call and mobile models, each kept in an insertion-ordered map keyed by
 * service. Each setter turns a server response into a model, stores it and then calls the matching
 * registered listener. That listener call happens outside any lock. UsageModel turns traffic
 * figures into Quota pairs and derives quota state and per-day figures from them. MobileModel
 * wraps a mobile summary with its own usage and call models, and CallModel keeps call details
 * sorted newest first.
 */
package au.net.jalrimex.support;

import android.util.Log;

import au.net.jalrimex.support.client.IiJson.AuthResponse;
import au.net.jalrimex.support.client.IiJson.AuthService;
import au.net.jalrimex.support.client.IiJson.CallQuery;
import au.net.jalrimex.support.client.IiJson.CallQueryResponse;
import au.net.jalrimex.support.client.IiJson.CallSummary;
import au.net.jalrimex.support.client.IiJson.CallSummaryResponse;
import au.net.jalrimex.support.client.IiJson.Contact;
import au.net.jalrimex.support.client.IiJson.Invoice;
import au.net.jalrimex.support.client.IiJson.MobileCallSummaryResponse;
import au.net.jalrimex.support.client.IiJson.MobileDataSummary;
import au.net.jalrimex.support.client.IiJson.MobileVoiceCapSummary;
import au.net.jalrimex.support.client.IiJson.UsageConnection;
import au.net.jalrimex.support.client.IiJson.UsageInfo;
import au.net.jalrimex.support.client.IiJson.UsageResponse;
import au.net.jalrimex.support.client.IiJson.UsageTraffic;
import au.net.jalrimex.support.client.IiJson.UsageV2Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AccountModel {
	public static interface OnAccountInfoUpdateListener {
		void onAccountInfoUpdate(AccountModel model);
	}

	/**
	 * The name argument receives the service key given to setCallModel, not the display name.
	 */
	public static interface OnCallUpdateListener {
		void onCallUpdate(AccountModel model, String name);
	}
	
	public static interface OnInvoiceUpdateListener {
		void onInvoiceUpdate(AccountModel model);
	}
	
	public static interface OnContactDetailsUpdateListener {
		void onContactDetailsUpdate(AccountModel model);
	}
	
	/**
	 * Receives the date string the response was stored under, not a service name.
	 */
	public static interface OnHourlyUsageUpdateListener {
		void onHourlyUsageUpdate(String name, UsageV2Response response);
	}

	/**
	 * Stays -1 until setWaitTime is called.
	 */
	int mWaitTime = -1;
	String mToken;
	AuthResponse mAuth;

	OnAccountInfoUpdateListener mAccountInfoCallback = null;
	OnCallUpdateListener mCallCallback = null;
	OnInvoiceUpdateListener mInvoiceCallback = null;
	OnContactDetailsUpdateListener mContactDetailsCallback = null;
	OnHourlyUsageUpdateListener mHourlyUsageCallback = null;

	ArrayList<Invoice> mInvoices = new ArrayList<Invoice>();
	ArrayList<Contact> mContacts = new ArrayList<Contact>();
	/**
	 * Iteration follows first insertion, and replacing a service's entry keeps its place.
	 */
	Map<String, UsageModel> mUsage = new LinkedHashMap<String, UsageModel>();
	Map<String, CallModel> mCalls = new LinkedHashMap<String, CallModel>();
	Map<String, MobileModel> mMobiles = new LinkedHashMap<String, MobileModel>();

	public void setAccountInfoUpdateCallback(OnAccountInfoUpdateListener callback) {
		mAccountInfoCallback = callback;
	}

	public void setCallUpdateCallback(OnCallUpdateListener callback) {
		mCallCallback = callback;
	}
	
	public void setInvoiceUpdateCallback(OnInvoiceUpdateListener callback) {
		mInvoiceCallback = callback;
	}
	
	public void setContactDetailsUpdateCallback(OnContactDetailsUpdateListener callback) {
		mContactDetailsCallback = callback;
	}
	
	public void setHourlyUsageUpdateCallback(OnHourlyUsageUpdateListener callback) {
		mHourlyUsageCallback = callback;
	}
	
	/**
	 * True once setAuth has stored a non-null response, which getServices relies on.
	 */
	public boolean isAuthenticated() {
		return mAuth != null;
	}

	public void setAuth(String token, AuthResponse auth) {
		mToken = token;
		mAuth = auth;
	}

	public String getToken() {
		return mToken;
	}

	public void setWaitTime(int waitTime) {
		mWaitTime = waitTime;
	}

	public int getWaitTime() {
		return mWaitTime;
	}

	/**
	 * Builds a new UsageModel that replaces any earlier one for the service. The period length
	 * counts today in both figures: 10 days so far and 21 remaining gives 10 + 21 - 1 = 30.
	 */
	public UsageModel setUsage(String service, UsageResponse usage, String mobileNumber) {
		UsageModel u = new UsageModel();
		u.name = usage.account_info.plan;
		u.pk_v = mobileNumber;
		u.days.used = usage.quota_reset.days_so_far;
		u.days.total = u.days.used + usage.quota_reset.days_remaining - 1;
		u.connections = usage.connections;
		for (UsageTraffic traffic : usage.usage.traffic_types) {
			Quota q = new Quota();
			// Traffic figures are divided by 1,000,000 and truncated to int, so 2,499,999 becomes
			// 2.
			q.used = (int)(traffic.used / 1000000);
			q.total = (int)(traffic.allocation / 1000000);
			u.putQuota(traffic.classification, q);
		}
		u.info = usage.usage;
		// Only the map write is locked, and on this object, whereas the mobile and call setters
		// lock their own maps.
		synchronized(this) {
			mUsage.put(service, u);
		}

		Log.d("jalrimex-support:IiJson", "setUsage: " + u.toString());

		if (mAccountInfoCallback != null) {
			mAccountInfoCallback.onAccountInfoUpdate(this);
		}
		return u;
	}

	/**
	 * Creates and stores an empty MobileModel on first request, so a new key never yields null.
	 */
	public MobileModel getMobileModel(String service) {
		if (!mMobiles.containsKey(service)) {
			mMobiles.put(service, new MobileModel());
		}
		return mMobiles.get(service);
	}

	/**
	 * summary must not be null because its mobileNumber is read directly, but usage may be null.
	 * Under the mMobiles lock the token, then the summary fields, then a new usage model are set.
	 */
	public void setMobileModel(String service, MobileCallSummaryResponse summary, UsageResponse usage) {
		synchronized (mMobiles) {
			MobileModel m = getMobileModel(service);
			m.setServiceToken(service);
			m.setMobileResponse(summary);
			m.setUsage(service, usage, summary.mobileNumber);
		}
		if (mAccountInfoCallback != null) {
			mAccountInfoCallback.onAccountInfoUpdate(this);
		}
	}

	public CallModel getCallModel(String service) {
		if (!mCalls.containsKey(service)) {
			mCalls.put(service, new CallModel());
		}
		return mCalls.get(service);
	}

	/**
	 * Stores the billing-period summary and notifies the account-info listener, whereas the
	 * overload below stores call details and notifies the call listener.
	 */
	public void setCallModel(String service, String name, CallSummaryResponse callSummary) {
		synchronized(mCalls) {
			CallModel m = getCallModel(service);
			m.setCallSummaryResponse(callSummary);
			m.setName(name);
		}

		if (mAccountInfoCallback != null) {
			mAccountInfoCallback.onAccountInfoUpdate(this);
		}
	}

	/**
	 * CallModel sorts the details newest first, and a null response leaves an empty list rather
	 * than null.
	 */
	public void setCallModel(String service, String name, CallQueryResponse callDetails) {
		synchronized(mCalls) {
			CallModel m = getCallModel(service);
			m.setCallQueryResponse(callDetails);
			m.setName(name);
		}
		if (mCallCallback != null) {
			mCallCallback.onCallUpdate(this, service);
		}
	}

	/**
	 * Reads mAuth directly, so call it only after setAuth with a non-null response.
	 */
	public ArrayList<AuthService> getServices() {
		return mAuth.service_list;
	}

	public Map<String, UsageModel> getUsage() {
		return mUsage;
	}

	public Map<String, CallModel> getCalls() {
		return mCalls;
	}

	public Map<String, MobileModel> getMobiles() {
		return mMobiles;
	}
	
	public void setHourlyUsage(String pk, String dateString, UsageV2Response response) {
		setHourlyUsage(pk, dateString, response, false);
	}

	/**
	 * isMobile chooses where the UsageModel lives: in that key's MobileModel or in mUsage. When
	 * mUsage has no entry, or the mobile model holds no usage yet, the response is dropped and no
	 * listener runs. A later call with the same date string replaces the stored response.
	 */
	public void setHourlyUsage(String pk, String dateString, UsageV2Response response, boolean isMobile) {
		UsageModel model = null;
		if (isMobile) {
			model = getMobiles().get(pk).getUsage();
		} else {
			model = getUsage().get(pk);
		}
		if (model != null) {
			model.hourlyUsage.put(dateString, response);
			if (mHourlyUsageCallback != null) {
				mHourlyUsageCallback.onHourlyUsageUpdate(dateString, response);
			}
		}
	}
	
	public UsageV2Response getHourlyUsage(String pk, String dateString) {
		return getHourlyUsage(pk, dateString, false);
	}
	
	/**
	 * Unlike the setter, a missing MobileModel is tolerated here, and null comes back when any
	 * lookup is empty.
	 */
	public UsageV2Response getHourlyUsage(String pk, String dateString, boolean isMobile) {
		UsageModel model = null;
		if (isMobile) {
			MobileModel mobile = getMobiles().get(pk);
			if (mobile != null) {
				model = mobile.getUsage();
			}
		} else {
			model = getUsage().get(pk);
		}
		if (model == null) {
			return null;
		}
		return model.hourlyUsage.get(dateString);
	}
	
	public void setInvoiceList(ArrayList<Invoice> allInvoices) {
		mInvoices = allInvoices;

		if (mInvoiceCallback != null) {
			mInvoiceCallback.onInvoiceUpdate(this);
		}
	}
	
	public ArrayList<Invoice> getInvoiceList() {
		return mInvoices;
	}
	
	public void setContactDetails(ArrayList<Contact> contactDetails) {
		mContacts = contactDetails;
		
		if (mContactDetailsCallback != null) {
			mContactDetailsCallback.onContactDetailsUpdate(this);
		}
	}
	
	public ArrayList<Contact> getContactDetails() {
		return mContacts;
	}
	
	/**
	 * indexOf matches by Contact.equals and only the first match is replaced. A contact not
	 * already listed is ignored and no listener is told.
	 */
	public void updateContact(Contact contact) {
		int idx = mContacts.indexOf(contact);
		if (idx >= 0) {
			mContacts.set(idx, contact);
		}
	}

	public static class MobileModel {
		String mServiceToken;
		String mMobileNumber;
		Date mStartDate;
		int mAnniversaryDay;
		Map<String, MobileDataSummary> mDataSummaries;
		List<MobileVoiceCapSummary> mCapSummaries = null;
		CallModel mCallModel;
		UsageModel mUsageModel;

		public String getName() {
			return mMobileNumber;
		}

		/**
		 * A null response changes nothing, and a missing summary or voice section keeps the
		 * earlier data or cap summaries.
		 */
		public void setMobileResponse(MobileCallSummaryResponse response) {
			if (response != null) {
				mMobileNumber = response.mobileNumber;
				mStartDate = response.startDate;
				mAnniversaryDay = response.anniversaryDay;
				if (response.summary != null) {
					mDataSummaries = response.summary.data;
					if (response.summary.voice != null) {
						mCapSummaries = response.summary.voice.capSummary;
					}
				}
			}
		}

		/**
		 * The new CallModel is named after mMobileNumber, so call this after setMobileResponse or
		 * the name is null.
		 */
		public void setCallModel(CallQueryResponse callDetails) {
			mCallModel = new CallModel();
			mCallModel.setCallQueryResponse(callDetails);
			mCallModel.setName(mMobileNumber);
		}

		public void setServiceToken(String service) {
			mServiceToken = service;
		}
		
		public String getServiceToken() {
			return mServiceToken;
		}

		public CallModel getCallModel() {
			return mCallModel;
		}

		/**
		 * Always replaces the usage model. With null usage only the number is set, leaving name
		 * null, no quotas and days at the Quota default of 1 of 1.
		 */
		public void setUsage(String service, UsageResponse usage, String mobileNumber) {
			mUsageModel = new UsageModel();
			mUsageModel.pk_v = mobileNumber;
			if (usage == null) {
				return;
			}
			mUsageModel.name = usage.account_info.plan;
			mUsageModel.days.used = usage.quota_reset.days_so_far;
			mUsageModel.days.total = mUsageModel.days.used + usage.quota_reset.days_remaining - 1;
			mUsageModel.connections = usage.connections;
			for (UsageTraffic traffic : usage.usage.traffic_types) {
				Quota q = new Quota();
				q.used = (int)(traffic.used / 1000000);
				q.total = (int)(traffic.allocation / 1000000);
				mUsageModel.putQuota(traffic.classification, q);
			}
			mUsageModel.info = usage.usage;
		}

		/**
		 * Gives the "home" data summary's cap, or -1 when there are no summaries or no such entry.
		 */
		public int getDataCap() {
			if (mDataSummaries != null && mDataSummaries.containsKey("home")) {
				return mDataSummaries.get("home").cap;
			}
			return -1;
		}

		public UsageModel getUsage() {
			return mUsageModel;
		}

		public List<MobileVoiceCapSummary> getCapSummaries() {
			return mCapSummaries;
		}

		/**
		 * Adds only positive totalSpend values, so zero or negative entries never lower the total.
		 */
		public int getCapSpend() {
			int spend = 0;
			// A mobile response without a voice section leaves no summaries, which spend nothing.
			if (mCapSummaries == null)
				return spend;
			for (MobileVoiceCapSummary c : mCapSummaries) {
				if (c.totalSpend > 0) {
					spend += c.totalSpend;
				}
			}
			return spend;
		}

		/**
		 * Takes the first positive totalValue rather than a sum. A result of 0 means none has one,
		 * which getSpendInfo shows as included value.
		 */
		public int getCapValue() {
			if (mCapSummaries == null)
				return 0;
			for (MobileVoiceCapSummary c : mCapSummaries) {
				if (c.totalValue > 0) {
					return c.totalValue;
				}
			}
			return 0;
		}

		/**
		 * Length of the current calendar month, 28 to 31, whatever the anniversary day is.
		 */
		public int getDaysTotal() {
			Calendar cal = Calendar.getInstance();
			return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		}

		public int getDaysSoFar() {
			Calendar cal = Calendar.getInstance();
			int currentDate = cal.get(Calendar.DAY_OF_MONTH);
			// Days are counted inclusively from the anniversary day. With an anniversary of 15,
			// the 20th gives 6, and the 10th of a 30-day month gives 30 - 5 + 1 = 26.
			if (currentDate > mAnniversaryDay) {
				return currentDate - mAnniversaryDay + 1;
			} else if (currentDate == mAnniversaryDay){
				return 1;
			} else {
				final int lastDay = getDaysTotal();
				return lastDay - (mAnniversaryDay - currentDate) + 1;
			}
		}
		
		public float getCapSpendPercentage() {
			return getCapSpend() / (1.0f * getCapValue());
		}
		
		/**
		 * For example, 6 of 30 days gives 0.2.
		 */
		public float getDaysPercentage() {
			return getDaysSoFar() / (1.0f * getDaysTotal());
		}

		// TODO: localise
		public String getSpendInfo() {
			// Amounts are in cents, so 1250 shows as $12.50.
			String spendText = String.format("$%.2f", getCapSpend() / 100.0f);
			String valueText = String.format("$%.2f", getCapValue() / 100.0f);
			if (getCapValue() == 0) {
				spendText += " included value";
			} else {
				spendText += " / "  + valueText + " cap spend";
			}
			return spendText;
		}

		// TODO: localise
		public String getDaysInfo() {
			return String.format("%d / %d days elapsed in total", getDaysSoFar(), getDaysTotal());
		}
	}

	public static class CallModel {
		String mName;
		Date mStartDate;
		List<CallSummary> mSummaries = null;
		List<CallQuery> mCalls = null;

		public void setName(String name) {
			mName = name;
		}
		
		public String getName() {
			return mName;
		}

		public List<CallSummary> getCallSummaries() {
			return mSummaries;
		}

		public List<CallQuery> getCallQueries() {
			return mCalls;
		}
		
		/**
		 * Returns null when no details were set, otherwise a new list, leaving mCalls unchanged.
		 */
		public List<CallQuery> getCallQueries(Date since) {
			if (mCalls == null) {
				return null;
			}
			List<CallQuery> newCallList = new ArrayList<CallQuery>();

			final Calendar pastDate = new GregorianCalendar();
			final Calendar queryDate = new GregorianCalendar();
			pastDate.setTime(since);

			for (CallQuery call : mCalls) {
				queryDate.setTime(call.startDate);
				// Keeps calls starting at or after since, in the existing newest-first order.
				if (queryDate.compareTo(pastDate) >= 0) {
					newCallList.add(call);
				}
			}
			
			return newCallList;
		}

		public void setCallSummaryResponse(CallSummaryResponse callSummary) {
			if (callSummary != null) {
				mStartDate = callSummary.startDate;
				mSummaries = callSummary.calls;
			}
		}

		/**
		 * Sorts the response's own list in place by descending startDate, so both getCallQueries
		 * forms return newest first.
		 */
		public void setCallQueryResponse(CallQueryResponse callDetails) {
			if (callDetails != null && callDetails.calls != null) {
				mCalls = callDetails.calls;
				Collections.sort(mCalls, new Comparator<CallQuery>() {
					@Override
					public int compare(CallQuery lhs, CallQuery rhs) {
		                return rhs.startDate.compareTo(lhs.startDate);
					}
				});
			} else {
				mCalls = new ArrayList<CallQuery>();
			}
		}

		/**
		 * Any index outside the list, or no summary at all, gives null instead of throwing.
		 */
		public CallSummary getSummary(int position) {
			return (mSummaries == null || position < 0 || position >= mSummaries.size()) ? null : mSummaries.get(position);
		}

		public Date getStartDate() {
			return mStartDate;
		}
	}

	public static class UsageModel {
		public Map<String, UsageV2Response> hourlyUsage = new LinkedHashMap<String, UsageV2Response>();
		public Quota days = new Quota();
		public Map<String, Quota> quotas = new LinkedHashMap<String, Quota>();
		public String name;
		public String pk_v;
		public ArrayList<UsageConnection> connections;
		public UsageInfo info;

		/**
		 * Compares the share of quota left with the share of days left. Example: 60 of 100 used
		 * leaves 0.4 against 15 of 30 days leaving 0.5. The variance of -0.1 is below -0.05, so
		 * the result is -1. With 53 used the variance is -0.03, giving 0. A used-up quota always
		 * gives -1.
		 */
		public int getQuotaState() {
			final Quota quota = getUsageQuota();
			float quotaRemaining = 1.0f - quota.usedPercent();
			float daysRemaining = 1.0f - days.usedPercent();
			float variance = quotaRemaining - daysRemaining;
			if ((variance < 0 && variance < -0.05f) || quotaRemaining < 0.000001f) {
				return -1; // over
			} else if (variance < 0 && variance >= -0.05f) {
				return 0; // warning
			}
			return 1; // under
		}
		
		/**
		 * The timestamp is in seconds and is scaled to milliseconds. It is formatted like "Mon, 3
		 * Feb" in the default locale, and null comes back with no connections.
		 */
		public String getConnectionStatus() {
			if (connections != null && connections.size() > 0) {
				long time_ms = connections.get(0).on_since_utc_timestamp;
				SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM");
				return "Online since " + sdf.format(new Date(time_ms * 1000L));
			}
			return null;
		}
		
		public String getSuggestedUsageStatus() {
			return getSuggestedUsageStatus(-1);
		}
		
		/**
		 * With 10 of 30 days passed and 200 used of 500, integer division gives 200 / 10 = 20 per
		 * day used and 300 / 21 = 14 per day left. Peak and offpeak are summed when both exist. A
		 * positive overrideTotal changes only the remaining figure.
		 */
		public String getSuggestedUsageStatus(final int overrideTotal) {
			final int daysPassed = days.used;
			final int daysRemaining = days.total - days.used + 1;

			int quotaUsed, quotaTotal;
			if (isPeakOffpeak()) {
				Quota peak = getQuota("peak");
				Quota offpeak = getQuota("offpeak");
				quotaUsed = peak.used + offpeak.used;
				quotaTotal = peak.total + offpeak.total;
			} else {
				Quota quota = getUsageQuota();
				quotaUsed = quota.used;
				quotaTotal = quota.total;
			}
			
			int suggestedUsed = quotaUsed / daysPassed;
			if (overrideTotal > 0) {
				quotaTotal = overrideTotal;
			}
			int suggestedTotal = (quotaTotal - quotaUsed) / daysRemaining;
			return String.format("%s/day used, %s/day remaining",
			        Helper.getQuotaAmount(suggestedUsed),
			        Helper.getQuotaAmount(suggestedTotal));
		}
		
		public Quota getUsageQuota() {
			// The first match in this order wins. When none of these classifications exists, an
			// empty quota of 0 of 0 is returned, as shown for a service without usage data.
			final String[] QUOTA_PRIMARY = { "anytime", "peak", "usage", "total" };
			Quota quota = null;
			for (int i=0; i<QUOTA_PRIMARY.length; ++i) {
				quota = getQuota(QUOTA_PRIMARY[i]);
				if (quota != null) {
					break;
				}
			}
			return quota != null ? quota : new Quota(0, 0);
		}

		public Quota getQuota(String classification) {
			return quotas.get(classification);
		}

		public void putQuota(String classification, Quota q) {
			quotas.put(classification, q);
		}

		public String toString() {
			return String.format("UsageModel %s %d/%d days", name, days.used, days.total);
		}

		public boolean isPeakOffpeak() {
			return quotas.containsKey("peak") && quotas.containsKey("offpeak");
		}
	}

	/**
	 * The no-argument form starts at 1 of 1, so a fresh days value reads as fully used.
	 */
	public static class Quota {
		public int used;
		public int total;

		public Quota() {
			this(1, 1);
		}

		public Quota(int u, int t) {
			used = u;
			total = t;
		}

		/**
		 * The cast comes before the division, so 1 of 4 gives 0.25 rather than 0.
		 */
		float usedPercent() {
			return (float)used / total;
		}
	}
}
