// Stand-in for the melnykov FloatingActionButton library's FloatingActionButton, written from the app's callers.
// An ImageButton that hides while the attached scroll view scrolls on and shows when it scrolls back, then tells its listener.
package com.melnykov.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {

    private final float scrollThreshold;
    private ScrollDirectionListener listener;
    private int lastScrollY;

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrollThreshold = 4 * getResources().getDisplayMetrics().density;
    }

    public void attachToScrollView(ObservableScrollView scrollView, ScrollDirectionListener listener) {
        this.listener = listener;
        scrollView.button = this;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        // This only turns the button invisible, where the library slides it off screen with an
        // animation.
        setVisibility(INVISIBLE);
    }

    void onScrolled(int scrollY) {
        if (Math.abs(scrollY - lastScrollY) > scrollThreshold) {
            if (scrollY > lastScrollY) {
                hide();
                listener.onScrollUp();
            } else {
                show();
                listener.onScrollDown();
            }
        }
        lastScrollY = scrollY;
    }
}
