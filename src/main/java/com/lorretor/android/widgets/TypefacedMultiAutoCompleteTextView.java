/*
 * Gives a MultiAutoCompleteTextView a typeface chosen in layout XML or from code. Both
 * constructors that take attributes call init, which reads the typeface, fontFamily, fontStyle and
 * fontFormat strings and forwards them, with the attribute set, to TypefacedUtils.applyAttributes.
 * The setters instead ask the shared FontManager for a typeface and fall back to Typeface.DEFAULT
 * when a name they need is null.
 */
package com.lorretor.android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import com.lorretor.android.fonts.FontManager;
import com.lorretor.android.typefaceviews.R;

public class TypefacedMultiAutoCompleteTextView extends MultiAutoCompleteTextView {
	
	public TypefacedMultiAutoCompleteTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * This constructor does not call init, so XML font attributes cannot reach a view made this
	 * way.
	 */
	public TypefacedMultiAutoCompleteTextView(final Context context) {
		super(context);
	}

	public TypefacedMultiAutoCompleteTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public void init(final Context context, final AttributeSet attrs) {
		if (isInEditMode() || attrs == null) {
			return;
		}
		
		// Both default-style arguments are 0, so the defStyle given to super is not used here;
		// getString yields null for an attribute the layout omits.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypefacedMultiAutoCompleteTextView, 0, 0);
		final String typefaceString = a.getString(R.styleable.TypefacedMultiAutoCompleteTextView_typeface);

		final String fontFamilyString = a.getString(R.styleable.TypefacedMultiAutoCompleteTextView_fontFamily);
		final String fontStyleString = a.getString(R.styleable.TypefacedMultiAutoCompleteTextView_fontStyle);		
		final String fontFormatString = a.getString(R.styleable.TypefacedMultiAutoCompleteTextView_fontFormat);		
		
		a.recycle();
		
		TypefacedUtils.applyAttributes(attrs, this, typefaceString, fontFamilyString, fontStyleString, fontFormatString);
	}

	public void setFontName( final String typeFaceName )
	{
		if ( typeFaceName != null ) {
			setTypeface(FontManager.getSharedInstance().getTypeface(getContext(), typeFaceName));
		} else {
			setTypeface(Typeface.DEFAULT);
		}
	}
	
	public void setFont( final String fontFamilly, final String fontStyle, final String fontExt )
	{
		if ( fontFamilly != null && fontStyle != null && fontExt != null ) {
			// For example "Roboto", "Italic", "ttf" becomes "Roboto-Italic.ttf"; a null in any
			// part resets to Typeface.DEFAULT.
			final String typeFace = fontFamilly + "-" + fontStyle + "." + fontExt;
			setTypeface(FontManager.getSharedInstance().getTypeface(getContext(), typeFace));
		} else {
			setTypeface(Typeface.DEFAULT);
		}
	}
	
	public void setFontName( final String typeFaceName, final int style )
	{
		if ( typeFaceName != null ) {			
			setTypeface(FontManager.getSharedInstance().getTypeface(typeFaceName, style));
		} else {
			setTypeface(Typeface.DEFAULT);
		}
	}
}
