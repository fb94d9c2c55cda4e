/*
 * Sets a TextView's typeface from FontManager. An explicit font name is looked up first.
 * Otherwise, if family, style and format are all given, a file name is built from them and looked
 * up. If no typeface comes back, a built-in typeface is chosen from the style string.
 */
package com.lorretor.android.widgets;

import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lorretor.android.fonts.FontManager;

public class TypefacedUtils {
    public static void applyAttributes(
            AttributeSet attrs,
            TextView textView,
            String fontName,
            String defaultFontFamilyName,
            String fontStyle,
            String fontFormat
    ) {
        Typeface tf = null;
        if (fontName != null) {
            tf = FontManager.getSharedInstance().getTypeface(
                    textView.getContext(),
                    fontName
            );
        } else if (defaultFontFamilyName != null && fontStyle != null && fontFormat != null) {
            // For example, family "Roboto", style "bold" and format "ttf" give "Roboto_bold.ttf".
            String fontFileName = defaultFontFamilyName + "_" + fontStyle + "." + fontFormat;
            tf = FontManager.getSharedInstance().getTypeface(
                    textView.getContext(),
                    fontFileName
            );
        }

        // When no typeface was found and fontStyle is null, the view keeps its current typeface.
        if (tf != null) {
            textView.setTypeface(tf);
        } else if (fontStyle != null) {
            // This combined check is case-insensitive, like the single-style checks below.
            if (fontStyle.toLowerCase().contains("bold") && fontStyle.toLowerCase().contains("italic")) {
                textView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD_ITALIC);
            } else if (fontStyle.toLowerCase().contains("italic")) {
                textView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            } else if (fontStyle.toLowerCase().contains("bold")) {
                textView.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                // A style naming neither "bold" nor "italic", such as "regular", resets the view
                // to the plain default.
                textView.setTypeface(Typeface.DEFAULT);
            }
        }
    }
}
