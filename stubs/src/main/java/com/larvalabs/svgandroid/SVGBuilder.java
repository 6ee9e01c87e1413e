/*
 * Replacement for com.larvalabs.svgandroid.SVGBuilder (svg-android), written for this project
 * because the library is not served here. Parsing and rendering are handed on to
 * com.caverock.androidsvg (androidsvg 1.4).
 */
package com.larvalabs.svgandroid;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;

import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an SVG from a raw resource and builds it into an {@link SVG}, optionally drawing it
 * through a colour filter.
 */
public class SVGBuilder {

    /** Size used when the document gives neither a size nor a viewBox. */
    private static final int DEFAULT_SIZE = 512;

    private Resources mResources;
    private int mResId;
    private ColorFilter mColorFilter;

    /**
     * The SVG is read from this raw resource when build() is called.
     */
    public SVGBuilder readFromResource(Resources resources, int resId) {
        mResources = resources;
        mResId = resId;
        return this;
    }

    /**
     * Filter applied to everything the SVG draws; null for none.
     */
    public SVGBuilder setColorFilter(ColorFilter colorFilter) {
        mColorFilter = colorFilter;
        return this;
    }

    /**
     * Parses the resource and renders it to a Picture.
     *
     * @throws IllegalStateException when no resource was given
     * @throws IllegalArgumentException when the resource cannot be read or parsed
     */
    public SVG build() {
        if (mResources == null) {
            throw new IllegalStateException("readFromResource was not called");
        }
        com.caverock.androidsvg.SVG svg;
        InputStream in = mResources.openRawResource(mResId);
        try {
            svg = com.caverock.androidsvg.SVG.getFromInputStream(in);
        } catch (SVGParseException e) {
            throw new IllegalArgumentException("Cannot parse SVG resource " + mResId, e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
                // Nothing useful to do.
            }
        }

        int width = Math.round(svg.getDocumentWidth());
        int height = Math.round(svg.getDocumentHeight());
        RectF viewBox = svg.getDocumentViewBox();
        if (width <= 0) {
            width = viewBox != null ? Math.round(viewBox.width()) : DEFAULT_SIZE;
        }
        if (height <= 0) {
            height = viewBox != null ? Math.round(viewBox.height()) : DEFAULT_SIZE;
        }
        width = Math.max(width, 1);
        height = Math.max(height, 1);

        Picture drawn = svg.renderToPicture(width, height);
        if (mColorFilter == null) {
            return new SVG(drawn);
        }

        // Replay the artwork into a layer that is composited through the filter.
        Picture filtered = new Picture();
        Canvas canvas = filtered.beginRecording(width, height);
        Paint paint = new Paint();
        paint.setColorFilter(mColorFilter);
        canvas.saveLayer(new RectF(0, 0, width, height), paint);
        canvas.drawPicture(drawn);
        canvas.restore();
        filtered.endRecording();
        return new SVG(filtered);
    }
}
