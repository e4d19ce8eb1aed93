// Stand-in for the support library's PagerAdapter (v4, obfuscated name ac), written from the app's callers.
package android.support.v4.view;

import android.view.View;

public abstract class ac {

    // getCount
    public abstract int b();

    // isViewFromObject
    public abstract boolean a(View view, Object object);

    // instantiateItem: the page for the position, which the adapter puts into the container
    public abstract Object a(View container, int position);

    // getPageTitle
    public CharSequence c(int position) {
        return null;
    }
}
