/*
 * A reusable list row that inflates a layout into itself through PowerInflater, which fills the
 * annotated view fields and calls the annotated setup methods, and then renders one of several
 * item kinds: exercises, workout forms, user workouts, plans or users. Each binding method writes
 * the name, image, details and completion indicator, and all image loading goes through
 * setImageURL using the current placeholderResource. Work done off the main thread, whether on the
 * DB queue, through futures or through deferred plan fetches, posts back to the main thread. There
 * it checks that the cell still shows the same object or list position before touching the views.
 * The checkbox state and the disabled flag together pick the row background in updateBackground.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.manager.SingleDBManager;
import com.activeandroid.runtime.DBRequest;
import com.jallafen.android.common.R;
import com.jallafen.android.common.database.PlanManager;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.objects.exercise.ExerciseObject;
import com.jallafen.android.common.objects.forms.UserWorkoutExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.objects.plans.PlanObject;
import com.jallafen.android.common.objects.search.UserObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.MainThreadExecutor;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.poweradapter.setter.IPowerCursorViewSetter;
import com.lorretor.android.poweradapter.setter.IPowerViewSetter;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.ViewUtils;
import com.lorretor.android.widget.PressStateFrameLayout;
import com.lorretor.android.widget.StateImageView;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import org.jdeferred.DoneCallback;
import org.joda.time.DateTime;

/**
 * Implements both adapter setter interfaces, so a row can be bound from an ExerciseObject directly
 * or from a cursor row, which setCursor turns into an ExerciseObject first.
 */
public class GroupCell extends RelativeLayout implements IPowerViewSetter<ExerciseObject>, IPowerCursorViewSetter {

    /** The ImageView to display the cell's image */
    @PIView(id=R.id.objImageComplex)
    protected StateImageView cellImage;

    /** The TextView to display the cell's name */
    @PIView(id=R.id.objNameComplex)
    protected TextView cellName;

    /** The TextView to display the cell's details */
    @PIView(id=R.id.objDetailsComplex)
    protected TextView cellDetails;

    /**
     * Each method here that sets the star count also hides the bar, and nothing in this class
     * makes it visible again.
     */
    @PIView(id=R.id.detailRating)
    private RatingBar detailRating;

    @PIView(id=R.id.cellPlusImage)
    private ImageView cellPlusImage;

    @PIView(id = R.id.playImage)
    protected ImageView playImage;

    /**
     * Shown only outside select mode; setSelectMode swaps it with checkboxWrapper.
     */
    @PIView(id=R.id.caretImage)
    private ImageView caretImage;

    @PIView
    protected ImageView proBanner;

    // completion indicator
    @PIView(id=R.id.objCompletionIndicator)
    protected ImageView completionIndicator;

    /**
     * Made visible by the workout binding methods and hidden by hideIndicator.
     */
    @PIView(id=R.id.completionWrapper)
    protected ViewGroup completionWrapper;

    @PIView(id=R.id.checkboxWrapper)
    private ViewGroup checkboxWrapper;

    @PIView(id=R.id.objCheckComplex)
    private CheckBox checkBox;

    @PIView(id=R.id.accessoryWrapper)
    private ViewGroup accessoryWrapper;

    /**
     * Drawable used both as the loading placeholder and as the error image. setupCellImage sets it
     * to the default small image, and setUserWorkout replaces it with the clipboard image, so it
     * must be set before any load starts.
     */
    private int placeholderResource;

    /** The ExerciseObject representing this cell */
    protected ExerciseObject mExObject;
    /**
     * Workout form from the most recent setUserWorkoutForm call; its async image callbacks read
     * the form they captured rather than this field.
     */
    private UserWorkoutFormObject mWorkoutForm;
    private UserWorkoutObject mUserWorkout;
    private UserWorkoutExerciseForm mWorkoutExerciseForm;
    private DateTime mDate;
    private UserObject mUser;

    /**
     * When true, updateBackground removes the background entirely, ignoring the checked state.
     */
    private boolean isDisabled;

    private OnCheckStateChangedListener mOnCheckedChangedListener;
    /**
     * List position of the latest positional bind. Async image callbacks compare against it and
     * drop results that belong to a position this cell no longer shows.
     */
    private transient int mPosition;

    /**
     * Builds the cell from the default layout through the overridable setUI hook.
     */
    public GroupCell(Context context) {
        super(context);
        setUI(context);
    }

    /**
     * Inflates the given layout directly, so a subclass's setUI override is not used for cells
     * built this way.
     */
    public GroupCell(Context context, int layout) {
        super(context);
        setupUI(context, layout);
    }

    public GroupCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUI(context);
    }

    public GroupCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUI(context);
    }

    /**
     * Called from the superclass constructors, so an override runs before the subclass's own field
     * initialisers.
     */
    protected void setUI(Context context) {
        // Defaults to Complex style
        setupUI(context, R.layout.view_object_item_complex);
    }

    protected void setupUI(Context context, int layout) {
        // Inflation fills the @PIView fields, so no other method may be used before this returns.
        // The light background matches the unchecked, enabled state chosen by updateBackground.
        PowerInflater.inflate(this, context, layout);
        setBackgroundResource(R.drawable.cell_background_light);
    }

    public ExerciseObject getGroupCell() {
        return mExObject;
    }

    /**
     * Rejects null, stores the object, and starts the image load. It then computes the type string
     * on the shared DB queue and posts the details text back to the main thread. The rating is set
     * but stays hidden.
     */
    @Override
    public void setObject(final ExerciseObject object) {

        if(object == null) {
            throw new NullPointerException("Exercise was null");
        }

        // Stored before the DB job is queued, so the identity check in the callback compares
        // against this bind or a later one.
        mExObject = object;

        setImageURL(object.getImageURL());
        cellName.setText(object.getName().trim());

        final ExerciseObject theObject = object;
        // Run on background thread for DB
        SingleDBManager.getSharedInstance().getQueue().add(new DBRequest() {
            @Override
            public void run() {
                // getTypeString runs on the DB queue's thread, not the UI thread, so only plain
                // values cross back to the main thread.
                final String type = theObject.getTypeString();
                MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Drops the result if the cell was rebound to another exercise while the
                        // DB job was pending.
                        if (mExObject == theObject) {
                            if (cellDetails != null) {
                                cellDetails.setText(type + theObject.getDifficulty_level());
                            }
                        }
                    }
                });
            }
        });
        detailRating.setNumStars(object.getRating());
        detailRating.setVisibility(GONE);
    }

    /**
     * Binds a workout form with no position tracking. A plan workout loads the plan's small image
     * through PlanManager and falls back to the user workout's URL on failure. Without a plan
     * workout, the user workout's URL is used directly. Unlike the positional overload, its
     * callbacks apply their result unconditionally.
     */
    public void setUserWorkoutForm(final UserWorkoutFormObject userWorkoutFormObject) {
        //setup default cell image.. should not set this here.. think of a better way. Maybe just define our own defaults in styles without using this object.
        cellImage.setImage(placeholderResource);

        if (userWorkoutFormObject == null) {
            throw new NullPointerException("UserWorkoutPlan was null");
        }
        mWorkoutForm = userWorkoutFormObject;

        ViewUtils.setViewsVisible(completionWrapper, cellImage);

        // load the plan's image asynchronously, falling back to the workout's image.
        if (userWorkoutFormObject.getPlanWorkout() != null) {
            ListenableFuture<String> planObjectFuture = PlanManager.getSharedInstance().getPlanObjectSmallImageUrl(userWorkoutFormObject.getPlanWorkoutObject().getWorkout_plan_id());
            // The callback runs on MainThreadExecutor, so setImageURL touches the views on the UI
            // thread.
            Futures.addCallback(planObjectFuture, new FutureCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    GroupCell.this.setImageURL(result);
                }

                @Override
                public void onFailure(Throwable t) {
                    if (userWorkoutFormObject.getUserWorkoutObject() != null) {
                        GroupCell.this.setImageURL(userWorkoutFormObject.getUserWorkoutObject().getUrl());
                    }
                }
            }, MainThreadExecutor.getInstance());
        } else if (userWorkoutFormObject.getUserWorkoutObject() != null) {
            setImageURL(userWorkoutFormObject.getUserWorkoutObject().getUrl());
        }

        cellName.setText(userWorkoutFormObject.getName());

        // hide checkboxes, ratings and details
        ViewUtils.setViewsGone(checkBox, cellDetails, detailRating);

        // check unfinished cell item corner.
        if (userWorkoutFormObject.getPlanWorkout() != null && userWorkoutFormObject.getUserWorkoutObject() == null) {
            // A plan workout with no user workout yet is shown as pending with an exclamation
            // mark; every other case gets a checkmark.
            completionIndicator.setImageDrawable(getExclamationDrawable());
        } else {
            completionIndicator.setImageDrawable(getCheckmarkDrawable());
        }
    }

    /**
     * Positional variant for list adapters. It records mPosition first, so callbacks from earlier
     * binds already see the new position. It also null-checks optional views, because the inflated
     * layout may not contain them.
     */
    public void setUserWorkoutForm(final UserWorkoutFormObject userWorkoutFormObject, final int listViewPosition) {
        mPosition = listViewPosition;
        if (cellImage != null) {
            //setup default cell image.. should not set this here.. think of a better way. Maybe just define our own defaults in styles without using this object.
            cellImage.setImage(placeholderResource);
        }

        if (userWorkoutFormObject == null) {
            throw new NullPointerException("UserWorkoutPlan was null");
        }
        mWorkoutForm = userWorkoutFormObject;

        ViewUtils.setViewsVisible(completionWrapper, cellImage);

        // load the plan's image asynchronously; only apply it if this cell still shows the same position.
        if (userWorkoutFormObject.getPlanWorkout() != null) {
            ListenableFuture<PlanManager.StringAndInt> planObjectFuture = PlanManager.getSharedInstance().getPlanObjectSmallImageUrl(userWorkoutFormObject.getPlanWorkoutObject().getWorkout_plan_id(), listViewPosition);
            Futures.addCallback(planObjectFuture, new FutureCallback<PlanManager.StringAndInt>() {
                @Override
                public void onSuccess(PlanManager.StringAndInt result) {
                    // Compares the int carried back in the result with the current position. For
                    // example, if the result carries 3 but the cell has since been rebound to 7,
                    // nothing is applied.
                    if (result.integer == mPosition) {
                        GroupCell.this.setImageURL(result.string);
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    // The fallback is applied only if this cell still shows the same position.
                    if (listViewPosition == mPosition && userWorkoutFormObject.getUserWorkoutObject() != null) {
                        GroupCell.this.setImageURL(userWorkoutFormObject.getUserWorkoutObject().getUrl());
                    }
                }
            }, MainThreadExecutor.getInstance());
        } else if (userWorkoutFormObject != null && userWorkoutFormObject.getUserWorkoutObject() != null) {
            setImageURL(userWorkoutFormObject.getUserWorkoutObject().getUrl());
        }

        cellName.setText(userWorkoutFormObject.getName());

        // hide checkboxes, ratings and details
        ViewUtils.setViewsGone(checkBox, cellDetails, detailRating);

        // check unfinished cell item corner.
        if (completionIndicator != null) {
            if (userWorkoutFormObject.getPlanWorkout() != null && userWorkoutFormObject.getUserWorkoutObject() == null) {
                completionIndicator.setImageDrawable(getExclamationDrawable());
            } else {
                completionIndicator.setImageDrawable(getCheckmarkDrawable());
            }
        }
    }

    /**
     * Binds a user workout with the clipboard placeholder. The name is cleared first, so a null
     * workout leaves only the placeholder and an empty name. The completion icon comes from
     * isScheduled, not from the workout data.
     */
    public void setUserWorkout(final UserWorkoutObject userWorkout, final int listViewPosition, boolean isScheduled) {
        setPlaceholderResource(R.drawable.placeholder_clipboard);
        mPosition = listViewPosition;

        if (cellImage != null) {
            // Setup default cell image.. should not set this here.. think of a better way.
            // Maybe just define our own defaults in styles without using this object.
            cellImage.setImage(placeholderResource);
        }

        if (cellName != null)
            cellName.setText("");
        mUserWorkout = userWorkout;

        if (mUserWorkout != null) {
            ViewUtils.setViewsVisible(completionWrapper, cellImage);

            // A plan id above zero marks a plan-based workout and takes its image from the plan.
            // Zero or a negative id uses the workout's own image URL.
            if (mUserWorkout.getWorkout_plan_id() > 0) {
                // The cached plan is used synchronously. Otherwise it is fetched, and the result
                // is applied only if this cell still shows the same position.
                Plan plan = Plan.cachedPlan(mUserWorkout.getWorkout_plan_id());
                // A cached plan is applied synchronously, with no position check needed. A cache
                // miss triggers a fetch with the PriorityCache policy.
                if (plan != null) {
                    setImageURL(plan.getSmallPlanImage());
                } else {
                    Plan.show(mUserWorkout.getWorkout_plan_id(), null, Api.HTTPCachePolicy.PriorityCache)
                        .done(new DoneCallback() {
                        @Override
                        public void onDone(Object arg) {
                            // The deferred hands back an Api.ApiResponse whose result is cast to
                            // Plan; only the done path is handled.
                            Api.ApiResponse apiResponse = (Api.ApiResponse)arg;
                            Plan plan = (Plan)apiResponse.getResult();
                            // Compares the position captured at bind time with the current one, so
                            // a row rebound during the fetch keeps its own image.
                            if (listViewPosition == mPosition) {
                                setImageURL(plan.getSmallPlanImage());
                            }
                        }
                    });
                }
            }
            else {
                setImageURL(mUserWorkout.getUrl());
            }

            if (cellName != null) {
                cellName.setText(mUserWorkout.getName());

                if (mUserWorkout.getWorkout_plan_id() > 0) {
                    // Plan-based rows get a name height of 63dp, converted to pixels by
                    // DeviceInfo.dip. The params are written and a layout is requested only when
                    // the height actually changes.
                    RelativeLayout.LayoutParams params = (LayoutParams)cellName.getLayoutParams();
                    int newHeight = DeviceInfo.dip(63, getContext());
                    if (params.height != newHeight) {
                        params.height = newHeight;
                        cellName.setLayoutParams(params);
                        cellName.requestLayout();
                    } // else already set this value.
                }
            }

            // Hide checkboxes, ratings and details
            ViewUtils.setViewsGone(checkBox, cellDetails, detailRating);

            // Check unfinished cell item corner.
            if (completionIndicator != null) {

                // Set the Completion Indicator Based on whether the item is scheduled or not
                if (isScheduled) {
                    // Scheduled workouts show the exclamation icon; unscheduled ones show the
                    // checkmark.
                    completionIndicator.setImageDrawable(getExclamationDrawable());
                } else {
                    completionIndicator.setImageDrawable(getCheckmarkDrawable());
                }
            }
        }
    }

    public void setUserWorkoutExerciseForm(final Exercise exercise, final UserWorkoutExerciseForm userWorkoutExerciseForm, final boolean addCompletionIndicator) {
    }

    public void setUserWorkoutExerciseForm(final UserWorkoutExerciseForm userWorkoutExerciseForm, final boolean addCompletionIndicator) {
    }

    /**
     * Hides the checkbox, loads the plan's small image and builds the details line. For example, a
     * length of 30, three entries in getDays and a level of Beginner give "30 Days / 3 x Week /
     * Beginner". The pro banner, when the layout has one, shows the pro or free image depending on
     * isPremium.
     */
    public void setPlanObject(final PlanObject planObject) {

        if(planObject == null) {
            throw new NullPointerException("Plan was null");
        }

        ViewUtils.setViewVisibilityWithCondition(false, checkBox);

        setImageURL(planObject.getSmall_plan_image());
        cellName.setText(planObject.getName().trim());
        cellDetails.setText(planObject.getRecommended_length() + " Days / " + planObject.getDays().size() + " x Week / " + planObject.getDifficulty_level());
        detailRating.setNumStars(planObject.getRating());
        detailRating.setVisibility(GONE);

        if (proBanner != null) {
            if (planObject.isPremium()) {
                proBanner.setImageResource(R.drawable.plan_banner_pro);
            }
            else {
                proBanner.setImageResource(R.drawable.plan_banner_free);
            }
        }
    }

    /**
     * Detail variant that leaves the image and checkbox untouched and takes the weekly count from
     * recommended_days_per_week. For example, 30, 4 and Intermediate give "30 Days / 4 Days per
     * week / Intermediate".
     */
    public void setDetailPlanObject(PlanObject planObject) {
        if(planObject == null) {
            throw new NullPointerException("Plan was null");
        }
        cellName.setText(planObject.getName().trim());
        cellDetails.setText(planObject.getRecommended_length() + " Days / " + planObject.getRecommended_days_per_week() + " Days per week / " + planObject.getDifficulty_level());
        detailRating.setNumStars(planObject.getRating());
        detailRating.setVisibility(GONE);
    }

    /**
     * Same layout of text for the Plan model, but with no null guard; the per-week figure is the
     * size of getDays.
     */
    public void setDetailPlanObject(Plan plan) {
        cellName.setText(plan.getName().trim());
        cellDetails.setText(plan.getRecommendedLength() + " Days / " + plan.getDays().size() + " Days per week / " + plan.getDifficultyLevel());
        detailRating.setNumStars(plan.getRating());
        detailRating.setVisibility(GONE);
    }

    /**
     * Unlike setObject, it stores the object but computes the type string synchronously on the
     * calling thread and loads no image.
     */
    public void setDetailExerciseObject(ExerciseObject object) {

        if(object == null) {
            throw new NullPointerException("Exercise was null");
        }

        mExObject = object;

        cellName.setText(object.getName().trim());
        String type = object.getTypeString();
        cellDetails.setText(type + object.getDifficulty_level());
        detailRating.setNumStars(object.getRating());
        detailRating.setVisibility(GONE);
    }

    /**
     * Variant for the Exercise model; it does not update mExObject, so getExObject keeps returning
     * the previous value.
     */
    public void setDetailExerciseObject(Exercise object) {

        if(object == null) {
            throw new NullPointerException("Exercise was null");
        }

        cellName.setText(object.getName().trim());
        String type = object.getTypeString();
        cellDetails.setText(type + object.getDifficultyLevel());
        detailRating.setNumStars(object.getRating());
        detailRating.setVisibility(GONE);
    }

    /**
     * Does nothing when the layout has no image view. The dimension resources are truncated to int
     * pixels, and the current placeholderResource serves as both placeholder and error image.
     */
    public void setImageURL(String imageURL) {
        if(cellImage != null) {
            cellImage.resize(
                    (int) this.getResources().getDimension(R.dimen.ex_item_image_width),
                    (int) this.getResources().getDimension(R.dimen.ex_item_image_height)
            ).setPlaceHolder(placeholderResource).setError(placeholderResource)
             .setImage(imageURL)
             .load();
        }
    }

    public void setText(String text) {
        this.cellName.setText(text);
    }

    public String getText() {
        return cellName.getText().toString();
    }

    /**
     * Exactly one of the caret and the checkbox wrapper is visible, depending on whether select
     * mode is on.
     */
    public void setSelectMode(boolean isSelecting) {

        ViewUtils.setViewVisibilityWithCondition(!isSelecting, caretImage);
        ViewUtils.setViewVisibilityWithCondition(isSelecting, checkboxWrapper);
    }

    public void hideIndicator() {
        ViewUtils.setViewsGone(completionWrapper);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    /**
     * Goes through updateBackground so a checked row gets the medium background, unless the cell
     * is disabled.
     */
    public void setChecked(boolean isChecked) {
        checkBox.setChecked(isChecked);
        updateBackground();
    }

    public UserWorkoutObject getUserWorkout() {
        return mUserWorkout;
    }

    public UserWorkoutExerciseForm getUserWorkoutExerciseForm() {
        return mWorkoutExerciseForm;
    }

    public ExerciseObject getExObject() {
        return mExObject;
    }

    public void setDate(DateTime date) {
        mDate = date;
    }

    public DateTime getDate() {
        return mDate;
    }

    public void hideCellDetails() {
        ViewUtils.setViewsGone(cellDetails);
    }

    /**
     * Loads the user's image at the tagged-user size with placeholderResource as the error image
     * only, then shows the slug as the name. A null userObject throws.
     */
    public void setUserObject(UserObject userObject) {

        mUser = userObject;

        cellImage.setImage(userObject.getImage()).resize(
                    (int) this.getResources().getDimension(R.dimen.tagged_user_width),
                    (int) this.getResources().getDimension(R.dimen.tagged_user_height)
            ).setError(placeholderResource)
             .load();
        cellName.setText(userObject.getSlug());
    }

    @PIMethod
    private void onClickCheckContainer(PressStateFrameLayout viewContainer) {
        // Toggles the checkbox only. The background is updated by setChecked and
        // setPressStateDisabled, not here.
        checkBox.setChecked(!checkBox.isChecked());
    }

    public void setOnCheckedChangeListener(OnCheckStateChangedListener mOnCheckedChangedListener) {
        this.mOnCheckedChangedListener = mOnCheckedChangedListener;
    }

    /**
     * Forwards every checkbox change to the registered listener, if any, together with this cell
     * so the listener can read its bound data.
     */
    @PIMethod(id = R.id.objCheckComplex)
    private void onCheckedChangedCheckBox(CheckBox checkBox, boolean isChecked) {

        if(mOnCheckedChangedListener != null) {
            mOnCheckedChangedListener.onCheckStateChanged(this, isChecked);
        }
    }

    /**
     * Sets the default placeholder and the image view's background colour.
     */
    @PIMethod(id = R.id.objImageComplex)
    protected void setupCellImage(StateImageView cellImage) {
        placeholderResource = R.drawable.default_image_sm;
        cellImage.setBackgroundResource(R.color.cell_normal_medium_background_color);
    }

    @PIMethod(id = R.id.playImage)
    protected void setupPlayImage(ImageView playImage) {
    }

    @PIMethod
    private void setupCellPlusImage(ImageView plusImage) {
        // Tints the plus image with the accessory colour.
        plusImage.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @PIMethod
    private void setupCaretImage(ImageView caretImage) {
        // Tints the caret with the same accessory colour as the plus image.
        caretImage.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    /**
     * Tints the stars only when the progress drawable is a LayerDrawable with both a background
     * and a progress layer. SRC_ATOP keeps each layer's shape but replaces its colour: the off
     * colour on the background layer and the on colour on the progress layer.
     */
    @PIMethod
    private void setupDetailRating(RatingBar ratingBar) {

        if(ratingBar.getProgressDrawable() != null && ratingBar.getProgressDrawable() instanceof LayerDrawable) {

            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
            Drawable backgroundDrawable = stars.findDrawableByLayerId(android.R.id.background);
            Drawable progressDrawable = stars.findDrawableByLayerId(android.R.id.progress);

            if(backgroundDrawable != null && progressDrawable != null) {
                int onColor = getResources().getColor(R.color.star_rating_on_color);
                int offColor = getResources().getColor(R.color.star_rating_off_color);

                backgroundDrawable.setColorFilter(offColor, PorterDuff.Mode.SRC_ATOP);
                progressDrawable.setColorFilter(onColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * Stores the form for getUserWorkoutExerciseForm without changing any view.
     */
    public void setUserWorkoutExerciseFormOnly(UserWorkoutExerciseForm workoutEx) {
        mWorkoutExerciseForm = workoutEx;
    }

    /**
     * Receives checkbox changes with the cell that raised them.
     */
    public interface OnCheckStateChangedListener {
        void onCheckStateChanged(GroupCell groupCell, boolean isChecked);
    }

    /**
     * Builds a fresh ExerciseObject from the cursor's current row, so setObject's null check never
     * fires on this path.
     */
    @Override
    public void setCursor(Cursor objectsCursor) {
        ExerciseObject object = new ExerciseObject();
        object.loadFromCursor(objectsCursor);
        setObject(object);
    }

    /**
     * Requires the layout to contain the accessory wrapper.
     */
    public void setAccessoryVisible(boolean isVisible) {
        if (isVisible) {
            accessoryWrapper.setVisibility(VISIBLE);
        } else {
            accessoryWrapper.setVisibility(GONE);
        }
    }

    public void setPressStateDisabled(boolean isDisabled) {
        this.isDisabled = isDisabled;
        updateBackground();
    }

    /**
     * Priority: disabled removes the background (resource 0), then checked uses the medium
     * background, and otherwise the light one is used.
     */
    private void updateBackground() {
        if (isDisabled) {
            setBackgroundResource(0);
        } else if (checkBox != null && checkBox.isChecked()) {
            setBackgroundResource(R.drawable.cell_background_medium);
        } else {
            setBackgroundResource(R.drawable.cell_background_light);
        }
    }

    /**
     * Affects only loads started after this call; an image already loading keeps its old
     * placeholder.
     */
    public void setPlaceholderResource(int placeholderResource) {
        this.placeholderResource = placeholderResource;
    }

    /**
     * Requires the layout to contain the play image; the Boolean is unboxed for the test.
     */
    public void setPlayImageVisible(Boolean bool) {
        if (bool) {
            playImage.setVisibility(VISIBLE);
        } else {
            playImage.setVisibility(GONE);
        }
    }

    /**
     * Loads the exclamation mask and tints it with SRC_ATOP, so the shape stays and only the
     * colour changes.
     */
    private Drawable getExclamationDrawable() {
        Drawable drawable = getResources().getDrawable(R.drawable.completion_exclamation_mask);
        drawable.setColorFilter(getResources().getColor(R.color.exclamation_color), PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    /**
     * Same tinting as the exclamation icon, using the checkmark mask and colour.
     */
    private Drawable getCheckmarkDrawable() {
        Drawable drawable = getResources().getDrawable(R.drawable.completion_checkmark_mask);
        drawable.setColorFilter(getResources().getColor(R.color.checkmark_color), PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }
}
