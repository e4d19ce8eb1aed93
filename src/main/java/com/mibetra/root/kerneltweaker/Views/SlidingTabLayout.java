/*
 * Draws one tab per ViewPager page in a horizontally scrolling strip and keeps a coloured bar
 * under the current tab. setCustomTabView must be called before setViewPager, because setViewPager
 * inflates each tab from that layout and fills its title view. setViewPager also registers
 * PageListener on the pager; it moves the bar and the scroll position as pages slide, and forwards
 * every event to the listener given in setOnPageChangeListener. A tap on a tab selects the page at
 * that tab's index.
 */
package com.mibetra.root.kerneltweaker.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Strip of tabs, one per page of a ViewPager, with an indicator under the current page's tab.
 * Tapping a tab selects its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final TabStrip tabStrip;
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Listener told of the ViewPager's page changes; the tabs are the pager's listener.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * Layout of a tab, and the id of the TextView in it that shows the page title.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    /**
     * Indicator colours, used in turn for the tabs.
     */
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.indicatorColors = colors;
        tabStrip.invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        // Existing tabs are dropped, so calling this again with another pager does not add a
        // second set.
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        // This replaces any listener already on the pager, so outside listeners must be given
        // through setOnPageChangeListener to still be called.
        viewPager.setOnPageChangeListener(new PageListener());

        PagerAdapter adapter = viewPager.getAdapter();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = inflater.inflate(tabViewLayoutId, tabStrip, false);
            ((TextView) tabView.findViewById(tabViewTextViewId)).setText(adapter.getPageTitle(i));
            tabView.setOnClickListener(new TabClickListener());
            tabStrip.addView(tabView);
        }
        // Marks the pager's current tab at once, with no offset, rather than waiting for a page
        // event.
        tabStrip.select(viewPager.getCurrentItem(), 0f);
    }

    private void scrollToTab(int position, float positionOffset) {
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // Scrolls by the same fraction of the tab's width as the page offset; for example,
            // offset 0.5 on a tab at x=200 that is 120 wide scrolls to 260.
            scrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()), 0);
        }
    }

    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // The tab's index in the strip is its page number, because tabs are added in page
            // order.
            viewPager.setCurrentItem(tabStrip.indexOfChild(v));
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // While dragging, position is the page on the left and positionOffset is its fraction
            // scrolled towards the next page, so the bar slides between those two tabs.
            tabStrip.select(position, positionOffset);
            scrollToTab(position, positionOffset);
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            tabStrip.select(position, 0f);
            scrollToTab(position, 0f);
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    private static class TabStrip extends LinearLayout {
        /**
         * Colours are picked by tab index modulo the array length, so with two colours, tabs 0, 2
         * and 4 share the first one.
         */
        int[] indicatorColors = {0xFF33B5E5};
        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            indicatorHeight = Math.round(3 * getResources().getDisplayMetrics().density);
        }

        void select(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setSelected(i == position);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View tab = getChildAt(selectedPosition);
            if (tab == null) return;
            int left = tab.getLeft();
            int right = tab.getRight();
            View next = getChildAt(selectedPosition + 1);
            // Only a positive offset with a following tab moves the bar. Both edges move linearly:
            // left 0, next left 100 and offset 0.25 give a left edge of 25.
            if (selectionOffset > 0f && next != null) {
                // Slide towards the next tab while the pager scrolls
                left += (int) (selectionOffset * (next.getLeft() - left));
                right += (int) (selectionOffset * (next.getRight() - right));
            }
            indicatorPaint.setColor(indicatorColors[selectedPosition % indicatorColors.length]);
            // The bar fills the bottom indicatorHeight pixels of the strip, which is 3dp rounded
            // to whole pixels.
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
        }
    }
}
