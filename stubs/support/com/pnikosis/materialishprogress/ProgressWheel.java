// Stand-in for the materialish-progress library's ProgressWheel, written from the app's callers.
// The framework's indeterminate ProgressBar in the given colour.
package com.pnikosis.materialishprogress;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.ProgressBar;

public class ProgressWheel extends ProgressBar {

    public ProgressWheel(Context context) {
        super(context);
    }

    public void setBarColor(int color) {
        // This tints the framework spinner, where the library draws its own bar.
        setIndeterminateTintList(ColorStateList.valueOf(color));
    }

    public void spin() {
        setIndeterminate(true);
    }
}
