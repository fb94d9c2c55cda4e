/*
 * Builds a pressable relative layout in code that stacks two centered text lines: a larger main
 * line with a smaller caption below it. Each constructor runs setupUI to create both children. The
 * setters and getters then reach those two children directly, and setGravity is passed on to the
 * children's text alignment.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;

import com.jallafen.android.common.R;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.util.NullUtils;
import com.lorretor.android.widget.PressStateRelativeLayout;
import com.lorretor.android.widgets.TypefacedTextView;

public class TwoTextView extends PressStateRelativeLayout {

	@PIView
	private TypefacedTextView mainText;
	@PIView
	private TypefacedTextView subText;

	public TwoTextView(Context context) {
		super(context);
		setupUI(context);
	}

	public TwoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupUI(context);
	}

	public TwoTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupUI(context);
	}

	/**
	 * The main text gets R.id.text so that the caption's BELOW rule can anchor to it. Without that
	 * id the caption would sit on top of the main line. The sizes 17 and 11 go through
	 * TextView.setTextSize(float), which reads them as scaled pixels.
	 */
	protected void setupUI(Context context) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mainText = new TypefacedTextView(context);
		mainText.setTextColor(context.getResources().getColor(
				R.color.user_profile_blue));
		mainText.setTextSize(17);
		mainText.setId(R.id.text);
		mainText.setGravity(Gravity.CENTER);
		addView(mainText, params);

		// A new LayoutParams object is needed because the first one now belongs to mainText.
		// Adding the BELOW rule to that object would move the main text as well.
		params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, R.id.text);
		subText = new TypefacedTextView(context);
		subText.setTextColor(context.getResources().getColor(
				R.color.menu_player_stats_grey));
		subText.setTextSize(11);
		subText.setGravity(Gravity.CENTER);
		addView(subText, params);
	}

	public void setMainText(String text) {
		mainText.setText(text);
	}

	public void setMainTextColor(int color) {
		mainText.setTextColor(color);
	}

	public void setSubText(String text) {
		subText.setText(text);
	}

	public void setSubTextColor(int color) {
		subText.setTextColor(color);
	}

	/**
	 * The parameters shadow the fields, so the views are reached through this. Both sizes are in
	 * scaled pixels, as in setupUI.
	 */
	public void setTextSizes(int mainText, int subText) {
		this.subText.setTextSize(subText);
		this.mainText.setTextSize(mainText);

	}
	
	public TypefacedTextView getMainText()
	{
	    return this.mainText;
	}
	
	public TypefacedTextView getSubText()
	{
	    return this.subText;
	}
	
	/**
	 * The gravity is applied to both text views' text alignment and is not passed to the
	 * superclass, so this layout's own child positioning stays unchanged. The check guards calls
	 * that come before setupUI has created the children.
	 */
	@Override
    public void setGravity(int gravity) {
        if (NullUtils.objectNotNull(this.subText, this.mainText))
        {
            this.subText.setGravity(gravity);
            this.mainText.setGravity(gravity);
        }
    }
}
