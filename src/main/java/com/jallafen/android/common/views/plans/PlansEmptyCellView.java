/*
 * A cell that shows one line of text from the row map's "text" entry next to a caret tinted with
 * the accessory color. It registers no click handler of its own, so it only displays what setData
 * supplies.
 */
package com.jallafen.android.common.views.plans;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

public class PlansEmptyCellView extends ItemView
{
	private static final String TAG = "PlansEmptyCellView";

	@PIView
	private TextView textView;

	public PlansEmptyCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate)
	{
		super(context, selectionDelegate);
	}

	@Override
	protected void setupUI(Context context)
	{
		PowerInflater.inflate(this, context, R.layout.view_plans_empty_cell);
	}

	@PIMethod
	private void setupCaretImageView(ImageView caretImageView)
	{
		// The color filter tints the caret image with the accessory color.
		caretImageView.setColorFilter(getResources().getColor(R.color.accessory_color));
	}


	@Override
	public void setData(Map data)
	{
		super.setData(data);

		updateUi();
	}

	private void updateUi()
	{
		// A missing "text" entry passes null, which TextView shows as empty text.
		textView.setText((String) data.get("text"));
	}
}
