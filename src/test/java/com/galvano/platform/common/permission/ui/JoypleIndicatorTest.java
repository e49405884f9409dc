/*
 * Checks that JoypleIndicator builds one ImageView dot per page and marks only the selected page
 * with the "on" drawable. Each dot is compared by the resource id that Robolectric records for the
 * drawable it was created from.
 */
package com.galvano.platform.common.permission.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.galvano.platform.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JoypleIndicatorTest {

    /**
     * Reads the resource id behind dot i's drawable. This only works while the child at i is an
     * ImageView.
     */
    private static int drawn(JoypleIndicator indicator, int i) {
        return shadowOf(((ImageView) indicator.getChildAt(i)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void dotsShowTheSelectedPage() {
        int off = R.drawable.btn_galvano_permission_setting;
        int on = R.drawable.btn_galvano_permission_setting_press;
        JoypleIndicator indicator = new JoypleIndicator(RuntimeEnvironment.getApplication());
        indicator.crateIndicatorPanel(3, off, on);
        assertEquals(3, indicator.getChildCount());
        // Right after creation, page 0 is the selected one.
        assertEquals(on, drawn(indicator, 0));
        assertEquals(off, drawn(indicator, 1));

        // Selecting page 2 must also turn the earlier selected dot 0 back off.
        indicator.selectIndicator(2);
        assertEquals(off, drawn(indicator, 0));
        assertEquals(off, drawn(indicator, 1));
        assertEquals(on, drawn(indicator, 2));

        // one page: no dots
        JoypleIndicator single = new JoypleIndicator(RuntimeEnvironment.getApplication());
        single.crateIndicatorPanel(1, off, on);
        assertEquals(0, single.getChildCount());
    }
}
