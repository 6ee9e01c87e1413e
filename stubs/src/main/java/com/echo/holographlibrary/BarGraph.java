/*
 * Replacement for com.echo.holographlibrary.BarGraph (HoloGraphLibrary), written for this project
 * because the library is not served here. Only the members the app calls, with its own drawing
 * and touch handling.
 */
package com.echo.holographlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A bar graph. Each main bar may have stacked bars drawn on top of it, one from each stacked
 * series at the same index. The y scale runs from 0 to a round number at or above the largest
 * stacked total; the y-axis labels come from the {@link LabelGenerator}. Names are drawn under the
 * bars (every n-th one when they do not all fit) and, when bar text is on, value strings above
 * them. Tapping a bar selects it, tells the {@link OnBarClickedListener} and shows the
 * {@link CalloutView}.
 */
public class BarGraph extends View {

    /**
     * Told the index of a tapped main bar.
     */
    public interface OnBarClickedListener {
        void onClick(int index);
    }

    /**
     * Fills labels[i] with the y-axis label for values[i] (same length, values[0] is 0 at the
     * bottom, rising evenly to the top of the scale). A null label is not drawn.
     */
    public interface LabelGenerator {
        void mapLabels(double[] values, String[] labels);
    }

    /**
     * A popup shown over the graph for the selected bar. It should sit in the same parent as the
     * graph, drawn above it. Subclasses fill it in onShowCallout and choose its place in
     * setPosition, which is called once it has been laid out with its new content.
     */
    public abstract static class CalloutView extends FrameLayout {

        BarGraph mGraph;
        boolean mPositionPending;

        public CalloutView(Context context) {
            super(context);
        }

        public CalloutView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public CalloutView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        /**
         * Fills the callout for the bar; return true to have setPosition called after layout.
         */
        public abstract boolean onShowCallout(BarGraph graph, Bar bar);

        /**
         * Called when the graph no longer has a selected bar.
         */
        public abstract void onHideCallout();

        /**
         * Places the callout, normally through setPositionOffset.
         */
        public abstract void setPosition();

        /**
         * Moves the callout's top-left corner to (x, y), given in the coordinates of the graph that
         * showed it. When the graph fills its parent from the top-left corner these are also the
         * parent's coordinates; otherwise the graph's offset in the parent is added.
         */
        public void setPositionOffset(int x, int y) {
            float dx = 0;
            float dy = 0;
            ViewParent parent = getParent();
            if (mGraph != null && parent instanceof View) {
                View p = (View) parent;
                int[] graphAt = new int[2];
                int[] parentAt = new int[2];
                mGraph.getLocationInWindow(graphAt);
                p.getLocationInWindow(parentAt);
                dx = graphAt[0] - parentAt[0] + p.getScrollX();
                dy = graphAt[1] - parentAt[1] + p.getScrollY();
            }
            setX(x + dx);
            setY(y + dy);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (mPositionPending) {
                mPositionPending = false;
                setPosition();
            }
        }
    }

    private static final int Y_TICKS = 5;
    private static final int GRID_COLOR = 0xFFCCCCCC;
    private static final int SELECTED_SHADE = 0x22000000;

    private final ArrayList<Bar> mBars = new ArrayList<>();
    private final ArrayList<List<Bar>> mStacked = new ArrayList<>();
    private float mBarGapDp = 3f;
    private boolean mShowGraphLines = true;
    private boolean mShowBarBack;
    private int mBarBackColor = 0xFFE1E1E1;
    private boolean mShowBarText = true;
    private boolean mShowBarTextMax;
    private LabelGenerator mLabelGenerator;
    private OnBarClickedListener mListener;
    private CalloutView mCallout;
    private int mSelectedIndex = -1;

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mXPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mYPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Geometry from the last layoutBars().
    private final RectF mGraphRect = new RectF();
    private double[] mTickValues = new double[Y_TICKS];
    private String[] mTickLabels = new String[Y_TICKS];
    private double mAxisMax = 1;
    private float mSlot;
    private float mGap;

    public BarGraph(Context context) {
        this(context, null);
    }

    public BarGraph(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BarGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mXPaint.setTextAlign(Paint.Align.CENTER);
        mXPaint.setColor(Color.DKGRAY);
        mXPaint.setTextSize(sp(11));
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setColor(Color.DKGRAY);
        mValuePaint.setTextSize(sp(10));
        mYPaint.setTextAlign(Paint.Align.RIGHT);
        mYPaint.setColor(Color.DKGRAY);
        mYPaint.setTextSize(sp(11));
    }

    /**
     * The gap between neighbouring bars, in dp (at most half a bar's slot). Not the view's padding.
     */
    public BarGraph setPadding(float gapDp) {
        mBarGapDp = gapDp;
        invalidate();
        return this;
    }

    /** Horizontal lines at the labelled y values. */
    public BarGraph setShowGraphLines(boolean show) {
        mShowGraphLines = show;
        invalidate();
        return this;
    }

    /** A full-height background behind each bar, in the bar back colour. */
    public BarGraph setShowBarBack(boolean show) {
        mShowBarBack = show;
        invalidate();
        return this;
    }

    public BarGraph setBarBackColor(int color) {
        mBarBackColor = color;
        invalidate();
        return this;
    }

    /** Colour of the bar names and value strings. */
    public BarGraph setXLabelColor(int color) {
        mXPaint.setColor(color);
        mValuePaint.setColor(color);
        invalidate();
        return this;
    }

    /** Colour of the y-axis labels. */
    public BarGraph setYLabelColor(int color) {
        mYPaint.setColor(color);
        invalidate();
        return this;
    }

    /** Draw the bars' value strings above them. */
    public BarGraph setShowBarText(boolean show) {
        mShowBarText = show;
        invalidate();
        return this;
    }

    /** With bar text on, draw only the value string of the tallest bar. */
    public BarGraph setShowBarTextMax(boolean show) {
        mShowBarTextMax = show;
        invalidate();
        return this;
    }

    public BarGraph setTypeface(Typeface typeface) {
        mXPaint.setTypeface(typeface);
        mYPaint.setTypeface(typeface);
        mValuePaint.setTypeface(typeface);
        invalidate();
        return this;
    }

    public BarGraph setLabelGenerator(LabelGenerator generator) {
        mLabelGenerator = generator;
        invalidate();
        return this;
    }

    public BarGraph setOnBarClickedListener(OnBarClickedListener listener) {
        mListener = listener;
        return this;
    }

    public BarGraph setCalloutView(CalloutView callout) {
        mCallout = callout;
        return this;
    }

    /**
     * Replaces the main bars, clears the stacked series and the selection.
     */
    public BarGraph setBars(List<Bar> bars) {
        mBars.clear();
        if (bars != null) {
            mBars.addAll(bars);
        }
        mStacked.clear();
        clearSelection();
        requestLayoutBars();
        return this;
    }

    public ArrayList<Bar> getBars() {
        return mBars;
    }

    /**
     * Series drawn on top of the main bars, in order: element i of each series sits on main bar
     * i. A series may be shorter or hold null for an empty slot.
     */
    public BarGraph setStackedBars(List<? extends List<Bar>> series) {
        mStacked.clear();
        if (series != null) {
            for (List<Bar> s : series) {
                if (s != null) {
                    mStacked.add(new ArrayList<>(s));
                }
            }
        }
        requestLayoutBars();
        return this;
    }

    /** Index of the selected main bar, or -1 when none is. */
    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    /** The area the bars are drawn in, in this view's coordinates (a copy). */
    public RectF getGraphRect() {
        layoutBars();
        return new RectF(mGraphRect);
    }

    private void requestLayoutBars() {
        layoutBars();
        invalidate();
    }

    private void clearSelection() {
        if (mSelectedIndex >= 0) {
            mSelectedIndex = -1;
            if (mCallout != null) {
                mCallout.onHideCallout();
            }
        }
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
                getResources().getDisplayMetrics());
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private static float textHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    private static Bar stackedAt(List<Bar> series, int index) {
        return index < series.size() ? series.get(index) : null;
    }

    private double stackTotal(int index) {
        double total = Math.max(0, mBars.get(index).getValue());
        for (List<Bar> s : mStacked) {
            Bar b = stackedAt(s, index);
            if (b != null) {
                total += Math.max(0, b.getValue());
            }
        }
        return total;
    }

    private static double niceStep(double raw) {
        if (!(raw > 0)) {
            return 1;
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double f = raw / magnitude;
        double nice = f <= 1 ? 1 : f <= 2 ? 2 : f <= 2.5 ? 2.5 : f <= 5 ? 5 : 10;
        return nice * magnitude;
    }

    private float heightOf(Bar bar) {
        return (float) (Math.max(0, bar.getValue()) / mAxisMax * mGraphRect.height());
    }

    private float barLeft(int index) {
        return mGraphRect.left + index * mSlot + mGap / 2;
    }

    /**
     * Works out the scale, the y labels, the graph rect and every bar's region.
     */
    private void layoutBars() {
        double max = 0;
        for (int i = 0; i < mBars.size(); i++) {
            max = Math.max(max, stackTotal(i));
        }
        double step = niceStep(max / (Y_TICKS - 1));
        mAxisMax = step * (Y_TICKS - 1);
        mTickValues = new double[Y_TICKS];
        mTickLabels = new String[Y_TICKS];
        for (int k = 0; k < Y_TICKS; k++) {
            mTickValues[k] = step * k;
        }
        if (mLabelGenerator != null) {
            mLabelGenerator.mapLabels(mTickValues.clone(), mTickLabels);
        } else {
            for (int k = 0; k < Y_TICKS; k++) {
                mTickLabels[k] = String.valueOf((float) mTickValues[k]);
            }
        }

        float axisWidth = 0;
        for (String label : mTickLabels) {
            if (label != null) {
                axisWidth = Math.max(axisWidth, mYPaint.measureText(label) + dp(4));
            }
        }
        boolean hasNames = false;
        for (Bar b : mBars) {
            hasNames |= b.getName() != null;
        }
        float topRoom = Math.max(textHeight(mYPaint) / 2, mShowBarText ? textHeight(mValuePaint) : 0);
        float bottomRoom = Math.max(textHeight(mYPaint) / 2, hasNames ? textHeight(mXPaint) + dp(4) : 0);
        mGraphRect.set(getPaddingLeft() + axisWidth, getPaddingTop() + topRoom,
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom() - bottomRoom);
        if (mGraphRect.right < mGraphRect.left) mGraphRect.right = mGraphRect.left;
        if (mGraphRect.bottom < mGraphRect.top) mGraphRect.bottom = mGraphRect.top;

        int n = mBars.size();
        mSlot = n == 0 ? 0 : mGraphRect.width() / n;
        mGap = Math.min(dp(mBarGapDp), mSlot / 2);
        for (int i = 0; i < n; i++) {
            float left = barLeft(i);
            float right = left + mSlot - mGap;
            float y = mGraphRect.bottom;
            y -= heightOf(mBars.get(i));
            for (List<Bar> s : mStacked) {
                Bar b = stackedAt(s, i);
                if (b != null) {
                    float h = heightOf(b);
                    b.getRegion().set(Math.round(left), Math.round(y - h), Math.round(right),
                            Math.round(y));
                    y -= h;
                }
            }
            // A main bar answers for its whole column, so short and empty bars can be tapped.
            mBars.get(i).getRegion().set(Math.round(left), Math.round(mGraphRect.top),
                    Math.round(right), Math.round(mGraphRect.bottom));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutBars();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        layoutBars();
        RectF g = mGraphRect;

        // Y axis labels and grid lines.
        Paint.FontMetrics yfm = mYPaint.getFontMetrics();
        for (int k = 0; k < Y_TICKS; k++) {
            float y = (float) (g.bottom - mTickValues[k] / mAxisMax * g.height());
            if (mTickLabels[k] != null) {
                canvas.drawText(mTickLabels[k], g.left - dp(4), y - (yfm.ascent + yfm.descent) / 2,
                        mYPaint);
            }
            if (mShowGraphLines && (mTickLabels[k] != null || k == 0)) {
                mBarPaint.setColor(GRID_COLOR);
                canvas.drawLine(g.left, y, g.right, y, mBarPaint);
            }
        }

        int n = mBars.size();
        if (n == 0) {
            return;
        }

        int tallest = -1;
        double tallestTotal = 0;
        for (int i = 0; i < n; i++) {
            double total = stackTotal(i);
            if (total > tallestTotal) {
                tallestTotal = total;
                tallest = i;
            }
        }

        float maxNameWidth = 0;
        for (Bar b : mBars) {
            if (b.getName() != null) {
                maxNameWidth = Math.max(maxNameWidth, mXPaint.measureText(b.getName()));
            }
        }
        int nameEvery = mSlot <= 0 ? 1 : Math.max(1, (int) Math.ceil((maxNameWidth + dp(4)) / mSlot));
        float nameBaseline = g.bottom + dp(4) - mXPaint.getFontMetrics().ascent;

        for (int i = 0; i < n; i++) {
            Bar bar = mBars.get(i);
            float left = barLeft(i);
            float right = left + mSlot - mGap;
            float centre = (left + right) / 2;

            if (mShowBarBack) {
                mBarPaint.setColor(mBarBackColor);
                canvas.drawRect(left, g.top, right, g.bottom, mBarPaint);
            }

            float y = g.bottom;
            float h = heightOf(bar);
            mBarPaint.setColor(bar.getColor());
            canvas.drawRect(left, y - h, right, y, mBarPaint);
            y -= h;
            for (List<Bar> s : mStacked) {
                Bar b = stackedAt(s, i);
                if (b != null) {
                    h = heightOf(b);
                    mBarPaint.setColor(b.getColor());
                    canvas.drawRect(left, y - h, right, y, mBarPaint);
                    y -= h;
                }
            }

            if (i == mSelectedIndex) {
                mBarPaint.setColor(SELECTED_SHADE);
                canvas.drawRect(left, g.top, right, g.bottom, mBarPaint);
            }

            if (mShowBarText && bar.getValueString() != null && (!mShowBarTextMax || i == tallest)) {
                canvas.drawText(bar.getValueString(), centre,
                        y - mValuePaint.getFontMetrics().descent, mValuePaint);
            }

            if (bar.getName() != null && i % nameEvery == 0) {
                canvas.drawText(bar.getName(), centre, nameBaseline, mXPaint);
            }
        }
    }

    /** Index of the main bar whose column holds the point, or -1. */
    private int indexAt(float x, float y) {
        for (int i = 0; i < mBars.size(); i++) {
            if (mBars.get(i).getRegion().contains((int) x, (int) y)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                layoutBars();
                int index = indexAt(event.getX(), event.getY());
                if (index >= 0) {
                    select(index);
                } else {
                    clearSelection();
                    invalidate();
                }
                performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void select(int index) {
        mSelectedIndex = index;
        invalidate();
        if (mListener != null) {
            mListener.onClick(index);
        }
        if (mCallout != null) {
            mCallout.mGraph = this;
            if (mCallout.onShowCallout(this, mBars.get(index))) {
                // setPosition runs in the callout's next onLayout, when its new size is known.
                mCallout.mPositionPending = true;
                mCallout.requestLayout();
            }
        }
    }
}
