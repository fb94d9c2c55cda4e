package com.lorretor.android.fonts;

import android.content.Context;
import android.graphics.Typeface;

import com.lorretor.android.util.FZLog;

import java.util.HashMap;

/**
 * Typefaces by name, each created once and cached. Font files are read from the app's assets
 * under fonts/, e.g. "Roboto-Light.ttf" from assets/fonts/Roboto-Light.ttf.
 */
public class FontManager {

	private static FontManager sInstance;

	private final HashMap<String, Typeface> mTypefaces = new HashMap<>();

	public static synchronized FontManager getSharedInstance() {
		if (sInstance == null)
			sInstance = new FontManager();
		return sInstance;
	}

	/** The typeface in the asset font file, or null if there is no such font. */
	public synchronized Typeface getTypeface(Context context, String fontFileName) {
		Typeface typeface = mTypefaces.get(fontFileName);
		if (typeface == null) {
			try {
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName);
				mTypefaces.put(fontFileName, typeface);
			} catch (RuntimeException e) {
				FZLog.e("FontManager", "No font " + fontFileName);
			}
		}
		return typeface;
	}

	/** A system font family in the given Typeface style (Typeface.BOLD, ...). */
	public synchronized Typeface getTypeface(String familyName, int style) {
		String key = familyName + "/" + style;
		Typeface typeface = mTypefaces.get(key);
		if (typeface == null) {
			typeface = Typeface.create(familyName, style);
			mTypefaces.put(key, typeface);
		}
		return typeface;
	}
}
