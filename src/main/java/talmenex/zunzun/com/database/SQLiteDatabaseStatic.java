package talmenex.zunzun.com.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds the one open quiz database. The prebuilt file ships in assets and is copied to the app's
 * database folder the first time it is opened.
 */
public class SQLiteDatabaseStatic {
    public static SQLiteDatabase database;

    /**
     * Copies the asset of the same name when no file is there yet, then opens it read-write.
     */
    public static void openDatabase(Context context, String name) {
        File file = context.getDatabasePath(name);
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                InputStream is = context.getAssets().open(name);
                OutputStream os = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }
                os.close();
                is.close();
            }
            database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void closeDatabase() {
        if (database != null) {
            database.close();
        }
    }

    public static boolean isOpen() {
        return database != null && database.isOpen();
    }
}
