package com.mibetra.root.kerneltweaker.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A vertical list of rows, all from one layout, for use inside a ScrollView.
 * Each row gets its own view id. Rows are inflated once the list is attached to a window.
 */
public class NestedListView extends LinearLayout implements View.OnClickListener {

    public interface ItemBinder {
        void bindItem(View item, int position, boolean isNew);

        void onItemClicked(View item);
    }

    private int layoutRes;
    private int dividerId = -1;
    private int count;
    private ItemBinder binder;
    private boolean clicksDisabled;
    private boolean inflatePending;
    private Runnable postInflateOperation;

    public NestedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Fill the list with count rows of layoutRes.
     *
     * @param dividerId id of the divider in a row, hidden in the last row; -1 for none
     */
    public void setup(int layoutRes, int dividerId, int count, ItemBinder binder) {
        this.layoutRes = layoutRes;
        this.dividerId = dividerId;
        this.count = count;
        this.binder = binder;
        removeAllViews();
        if (isAttachedToWindow()) {
            addRows();
        } else {
            inflatePending = true;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (inflatePending) {
            inflatePending = false;
            addRows();
            if (postInflateOperation != null) {
                postInflateOperation.run();
                postInflateOperation = null;
            }
        }
    }

    /**
     * Bind every row again.
     */
    public void refresh() {
        for (int i = 0; i < getChildCount(); i++) {
            bind(getChildAt(i), i, false);
        }
    }

    public void setItemCount(int count) {
        this.count = count;
        if (inflatePending) return;
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }
        refresh();
        addRows();
    }

    /**
     * Drop the rows and any pending inflation.
     */
    public void reset() {
        removeAllViews();
        count = 0;
        inflatePending = false;
        postInflateOperation = null;
    }

    public void disableItemClicks() {
        clicksDisabled = true;
    }

    public boolean needsDeferredInflate() {
        return inflatePending;
    }

    /**
     * Run operation once the pending rows are inflated.
     */
    public void setPostInflateOperation(Runnable operation) {
        postInflateOperation = operation;
    }

    @Override
    public void onClick(View v) {
        binder.onItemClicked(v);
    }

    private void addRows() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = getChildCount(); i < count; i++) {
            View row = inflater.inflate(layoutRes, this, false);
            row.setId(View.generateViewId());
            if (!clicksDisabled) {
                row.setOnClickListener(this);
            }
            addView(row);
            bind(row, i, true);
        }
    }

    private void bind(View row, int position, boolean isNew) {
        binder.bindItem(row, position, isNew);
        if (dividerId != -1) {
            row.findViewById(dividerId).setVisibility(position == count - 1 ? View.GONE : View.VISIBLE);
        }
    }
}
