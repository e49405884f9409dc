/*
 * Stand-in for androidx.fragment.app.FragmentActivity: the AndroidX fragment library would bring a
 * dozen more AARs onto the class path. The SDK's web view screen extends it and uses only the
 * Activity lifecycle, so a plain Activity subclass is all that is needed.
 */
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
