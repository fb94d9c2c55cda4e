/*
 * Shows one plan as a list cell. setupUI inflates the layout, and PowerInflater fills the @PIView
 * fields and passes views to the @PIMethod setup hooks. setData then stores the Plan and writes
 * its name, summary line, star count, banner and image. The stored plan is shared with the item
 * button's click handler, which reports the plan id to the selection delegate.
 */
package com.jallafen.android.common.views.plans;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widget.StateImageView;

import java.util.Map;

public class PlansPlanCellView extends ItemView {

    private static final String TAG = "PlansPlanCellView";

    @PIView private ImageView bannerImageView;
    @PIView private StateImageView mainImageView;
    @PIView private TextView nameTextView;
    @PIView private TextView descriptionTextView;
    @PIView private RatingBar ratingBarView;

    /**
     * Set by setData and read by updateUi and the click listener. It is null until setData runs,
     * so neither may run before it.
     */
    private Plan plan;

    public PlansPlanCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_plans_plan_cell);
    }

    @PIMethod
    private void setupRatingBarView(RatingBar ratingBar) {
        // Tints only when the progress drawable is a LayerDrawable holding both a background and a
        // progress layer; any other drawable is left as is. SRC_ATOP paints the color over each
        // layer's own pixels only, so every star keeps its shape.
        if (ratingBar.getProgressDrawable() != null && ratingBar.getProgressDrawable() instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) ratingBar.getProgressDrawable();
            Drawable backgroundDrawable = layerDrawable.findDrawableByLayerId(android.R.id.background);
            Drawable progressDrawable = layerDrawable.findDrawableByLayerId(android.R.id.progress);

            if (backgroundDrawable != null && progressDrawable != null) {
                int orange = getResources().getColor(R.color.star_rating_on_color);
                int grey = getResources().getColor(R.color.star_rating_off_color);

                backgroundDrawable.setColorFilter(grey, PorterDuff.Mode.SRC_ATOP);
                progressDrawable.setColorFilter(orange, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    @PIMethod
    private void setupCaretImageView(ImageView imageView) {
        imageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @PIMethod
    private void setupItemButtonView(Button button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plan is read at click time, so the id sent belongs to the latest setData
                // call. It is turned into a String by concatenation.
                notifySelectionDelegate("view", "plan", plan.getPlanId() + "");
            }
        });
    }

    public Plan getPlan() {
        return plan;
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        // The map must carry a Plan under the key "plan". A missing entry leaves plan null, and
        // updateUi then fails on its first access.
        plan = (Plan) data.get("plan");
        updateUi();
    }

    private void updateUi() {
        // A recommended length of 30, three entries in getDays() and a difficulty of Beginner give
        // "30 Days / 3 x Week / Beginner".
        String description = plan.getRecommendedLength() + " Days / " +
                plan.getDays().size() + " x Week / " +
                plan.getDifficultyLevel();

        nameTextView.setText(plan.getName().trim());
        descriptionTextView.setText(description);
        // The star count is set from the rating, but the bar is then hidden, so it has no visible
        // effect here.
        ratingBarView.setNumStars(plan.getRating());
        ratingBarView.setVisibility(GONE);

        updateImageUI();

        // The null check lets this run when the inflated layout has no banner view. The picked
        // banner image is set, but the view is then hidden.
        if (bannerImageView != null) {
            if (plan.getIsPremium()){
                bannerImageView.setImageResource(R.drawable.plan_banner_pro);
            } else {
                bannerImageView.setImageResource(R.drawable.plan_banner_free);
            }
            bannerImageView.setVisibility(GONE);
        }
    }

    private void updateImageUI() {
        String fullUrl = plan.getSmallPlanImage();
        // The image is resized to a square whose side is the item image width dimension, truncated
        // to whole pixels.
        int size = (int)getResources().getDimension(R.dimen.ex_item_image_width);
        mainImageView.resize(size, size)
                .setImage(fullUrl)
                .load();
    }
}
