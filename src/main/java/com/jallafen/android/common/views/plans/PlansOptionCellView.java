/*
 * A tappable cell that shows the row map's "text" entry next to a caret tinted with the accessory
 * color. Every tap sends the same fixed values to the selection delegate, whatever the row's data,
 * so that call alone cannot tell two such cells apart.
 */
package com.jallafen.android.common.views.plans;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

public class PlansOptionCellView extends ItemView
{
	private static final String TAG = "PlansOptionCellView";

	@PIView
	private TextView textView;

	public PlansOptionCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate)
	{
		super(context, selectionDelegate);
	}

	@Override
	protected void setupUI(Context context)
	{
		PowerInflater.inflate(this, context, R.layout.view_plans_option_cell);
	}

	@PIMethod
	private void setupCaretImageView(ImageView caretImageView)
	{
		// The caret gets the accessory color, in the same way as in the other plan cells.
		caretImageView.setColorFilter(getResources().getColor(R.color.accessory_color));
	}

	@PIMethod
	private void setupItemButtonView(Button buttonView)
	{
		buttonView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The action "pressed", type "button" and value "other" are constants, so the
				// delegate handles every option cell the same way.
				notifySelectionDelegate("pressed", "button", "other");
			}
		});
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
