/*
 * Caches typefaces by asset path in one process-wide instance. create must be called with a
 * Context before getInstance returns anything but null, and getTypeface loads each path from
 * assets on its first request.
 */
package au.net.jalrimex.support.views;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/** 
 * Singleton cache for typefaces loaded from the app's assets
 */
public class Fonts {
	static Fonts sInstance;
	Context mContext;
	HashMap<String, Typeface> mFonts;

	/**
	 * Each call replaces the instance and drops any typefaces already cached.
	 */
	public static Fonts create(Context context) {
		sInstance = new Fonts(context);
		return sInstance;
	}

	public static Fonts getInstance() {
		return sInstance;
	}

	Fonts(Context context) {
		mContext = context;
		mFonts = new HashMap<String, Typeface>();
	}

	public Typeface getTypeface(String name) {
		// A failed load stores nothing and returns null, so the next request for that path tries
		// the asset again.
		if (!mFonts.containsKey(name)) {
			try {
				mFonts.put(name, Typeface.createFromAsset(mContext.getAssets(), name));
			} catch(Exception e) {
			}
		}
		return mFonts.get(name);
	}
}
