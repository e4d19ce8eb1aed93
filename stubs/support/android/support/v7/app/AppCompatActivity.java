// Stand-in for appcompat's AppCompatActivity (v7), written from the app's callers.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    // The framework action bar, or null if the theme has none
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        // This gives a new wrapper on each call, unlike appcompat, which returns one kept
        // instance.
        return actionBar == null ? null : new ActionBar(actionBar);
    }
}
