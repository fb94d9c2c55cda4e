/*
 * Shows the detail screen for one exercise, fetched by numeric id or, when no id is given, by
 * slug. When the view is created, loadData runs the request and switches between loading, error
 * and content panels. On success showContent rebuilds the list's header views (video, thumbnail or
 * default image, then a summary cell, then a grid of muscle groups) above an expandable details
 * adapter. loadFavorite then resolves favorite state, and every options-menu rebuild reads
 * mExercise, mFavoriteObject and isFavoriting to decide which items appear. The first successful
 * load also connects the app-indexing client and starts a view action for the exercise, and
 * onDestroy disconnects that client.
 */
package com.jallafen.android.common.fragments.exercises;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.manager.SingleDBManager;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.adapters.exercise.ExerciseDetailsAdapter;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.objects.FavoriteObject;
import com.jallafen.android.common.requests.UserRequest;
import com.jallafen.android.common.responses.RequestReceiver;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.GroupCell;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.menuitem.PowerMenu;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.widget.StateImageView;
import com.lorretor.android.widgets.TypefacedTextView;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public class ExerciseFragment extends AppFragment {

    private static final String TAG = "ExerciseFragment";

    /**
     * Id of the exercise to show; when present it wins over exerciseSlug in loadData.
     */
    @PIArg
    private Long exerciseId;

    /**
     * Fallback key used only when exerciseId is null; if both are null, loadData does nothing.
     */
    @PIArg
    private String exerciseSlug;

    @PIView
    private View contentPanelView;

    @PIView
    private View errorPanelView;

    @PIView
    private TextView errorTextView;

    @PIView
    private View loadingPanelView;

    @PIView
    private ExpandableListView listView;

    /**
     * Header views currently attached to listView, kept so showContent can remove them before
     * adding a fresh set.
     */
    private List<View> headerViews = new ArrayList<>();

    /**
     * Filled by getDetailGroup and then read by findLongestLength, which measures with screenWidth
     * and metrics.heightPixels, so getDetailGroup must set them before it calls the measurer.
     */
    private DisplayMetrics metrics = new DisplayMetrics();
    private int screenWidth;

    private Exercise mExercise;

    private FavoriteObject mFavoriteObject;
    /**
     * True while a favorite request is in flight; the star item is left out of the menu until it
     * clears.
     */
    private boolean isFavoriting = false;

    private boolean isFullScreen = false;

    /**
     * Guards loadData against starting a second request while one is pending; reset in the always
     * callback.
     */
    private boolean isLoadingData;

    /**
     * Created only when the exercise has a video embed URL, so it stays null for thumbnail or
     * default-image headers.
     */
    private WebView webView;

    private GoogleApiClient mClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setLoadArgs is called before super.onCreate, so the flag is already set while the base
        // class creates the fragment.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        mTitle = getString(R.string.exercise_detail);
        mLayout = R.layout.fragment_exercise;
        // Built here but connected only after the first successful load in loadData.
        mClient = new GoogleApiClient.Builder(getContext()).addApi(AppIndex.API).build();
    }

    @Override
    protected void onCreateFragment() {
        // nothing to do here
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The client is connected only once an exercise has loaded, so disconnect is tied to the
        // same mExercise != null condition.
        if(mExercise != null) {
            mClient.disconnect();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // WebView.onPause is reached through reflection with every exception swallowed; when no
        // video was shown webView is null, invoke on a null receiver throws, and the catch ignores
        // it.
        try {
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause", (Class[]) null)
                    .invoke(webView, (Object[]) null);
        } catch(Exception e) {
            // no op
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackCaret();
        getMainActivity().hideBottomBar();

        // track screen view
        DataLayer dataLayer = TagManager.getInstance(getContext()).getDataLayer();
        // Pushes a screenView event into the Tag Manager data layer on each resume, not just the
        // first.
        dataLayer.pushEvent("screenView", DataLayer.mapOf(
                "screenName", "ExerciseFragment"
        ));

    }

    @Override
    public void actionBarForFragment(boolean isOpen) {
        super.actionBarForFragment(isOpen);

        // When called with isOpen false the back caret is shown again after the base class has
        // run.
        if(!isOpen) {
            showBackCaret();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadData();
    }

    @Override
    public boolean onBackPressed() {
        // In full-screen mode back is consumed: the flag is cleared and the activity is forced to
        // portrait instead of leaving the fragment.
        if(isFullScreen) {
            isFullScreen = false;
            getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return true;
        }
        else {
            return super.onBackPressed();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // only do this if the drawer isn't open
        if(mExercise != null && ! getMainActivity().isDrawerOpen()) {
            // The star is hidden while the screen shows its load state, before loadFavorite has
            // set mFavoriteObject, and during a favorite request.
            if(! isShowingLoad() && mFavoriteObject != null && ! isFavoriting) {
                // A non-null uid marks a favorite that exists on the server; that choice sets the
                // star tint to the on color, otherwise to the foreground color.
                boolean favExists = mFavoriteObject.getUid() != null;

                Drawable icon = getResources().getDrawable(R.drawable.favorite_mask);

                if(favExists) {
                    icon.setColorFilter(
                            getResources().getColor(R.color.star_rating_on_color),
                            PorterDuff.Mode.SRC_ATOP
                    );
                }
                else {
                    icon.setColorFilter(
                            getResources().getColor(R.color.main_foreground_color),
                            PorterDuff.Mode.SRC_ATOP
                    );
                }

                menu
                        .add(
                                Menu.NONE,
                                R.id.favoriteStar,
                                0,
                                mFavoriteObject.exists() ? getString(R.string.favorite) : getString(R.string.unfavorite)
                        )
                        .setIcon(icon)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }

            menu
                    .add(
                            Menu.NONE,
                            R.id.history,
                            0,
                            getString(R.string.history)
                    )
                    .setIcon(R.drawable.ic_history)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            // Links this menu's items to this fragment's @PIMenuMethod handlers.
            PowerMenu.setOnMenuItemClicks(this, getMainActivity(), menu);
        }
    }

    @PIMenuMethod
    private void onMenuItemClickFavoriteStar() {
        if(mFavoriteObject != null && canPerformActionWithLoggedIn()) {
            // Captured before the request, because success handling depends on whether this tap
            // removed or created the favorite.
            final boolean favExists = mFavoriteObject.getUid() != null;

            isFavoriting = true;
            setShowLoad(true);

            UserRequest.favoriteStarTapped(
                    mFavoriteObject,
                    new RequestReceiver<FavoriteObject, String>() {
                        @Override
                        public void onObjectReceived(FavoriteObject object) {
                            if(favExists) {
                                // The favorite was removed, so a fresh FavoriteObject without a
                                // uid replaces it and the star shows as off on the next menu
                                // build.
                                mFavoriteObject = new FavoriteObject(
                                        mExercise.getExerciseId(),
                                        FavoriteObject.FavoriteType.EXERCISE
                                );
                            }
                            else {
                                // A new favorite was created; the returned object, with its uid,
                                // becomes the current state.
                                mFavoriteObject = object;
                            }

                            isFavoriting = false;
                            setShowLoad(false);
                            refreshOptionsMenu();
                        }

                        @Override
                        public void onErrorReceived(String error) {
                            // On error the flags are reset so the star can return, and the message
                            // is shown as a toast.
                            isFavoriting = false;
                            setShowLoad(false);

                            Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                        }
                    }
            );
        }
    }

    @PIMenuMethod
    private void onMenuItemClickHistory() {
        Bundle bundle = new Bundle();
        // The id is passed as a String, built by concatenation, under the key "ExerciseID".
        bundle.putString("ExerciseID", "" +mExercise.getExerciseId());

        replaceFragment(ExerciseHistoryFragment.class, bundle, true, getString(R.string.tag_exercise_history));
    }

    private void loadData() {
        // Exits when a load is already running or when neither exerciseId nor exerciseSlug is set.
        if(isLoadingData || (exerciseId == null ? exerciseSlug == null : false)) {
            return;
        }

        isLoadingData = true;

        // The loading panel is shown only for the first load; a later reload keeps the current
        // content visible until the new result arrives.
        if(mExercise == null) {
            showLoading();
        }

        // Id is preferred over slug, and the request may be answered from cache first under the
        // PriorityCache policy.
        Exercise.show(exerciseId != null ? exerciseId : exerciseSlug, null, Api.HTTPCachePolicy.PriorityCache)
                .done(new DoneCallback() {
                    public void onDone(Object result) {

                        Api.ApiResponse response = (Api.ApiResponse) result;
                        Exercise exercise = (Exercise) response.getResult();

                        // Only on the first result, while mExercise is still null, is the indexing
                        // client connected and the action started, so reloads do not start it
                        // again.
                        if(mExercise == null) {
                            mClient.connect();
                            AppIndex.AppIndexApi.start(mClient, getAction(exercise));
                        }

                        mExercise = exercise;
                        showContent();
                        // loadFavorite runs after mExercise is set, because it looks the favorite
                        // up by the exercise id.
                        loadFavorite();
                    }
                })
                .always(new AlwaysCallback() {
                    public void onAlways(Promise.State state, Object resolved, Object rejected) {
                        // Runs on success and failure alike, so a failed request does not block
                        // later calls to loadData.
                        isLoadingData = false;
                    }
                })
                .fail(new FailCallback() {
                    public void onFail(Object rejection) {
                        showError(getString(R.string.exercise_loading_failure));
                    }
                });
    }

    private void showLoading() {
        // Each panel method checks contentPanelView first, so results that arrive while no view is
        // bound change nothing.
        if(contentPanelView != null) {
            loadingPanelView.setVisibility(View.VISIBLE);
            errorPanelView.setVisibility(View.GONE);
            contentPanelView.setVisibility(View.GONE);
        }
    }

    private void showError(String error) {
        if(contentPanelView != null) {
            errorTextView.setText(error);

            loadingPanelView.setVisibility(View.GONE);
            errorPanelView.setVisibility(View.VISIBLE);
            contentPanelView.setVisibility(View.GONE);
        }
    }

    private void showContent() {
        if(contentPanelView != null) {
            // must remove all first if content is shown
            for(View view : headerViews) {
                listView.removeHeaderView(view);
            }

            headerViews = new ArrayList<>();
            listView.setBackgroundResource(android.R.color.white);

            // Headers are added in a fixed order: media graphic, then summary cell, then
            // muscle-group grid.
            FrameLayout graphicGroup = getGraphicGroup();
            headerViews.add(graphicGroup);
            listView.addHeaderView(graphicGroup);

            GroupCell groupCell = new GroupCell(listView.getContext(), R.layout.view_detail_cell);
            groupCell.setDetailExerciseObject(mExercise);
            groupCell.setPressStateDisabled(true);
            groupCell.setClickable(true);
            listView.setGroupIndicator(null);
            headerViews.add(groupCell);
            listView.addHeaderView(groupCell);

            LinearLayout detailGroup = getDetailGroup();
            headerViews.add(detailGroup);
            listView.addHeaderView(detailGroup);

            listView.setAdapter(new ExerciseDetailsAdapter(mExercise));

            try {
                // Opens the first group; any Throwable is printed and ignored so the panels below
                // still switch to content.
                listView.expandGroup(0);
            } catch (Throwable t) {
                t.printStackTrace();
            }

            loadingPanelView.setVisibility(View.GONE);
            errorPanelView.setVisibility(View.GONE);
            contentPanelView.setVisibility(View.VISIBLE);

            // Share text is the exercise name and link separated by a newline.
            mShareText = mExercise.getName() + "\n" + mExercise.getLink();

            setShowShare(true);
            refreshOptionsMenu();
        }
    }

    private void loadFavorite() {
        // if fav is null, try loading
        if(mFavoriteObject == null && mExercise != null) {
            mFavoriteObject = SingleDBManager.getSharedInstance()
                    .getObjectByColumnValue(
                            FavoriteObject.class,
                            "favoriteable_id",
                            mExercise.getExerciseId()
                    );
        }
        // if fav is still null, define it
        if(mFavoriteObject == null && mExercise != null) {
            // With no stored favorite, an unsaved object is made so the star can still be shown,
            // as off because it has no uid.
            mFavoriteObject = new FavoriteObject(
                    mExercise.getExerciseId(),
                    FavoriteObject.FavoriteType.EXERCISE
            );
        }

        refreshOptionsMenu();
    }

    private LinearLayout getDetailGroup() {
        LinearLayout detailGroup = new LinearLayout(getActivity());
        detailGroup.setOrientation(LinearLayout.VERTICAL);
        detailGroup.setClickable(true);

        // Padding is 5 dip, converted to pixels for this activity.
        int pad = DeviceInfo.dip(5, getActivity());
        detailGroup.setPadding(pad, pad, pad, pad);

        List<String> objects = mExercise.getMuscleGroups();

        MainActivity activity = getMainActivity();

        if(activity != null){
            Display display = activity.getWindowManager().getDefaultDisplay();

            display.getMetrics(metrics);
            screenWidth = metrics.widthPixels;

            // Returns the widest measured label plus 10 px, so it is never zero and the division
            // below is safe.
            int longestLength = findLongestLength(objects);

            // Integer division sets how many labels fit across one row; for example a 1080 px
            // screen and widest label 250 px give 1080 / 260 = 4 per row.
            double numRows = Math.floor(screenWidth / longestLength);
            int colCount = 0;

            LinearLayout llOne = new LinearLayout(getMainActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            for (int i = 0; i < objects.size(); i++) {
                // first row
                if (i == 0) {
                    llOne.setOrientation(LinearLayout.HORIZONTAL);
                    llOne.setLayoutParams(params);
                    detailGroup.addView(llOne);
                }

                TypefacedTextView groupItemTxt = new TypefacedTextView(getMainActivity());
                if (objects.get(i) != null) {
                    groupItemTxt.setText(objects.get(i).trim());
                    Drawable drawable = getCheckmarkDrawable();
                    groupItemTxt.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

                    groupItemTxt.setPadding(8, 0, 8, 0);

                    groupItemTxt.setSingleLine(true);
                    groupItemTxt.measure(screenWidth, metrics.heightPixels);

                    groupItemTxt.setGravity(Gravity.LEFT);
                    LinearLayout.LayoutParams muscleParams = new LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            1f
                    );
                    muscleParams.gravity = Gravity.LEFT;
                    // With 4 per row, items 0 to 3 fill the first row; item 4 finds colCount 4,
                    // starts a new row and resets the count to 1.
                    if (colCount < numRows) {
                        llOne.addView(groupItemTxt, muscleParams);
                        colCount++;
                    } else {
                        colCount = 0;
                        llOne = new LinearLayout(getMainActivity());
                        llOne.setOrientation(LinearLayout.HORIZONTAL);
                        llOne.setLayoutParams(params);
                        detailGroup.addView(llOne);

                        llOne.addView(groupItemTxt, muscleParams);
                        colCount++;

                    }
                }
            }

            // fill the last row with empty views so the columns line up
            int difference = (int)(numRows-colCount);
            if (difference > 0) {
                for (int i = difference; i > 0; i--) {
                    View view = new View(getMainActivity());

                    view.setPadding(8, 0, 8, 0);
                    // Zero width with weight 1 gives every cell, label or spacer, an equal share
                    // of the row.
                    LinearLayout.LayoutParams muscleParams = new LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            1f
                    );
                    muscleParams.gravity = Gravity.LEFT;
                    llOne.addView(view, muscleParams);
                }
            }
        }

        return detailGroup;
    }

    private FrameLayout getGraphicGroup() {
        FrameLayout wrapper = new FrameLayout(listView.getContext());

        // Media is chosen in order: video embed URL, then thumbnail, then the bundled default
        // image; empty strings count as absent.
        if(mExercise.getVideoEmbedUrl() != null && mExercise.getVideoEmbedUrl().length() > 0) {
            float screenWidth = listView.getContext().getResources().getDisplayMetrics().widthPixels;
            // Height is width times 0.84375, so a 1080 px wide screen gives 911.25, truncated to
            // 911 px.
            float screenHeight = (float)(screenWidth * 0.84375);

            webView = new WebView(getContext());
            // JavaScript is turned on for the embedded player page.
            webView.getSettings().setJavaScriptEnabled(true);

            // The URL is HTML-escaped before it is placed in the iframe's src attribute, and the
            // iframe fills the page at 100% width and height.
            webView.loadData(
                  "<html><body style=\"margin:0\">" +
                  "<iframe id=\"player\" type=\"text/html\" width=\"100%\" height=\"100%\" src=\""
                          + TextUtils.htmlEncode(mExercise.getVideoEmbedUrl()) +
                  "\" frameborder=\"0\"></iframe>" +
                  "</body></html>",
                    "text/html",
                    "utf-8"
            );
            webView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) screenHeight));
            wrapper.addView(webView);
        }
        else if(mExercise.getThumbnail() != null && mExercise.getThumbnail().length() > 0) {
            float screenWidth = listView.getContext().getResources().getDisplayMetrics().widthPixels;
            float screenHeight = (float)(screenWidth * 0.84375);

            // The thumbnail is fetched by the image view itself through load().
            StateImageView imageView = new StateImageView(getContext());
            imageView.setImage(mExercise.getThumbnail()).load();
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) screenHeight));
            wrapper.addView(imageView);
        }
        else {
            float screenWidth = listView.getContext().getResources().getDisplayMetrics().widthPixels;
            float screenHeight = (float)(screenWidth * 0.84375);

            ImageView imageView = new ImageView(getContext());
            imageView.setImageResource(R.drawable.default_image_lg);
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) screenHeight));
            wrapper.addView(imageView);
        }

        return wrapper;
    }

    /**
     * Builds each label the same way getDetailGroup does (text, checkmark, padding, single line)
     * so the measured widths match what is displayed.
     */
    private int findLongestLength(List<String> objects) {

        int longestWidth = 0;

        // Null entries are skipped; an empty or all-null list gives 0 + 10 = 10.
        for (int i = 0; i < objects.size(); i++) {

            TypefacedTextView groupItemTxt = new TypefacedTextView(getMainActivity());
            if (objects.get(i) != null) {
                groupItemTxt.setText(objects.get(i).trim());
                Drawable drawable = getCheckmarkDrawable();
                groupItemTxt.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

                groupItemTxt.setPadding(8, 0, 8, 0);

                groupItemTxt.setSingleLine(true);
                groupItemTxt.measure(screenWidth, metrics.heightPixels);

                LinearLayout.LayoutParams muscleParams = new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        1f
                );
                muscleParams.gravity = Gravity.LEFT;

                if (groupItemTxt.getMeasuredWidth() > longestWidth) {
                    longestWidth = groupItemTxt.getMeasuredWidth();
                }
            }
        }
        return longestWidth + 10;
    }

    public Drawable getCheckmarkDrawable() {
        // A new drawable is fetched and tinted with the checkmark color on each call, once per
        // label.
        Drawable drawable = getResources().getDrawable(R.drawable.checkmark_mask);
        drawable.setColorFilter(
                getResources().getColor(R.color.checkmark_color),
                PorterDuff.Mode.SRC_ATOP
        );

        return drawable;
    }

    private void refreshOptionsMenu() {

        Activity activity = getActivity();
        // The activity may be gone when a request callback fires, so the menu is rebuilt only
        // while attached.
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    public Action getAction(Exercise exercise) {

        // A null exercise yields a null action.
        if (exercise == null) {
            return null;
        }

        String exerciseName = exercise.getName();

        String exerciseDescription = "";

        // Steps, variations and tips are each joined with blank lines and followed by one; steps
        // ["A", "B"] with tips ["C"] give "A\n\nB\n\nC\n\n".
        if (exercise.getSteps() != null) {
            exerciseDescription += StringUtils.join(exercise.getSteps(), "\n\n") + "\n\n";
        }

        if (exercise.getVariations() != null) {
            exerciseDescription += StringUtils.join(exercise.getVariations(), "\n\n") + "\n\n";
        }

        if (exercise.getTips() != null) {
            exerciseDescription += StringUtils.join(exercise.getTips(), "\n\n") + "\n\n";
        }


        String packageName = getContext().getPackageName();
        String url = "android-app://" + packageName + "/http/exercises/" + exercise.getSlug();
        Uri uri = Uri.parse(url);

        Thing object = new Thing.Builder()
                .setName(exerciseName)
                .setDescription(exerciseDescription)
                .setUrl(uri)
                .build();

        // A completed view action on the exercise, passed to AppIndexApi.start in loadData.
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }
}
