/*
 * Backs a sticky-header list of exercises with a database cursor, switching that cursor between a
 * muscle group, favorites, recent exercises and a keyword search. Each loader enqueues a DBRequest
 * on the shared SingleDBManager queue, builds a CursorWrapperForAdapter there, and posts
 * changeCursor back through mHandler so the swap happens on the thread that created the adapter.
 * Keyword filtering goes through the FilterQueryProvider installed in the constructor and reads
 * the muscle group last set by setMuscleGroup. Every row is a GroupCell bound by processView,
 * whose check state comes from mSelected and whose listener is attached only in select mode.
 */
package com.jallafen.android.common.adapters.exercise;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;

import com.activeandroid.manager.SingleDBManager;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.runtime.DBRequest;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.database.CursorWrapperForAdapter;
import com.jallafen.android.common.formstrategies.MuscleGroupStrategy;
import com.jallafen.android.common.objects.FavoriteObject;
import com.jallafen.android.common.objects.MuscleGroupObject;
import com.jallafen.android.common.objects.exercise.ExerciseObject;
import com.jallafen.android.common.objects.forms.UserWorkoutExerciseForm;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutExerciseObject;
import com.jallafen.android.common.views.GroupCell;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widgets.TypefacedTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ExerciseCursorAdapter extends CursorAdapter implements StickyListHeadersAdapter {
    private static final Class clazz = ExerciseObject.class;
    /**
     * Maps a rank of 0 to 999999 so unranked exercises sort after ranked ones; rows ranked 3, 0
     * and 1 come out as 1, 3, then the unranked row.
     */
    private static final String DEFAULT_ORDERBY = "CASE ExerciseObject.rank WHEN 0 THEN 999999 ELSE ExerciseObject.rank END";
    private boolean isSelect = false;
    private String previousKeyword = "";
    private String mHeaderTitle;
    private String mMuscleGroupName;
    private GroupCell.OnCheckStateChangedListener mOnCheckStateChangeListener;
    /**
     * Set true when favorites or recent loading starts and cleared in changeCursor once a cursor
     * arrives.
     */
    private volatile boolean isLoading = false;
    /**
     * Created with no Looper argument, so it posts to the thread that constructs the adapter;
     * every queued cursor swap is routed through it.
     */
    private Handler mHandler = new Handler();
    /**
     * Holds a private copy set by setSelected; a row shows checked when its form is contained
     * here, so matching depends on UserWorkoutExerciseForm equality.
     */
    private ArrayList<UserWorkoutExerciseForm> mSelected = new ArrayList<>();

    /**
     * Run by the adapter's Filter off the main thread; an empty keyword returns the current cursor
     * unchanged, otherwise a fresh search cursor is built.
     */
    private FilterQueryProvider mFilterQueryProvider = new FilterQueryProvider() {
        @Override
        public Cursor runQuery(CharSequence constraint) {
            String keyword = constraint.toString();
            Cursor c;

            if (StringUtils.stringNotNullOrEmpty(keyword)) {
                From from = new Select("ExerciseObject.name", "ExerciseObject.uid", "ExerciseObject.other_names",
                        "ExerciseObject.primary_muscle_group_id", "ExerciseObject.rating", "ExerciseObject.rank",
                        "ExerciseObject.ex_type", "ExerciseObject.difficulty_level", "ExerciseObject.youtube_url",
                        "ExerciseObject.average_rep_time", "ExerciseObject.pace", "ExerciseObject.scoring_difficulty",
                        "ExerciseObject.met", "ExerciseObject.mechanics_type_id")
                        .distinct()
                        .from(clazz);
                // The left join keeps exercises that have no matching muscle group while still
                // letting the keyword match a group's name.
                from = from.leftJoin(MuscleGroupObject.class).on("MuscleGroupObject.uid=ExerciseObject.primary_muscle_group_id");

                StringBuilder builder = new StringBuilder();
                builder.append(" ExerciseObject.name != 'unknown'");
                builder.append(" AND ExerciseObject.name != 'UNKNOWN'");

                // Once setMuscleGroup has run, searches stay inside that group; its id is passed
                // as the first bind argument to match the order of the placeholders.
                if (mMuscleGroupObject != null) {
                    builder.append(" AND ExerciseObject.primary_muscle_group_id=?");
                }
                builder.append(" AND (ExerciseObject.name LIKE ?");
                builder.append(" OR ExerciseObject.other_names LIKE ?");
                builder.append(" OR MuscleGroupObject.name LIKE ?)");
                builder.append(" COLLATE NOCASE"); //makes queries case-insensitive
                // The keyword is bound once per LIKE, wrapped in % so it matches anywhere in the
                // text; keyword "press" becomes "%press%".
                String pattern = "%" + keyword + "%";
                if (mMuscleGroupObject != null) {
                    from = from.where(builder.toString(), mMuscleGroupObject.getId(), pattern, pattern, pattern);
                } else {
                    from = from.where(builder.toString(), pattern, pattern, pattern);
                }
                from =from.orderBy(DEFAULT_ORDERBY);
                c = new CursorWrapperForAdapter(from.getCursor());
            } else {
                c = getCursor();
            }
            return c;
        }
    };

    /**
     * The cursor is wrapped before CursorAdapter gets it, with autoRequery true; the filter
     * provider has to be installed here for filter() to search.
     */
    public ExerciseCursorAdapter(Context context, Cursor cursor) {
        super(context, new CursorWrapperForAdapter(cursor), true);
        setFilterQueryProvider(mFilterQueryProvider);
    }

    public void setSelectMode(boolean b) {
        isSelect = b;
        notifyDataSetChanged();
    }

    private MuscleGroupObject mMuscleGroupObject;

    /**
     * muscleGroup must be non-null. Its name is stored for the header and the object for later
     * searches before the query is queued, so the header can change before the rows do.
     */
    public void setMuscleGroup(final MuscleGroupObject muscleGroup, boolean select) {
        isSelect = select;
        mMuscleGroupName = muscleGroup.getName();
        mMuscleGroupObject = muscleGroup;
        SingleDBManager.getSharedInstance().getQueue().add(new DBRequest() {
            @Override
            public void run() {
                final Cursor cursor = new CursorWrapperForAdapter(
                        new Select()
                                .from(ExerciseObject.class)
                                .where("ExerciseObject.primary_muscle_group_id= ?", muscleGroup.getId())
                                .orderBy(DEFAULT_ORDERBY)
                                .getCursor());

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        changeCursor(cursor);
                    }
                });
            }
        });
    }

    /**
     * Alphabetical variant used for non-premium users: only the first 5 matches by name are shown.
     */
    protected void setNonProObjects(final List<? extends Object> ids) {
        SingleDBManager.getSharedInstance().getQueue().add(new DBRequest() {
            @Override
            public void run() {
                final Cursor cursor = new CursorWrapperForAdapter(
                        new Select()
                                .from(ExerciseObject.class)
                                .where(createWhere(ids))
                                .orderBy("ExerciseObject.name")
                                .limit(5)
                                .getCursor());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        changeCursor(cursor);
                    }
                });
            }
        });
    }

    /**
     * With alphabetize false the rows follow the order of ids, and the first 5 are kept.
     */
    protected void setNonProObjects(final List<? extends Object> ids, boolean alphabetize) {
        if (alphabetize) {
            setNonProObjects(ids);
        } else {
            SingleDBManager.getSharedInstance().getQueue().add(new DBRequest() {
                @Override
                public void run() {
                    final Cursor cursor = new CursorWrapperForAdapter(
                            new Select()
                                    .from(ExerciseObject.class)
                                    .where(createWhere(ids))
                                    .orderBy(sqlOrder(ids))
                                    .limit(5)
                                    .getCursor());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            changeCursor(cursor);
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds an ORDER BY expression that ranks each uid by its index in ids; ids [7, 3] give "CASE
     * uid WHEN '7' THEN 0 WHEN '3' THEN 1 END".
     */
    private static String sqlOrder(List<? extends Object> ids) {
        StringBuilder builder = new StringBuilder();
        builder.append("CASE uid ");
        for (int i = 0; i < ids.size(); i++) {
            builder.append("WHEN '" + ids.get(i) + "' THEN " + i + " ");
        }
        builder.append("END");
        return builder.toString();
    }

    /**
     * Joins one uid test per id with OR and trims the trailing "OR "; ids [7, 3] give "uid='7' OR
     * uid='3' ", and an empty list gives an empty string.
     */
    private static String createWhere(List<? extends Object> ids) {
        String where = "";
        for (Object id : ids) {
            where += "uid='" + id + "' OR ";
        }
        // cut out the last " OR "
        if (!ids.isEmpty()) {
            where = where.substring(0, where.length() - 3);
        }
        return where;
    }

    /**
     * Loads the given ids with no ordering or limit, leaving row order to the database.
     */
    protected void setObjects(final List<Long> ids) {
        SingleDBManager.getSharedInstance().getQueue().add(new DBRequest() {
            @Override
            public void run() {
                final Cursor cursor = new CursorWrapperForAdapter(
                        new Select().from(ExerciseObject.class)
                                .where(createWhere(ids))
                                .getCursor());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        changeCursor(cursor);
                    }
                });
            }
        });
    }

    /**
     * b turns select mode on or off; the favorites header title is set at once while the rows
     * arrive later from the queued request.
     */
    public void setFavorite(boolean b) {
        isSelect = b;
        isLoading = true;
        mHeaderTitle = Application.getResourceString(R.string.favorite_exercises);
        SingleDBManager.getSharedInstance().getQueue().add(new DBRequest() {
            @Override
            public void run() {
                List<FavoriteObject> favoriteObjects = SingleDBManager.getSharedInstance().getAllWithColumnValue(
                        FavoriteObject.class, "favoriteType", FavoriteObject.FavoriteType.EXERCISE.name());
                List<Long> ids = new ArrayList<>();

                for (FavoriteObject favoriteObject : favoriteObjects) {
                    if (favoriteObject != null) {
                        ids.add(favoriteObject.getFavoriteable_id());
                    }
                }
                // With no ids a single fixed id is used, so createWhere never receives an empty
                // list.
                if (ids.isEmpty()) {
                    ids.add(99999L);
                }
                // Premium users get every favorite sorted by name, others only the first 5 by
                // name; either path enqueues a second request from inside this one.
                if (UserInfoCache.isPremium()) {
                    setExercises(ids, true);
                } else {
                    setNonProObjects(ids, true);
                }
            }
        });
    }

    /**
     * Unlimited, name-ordered load run on the queue.
     */
    private void setExercises(final List<? extends Object> ids) {
        SingleDBManager.getSharedInstance().getQueue().add(new DBRequest() {
            @Override
            public void run() {
                final Cursor cursor = new CursorWrapperForAdapter(
                        new Select().from(ExerciseObject.class)
                                .where(createWhere(ids))
                                .orderBy("ExerciseObject.name")
                                .getCursor());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        changeCursor(cursor);
                    }
                });
            }
        });
    }

    /**
     * When not alphabetizing, the query runs on the calling thread instead of being queued;
     * setRecent calls it from inside its own DBRequest, so there it still runs on the queue.
     */
    private void setExercises(final List<? extends Object> ids, boolean alphabetize) {
        if (alphabetize) {
            setExercises(ids);
        } else {
            final Cursor cursor = new CursorWrapperForAdapter(
                    new Select().from(ExerciseObject.class)
                            .where(createWhere(ids))
                            .orderBy(sqlOrder(ids))
                            .getCursor());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    changeCursor(cursor);
                }
            });
        }
    }

    public void setRecent(boolean b) {
        isSelect = b;
        mHeaderTitle = Application.getResourceString(R.string.recent_exercises);
        isLoading = true;
        SingleDBManager.getSharedInstance().getQueue().add(new DBRequest() {
            @Override
            public void run() {
                // Takes the 200 most recently updated workout exercise entries, newest first.
                final List<UserWorkoutExerciseObject> userWorkoutExerciseObjects = new Select()
                        .from(UserWorkoutExerciseObject.class)
                        .orderBy("updated_at DESC")
                        .limit(200)
                        .execute();
                final List<Long> ids = new ArrayList<>();

                for (UserWorkoutExerciseObject object : userWorkoutExerciseObjects) {
                    long id = object.getExercise_id();
                    // Keeps only the first, most recent, occurrence of each exercise id, so list
                    // order is recency order; entries for exercises 4, 2, 4 give ids [4, 2].
                    if (!ids.contains(id)) {
                        ids.add(id);
                    }
                }
                // With no ids a single fixed id is used, so createWhere never receives an empty
                // list.
                if (ids.isEmpty()) {
                    ids.add(99999L);
                }
                // Recency order is kept through sqlOrder rather than alphabetized; non-premium
                // users see only the 5 most recent.
                if (UserInfoCache.isPremium()) {
                    setExercises(ids, false);
                } else {
                    setNonProObjects(ids, false);
                }
            }
        });
    }

    public void setOnCheckStateChangeListener(GroupCell.OnCheckStateChangedListener onCheckStateChangedListener) {
        mOnCheckStateChangeListener = onCheckStateChangedListener;
    }

    /**
     * Copies the collection so later changes by the caller don't alter checks; null clears the
     * selection. Rows already shown update only when they are next bound.
     */
    public void setSelected(Collection<UserWorkoutExerciseForm> selectedObjects) {
        mSelected = selectedObjects == null ? new ArrayList<UserWorkoutExerciseForm>() : new ArrayList<>(selectedObjects);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        TypefacedTextView headerView;
        if (convertView == null) {
            headerView = new TypefacedTextView(parent.getContext());
            headerView.setTextSize(14);
            headerView.setBackgroundColor(Application.getColorForResource(R.color.section_header_light_color));
            headerView.setFontName(Application.getResourceString(R.string.font_roboto_light));
            headerView.setTextColor(Application.getColorForResource(R.color.workout_day_header_color));
            int dp5 = DeviceInfo.dip(5, parent.getContext());
            headerView.setPadding(dp5 * 2, dp5, dp5, dp5);
            headerView.setGravity(Gravity.LEFT);
        } else {
            headerView = (TypefacedTextView) convertView;
        }
        if (StringUtils.stringNotNullOrEmpty(mMuscleGroupName)) {
            headerView.setText(MuscleGroupStrategy.getMedicalMuscleGroupName(mMuscleGroupName));
        } else if (StringUtils.stringNotNullOrEmpty(mHeaderTitle)) {
            headerView.setText(mHeaderTitle);
        }
        return headerView;
    }

    @Override
    public long getHeaderId(int position) {
        // Every row shares header id 0, so the list shows one sticky header for the whole data
        // set.
        return 0;
    }

    public boolean isLoading() {
        return false;
    }

    /**
     * Reloads an ExerciseObject from the cursor's current row and builds the matching form used
     * for selection checks.
     */
    private void processView(GroupCell view, Cursor cursor) {
        ExerciseObject exerciseObject = new ExerciseObject();
        exerciseObject.loadFromCursor(cursor);
        UserWorkoutExerciseForm form = new UserWorkoutExerciseForm();
        form.fillFormWithExerciseObject(exerciseObject);
        view.setObject(exerciseObject);
        //for checking result if an exercise is selected
        view.setUserWorkoutExerciseFormOnly(form);
        view.setSelectMode(isSelect);
        // The listener is removed before setChecked so restoring a recycled row's state fires no
        // check-change callback; it is reattached only in select mode.
        view.setOnCheckedChangeListener(null);
        view.setChecked(mSelected.contains(form));
        if (isSelect) {
            view.setOnCheckedChangeListener(mOnCheckStateChangeListener);
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they shift whenever the cursor changes.
        return position;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // New cells are bound right away, so newView and bindView share processView.
        GroupCell groupCell = new GroupCell(context);
        processView(groupCell, cursor);
        return groupCell;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        GroupCell groupCell = (GroupCell) view;
        processView(groupCell, cursor);
    }


    /**
     * Empty or null keywords are ignored, so this never resets the list; previousKeyword keeps the
     * last non-empty search. The filter runs asynchronously, so notifyDataSetChanged here redraws
     * the old rows before the filtered cursor arrives.
     */
    public void filter(String keyword) {
        if (StringUtils.stringNotNullOrEmpty(keyword)) {
            previousKeyword = keyword;
            this.getFilter().filter(keyword);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Any error from getCount is printed and reported as 0.
     */
    public int getDataCount() {
        int count = 0;
        try {
            count = getCount();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return count;
    }

    public String getPreviousKeyword() {
        return this.previousKeyword;
    }

    /**
     * CursorAdapter.changeCursor closes the previous cursor; every loader and each filter result
     * ends here, which clears isLoading.
     */
    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        isLoading = false;
    }
}
