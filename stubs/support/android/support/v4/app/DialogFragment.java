// Stand-in for the support library's DialogFragment (v4), written from the app's callers.
// It shows the framework Dialog built by onCreateDialog on the activity and reports its dismissal to onDismiss.
package android.support.v4.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class DialogFragment extends Fragment implements DialogInterface.OnDismissListener {

    private Dialog dialog;

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return null;
    }

    /**
     * Unlike the library, this shows at once without adding the fragment.
     */
    public void show(FragmentManager manager, String tag) {
        this.manager = manager;
        activity = manager.activity;
        dialog = onCreateDialog(null);
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    public Dialog getDialog() {
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }
}
