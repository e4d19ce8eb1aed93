// Stand-in for appcompat's AppCompatActivity (v7, obfuscated name e), written from the app's callers.
package android.support.v7.a;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;

public class e extends FragmentActivity {

    // getSupportActionBar: the framework action bar, or null if the theme has none
    public a g() {
        ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new a(actionBar);
    }
}
