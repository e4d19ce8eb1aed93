// Stand-in for appcompat's ActionBar (v7, obfuscated name a), written from the app's callers.
// It hands each call to the framework ActionBar.
package android.support.v7.a;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;

public class a {

    private final ActionBar actionBar;

    a(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    // setBackgroundDrawable
    public void a(Drawable drawable) {
        actionBar.setBackgroundDrawable(drawable);
    }

    // setElevation
    public void a(float elevation) {
        actionBar.setElevation(elevation);
    }

    // setDisplayHomeAsUpEnabled
    public void a(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    // setHomeButtonEnabled
    public void b(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }
}
