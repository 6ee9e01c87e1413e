/*
 * View that draws a product icon from an SVG raw resource, optionally over a filled circle.
 * setIcon picks the resource from a product description or takes one directly, onSizeChanged
 * records the size, and onDraw computes padded bounds, draws the circle, then renders the SVG
 * tinted with the primary colour. mIconColor only fills the circle; the SVG tint comes from the
 * primary_int resource.
 */
package au.net.jalrimex.support.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import au.net.jalrimex.support.Helper;
import au.net.jalrimex.support.R;

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGBuilder;

public class ProductIconView extends View {

    Paint mPaint;
    Rect mBounds, mIconBounds;
    int mPrimaryColor;
    int mIconColor = 0xFF0090AB;
    int mIconRes = 0;
    boolean mDrawBackground = false;

    int mIconWidth, mIconHeight;

    public ProductIconView(Context context) {
        super(context);
        init(context);
    }

    public ProductIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProductIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(Context context) {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBounds = new Rect();
        mIconBounds = new Rect();
        mPrimaryColor = context.getResources().getInteger(R.integer.primary_int);
    }

    public void setIcon(String icon) {
        // Patterns are tried top to bottom and the first Helper.match hit wins, so "mobile
        // broadband" is tested before plain "mobile"; anything unmatched falls back to the
        // broadband icon.
        mIconRes = Helper.match(icon, ".*(mobile broadband).*") ? R.raw.mobile_broadband_icon :
                Helper.match(icon, ".*(mobile).*") ? R.raw.mobile_phone_icon :
                Helper.match(icon, ".*(fibre).*") ? R.raw.fibre_icon :
                        Helper.match(icon, ".*(naked).*") ? R.raw.naked_icon :
                        Helper.match(icon, ".*(business).*") ? R.raw.business :
                                Helper.match(icon, ".*(support).*") ? R.raw.support :
                                        Helper.match(icon, ".*(time).*") ? R.raw.time : R.raw.broadband_icon;
    }

    public void setIcon(int res) {
        mIconRes = res;
    }

    public void setIconColor(int color) {
        mIconColor = color;
    }

    public void setDrawBackground(boolean drawBackground) {
        mDrawBackground = drawBackground;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // onDraw and drawIcon size the bounds and the bitmap from these stored values rather than
        // from getWidth and getHeight.
        mIconWidth = w;
        mIconHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mBounds.set(getPaddingLeft(), getPaddingTop(),
                mIconWidth - getPaddingRight(), mIconHeight - getPaddingBottom());

        if (mDrawBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mIconColor);
            // The radius uses only the width, so in a non-square area the centred circle spans the
            // width.
            float radius = mBounds.width() * 0.5f;
            canvas.drawCircle(mBounds.centerX(), mBounds.centerY(), radius, mPaint);
        }

        drawIcon(canvas);
    }

    protected void drawIcon(Canvas canvas) {
        // 0 is the no-icon value: only the circle, if enabled, is drawn.
        if (mIconRes == 0) {
            return;
        }

		SVG svg = new SVGBuilder().readFromResource(getResources(), mIconRes).setColorFilter(new PorterDuffColorFilter(mPrimaryColor, PorterDuff.Mode.MULTIPLY)).build();

        mIconBounds.set(mBounds);

        // Insets the icon by 10% on each side: padded bounds of 100 by 80 give wPadding 10 and
        // hPadding 8, leaving an 80 by 64 icon area.
        int wPadding = (int) (mIconBounds.width() * .1f);
        int hPadding = (int) (mIconBounds.height() * .1f);
        mIconBounds.left += wPadding;
        mIconBounds.top += hPadding;
        mIconBounds.bottom -= hPadding;
        mIconBounds.right -= wPadding;

        // The picture is rendered into a view-sized offscreen bitmap, which is then copied onto
        // the canvas at the origin.
        Bitmap bitmap = Bitmap.createBitmap(mIconWidth, mIconHeight, Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bitmap);
        bitmapCanvas.drawPicture(svg.getPicture(), mIconBounds);
        canvas.drawBitmap(bitmap, 0f, 0f, new Paint(Paint.ANTI_ALIAS_FLAG));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 10 by 10 pixels; resolveSize keeps an exact spec size, caps 10 at an at-most
        // limit, and uses 10 when the size is unspecified.
        int desiredWidth = 10;
        int desiredHeight = 10;

        // Reconcile suggested size with spec
        int width = resolveSize(desiredWidth, widthMeasureSpec);
        int height = resolveSize(desiredHeight, heightMeasureSpec);

        // Set dimensions. Must be called
        setMeasuredDimension(width, height);

    }
}
