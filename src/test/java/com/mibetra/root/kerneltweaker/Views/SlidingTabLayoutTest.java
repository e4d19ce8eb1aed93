/*
 * Checks SlidingTabLayout against a three-page ViewPager whose adapter titles the pages Tab0 to
 * Tab2. After setViewPager, the layout's first child is a strip holding one tab per page, each
 * showing its title. Tapping a tab moves the pager to that page, passes one onPageSelected call to
 * the listener set on the layout, and marks that tab selected.
 */
package com.mibetra.root.kerneltweaker.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SlidingTabLayoutTest {

    @Test
    public void tabsShowTitlesAndTapSelectsPageAndTellsListener() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        final ViewPager pager = new ViewPager(activity, null);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            // Uses the View-container overload; the page is added to the pager and returned as its
            // own key, so isViewFromObject matches it by identity.
            @Override
            public Object instantiateItem(View container, int position) {
                View page = new View(container.getContext());
                pager.addView(page);
                return page;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return "Tab" + position;
            }
        });
        final List<Integer> selected = new ArrayList<>();
        SlidingTabLayout tabs = new SlidingTabLayout(activity, null);
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                selected.add(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The root of the platform one-line layout is the text1 TextView, which is why each tab
        // child can be cast to TextView to read its title.
        tabs.setCustomTabView(android.R.layout.simple_list_item_1, android.R.id.text1);
        tabs.setSelectedIndicatorColors(0xFFFFFFFF);
        tabs.setViewPager(pager);

        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        assertEquals(3, strip.getChildCount());
        assertEquals("Tab1", ((TextView) strip.getChildAt(1)).getText().toString());

        strip.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        // Exactly one entry: the tap yields a single onPageSelected call, for page 2.
        assertEquals("[2]", selected.toString());
        assertTrue(strip.getChildAt(2).isSelected());
    }
}
