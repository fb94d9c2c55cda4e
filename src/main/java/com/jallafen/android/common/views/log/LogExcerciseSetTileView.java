/*
 * Base for exercise-set tiles. It keeps the set form taken from the data map and draws an
 * edit-mode overlay over the tile. When "editing" is true the overlay is shown. "selected" then
 * chooses between a clear overlay with a red minus icon and a tinted overlay with an "Add <title>"
 * prompt and a plus icon. Tapping the overlay passes the "select" map's action, type and value to
 * the selection delegate. Subclasses call super.setData first and then work on setForm.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;

import java.util.Map;

public abstract class LogExcerciseSetTileView extends ItemView {

    private static final String TAG = LogExcerciseSetTileView.class.getSimpleName();

    @PIView
    private View overlayView;

    @PIView
    private ImageView toggleIconView;

    @PIView
    private TextView promptView;

    /**
     * Set again on every setData to the object from the data map. Subclasses read and write its
     * time and weight through this field.
     */
    protected UserWorkoutBlockExerciseSetForm setForm;

    public LogExcerciseSetTileView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    // View Setup -------------------------------------------------------------------------------------------

    @PIMethod
    private void setupOverlayView(View overlayView) {
        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The data map must hold a "select" map. If it is missing, the get calls that
                // follow throw a NullPointerException.
                Map<String,String> select = (Map<String,String>) data.get("select");
                String action = select.get("action");
                String type = select.get("type");
                String value = select.get("value");

                getSelectionDelegate().selected(action, type, value);
            }
        });
    }

    // Update UI --------------------------------------------------------------------------------------------

    @Override
    public void setData(Map data) {
        super.setData(data);

        setForm = (UserWorkoutBlockExerciseSetForm) data.get("setForm");

        updateUi();
    }

    private void updateUi() {
        // Hidden first so that a reused tile that was in edit mode loses its overlay when
        // "editing" is false.
        overlayView.setVisibility(View.GONE);
        // "editing", and "selected" while editing, must be present, because a missing key fails
        // when the Boolean is unboxed.
        if ((Boolean) data.get("editing")) {
            overlayView.setVisibility(View.VISIBLE);
            if ((Boolean) data.get("selected")) {
                overlayView.setBackgroundColor(Color.TRANSPARENT);
                promptView.setText("");
                toggleIconView.setImageResource(R.drawable.icon_minus_filled);
                toggleIconView.setColorFilter(getResources().getColor(R.color.delete_color));
            }
            else {
                overlayView.setBackgroundColor(getResources().getColor(R.color.cell_normal_light_background_color));
                // For example, a "title" of Weight gives the prompt "Add Weight".
                promptView.setText("Add " + data.get("title"));
                toggleIconView.setImageResource(R.drawable.icon_plus_filled);
                toggleIconView.setColorFilter(getResources().getColor(R.color.add_color));
            }
        }
    }
}
