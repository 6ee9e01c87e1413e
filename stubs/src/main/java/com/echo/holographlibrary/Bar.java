/*
 * Replacement for com.echo.holographlibrary.Bar (HoloGraphLibrary), written for this project
 * because the library is not served here. Only the members the app calls.
 */
package com.echo.holographlibrary;

import android.graphics.Region;
import android.os.Bundle;

/**
 * One bar of a {@link BarGraph}: its colour, name (drawn under it), value and value string, a
 * Bundle for the caller's own data, and the area it was last drawn in.
 */
public class Bar {

    private int mColor = 0xFF33B5E5;
    private String mName;
    private double mValue;
    private String mValueString;
    private final Bundle mBundle = new Bundle();
    private final Region mRegion = new Region();

    public Bar setColor(int color) {
        mColor = color;
        return this;
    }

    public int getColor() {
        return mColor;
    }

    /**
     * The label drawn under the bar; null for none.
     */
    public Bar setName(String name) {
        mName = name;
        return this;
    }

    public String getName() {
        return mName;
    }

    /**
     * Takes any number: ints, longs and doubles, boxed or not.
     */
    public Bar setValue(double value) {
        mValue = value;
        return this;
    }

    public double getValue() {
        return mValue;
    }

    /**
     * The text drawn above the bar when the graph shows bar text; null for none.
     */
    public Bar setValueString(String valueString) {
        mValueString = valueString;
        return this;
    }

    public String getValueString() {
        return mValueString;
    }

    /**
     * The caller's data for this bar; never null.
     */
    public Bundle getBundle() {
        return mBundle;
    }

    /**
     * The area, in the graph's coordinates, where the bar was last drawn; empty until then. For a
     * main bar it is the whole column that a touch selects (background, bar and the stacked
     * parts above it).
     */
    public Region getRegion() {
        return mRegion;
    }
}
