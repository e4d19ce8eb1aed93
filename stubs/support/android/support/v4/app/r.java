// Stand-in for the support library's FragmentPagerAdapter (v4, obfuscated name r), written from the app's callers.
// Each page is a fragment, added to the pager's fragment manager; a fragment kept across a recreation is reused.
package android.support.v4.app;

import android.support.v4.view.ac;
import android.view.View;
import android.view.ViewGroup;

public abstract class r extends ac {

    private final o manager;

    public r(o manager) {
        this.manager = manager;
    }

    // getItem
    public abstract Fragment a(int position);

    @Override
    public Object a(View container, int position) {
        String tag = "android:switcher:" + container.getId() + ":" + position;
        Fragment fragment = manager.find(tag);
        if (fragment == null) {
            fragment = a(position);
        }
        manager.add(fragment, tag, (ViewGroup) container);
        return fragment;
    }

    @Override
    public boolean a(View view, Object object) {
        return ((Fragment) object).p() == view;
    }
}
