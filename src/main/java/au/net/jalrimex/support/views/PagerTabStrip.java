/*
 * Tab strip that, after its normal drawing, paints a light grey line about one density-independent
 * pixel tall across its top, inside the horizontal padding.
 */
package au.net.jalrimex.support.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

public class PagerTabStrip extends androidx.viewpager.widget.PagerTabStrip {
    Paint mPaint = new Paint();
    int mLineHeight;
    public PagerTabStrip(Context context) {
        super(context);
    }
    public PagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);

        float density = context.getResources().getDisplayMetrics().density;
        // Rounds 1dp to pixels: density 1.5 gives 2 and density 3 gives 3. Only this constructor
        // sets the height; with the other it stays 0.
        mLineHeight = (int)(1 * density + 0.5f);
    }

	@Override
	protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setColor(0xFFE1E1E1);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawRect(getPaddingLeft(), 0, getWidth() - getPaddingRight(), mLineHeight, mPaint);
    }

}
