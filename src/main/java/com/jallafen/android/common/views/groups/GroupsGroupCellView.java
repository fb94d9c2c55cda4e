/*
 * A list cell that shows one group's picture, name and description. Each constructor inflates the
 * cell layout through PowerInflater, which fills the @PIView fields and runs the @PIMethod setup
 * for the caret. setGroup then stores the group and copies its image, name and description into
 * those views, so it must only be called after construction. The picture is loaded as a square
 * whose side comes from a dimension resource.
 */
package com.jallafen.android.common.views.groups;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.Group;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widget.StateImageView;

public class GroupsGroupCellView extends LinearLayout {
    //<editor-fold desc="Private members">
    private static final String TAG = "GroupsGroupCellView";
    private Group group;
    //</editor-fold>

    //<editor-fold desc="PowerInflater">
    @PIView private StateImageView mainImageView;
    @PIView private TextView nameTextView;
    @PIView private TextView descriptionTextView;
    @PIView private ImageView caretImageView;

    @PIMethod
    private void setupCaretImageView(ImageView caretImageView) {
        // Tints the caret with the accessory colour resource; this runs once, while the layout is
        // being inflated.
        caretImageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }
    //</editor-fold>

    //<editor-fold desc="Accessors">
    public Group getGroup() {
        return group;
    }
    public void setGroup(Group group) {
        this.group = group;

        // updateImageUI reads the group field, so the assignment above has to happen first; a null
        // group throws here, before any text is set.
        updateImageUI();

        String name = group.getName();
        String description = group.getDescription();

        nameTextView.setText(name);
        descriptionTextView.setText(description);
    }
    //</editor-fold>

    //<editor-fold desc="Constructors">
    public GroupsGroupCellView(Context context) {
        super(context);
        setupUI(context);
    }

    public GroupsGroupCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public GroupsGroupCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }
    //</editor-fold>

    //<editor-fold desc="UI Setup">
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_groups_cell);
    }

    private void updateImageUI() {
        String imageUrl = group.getImageUrl();

        mainImageView.setImage(imageUrl);
        // getDimension gives pixels as a float, and the cast drops the fraction; the same value is
        // used for width and height, so the loaded image is square.
        int dimension = (int) getResources().getDimension(R.dimen.ex_item_image_width);
        mainImageView.resize(dimension, dimension).load();
    }
    //</editor-fold>
}
