/*
 * Checks SQLiteService's load rule by writing a quiz.db into the app's database folder before the
 * app starts. A version row of 0.9 makes the load replace that file with the shipped database,
 * while 1.0 keeps it.
 */
package talmenex.zunzun.com.services;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import talmenex.zunzun.com.AppHost;

/** The version rule of SQLiteService's load: a db whose version row differs is replaced. */
@RunWith(RobolectricTestRunner.class)
public class SQLiteServiceTest {

    private static void installDatabase(String version) {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("quiz.db");
        // openOrCreateDatabase does not create missing folders, so the databases folder is made
        // first on a fresh test app.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE version (name TEXT)");
        db.execSQL("INSERT INTO version VALUES (?)", new Object[] { version });
        db.execSQL("CREATE TABLE quiz (id INTEGER PRIMARY KEY, question TEXT, answerA TEXT,"
                + " answerB TEXT, wrong INTEGER, text TEXT)");
        db.execSQL("INSERT INTO quiz VALUES (7, 'UQ==', 'QQ==', 'Qg==', 1, '')");
        db.close();
    }

    @Test
    public void databaseOfAnotherVersionIsReplacedByTheShippedOne() throws Exception {
        installDatabase("0.9");
        AppHost.launch();
        // The question count tells the two files apart: the installed file holds one row, id 7,
        // while the shipped one gives 12.
        assertEquals(12, SQLiteService.randomAllQuestion().size());
    }

    @Test
    public void databaseOfTheAppsVersionIsKept() throws Exception {
        installDatabase("1.0");
        AppHost.launch();
        assertEquals(1, SQLiteService.randomAllQuestion().size());
        assertEquals("Q", SQLiteService.findQuestionById(7).getQuestion());
    }
}
