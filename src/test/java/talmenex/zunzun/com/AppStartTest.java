/*
 * Launches the app the way the launcher does and checks that the menu's start-up reached the
 * database. The first started service must be SQLiteService carrying a MENU extra, the database
 * must be open, and the quiz must hold 12 questions.
 */
package talmenex.zunzun.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import talmenex.zunzun.com.activitys.MenuActivity;
import talmenex.zunzun.com.database.SQLiteDatabaseStatic;
import talmenex.zunzun.com.services.SQLiteService;

/** The README's start: the launcher menu binds SQLiteService, which opens the quiz db. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherMenuBindsTheServiceAndLoadsTheQuiz() throws Exception {
        MenuActivity menu = AppHost.launch().get();

        Intent bind = shadowOf(menu).getNextStartedService();
        assertEquals(SQLiteService.class.getName(), bind.getComponent().getClassName());
        assertNotNull(bind.getParcelableExtra("MENU"));
        assertTrue(SQLiteDatabaseStatic.isOpen());
        assertEquals(12, SQLiteService.randomAllQuestion().size());

        // screenText gathers only VISIBLE TextViews with text, so hidden labels cannot satisfy the
        // check below.
        String shown = AppHost.screenText(menu);
        System.out.println("Menu loaded, showing:\n" + shown);
        assertTrue(shown.contains("Play") && shown.contains("High score"));
    }
}
