/*
 * Checks that LanguageDataAdapter picks text in the language set on JoypleGameInfoManager after
 * the SDK starts. Korean and English resolve their own strings, "fr" yields the English text
 * "Details", and an unknown key yields an empty string.
 */
package com.galvano.platform.common.database;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.galvano.platform.TestSupport;
import com.galvano.platform.common.JoypleGameInfoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageDataAdapterTest {

    @Test
    public void localizedTextFollowsTheSdkLanguageAndFallsBackToEnglish() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.startSdk(activity);
        JoypleGameInfoManager.GetInstance().setJoypleLanguage("ko");
        // The adapter follows each later setJoypleLanguage call without being reloaded, so the
        // language in force at lookup time decides the text.
        assertEquals("설정", LanguageDataAdapter.GetInstance().getLocalizeString("permission_setting"));

        JoypleGameInfoManager.GetInstance().setJoypleLanguage("en");
        assertEquals("Settings", LanguageDataAdapter.GetInstance().getLocalizeString("permission_setting"));

        JoypleGameInfoManager.GetInstance().setJoypleLanguage("fr");
        assertEquals("Details", LanguageDataAdapter.GetInstance().getLocalizeString("permission_detail"));
        // A missing key gives "", not null and not the key itself.
        assertEquals("", LanguageDataAdapter.GetInstance().getLocalizeString("no_such_key"));
    }
}
