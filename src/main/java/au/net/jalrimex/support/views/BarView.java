/*
 * Draws a horizontal usage bar made of three layers: a light grey track covering the whole view,
 * then a coloured fill across a fraction of the width, then, in peak style, an off-peak segment
 * placed straight after the fill. The bar's pixel size comes from onSizeChanged. The setters only
 * store their value, which appears on the next draw.
 */
package au.net.jalrimex.support.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BarView extends View {

  /**
   * Fraction of the width to fill; 0.85 means 85 percent.
   */
  double mPercent = 0.85;
  int mBarWidth = 10;
  int mBarHeight = 10;
  int mColor = 0xFF8EC555;
  boolean mPeakStyle = false;
  /**
   * ARGB value with alpha 0x0F, so the default off-peak segment is almost transparent.
   */
  int mOffpeakColor = 0x0FFFF000;
  double mOffpeakPercent = 10.0/100.0f;
  Paint mPaint;
  
  public BarView(Context context) {
    super(context);
    init();
  }

  public BarView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public BarView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public void setPercent(double perc) {
    mPercent = perc;
  }

  public void setColor(int color) {
    mColor = color;
  }

  public void setPeakStyle(boolean state) {
    mPeakStyle = state;
  }

  public void setOffpeakColor(int color) {
    mOffpeakColor = color;
  }

  public void setOffpeakPercent(double perc) {
    mOffpeakPercent = perc;
  }

  void init() {
    mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh)  {
    super.onSizeChanged(w, h, oldw, oldh);
    mBarWidth = w;
    mBarHeight = h;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    mPaint.setStyle(Paint.Style.FILL);
    mPaint.setColor(0xFFEBEBEB);
    canvas.drawRect(0, 0, mBarWidth, mBarHeight, mPaint);
    mPaint.setColor(mColor);
    int border = (int)(mBarWidth * mPercent);
    canvas.drawRect(0, 0, border, mBarHeight, mPaint);
    if(mPeakStyle) {
      // With a width of 200 and a percent of 0.85 the fill ends at x = 170; an off-peak share of
      // 0.10 adds 20, so the segment runs from 170 to 190.
      int offpeakBorder = border + (int)(mBarWidth * mOffpeakPercent);
      mPaint.setColor(mOffpeakColor);
      canvas.drawRect(border, 0, offpeakBorder, mBarHeight, mPaint);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // resolveSize gives 10 when the parent leaves the size open, the parent's size when it is
    // exact, and the smaller of 10 and the limit when it is bounded.
    int desiredWidth = 10;
    int desiredHeight = 10;

    //Measure Width
    int width = resolveSize(desiredWidth, widthMeasureSpec);
    
    //measure Height
    int height = resolveSize(desiredHeight, heightMeasureSpec);
    
    setMeasuredDimension(width, height);
  }
}
