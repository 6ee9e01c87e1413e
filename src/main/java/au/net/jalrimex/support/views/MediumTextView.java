/*
 * TextView that shows its text in a bundled medium-weight typeface; all instances share one static
 * typeface, loaded by the first construction outside the layout editor.
 */
package au.net.jalrimex.support.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MediumTextView extends TextView {

    private static Typeface _customType;

    public MediumTextView(Context context) {
        super(context);
        loadFont(context);
    }

    public MediumTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadFont(context);
    }

    public MediumTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadFont(context);
    }

    private void loadFont(Context context)
    {
        if (isInEditMode()) {
            return;
        }
        // Non-UI-field in view should be cached, and re-used for performance
        // (as view construction is expensive)
        if (_customType == null) {
            // If the lookup gives null, the field stays null and the next construction tries
            // again.
            _customType = Fonts.getInstance().getTypeface("fonts/Pluto-Medium.ttf");
        }
        setCustomFont();
    }

    /**
     * Can be called again to reapply the cached typeface; returns false when none has loaded.
     */
    public boolean setCustomFont() {
        if (_customType != null) {
            setTypeface(_customType);
            return true;
        }
        return false;
    }
}
