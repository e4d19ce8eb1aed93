// Stand-in for the melnykov FloatingActionButton library's ScrollDirectionListener, written from the app's callers.
package com.melnykov.fab;

public interface ScrollDirectionListener {
    // The content moved back toward its top, the button shows
    void onScrollDown();

    // The content moved on toward its end, the button hides
    void onScrollUp();
}
