/*
 * Drives a NestedListView of voltage rows; each row shows a read-only ProgressBar for the saved
 * value and a SeekBar, wrapped in SeekBarStepper, for editing. The fragment supplies values,
 * ranges, formatting and dialog display through VoltageCallbacks. Per-row state lives in a
 * VoltageTag kept both in tags[position] and as the row view's tag, and expandedView tracks the
 * single open row. Done saves through onValueSaved, while Undo or opening another row restores the
 * saved value; the edit button opens an InputSeekDialog whose result returns through apply.
 * setItemCount must run before refreshList.
 */
package com.mibetra.root.kerneltweaker.theme;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.ValueApplier;
import com.mibetra.root.kerneltweaker.Views.NestedListView;
import com.mibetra.root.kerneltweaker.dialog.InputSeekDialog;

/**
 * Ui controller for managing voltage adjusters in the voltage fragment.
 */
public class VoltageController implements View.OnClickListener, NestedListView.ItemBinder,
        ValueApplier, SeekBarStepper.OnValueChangedListener {
    private VoltageCallbacks callbacks;
    /**
     * The row whose editor is open, or null. Opening another row closes this one first.
     */
    private View expandedView;
    /**
     * Indexed by row position. Because each tag's viewId equals its position, apply can index this
     * array by viewId.
     */
    private VoltageTag[] tags;
    private NestedListView listView;
    private View rootView;

    /**
     * Callback's to the parent fragment
     */
    public interface VoltageCallbacks {

        int getValueAt(int id);

        VoltageTag createTag(View item, int position, VoltageTag tag);

        void onValueSaved(int value, int viewId);

        String formatValue(int progress);

        void showDialog(InputSeekDialog dialog);
    }

    public VoltageController(VoltageCallbacks callbacks, View rootView) {
        this.callbacks = callbacks;
        this.rootView = rootView;
    }

    /**
     * Set the number of item to display in the list.
     *
     * @param view         the list view for display the voltage list
     * @param currentCount number of items to display
     */
    public void setItemCount(NestedListView view, int currentCount) {
        listView = view;
        // A fresh array discards tags from any earlier count, and this controller is passed to
        // setup as the binder.
        tags = new VoltageTag[currentCount];
        view.setup(R.layout.item_voltage, R.id.div, currentCount, this);
    }

    /**
     * Re draw the voltage list
     */
    public void refreshList() {
        listView.removeAllViews();
        // Rebuilds the rows with the same count and keeps the existing tags array.
        listView.setup(R.layout.item_voltage, R.id.div, tags.length, this);
    }

    @Override
    public void bindItem(View item, int position, boolean isNew) {
        final ProgressBar progressBar = (ProgressBar) item.findViewById(R.id.progBarGovParams);
        int val = callbacks.getValueAt(position);
        VoltageTag tag;

        if (!isNew) {
            tag = tags[position];
        } else {

            //wire up callbacks
            item.findViewById(R.id.imgBtnDone).setOnClickListener(this);
            item.findViewById(R.id.imgBtnUndo).setOnClickListener(this);
            item.findViewById(R.id.imgBtnEditValue).setOnClickListener(this);

            TextView tvVolts = (TextView) item.findViewById(R.id.tvVolts);
            final SeekBar seekBar = (SeekBar) item.findViewById(R.id.seekBarVolts);

            //align progress bar with the seek bar's track
            seekBar.post(new Runnable() {
                @Override
                public void run() {
                    // Runs after layout, when the drawable bounds are known. The vertical margin
                    // is the top of the seek bar's track, and each side's horizontal margin is
                    // half the gap between the right edges. Example: right edges 500 and 460 give
                    // 20 px per side.
                    Rect clipSeekBar = seekBar.getProgressDrawable().getBounds();
                    Rect clipProgress = progressBar.getProgressDrawable().getBounds();
                    int offsetV = clipSeekBar.top;
                    int offsetH = (clipProgress.right - clipSeekBar.right) / 2;
                    if (LayoutUtils.preLollipop) {
                        //add extra vertical margin
                        int margin = seekBar.getResources()
                                .getDimensionPixelSize(R.dimen.compatProgVertMargin);
                        offsetV += margin;
                    }
                    //shift progress bar proper distance
                    RelativeLayout.LayoutParams params
                            = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
                    params.setMargins(offsetH, offsetV, offsetH, offsetV);
                    progressBar.setLayoutParams(params);
                }
            });

            // createTag may return another instance. Whatever it returns is the tag stored in the
            // array and on the row.
            tags[position] = tag = callbacks.createTag(item, position,
                    new VoltageTag(position, tvVolts));

            item.setTag(tag);
            ((TextView) item.findViewById(R.id.tvFreq)).setText(tag.title);
            // The maximum is the width of the range, because progress is stored as an offset from
            // min.
            progressBar.setMax(tag.max - tag.min);

            SeekBarStepper stepper = new SeekBarStepper(seekBar, tag.min,
                    tag.max, tag.step, val, true, false);
            stepper.setListener(this);
            tag.slider = stepper;
        }

        tag.setValue(val);
        tag.slider.setValue(tag.savedValue);
        progressBar.setProgress(tag.savedValue - tag.min);
    }

    @Override
    public void onValueChanged(SeekBar seekBar, int progress, boolean changedByUser) {
        // The seek bar must be a direct child of the row view that holds the tag. Only the working
        // value and the label change; savedValue stays the same until Done.
        VoltageTag tag = (VoltageTag) ((View) seekBar.getParent()).getTag();
        tag.label.setText(callbacks.formatValue(progress));
        tag.value = progress;
    }

    @Override
    public void onItemClicked(View item) {
        if (expandedView != null) {
            if (item.getId() == expandedView.getId()) {
                return;
            } else {
                closeEditor(expandedView);
            }
        }
        expandedView = item;
        UiUtils.expandView(item.findViewById(R.id.layoutBtns));
        item.findViewById(R.id.progBarGovParams).setVisibility(View.GONE);
        item.findViewById(R.id.seekBarVolts).setVisibility(View.VISIBLE);
        UiUtils.scrollToView(item, R.id.scrollView, rootView);
    }

    @Override
    public void onClick(View v) {
        // The buttons sit two levels below the row, hence getParent().getParent(). For Done,
        // savedValue is updated before closeEditor, so the reset inside closeEditor keeps the
        // edited value. Undo resets to the old savedValue instead.
        switch (v.getId()) {
            case R.id.imgBtnDone:
                View parent = (View) v.getParent().getParent();
                VoltageTag tag = (VoltageTag) parent.getTag();
                expandedView = null;

                callbacks.onValueSaved(tag.value, tag.viewId);
                tag.savedValue = tag.value;
                ((ProgressBar) parent.findViewById(R.id.progBarGovParams))
                        .setProgress(tag.savedValue - tag.min);

                closeEditor(parent);
                break;
            case R.id.imgBtnEditValue:
                parent = (View) v.getParent().getParent();
                tag = (VoltageTag) parent.getTag();

                Bundle args = new Bundle();
                args.putString("id_title", tag.title);
                args.putInt("id_min", tag.min);
                args.putInt("id_max", tag.max);
                args.putInt("id_step", tag.step);
                args.putInt("id_view_id", tag.viewId);
                args.putInt("id_value", tag.value);
                // The dialog reports its result through this controller's apply, with viewId
                // identifying the row.
                args.putBoolean("id_hit_step", true);

                InputSeekDialog dialog = new InputSeekDialog();
                dialog.setArguments(args);
                dialog.setValueListener(this);
                callbacks.showDialog(dialog);
                break;
            case R.id.imgBtnUndo:
                parent = (ViewGroup) v.getParent().getParent();
                closeEditor(parent);
                expandedView = null;
                break;
        }
    }

    @Override
    public void apply(int viewId, String value) {
        // The viewId is the row position and indexes tags directly. Integer.parseInt throws
        // NumberFormatException for text that is not a number.
        tags[viewId].slider.setValue(Integer.parseInt(value));
    }

    /**
     * Moves the slider back to savedValue, collapses the button strip and makes the progress bar
     * visible again. The seek bar becomes INVISIBLE, not GONE.
     */
    private void closeEditor(View item) {
        VoltageTag tag = (VoltageTag) item.getTag();
        tag.slider.setValue(tag.savedValue);
        UiUtils.collapseView(item.findViewById(R.id.layoutBtns));
        item.findViewById(R.id.seekBarVolts).setVisibility(View.INVISIBLE);
        item.findViewById(R.id.progBarGovParams).setVisibility(View.VISIBLE);
    }

    /**
     * Holds one row's range, step, title, working value and last saved value, plus its stepper and
     * label. The step defaults to 1 unless setRangeWithStep is used.
     */
    public static class VoltageTag {
        String title;
        int step = 1;
        int min, max;
        int value;
        int savedValue;
        SeekBarStepper slider;
        int viewId;
        TextView label;

        public VoltageTag(int viewId, TextView label) {
            this.viewId = viewId;
            this.label = label;
        }

        public VoltageTag setRangeWithStep(String title, int min, int max, int step) {
            this.step = step;
            return setRange(title, min, max);
        }

        public VoltageTag setRange(String title, int min, int max) {
            this.title = title;
            this.min = min;
            this.max = max;
            // The working value is reset to the last saved value whenever the range is set.
            value = savedValue;
            return this;
        }

        /**
         * Set both the current and the saved value.
         */
        public void setValue(int value) {
            this.value = value;
            savedValue = value;
        }
    }
}
