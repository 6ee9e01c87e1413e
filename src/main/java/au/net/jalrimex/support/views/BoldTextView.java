/*
 * Text view that switches to a bold typeface from the Fonts cache. The typeface is kept in a
 * static field, so the asset is loaded once and shared by every instance.
 */
package au.net.jalrimex.support.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A bold title-style TextView to apply the customfont
 */
public class BoldTextView extends TextView {
	public BoldTextView(Context context, AttributeSet attrs){
		super(context, attrs);
		loadFont(context);
	}

	public BoldTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadFont(context);
	}

	public BoldTextView(Context context) {
		super(context);
		loadFont(context);
	}

	private static Typeface _customType;
	/**
	 * Fonts.create must have run before one of these is built outside the editor preview, because
	 * getInstance is null until then. If loading fails the field stays null and the next instance
	 * tries again.
	 */
	private void loadFont(Context context){
		if (this.isInEditMode()) {
			return;
		}

		if (_customType == null && !this.isInEditMode()) {
			_customType = Fonts.getInstance().getTypeface("fonts/Pluto-Bold.otf");
		}

		setCustomFont();
	}
	
	/**
	 * Returns false and keeps the default typeface when no font has been loaded.
	 */
	public boolean setCustomFont(){
		boolean retVal = false;

		if (_customType != null) {
			this.setTypeface(_customType);
			retVal = true;
		}

		return retVal;
	}
}
