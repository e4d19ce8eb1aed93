/*
 * Drives NestedListView through a binder that records binds and clicks. setup inflates one row per
 * item as direct children and binds each one. setItemCount removes or adds rows, rebinding kept
 * rows with isNew false and new rows with true, and a row's divider is hidden while it is the last
 * row. Rows of a detached list wait until the list is attached, then the post-inflate operation
 * runs, and disableItemClicks keeps taps from reaching the binder.
 */
package com.mibetra.root.kerneltweaker.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NestedListViewTest {

    /* Records each bind as "position:isNew" and each click */
    private static class Binder implements NestedListView.ItemBinder {
        List<String> binds = new ArrayList<>();
        List<View> clicks = new ArrayList<>();

        @Override
        public void bindItem(View item, int position, boolean isNew) {
            binds.add(position + ":" + isNew);
        }

        @Override
        public void onItemClicked(View item) {
            clicks.add(item);
        }
    }

    /**
     * A platform two-line row layout whose second text view serves as the divider, which the list
     * shows between rows and hides on the last one.
     */
    private static final int ROW = android.R.layout.simple_list_item_2;
    private static final int DIVIDER = android.R.id.text2;

    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final NestedListView list = new NestedListView(activity, null);
    private final Binder binder = new Binder();

    @Test
    public void fillsRowsWithOwnIdsAndHandsBackClickedRow() {
        activity.setContentView(list);
        list.setup(ROW, DIVIDER, 3, binder);

        assertEquals(3, list.getChildCount());
        assertEquals("[0:true, 1:true, 2:true]", binder.binds.toString());
        View row = list.getChildAt(1);
        assertNotEquals(list.getChildAt(0).getId(), row.getId());
        // Each row gets its own generated id, so the activity can find a row by that id.
        assertEquals(row, activity.findViewById(row.getId()));
        assertEquals(View.VISIBLE, row.findViewById(DIVIDER).getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(DIVIDER).getVisibility());

        row.performClick();
        assertEquals(row, binder.clicks.get(0));
    }

    @Test
    public void itemCountRebindsOldRowsAndBindsNewOnes() {
        activity.setContentView(list);
        list.setup(ROW, DIVIDER, 3, binder);
        binder.binds.clear();

        list.setItemCount(2);
        assertEquals(2, list.getChildCount());
        // Shrinking to 2 drops row 2 and rebinds the remaining rows with isNew false; row 1 hides
        // its divider because it is now last.
        assertEquals("[0:false, 1:false]", binder.binds.toString());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(DIVIDER).getVisibility());

        binder.binds.clear();
        list.setItemCount(3);
        // Growing back to 3 rebinds rows 0 and 1 and binds a new row 2 with isNew true, so row 1
        // shows its divider again.
        assertEquals("[0:false, 1:false, 2:true]", binder.binds.toString());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(DIVIDER).getVisibility());
    }

    @Test
    public void rowsOfDetachedListInflateOnAttachThenRunPostInflateOperation() {
        final List<Integer> countWhenRun = new ArrayList<>();
        list.disableItemClicks();
        // Set up while detached, with -1 as the divider id; clicks were disabled before setup.
        list.setup(ROW, -1, 2, binder);
        assertTrue(list.needsDeferredInflate());
        assertEquals(0, list.getChildCount());
        // Registered after setup but before attach; the recorded count of 2 shows that it runs
        // once both rows exist.
        list.setPostInflateOperation(new Runnable() {
            @Override
            public void run() {
                countWhenRun.add(list.getChildCount());
            }
        });

        activity.setContentView(list);
        assertFalse(list.needsDeferredInflate());
        assertEquals("[2]", countWhenRun.toString());

        list.getChildAt(0).performClick();
        assertTrue(binder.clicks.isEmpty());
    }
}
