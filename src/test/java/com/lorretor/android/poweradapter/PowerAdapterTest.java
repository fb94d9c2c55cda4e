/*
 * Checks that the plan adapter turns two plans parsed from JSON into one GroupCell each inside a
 * laid-out ListView, with name, details line and premium banner bound, and that a recycled cell is
 * rebound in place.
 */
package com.lorretor.android.poweradapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.plans.PlanAdapter;
import com.jallafen.android.common.objects.plans.PlanObject;
import com.jallafen.android.common.views.GroupCell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PowerAdapterTest {

    private static PlanObject plan(String json) {
        return new PlanObject(JSONObject.parseObject(json));
    }

    /** The plan list fills a ListView with GroupCells, one per plan, and recycles them. */
    @Test
    public void planAdapterFillsListWithGroupCells() {
        Context ctx = RuntimeEnvironment.getApplication();
        ArrayList<PlanObject> plans = new ArrayList<>();
        // The trailing space in the name must be trimmed, and 28 days with three training days and
        // Beginner must read 28 Days / 3 x Week / Beginner. premium true should give the banner a
        // drawable.
        plans.add(plan("{\"id\":\"1\",\"name\":\"Strength \",\"recommended_length\":28,\"days\":[1,3,5],\"difficulty_level\":\"Beginner\",\"premium\":true}"));
        plans.add(plan("{\"id\":\"2\",\"name\":\"Cardio\",\"recommended_length\":14,\"days\":[2],\"difficulty_level\":\"Advanced\"}"));
        // The adapter starts with an empty list; setObjects supplies the two plans.
        PlanAdapter adapter = new PlanAdapter(new ArrayList<PlanObject>(), false);
        adapter.setObjects(plans);

        ListView list = new ListView(ctx);
        list.setAdapter(adapter);
        // A ListView creates its rows only when it is laid out, so this exact 480 by 800 measure
        // and layout are what make the two children exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(2, list.getChildCount());
        GroupCell first = (GroupCell) list.getChildAt(0);
        assertEquals("Strength", first.getText());
        assertEquals("28 Days / 3 x Week / Beginner",
                ((TextView) first.findViewById(R.id.objDetailsComplex)).getText().toString());
        assertNotNull(((ImageView) first.findViewById(R.id.proBanner)).getDrawable());
        assertEquals("Cardio", ((GroupCell) list.getChildAt(1)).getText());
        // A recycled cell is bound again rather than rebuilt.
        assertSame(first, adapter.getView(1, first, list));
        assertEquals("Cardio", first.getText());
    }
}
