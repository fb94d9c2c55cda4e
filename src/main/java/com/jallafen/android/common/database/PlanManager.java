/*
 * Keeps workout plans in the local database through one shared manager and fills them in from the
 * server. Lookups by uid check the public plan table first and fall back to the user's custom
 * plans. Small thumbnail URLs are derived on the background executor from each plan's stored large
 * image URL and returned as futures. A remote fetch goes through AppRequest.getPlan, parses the
 * reply off the main thread into a public or custom plan according to its "public" flag, and hands
 * the result to the receiver through processOnForeground.
 */
package com.jallafen.android.common.database;

import android.database.Cursor;

import com.activeandroid.Cache;
import com.activeandroid.interfaces.ObjectReceiver;
import com.activeandroid.manager.DBManager;
import com.activeandroid.manager.SingleDBManager;
import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.plans.CustomPlanObject;
import com.jallafen.android.common.objects.plans.PlanObject;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.responses.AppResponseHelper;
import com.jallafen.android.common.utils.BackgroundExecutor;
import com.lorretor.android.network.RequestCallback;
import com.lorretor.android.network.RequestResponse;
import com.lorretor.android.util.StringUtils;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.concurrent.Callable;

public class PlanManager extends DBManager<PlanObject>
{
    /**
     * Created by getSharedInstance on its first call and reused by every later call.
     */
    private static PlanManager manager;

    /**
     * Pairs an image URL with the list position it was requested for, so a result that arrives
     * later from the background executor can be matched back to its row.
     */
    public static class StringAndInt
    {
        public final String string;
        public final int integer;

        public StringAndInt(String str, int forId)
        {
            string = str;
            integer = forId;
        }
    }

    public static PlanManager getSharedInstance()
    {
        if (manager == null)
        {
            manager = new PlanManager();
        }
        return manager;
    }

    public PlanManager()
    {
        super(PlanObject.class);
    }

    /**
     * Selects only the difficulty_level column and groups by it, so the result holds one row per
     * distinct level rather than full plans; no other plan fields are part of the query.
     */
    public List<PlanObject> getUniqueDifficultyLevels()
    {
        return new Select("difficulty_level")
                .from(mObjectClass)
                .groupBy("difficulty_level")
                .execute();
    }

    /**
     * Exact match on difficulty_level, passed as a bound argument rather than spliced into the SQL
     * text.
     */
    public List<PlanObject> getWithDifficultyLevel(String difficulty_level)
    {
        return new Select().from(mObjectClass)
                .where("difficulty_level =?", difficulty_level)
                .execute();
    }

    /**
     * Returns null when the uid matches neither table. The result may be a CustomPlanObject, which
     * the cast in the fallback relies on being a PlanObject subtype.
     */
    public PlanObject getPlanObject(Object uid) {
        PlanObject planObject = getObjectById(new String[]{"uid"}, new Object[]{uid});

        // Fall back to the user's custom plans when no public plan matches
        if(planObject == null) {
            planObject = (PlanObject) SingleDBManager
                    .getSharedInstance()
                    .getObjectById(CustomPlanObject.class, new String[]{"uid"}, new Object[]{uid});
        }

        return planObject;
    }

    public ListenableFuture<String> getPlanObjectSmallImageUrl(final Object uid) {
        return BackgroundExecutor.processOnBackground(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Reads the public plan table only; the overload that takes a position reads the
                // custom plan table instead. The where clause for the uid column is built from the
                // table's cached metadata, with uid bound as its argument.
                Cursor cursor = new Select()
                        .from(PlanObject.class)
                        .where(SQLiteUtils.getWhereStatement(PlanObject.class, Cache.getTableInfo(PlanObject.class), "uid"), uid)
                        .getCursor();

                try {
                    // Only the first matching row is used. Every "profile" in the stored large
                    // image URL becomes "ios_small" to get the small variant, e.g.
                    // .../profile/a.jpg turns into .../ios_small/a.jpg; no row or an empty URL
                    // yields an empty string, never null.
                    if (cursor.moveToNext()) {
                        String url = cursor.getString(cursor.getColumnIndex("large_plan_image"));
                        return StringUtils.stringNotNullOrEmpty(url) ? url.replace("profile", "ios_small") : "";
                    } else {
                        return "";
                    }
                } finally {
                    // Closed in finally so the cursor is released even when reading the column
                    // throws.
                    cursor.close();
                }
            }
        });
    }

    /**
     * Same lookup and URL rewrite as the single-argument form but against CustomPlanObject rows,
     * and every outcome, including no row or an empty URL, carries itemPosition back unchanged.
     */
    public ListenableFuture<StringAndInt> getPlanObjectSmallImageUrl(final Object uid, final int itemPosition) {
        return BackgroundExecutor.processOnBackground(new Callable<StringAndInt>() {
            @Override
            public StringAndInt call() throws Exception {
                Cursor cursor = new Select()
                        .from(CustomPlanObject.class)
                        .where(SQLiteUtils.getWhereStatement(CustomPlanObject.class, Cache.getTableInfo(CustomPlanObject.class), "uid"), uid)
                        .getCursor();

                try {
                    if (cursor.moveToNext()) {
                        String url = cursor.getString(cursor.getColumnIndex("large_plan_image"));
                        return StringUtils.stringNotNullOrEmpty(url) ? new StringAndInt(url.replace("profile", "ios_small"), itemPosition) : new StringAndInt("", itemPosition);
                    } else {
                        return new StringAndInt("", itemPosition);
                    }
                } finally {
                    cursor.close();
                }
            }
        });
    }

    /**
     * Only uids[0] is sent, so at least one id is required. The network callback moves parsing
     * onto the background executor, and results reach the receiver through processOnForeground; a
     * null receiver is skipped.
     */
    @Override
    public void requestObject(final ObjectReceiver<PlanObject> objectReceiver, Object... uids)
    {
        AppRequest.getPlan(new RequestCallback()
        {
            @Override
            public void done(final RequestResponse response, final Throwable error, final String responseAsString)
            {
                BackgroundExecutor.processOnBackground(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // An invalid response or a request error delivers null to the receiver.
                        if (AppResponseHelper.isValidResponse(response, error, responseAsString))
                        {
                            if (response.getData() instanceof JSONObject)
                            {
                                try
                                {
                                    final JSONObject planJson = ((JSONObject) response.getData());

                                    // A plan without a "public" key counts as public; false builds
                                    // a CustomPlanObject, which the receiver still gets typed as a
                                    // PlanObject.
                                    boolean isPublic = true;

                                    if(planJson.containsKey("public")) {
                                        isPublic = planJson.getBoolean("public");
                                    }

                                    final PlanObject planObject = isPublic ? new PlanObject(planJson) : new CustomPlanObject(planJson);

                                    processOnForeground(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            if (objectReceiver != null)
                                            {
                                                objectReceiver.onObjectReceived(planObject);
                                            }
                                        }
                                    });
                                }
                                catch (Throwable e)
                                {
                                    // Any failure while building the plan object is logged and
                                    // reported to the receiver as null.
                                    e.printStackTrace();

                                    processOnForeground(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            if (objectReceiver != null)
                                            {
                                                objectReceiver.onObjectReceived(null);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            processOnForeground(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (objectReceiver != null)
                                    {
                                        objectReceiver.onObjectReceived(null);
                                    }
                                }
                            });


                        }
                    }
                });
            }
        }, uids[0].toString());
    }

    /**
     * Maps the ids onto the uid column, the same column getPlanObject queries first.
     */
    @Override
    public PlanObject getObjectById(Object... ids)
    {
        return getObjectById(new String[]{"uid"}, ids);
    }

}
