/*
 * Summary row for one phone service. setupView inflates the layout and caches its text views, and
 * setModel then fills in the name, call count, total duration and total cost from a call model.
 * The service token given to setModel is stored only so that callers can read it back.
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
import au.net.jalrimex.support.client.IiJson;

public class CallSummaryView extends FrameLayout {
  TextView mName;
  TextView mCalls;
  TextView mDuration;
  TextView mCost;
  ProductIconView mIcon;
  
  String mServiceToken;
  
  
  public CallSummaryView(Context context) {
    super(context);
    setupView(context);
  }

  public CallSummaryView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setupView(context);
  }

  public CallSummaryView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setupView(context);
  }

  void setupView(Context context) {
    View.inflate(context, R.layout.view_call_summary, this);
    
    mName = (TextView)findViewById(R.id.call_summary_name);
    mCalls = (TextView)findViewById(R.id.calls_content);
    mDuration = (TextView)findViewById(R.id.duration_content);
    mCost = (TextView)findViewById(R.id.cost_content);
    
    ((ProductIconView)findViewById(R.id.product_icon)).setIcon(R.raw.phone_icon);
  }
  
  public void setModel(String serviceToken, AccountModel.CallModel model) {
    mServiceToken = serviceToken;
    
    // The first summary serves only as a presence check; when it is null, every figure is shown as
    // zero.
    IiJson.CallSummary summary = model.getSummary(0);

    setName(model.getName());
    
    if(summary == null) {
      setCallCount(0);
      setDuration(0);
      setCost(0);
    } else {
      int callCount = 0;
      int duration = 0;
      int cost = 0;
      
      // Totals are summed over every summary the model returns; for example, counts of 3 and 2
      // give 5 calls.
      for (IiJson.CallSummary cs : model.getCallSummaries()) {
        callCount += cs.count;
        duration += cs.duration;
        cost += cs.totalCost;
      }
      
      setCallCount(callCount);
      setDuration(duration);
      setCost(cost);
    }
  }

  void setName(String name) {
    mName.setText(name);
  }
  
  void setCallCount(int count) {
    mCalls.setText(Integer.toString(count));
  }

  /**
   * Duration is in seconds, and Helper.formatSeconds turns it into display text.
   */
  void setDuration(int durationInSeconds) {
    mDuration.setText(Helper.formatSeconds(durationInSeconds, false));
  }

  /**
   * Cost arrives in cents, so 1234 is shown as "$12.34".
   */
  void setCost(int cents) {
    mCost.setText(String.format("$%.2f", (double)cents / 100));
  }
  
  public String getServiceToken() {
    return mServiceToken;
  }

}
