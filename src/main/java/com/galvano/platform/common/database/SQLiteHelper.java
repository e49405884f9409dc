/*
 * Supplies a SQLite database that is seeded by copying a same-named file from the app's assets
 * into the databases directory, and replaced with a fresh copy when DB_VERSION rises. initialize()
 * must be called after construction. It copies the asset if no file exists, then opens the
 * database once through SQLiteOpenHelper so onUpgrade can flag a version change. If a change was
 * flagged, it deletes the file and copies the asset again, and finally it opens and closes the
 * database. Later reads go through rawQuery(), which uses getReadableDatabase().
 */
package com.galvano.platform.common.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 데이터 베이스 헬퍼 클래스.
 */
public class SQLiteHelper extends SQLiteOpenHelper
{
    private static final String TAG = JoypleUtil.GetClassTagName(SQLiteHelper.class);

    private final Context mContext;
    /**
     * Set only by onUpgrade while updateDataBase opens the database, and cleared once the fresh
     * copy is made.
     */
    private boolean mbIsUpdated = false; //새롭게 dbThread 변경됐을 경우
    private SQLiteDatabase mDataBase;

    /**
     * These paths are static, so each new instance overwrites them for every instance.
     */
    private static String DB_PATH = "";
    private static String DB_NAME = "";

    /**
     * Raising this makes the next initialize() discard the device's copy and copy the asset again.
     */
    private static final int DB_VERSION = 17;

    public SQLiteHelper(Context context, String fileName)
    {
        super(context, fileName, null, DB_VERSION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
        else
            DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";

        mContext = context;
        DB_NAME = fileName;
    }


    /**
     * db 초기화, 생성자에서 호출 X
     */
    public void initialize()
    {
        createDataBase();
        close();
    }


    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // No schema is created here; the tables come from the copied asset file.
        JoypleLogger.d(TAG + " onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Only an increase in version flags the file for replacement.
        if (newVersion > oldVersion)
        {
            mbIsUpdated = true;
            JoypleLogger.d(TAG + "dbChanged. oldVersion : " + oldVersion + ", newVersion : " + newVersion);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs)
    {
        // Reassigns mDataBase to the helper's readable database, which the overridden close() also
        // closes.
        mDataBase = getReadableDatabase();
        return mDataBase.rawQuery(sql, selectionArgs);
    }



    /**
     * 새롭게 필요한 dbThread 생성
     */
    private void createDataBase()
    {
        copyDataBase();
        updateDataBase();
        openDataBase();
    }

    /**
     * 기존 dbThread 삭제
     */
    private void updateDataBase()
    {
        getReadableDatabase(); // 버전 변경 시 onUpgrade가 호출되도록 DB를 연다
        close();

        if (mbIsUpdated)
        {
            JoypleLogger.d(TAG + "createDatabase database update.");
            // The file must be deleted first, because copyDataBase only copies when no file exists
            // at this path.
            File dbFile = new File(DB_PATH + DB_NAME);
            if (dbFile.exists())
                dbFile.delete();

            copyDataBase();
            mbIsUpdated = false;
        }
    }

    /**
     * db file없을때만 1회 생성
     */
    private void copyDataBase()
    {
        File dbFile = new File(DB_PATH + DB_NAME);
        if (!dbFile.exists()) // database does't exist yet
        {
            JoypleLogger.d(TAG + "createDatabase database create.");
            // Lets SQLiteOpenHelper create the databases directory and an empty file, which the
            // copy below then overwrites.
            getReadableDatabase();
            close();

            String outFileName = DB_PATH + DB_NAME;

            // Both streams are closed when the block ends, also when the copy fails.
            try (InputStream myInput = mContext.getAssets().open(DB_NAME);// Open your local db as the input stream
                 OutputStream myOutput = new FileOutputStream(outFileName))// Open the empty db as the output stream
            {
                byte[] buffer;
                int length;
                buffer = new byte[1024];
                // Copies in 1024-byte chunks until read() returns -1 at the end of the asset.
                while ((length = myInput.read(buffer)) > 0)
                {
                    myOutput.write(buffer, 0, length);
                }

                myOutput.flush();
            }
            catch (IOException e)
            {
                // The exception is only logged with its stack trace, and initialization goes on to
                // open whatever file is at the path.
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String stackTrace = errors.toString();
                JoypleLogger.d(TAG + "copyDataBase IOException:::" + stackTrace);
            }
        }
    }

    /**
     * copyDatabase에서 데이터베이스 파일을 생성한 뒤, 최초에 접근할 떄 사용된다.
     */
    private boolean openDataBase()
    {
        String myPath = DB_PATH + DB_NAME;
        JoypleLogger.d(TAG + "openDataBase DB path:::" + myPath);

        // Opens the file directly by path, without SQLiteOpenHelper's version handling.
        // NO_LOCALIZED_COLLATORS skips setting up locale collation for this handle.
        mDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        return mDataBase != null;
    }

    @Override
    public synchronized void close()
    {
        // Closes the directly opened handle as well as the helper's own connection.
        if (mDataBase != null)
            mDataBase.close();

        super.close();
    }
}
