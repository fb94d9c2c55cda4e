/*
 * Displays a single group row whose label comes from the "text" entry of its data map. A tap on
 * the item button reads the "tap" entry and sends its action, type and value strings to the
 * selection delegate. The caret image is tinted with the accessory colour when it is set up.
 */
package com.jallafen.android.common.views.exercises;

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

@SuppressWarnings("rawtypes")
public class ExerciseHomeGroupCellView extends ItemView {
	private static final String TAG = ExerciseHomeGroupCellView.class.getSimpleName();

	@PIView
	private TextView nameLabelView;

	public ExerciseHomeGroupCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
		super(context, selectionDelegate);
	}

	@Override
	protected void setupUI(Context context) {
		PowerInflater.inflate(this, context, R.layout.view_exercise_home_group_cell);
	}

	@PIMethod
	private void setupNameLabelView(TextView nameLabelView) {
		
	}

	@PIMethod
	private void setupCaretImageView(ImageView imageView) {
		imageView.setColorFilter(getResources().getColor(R.color.accessory_color));
	}
	
	@PIMethod
	private void setupItemButtonView(Button buttonView) {
		buttonView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If there is no data map or no "tap" entry, the click is ignored and the delegate
				// is not called.
				if (data != null) {
					Map tap = (Map) data.get("tap");
					if (tap != null) {
						final String action = (String) tap.get("action");
						final String type = (String) tap.get("type");
						final String value = (String) tap.get("value");
						notifySelectionDelegate(action, type, value);
					}
				}
			}
		});
	}
	
	@Override
	public void setData(@SuppressWarnings("rawtypes") Map data) {
		super.setData(data);
		updateUi();
	}
	
	private void updateUi() {
		// The "text" entry is cast to String and shown as the label.
		nameLabelView.setText((String) data.get("text"));
	}

}
