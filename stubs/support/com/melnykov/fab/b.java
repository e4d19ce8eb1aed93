// Stand-in for the melnykov FloatingActionButton library's ScrollDirectionListener (obfuscated name b),
// written from the app's callers.
package com.melnykov.fab;

public interface b {
    // onScrollDown: the content moved back toward its top, the button shows
    void a();

    // onScrollUp: the content moved on toward its end, the button hides
    void b();
}
