/*
 * Replacement for com.larvalabs.svgandroid.SVG (svg-android), written for this project because the
 * library is not served here. It holds the Picture that SVGBuilder renders with androidsvg.
 */
package com.larvalabs.svgandroid;

import android.graphics.Picture;

/**
 * A parsed SVG document, already rendered to a Picture.
 */
public class SVG {

    private final Picture mPicture;

    SVG(Picture picture) {
        mPicture = picture;
    }

    /**
     * The rendered artwork, sized to the document's width and height.
     */
    public Picture getPicture() {
        return mPicture;
    }
}
