// Stand-in for the support library's FragmentActivity (v4, real name), written from the app's callers.
// The app uses both names; this one adds nothing to k.
package android.support.v4.app;

public class FragmentActivity extends k {
}
