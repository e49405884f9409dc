/*
 * Stand-in for androidx.fragment.app.FragmentActivity (the AndroidX fragment library, not on Maven
 * Central with its dependency chain here). The SDK's web view screen extends it and uses only the
 * Activity lifecycle, so a plain Activity subclass is all that is needed.
 */
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
