/*
 * Shows each input dialog in the activity's support fragment manager with its arguments and lets
 * the main looper run so the AlertDialog exists. It then edits or taps the dialog's view and
 * checks what the recording ValueApplier received. The seek dialog passes on only numeric input
 * within its min and max. The select dialog preselects the current value and passes on the tapped
 * item, and the text dialog passes on trimmed text.
 */
package com.mibetra.root.kerneltweaker.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.ValueApplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputDialogsTest {

    private final ActionBarActivity activity = Robolectric.setupActivity(ActionBarActivity.class);
    /* Each value handed back, as "viewId value" */
    private final List<String> applied = new ArrayList<>();
    private final ValueApplier recorder = new ValueApplier() {
        @Override
        public void apply(int index, String newValue) {
            applied.add(index + " " + newValue);
        }
    };

    /* Shows the dialog and returns the view it was built on */
    private View show(DialogFragment dialog, Bundle args) {
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), null);
        // Runs the queued main-looper tasks so the show transaction commits and getDialog returns
        // the built dialog.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        return shadowOf((AlertDialog) dialog.getDialog()).getView();
    }

    /**
     * Value 5 in the range -10 to 10, step 1, view id 7; whatever is typed, a tap on apply must
     * close the dialog.
     */
    private void seek(String input) {
        Bundle args = new Bundle();
        args.putInt("id_value", 5);
        args.putInt("id_min", -10);
        args.putInt("id_max", 10);
        args.putInt("id_step", 1);
        args.putInt("id_view_id", 7);
        InputSeekDialog dialog = new InputSeekDialog();
        dialog.setValueListener(recorder);
        View root = show(dialog, args);
        ((EditText) root.findViewById(R.id.editTextOffset)).setText(input);
        root.findViewById(R.id.btnApplySettings).performClick();
        assertFalse(dialog.getDialog().isShowing());
    }

    @Test
    public void seekDialogHandsBackOnlyNumbersInRange() {
        seek("11");
        seek("abc");
        seek("+8");
        seek("-10");
        // 11 is above the max of 10 and abc is not a number, so both are dropped; +8 parses as 8
        // and -10 equals the min, so both are applied with id 7.
        assertEquals("[7 8, 7 -10]", applied.toString());
    }

    @Test
    public void selectDialogHandsBackTheTappedItem() {
        Bundle args = new Bundle();
        args.putStringArrayList(InputSelectDialog.KEY_LIST, new ArrayList<>(Arrays.asList("a", "b", "c")));
        args.putString(InputSelectDialog.KEY_VALUE, "b");
        args.putInt(InputSelectDialog.KEY_VIEW_ID, 3);
        InputSelectDialog dialog = new InputSelectDialog();
        dialog.setValueListener(recorder);
        ListView list = (ListView) show(dialog, args).findViewById(R.id.listView);
        // b is at index 1 of the list, so that item starts checked.
        assertEquals(1, list.getCheckedItemPosition());

        // Tapping index 2 passes back c with view id 3 and dismisses the dialog.
        shadowOf(list).performItemClick(2);
        assertEquals("[3 c]", applied.toString());
        assertFalse(dialog.getDialog().isShowing());
    }

    @Test
    public void textDialogHandsBackTheTrimmedText() {
        Bundle args = new Bundle();
        args.putInt("id_view_id", 4);
        args.putString("id_value", "cfq");
        InputTextDialog dialog = new InputTextDialog();
        // The text dialog takes its applier through setCallback rather than setValueListener.
        dialog.setCallback(recorder);
        View root = show(dialog, args);
        EditText input = (EditText) root.findViewById(R.id.editText);
        assertEquals("cfq", input.getText().toString());

        input.setText("  deadline ");
        root.findViewById(R.id.btnOk).performClick();
        assertEquals("[4 deadline]", applied.toString());
    }
}
