// Stand-in for the support library's PagerAdapter (v4), written from the app's callers.
package android.support.v4.view;

import android.view.View;

public abstract class PagerAdapter {

    public abstract int getCount();

    public abstract boolean isViewFromObject(View view, Object object);

    // The page for the position, which the adapter puts into the container
    public abstract Object instantiateItem(View container, int position);

    public CharSequence getPageTitle(int position) {
        return null;
    }
}
