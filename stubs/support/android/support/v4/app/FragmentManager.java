// Stand-in for the support library's FragmentManager (v4), written from the app's callers.
// It holds the fragments whose views sit in the activity, drives their lifecycle and keeps them across a recreation.
package android.support.v4.app;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FragmentManager {

    final FragmentActivity activity;
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private boolean resumed;

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    public void putFragment(Bundle bundle, String key, Fragment fragment) {
        // A fragment not held here is stored as -1 and read back as null; the library throws
        // IllegalStateException.
        bundle.putInt(key, fragments.indexOf(fragment));
    }

    public Fragment getFragment(Bundle bundle, String key) {
        int index = bundle.getInt(key, -1);
        return index == -1 ? null : fragments.get(index);
    }

    Fragment find(String tag) {
        for (Fragment fragment : fragments) {
            if (tag.equals(fragment.tag)) {
                return fragment;
            }
        }
        return null;
    }

    // Adds the fragment under the tag, builds its view into the container and resumes it if the activity is resumed
    void add(Fragment fragment, String tag, ViewGroup container) {
        if (!fragments.contains(fragment)) {
            fragments.add(fragment);
        }
        fragment.tag = tag;
        fragment.activity = activity;
        fragment.manager = this;
        View view = fragment.onCreateView(activity.getLayoutInflater(), container, null);
        fragment.view = view;
        if (view != null) {
            container.addView(view);
            fragment.onViewCreated(view, null);
        }
        if (resumed) {
            fragment.onResume();
        }
    }

    void resume() {
        if (resumed) {
            return;
        }
        resumed = true;
        for (Fragment fragment : fragments) {
            if (fragment.view != null) {
                fragment.onResume();
            }
        }
    }

    /**
     * No fragment's onPause is called here, unlike the library.
     */
    void pause() {
        resumed = false;
    }

    // Destroys the fragments' views; as in the library, getView() is null from then on
    void destroy() {
        for (Fragment fragment : fragments) {
            if (fragment.view != null) {
                fragment.onDestroy();
                fragment.view = null;
            }
        }
    }

    // Request codes carry the asking fragment's index above the low 16 bits
    int requestCode(Fragment fragment, int requestCode) {
        return ((fragments.indexOf(fragment) + 1) << 16) + (requestCode & 0xffff);
    }

    Fragment requester(int requestCode) {
        int index = (requestCode >> 16) - 1;
        return index >= 0 && index < fragments.size() ? fragments.get(index) : null;
    }

    void save(Bundle outState) {
        String[] names = new String[fragments.size()];
        String[] tags = new String[names.length];
        Bundle[] arguments = new Bundle[names.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = fragments.get(i).getClass().getName();
            tags[i] = fragments.get(i).tag;
            arguments[i] = fragments.get(i).arguments;
        }
        outState.putStringArray("android:support:fragments", names);
        outState.putStringArray("android:support:tags", tags);
        outState.putParcelableArray("android:support:arguments", arguments);
    }

    // New instances of the saved fragments, with their arguments; their views are built when they are added again
    void restore(Bundle savedInstanceState) {
        String[] names = savedInstanceState.getStringArray("android:support:fragments");
        if (names == null) {
            return;
        }
        String[] tags = savedInstanceState.getStringArray("android:support:tags");
        Parcelable[] arguments = savedInstanceState.getParcelableArray("android:support:arguments");
        for (int i = 0; i < names.length; i++) {
            Fragment fragment;
            try {
                fragment = (Fragment) activity.getClassLoader().loadClass(names[i]).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Unable to instantiate fragment " + names[i], e);
            }
            fragment.tag = tags[i];
            fragment.arguments = (Bundle) arguments[i];
            fragment.activity = activity;
            fragment.manager = this;
            fragments.add(fragment);
        }
    }
}
