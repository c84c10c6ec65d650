/*
 * Plays the offline quiz under Robolectric. It enters the game as a user does, through the menu's
 * Play button, and answers through AppHost's answer and rightAnswer helpers. AppHost.advance moves
 * time for the continue countdown and for the question timeout. Each outcome is read from the
 * Intent the game starts for GameOverOfflineActivity: LEVEL counts the questions answered right
 * and IS_WINNER marks a win.
 */
package talmenex.zunzun.com.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talmenex.zunzun.com.AppHost.advance;
import static talmenex.zunzun.com.AppHost.answer;
import static talmenex.zunzun.com.AppHost.rightAnswer;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import talmenex.zunzun.com.AppHost;
import talmenex.zunzun.com.R;

/** The offline game, started from the menu's Play. */
@RunWith(RobolectricTestRunner.class)
public class PlayOfflineActivityTest {

    private static PlayOfflineActivity play() throws Exception {
        MenuActivity menu = AppHost.launch().get();
        menu.findViewById(R.id.ibPlay_menu_acti).performClick();
        return AppHost.next(menu, PlayOfflineActivity.class).get();
    }

    private static String text(PlayOfflineActivity play, int id) {
        return ((TextView) play.findViewById(id)).getText().toString();
    }

    /** Right answers up to the continue overlay at 5 and 10, then all 12: a win at level 12. */
    @Test
    public void answeringEveryQuestionRightWins() throws Exception {
        PlayOfflineActivity play = play();
        View overlay = play.findViewById(R.id.layout_play_continue_acti_play_off);
        for (int level = 1; level <= 12; level++) {
            assertEquals(String.valueOf(level), text(play, R.id.tvLevel_play_off_acti));
            assertFalse(text(play, R.id.btAnswerA_play_acti).isEmpty());
            answer(play, rightAnswer(play));
            // At levels 5 and 10 the overlay holds the game; the 3000 ms advance runs its
            // countdown out, so the continue click then hides it.
            if (level == 5 || level == 10) {
                assertEquals(View.VISIBLE, overlay.getVisibility());
                advance(3000);
                play.findViewById(R.id.bt_play_dialog_play_continue).performClick();
            }
            if (level < 12) {
                assertEquals(View.INVISIBLE, overlay.getVisibility());
            }
        }
        // LEVEL is 12 after 12 right answers, just as it is 1 after one right answer in the lose
        // test, so the extra counts right answers.
        Intent result = shadowOf(play).getNextStartedActivity();
        assertEquals(GameOverOfflineActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(12, result.getIntExtra("LEVEL", -1));
        assertTrue(result.getBooleanExtra("IS_WINNER", false));
        assertTrue(play.isFinishing());
    }

    @Test
    public void continueWorksOnlyAfterItsCountdown() throws Exception {
        PlayOfflineActivity play = play();
        for (int level = 1; level <= 5; level++) {
            answer(play, rightAnswer(play));
        }
        View overlay = play.findViewById(R.id.layout_play_continue_acti_play_off);
        // One second in, the button shows the seconds left, 2, and a click at that point leaves
        // the overlay up.
        advance(1000);
        assertEquals("2", text(play, R.id.bt_play_dialog_play_continue));
        play.findViewById(R.id.bt_play_dialog_play_continue).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // An answer made while the overlay is up is ignored, so the level still reads 5.
        answer(play, rightAnswer(play));
        assertEquals("5", text(play, R.id.tvLevel_play_off_acti));

        // At 3000 ms in all, the button shows the play_continue text; only then does a click hide
        // the overlay and move the game to level 6.
        advance(2000);
        assertEquals(play.getString(R.string.play_continue), text(play, R.id.bt_play_dialog_play_continue));
        play.findViewById(R.id.bt_play_dialog_play_continue).performClick();
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        assertEquals("6", text(play, R.id.tvLevel_play_off_acti));
    }

    @Test
    public void wrongAnswerOrTimeoutLoses() throws Exception {
        MenuActivity menu = AppHost.launch().get();
        menu.findViewById(R.id.ibPlay_menu_acti).performClick();
        PlayOfflineActivity play = AppHost.next(menu, PlayOfflineActivity.class).get();
        answer(play, rightAnswer(play));
        // 3 - x equals x only at 1.5, so for whole numbers this is never the right answer; with
        // right answer 1 the pick is 2. Losing at level 2 gives LEVEL 1.
        answer(play, 3 - rightAnswer(play));
        Intent result = shadowOf(play).getNextStartedActivity();
        assertEquals(1, result.getIntExtra("LEVEL", -1));
        assertFalse(result.getBooleanExtra("IS_WINNER", true));

        menu.findViewById(R.id.ibPlay_menu_acti).performClick();
        play = AppHost.next(menu, PlayOfflineActivity.class).get();
        answer(play, rightAnswer(play));
        // Left unanswered, the question times out at 9000 ms: nothing is started at 8800 ms, and
        // the result appears 200 ms later, again with LEVEL 1.
        advance(8800);
        assertNull(shadowOf(play).getNextStartedActivity());
        advance(200);
        result = shadowOf(play).getNextStartedActivity();
        assertEquals(GameOverOfflineActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(1, result.getIntExtra("LEVEL", -1));
        assertFalse(result.getBooleanExtra("IS_WINNER", true));
    }

    @Test
    public void playTappedWhileLoadingStartsTheGameOnceLoaded() throws Exception {
        List<Runnable> background = new ArrayList<Runnable>();
        // AsyncTask work is queued in the list instead of being run, so the menu is still loading
        // when Play is tapped.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        MenuActivity menu = AppHost.start().get();
        menu.findViewById(R.id.ibPlay_menu_acti).performClick();
        assertEquals(menu.getString(R.string.loading_please_wait), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(menu).peekNextStartedActivity());
        AppHost.waitFor(() -> {
            // Draining in a loop also runs any tasks that running tasks add to the queue; waitFor
            // repeats this until the menu reports it is loaded.
            while (!background.isEmpty()) {
                background.remove(0).run();
            }
            return AppHost.isLoaded(menu);
        });
        // The tap made during loading starts the game by itself once loading ends, and only once,
        // as the null check below shows.
        AppHost.next(menu, PlayOfflineActivity.class);
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws Exception {
        PlayOfflineActivity play = play();
        // The first press only shows the toast; the second, made with no clock advance in between,
        // finishes the game.
        play.onBackPressed();
        assertFalse(play.isFinishing());
        assertEquals(play.getString(R.string.back_press_again_to_exit), ShadowToast.getTextOfLatestToast());
        play.onBackPressed();
        assertTrue(play.isFinishing());
    }
}
