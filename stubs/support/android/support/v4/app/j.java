// Stand-in for the support library's DialogFragment (v4, obfuscated name j), written from the app's callers.
// Its subclasses build their dialog in c(Bundle) and reach it through a().
package android.support.v4.app;

import android.app.Dialog;
import android.os.Bundle;

public class j extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return c(savedInstanceState);
    }

    // onCreateDialog
    public Dialog c(Bundle savedInstanceState) {
        return null;
    }

    // getDialog
    public Dialog a() {
        return getDialog();
    }
}
