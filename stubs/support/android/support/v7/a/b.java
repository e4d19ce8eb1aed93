// Stand-in for appcompat's ActionBarActivity (v7, obfuscated name b), written from the app's callers.
// It adds nothing to e.
package android.support.v7.a;

public class b extends e {
}
