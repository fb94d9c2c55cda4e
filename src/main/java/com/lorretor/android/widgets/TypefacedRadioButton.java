/*
 * Gives a RadioButton a typeface chosen in layout XML or from code. The attribute-taking
 * constructors hand control to init, which reads four string attributes and leaves font selection
 * to TypefacedUtils.applyAttributes. The three public setters look fonts up through the shared
 * FontManager, with Typeface.DEFAULT as the result for a null name.
 */
package com.lorretor.android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.lorretor.android.fonts.FontManager;
import com.lorretor.android.typefaceviews.R;

public class TypefacedRadioButton extends RadioButton{

	public TypefacedRadioButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * init is not reached from here, so only the setters can set a font.
	 */
	public TypefacedRadioButton(final Context context) {
		super(context);
	}

	public TypefacedRadioButton(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public void init(final Context context, final AttributeSet attrs) {
		// In the layout editor, or when attrs is null, returns early and keeps the inherited
		// typeface.
		if (isInEditMode() || attrs == null) {
			return;
		}
		
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypefacedRadioButton, 0, 0);
		final String typefaceString = a.getString(R.styleable.TypefacedRadioButton_typeface);

		final String fontFamilyString = a.getString(R.styleable.TypefacedRadioButton_fontFamily);
		final String fontStyleString = a.getString(R.styleable.TypefacedRadioButton_fontStyle);		
		final String fontFormatString = a.getString(R.styleable.TypefacedRadioButton_fontFormat);		
		
		// Recycled only once all four strings have been read, since the TypedArray is off limits
		// after this call.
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
			// Joins the parts as family-style.ext, e.g. "Roboto", "Medium", "ttf" gives
			// "Roboto-Medium.ttf"; any null part means Typeface.DEFAULT.
			final String typeFace = fontFamilly + "-" + fontStyle + "." + fontExt;
			setTypeface(FontManager.getSharedInstance().getTypeface(getContext(), typeFace));
		} else {
			setTypeface(Typeface.DEFAULT);
		}
	}
	
	public void setFontName( final String typeFaceName, final int style )
	{
		if ( typeFaceName != null ) {			
			// Passes a style int and no context to FontManager, unlike the other setters.
			setTypeface(FontManager.getSharedInstance().getTypeface(typeFaceName, style));
		} else {
			setTypeface(Typeface.DEFAULT);
		}
	}
}
