// Stand-in for the melnykov FloatingActionButton library's ObservableScrollView, written from the app's callers.
// It tells the attached button where it has scrolled to.
package com.melnykov.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {

    FloatingActionButton button;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (button != null) {
            button.onScrolled(t);
        }
    }
}
