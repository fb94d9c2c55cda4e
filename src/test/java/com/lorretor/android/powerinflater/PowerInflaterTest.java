/*
 * Checks views and an activity whose fields and handlers are bound from their layouts. It covers a
 * GroupCell, its HistoryGroupCell subclass, a GroupCell built from another layout, and
 * AdjustPhotoActivity run through the Robolectric lifecycle from setup to destroy.
 */
package com.lorretor.android.powerinflater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.AdjustPhotoActivity;
import com.jallafen.android.common.views.GroupCell;
import com.jallafen.android.common.views.HistoryGroupCell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PowerInflaterTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** GroupCell binds view_object_item_complex: fields by id, setup, click and checked handlers. */
    @Test
    public void groupCellBindsItsLayout() {
        GroupCell cell = new GroupCell(ctx);
        // A one-element array lets the anonymous listener record the state, since captured locals
        // must be effectively final.
        final boolean[] heard = {false};
        cell.setOnCheckedChangeListener(new GroupCell.OnCheckStateChangedListener() {
            @Override
            public void onCheckStateChanged(GroupCell groupCell, boolean isChecked) {
                heard[0] = isChecked;
            }
        });

        cell.setText("Squat");
        assertEquals("Squat", ((TextView) cell.findViewById(R.id.objNameComplex)).getText().toString());
        // setupCellImage (by id) and setupCellPlusImage (by name) ran during inflation.
        assertNotNull(cell.findViewById(R.id.objImageComplex).getBackground());
        assertNotNull(((ImageView) cell.findViewById(R.id.cellPlusImage)).getColorFilter());
        // onClickCheckContainer (by name) toggles the box; onCheckedChangedCheckBox (by id) hears it.
        cell.findViewById(R.id.checkContainer).performClick();
        // Clicking the container, not the checkbox itself, must check the box and reach the
        // listener with true.
        assertTrue(((CheckBox) cell.findViewById(R.id.objCheckComplex)).isChecked());
        assertTrue(heard[0]);
    }

    /** A subclass with its own layout gets the superclass's fields; views a layout lacks are skipped. */
    @Test
    public void subclassAndVariantLayouts() {
        HistoryGroupCell history = new HistoryGroupCell(ctx);
        // The details view starts hidden in HistoryGroupCell; setPoints(12) must write 12 into it.
        assertEquals(View.GONE, history.findViewById(R.id.objDetailsComplex).getVisibility());
        history.setPoints(12);
        assertEquals("12", ((TextView) history.findViewById(R.id.objDetailsComplex)).getText().toString());

        // Built from view_tagged_user; only the text round trip through setText and getText is
        // checked.
        GroupCell tagged = new GroupCell(ctx, R.layout.view_tagged_user);
        tagged.setText("ann");
        assertEquals("ann", tagged.getText());
    }

    /** An activity: arguments load before inflation, menu items reach their handlers, views are nulled. */
    @Test
    public void adjustPhotoActivityBindsViewsAndMenu() throws Exception {
        // isProgress set to true is expected to leave the caption input visible once setup has run
        // create, start and resume.
        Intent intent = new Intent(ctx, AdjustPhotoActivity.class).putExtra("isProgress", true);
        ActivityController<AdjustPhotoActivity> controller = Robolectric.buildActivity(AdjustPhotoActivity.class, intent).setup();
        AdjustPhotoActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.captionInput).getVisibility());

        // A PopupMenu supplies a real Menu for onCreateOptionsMenu to fill, so the delete item can
        // be triggered directly.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.useThisPhoto)).getMenu();
        activity.onCreateOptionsMenu(menu);
        // Delete must be handled, finish the activity and leave the result cancelled.
        assertTrue(menu.performIdentifierAction(R.id.delete, 0));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        controller.destroy();
        // After destroy, the private captionInput field is read by reflection and must be null.
        java.lang.reflect.Field caption = AdjustPhotoActivity.class.getDeclaredField("captionInput");
        caption.setAccessible(true);
        assertNull(caption.get(activity));
    }
}
