// Stand-in for the support library's ContextCompat (v4, obfuscated android.support.v4.a.a), written from the app's callers.
package android.support.v4.a;

import android.content.Context;
import android.os.Process;

public class a {

    // checkSelfPermission
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
