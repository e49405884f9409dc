/*
 * getLocalizeString reads the SDK language from JoypleGameInfoManager and queries the database for
 * that key and language. On a miss it tries English before giving up. getHelper opens the database
 * through SQLiteHelper once, and opens it again only when the main context changes.
 */
package com.galvano.platform.common.database;

import android.content.Context;
import android.database.Cursor;

import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * The SDK's localized texts, read from the language database asset (table localize: key,
 * language, text). A text missing in the SDK's language falls back to English, then to "".
 */
public class LanguageDataAdapter {

    private static final String TAG = JoypleUtil.GetClassTagName(LanguageDataAdapter.class);
    private static final String DB_FILE_NAME = "joyple_language.db";
    private static final String DEFAULT_LANGUAGE = "en";

    private SQLiteHelper mSQLiteHelper;
    private Context mContext;

    private static final class LanguageDataAdapterHolder {
        public static final LanguageDataAdapter INSTANCE = new LanguageDataAdapter();
    }

    public static LanguageDataAdapter GetInstance() {
        return LanguageDataAdapterHolder.INSTANCE;
    }

    private synchronized SQLiteHelper getHelper() {
        Context context = JoypleGameInfoManager.GetInstance().getMainContext();
        // Compared by identity: a new main context object, even for the same app, makes a new
        // helper.
        if (mSQLiteHelper == null || mContext != context) {
            SQLiteHelper helper = new SQLiteHelper(context, DB_FILE_NAME);
            // Initialized before it is stored, so no caller ever gets a helper that has not been
            // initialized.
            helper.initialize();
            mSQLiteHelper = helper;
            mContext = context;
        }
        return mSQLiteHelper;
    }

    public synchronized String getLocalizeString(String key) {
        String language = JoypleGameInfoManager.GetInstance().getJoypleLanguage();
        String text = query(key, language);
        // With language ko and no ko row, the en row is used; when the language already is en the
        // same query is not run twice.
        if (text == null && !DEFAULT_LANGUAGE.equals(language)) {
            text = query(key, DEFAULT_LANGUAGE);
        }
        if (text == null) {
            JoypleLogger.d(TAG + "No localized text for " + key);
            return "";
        }
        return text;
    }

    private String query(String key, String language) {
        // Key and language are bound as arguments, not put into the SQL text, and the cursor is
        // closed when the block ends.
        try (Cursor cursor = getHelper().rawQuery("SELECT text FROM localize WHERE key = ? AND language = ?", new String[]{key, language})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
