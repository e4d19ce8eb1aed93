// Stand-in for appcompat's ActionBarActivity (v7), written from the app's callers.
// It adds nothing to AppCompatActivity.
package android.support.v7.app;

public class ActionBarActivity extends AppCompatActivity {
}
