/*
 * Button that draws its label in a bundled bold typeface, whichever of its three constructors
 * builds it.
 */
package au.net.jalrimex.support.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class IIButton extends Button {

    /**
     * Shared by every instance, so the font is looked up once rather than once per button.
     */
    private static Typeface mCustomType;

    public IIButton(Context context) {
        super(context);
        setFont(context);
    }

    public IIButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont(context);
    }

    public IIButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFont(context);
    }

    private void setFont(Context context)
    {
        // A null result leaves the default typeface and lets the next button construction retry
        // the lookup.
        if (mCustomType == null) {
            mCustomType = Fonts.getInstance().getTypeface("fonts/Pluto-Bold.otf");
        }
        if (mCustomType != null) {
            setTypeface(mCustomType);
        }
    }
}
