/*
 * Shows a floating callout over a tapped bar of a BarGraph, listing that bar's usage, free-zone
 * and off-peak text. The graph calls onShowCallout, which fills the rows from the bar's Bundle,
 * stores the bar's centre and the graph's bounds, requests layout and starts the fade. setPosition
 * later reads those stored values to place the callout. Each showing fades in over 500 ms and
 * fades out after a 3500 ms pause, and setAction can add an action line with a disclosure icon.
 */
package au.net.jalrimex.support.views;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import au.net.jalrimex.support.R;
import au.net.jalrimex.support.SupportApp;

import com.echo.holographlibrary.Bar;
import com.echo.holographlibrary.BarGraph;

public class QuotaCalloutView extends BarGraph.CalloutView {
	TextView mTotalText;
	TextView mFreezoneText;
	TextView mOffpeakText;
	TextView mActionText;
	ImageView mDisclosure;
	RectF mGraphRect;
	/**
	 * Centre of the last tapped bar; setPosition centres the callout horizontally on it.
	 */
	Point mCenter = new Point(0,0);
	String mAction = null;
	/**
	 * Current fade, kept so a new tap can cancel it.
	 */
	Animation mAnim = null;

	public QuotaCalloutView(Context context) {
		super(context);
		setupView(context);
	}

	public QuotaCalloutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView(context);
	}

	public QuotaCalloutView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupView(context);
	}
	
	/**
	 * Starts hidden, with no action row, until a bar is tapped or setAction supplies text.
	 */
	void setupView(Context context) {
		View.inflate(context, R.layout.view_quota_callout, this);
		mTotalText = (TextView)findViewById(R.id.total);
		mFreezoneText = (TextView)findViewById(R.id.freezone);
		mOffpeakText = (TextView)findViewById(R.id.offpeak);
		mActionText = (TextView)findViewById(R.id.action); 
		mDisclosure = (ImageView)findViewById(R.id.disclosure);
		setDisclosureVisibility(View.GONE);
		
		setVisibility(View.GONE);
	}
	
	/**
	 * Cancelling an unfinished fade lets a repeated tap restart from transparent. The end listener
	 * chains the fade-out, so each tap gives 500 ms in, 3500 ms fully shown and 500 ms out.
	 */
	void fadeIn() {
		setVisibility(View.VISIBLE);
		if (mAnim!=null && !mAnim.hasEnded()) {
			mAnim.cancel();
		}
		mAnim = new AlphaAnimation(0.0f, 1.0f);
		mAnim.setDuration(500);
		mAnim.setFillAfter(true);
		mAnim.setInterpolator(new DecelerateInterpolator());
		mAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {
				fadeOut(3500);
			}
		});
		startAnimation(mAnim);
	}
	
	/**
	 * Visibility is never reset to GONE; fill-after leaves the view VISIBLE at alpha 0.
	 */
	void fadeOut(int startDelay) {
		mAnim = new AlphaAnimation(1.0f, 0.0f);
		mAnim.setStartOffset(startDelay);
		mAnim.setDuration(500);
		mAnim.setFillAfter(true);
		mAnim.setInterpolator(new DecelerateInterpolator());
		startAnimation(mAnim);		
	}
	
	@Override public void onHideCallout() {
		
	}

	@Override
	public boolean onShowCallout(BarGraph graph, Bar bar) {
		SupportApp.getInstance().reportButtonEvent("Usage Bar Tapped");;
		// A row is shown only when its key exists in the bar's bundle, so a bar without "free"
		// collapses that row instead of keeping earlier text.
		Bundle bundle = bar.getBundle();
		String total = bundle.getString("usage");
		if (total!=null) {
			mTotalText.setVisibility(View.VISIBLE);
			mTotalText.setText(total);
		} else {
			mTotalText.setVisibility(View.GONE);
		}
		String freezone = bundle.getString("free");
		if (freezone!=null) {
			mFreezoneText.setVisibility(View.VISIBLE);
			mFreezoneText.setText(freezone);
		} else {
			mFreezoneText.setVisibility(View.GONE);
		}
		String offpeak = bundle.getString("offpeak");
		if (offpeak!=null) {
			mOffpeakText.setVisibility(View.VISIBLE);
			mOffpeakText.setText(offpeak);
		} else {
			mOffpeakText.setVisibility(View.GONE);
		}
		Rect rect = bar.getRegion().getBounds();
		mCenter = new Point(rect.centerX(), rect.centerY());
		mGraphRect = graph.getGraphRect();
		requestLayout();
		fadeIn();
		return true;
	}

	/**
	 * Example: clamp(5, 10, 20) returns 10, and clamp(25, 10, 20) returns 20.
	 */
	static int clamp(int n, int min, int max) {
		if (n < min) {
			return min;
		} else if (n > max) {
			return max;
		} else {
			return n;
		}
	}
	
	/**
	 * With a graph rectangle, the right and bottom limits subtract the callout's size so it stays
	 * inside the graph; without one, the parent's edges are used. For example, with a bar centred
	 * at x 300, a callout 200 wide and a graph from 0 to 450, x = 300 - 100 = 200, which is under
	 * the limit of 250. Vertically the callout sits one padding below the graph top.
	 */
	@Override
	public void setPosition() {
		int w = getWidth();
		int h = getHeight();
		View parent = (View)getParent();
		int maxLeft = mGraphRect==null ? parent.getLeft() : (int)mGraphRect.left;
		int maxRight = mGraphRect==null ? parent.getRight() : (int)mGraphRect.right - w;
		int maxTop = mGraphRect==null ? parent.getTop() : (int)mGraphRect.top;
		int maxBottom = mGraphRect == null ? parent.getBottom() : (int)mGraphRect.bottom - h;
		int x = clamp(mCenter.x - w/2, maxLeft, maxRight);
		int breathingRoom = (int)getResources().getDimension(R.dimen.callout_padding);
		int y = clamp(maxTop + breathingRoom, maxTop, maxBottom);
		setPositionOffset(x, y);
	}
	
	void setDisclosureVisibility(int visibility) {
		mActionText.setVisibility(visibility);
		mDisclosure.setVisibility(visibility);		
	}
	
	/**
	 * A null action is stored but leaves the earlier text and row visibility as they were.
	 */
	public void setAction(String action) {
		mAction = action;
		if (mAction!=null) {
			mActionText.setText(mAction);
			setDisclosureVisibility(View.VISIBLE);
			requestLayout();
		}
	}
}
