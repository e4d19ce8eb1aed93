// Stand-in for the support library's FragmentPagerAdapter (v4), written from the app's callers.
// Each page is a fragment, added to the pager's fragment manager; a fragment kept across a recreation is reused.
package android.support.v4.app;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends PagerAdapter {

    private final FragmentManager manager;

    public FragmentPagerAdapter(FragmentManager manager) {
        this.manager = manager;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(View container, int position) {
        String tag = "android:switcher:" + container.getId() + ":" + position;
        Fragment fragment = manager.find(tag);
        if (fragment == null) {
            fragment = getItem(position);
        }
        // Added at once; the library defers this to finishUpdate.
        manager.add(fragment, tag, (ViewGroup) container);
        return fragment;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
