/*
 * Drives GameOverOfflineActivity both at the end of a played offline game and directly from its
 * LEVEL and IS_WINNER extras. It checks the shown and stored scores, share and replay, sign-in and
 * the offline leaderboard on a win, and the RATE and SHARE prompt counters kept in preferences.
 * Robolectric gives each test fresh preferences, so the values put in at the start of a test are
 * its whole stored state.
 */
package talmenex.zunzun.com.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talmenex.zunzun.com.AppHost.answer;
import static talmenex.zunzun.com.AppHost.preferences;
import static talmenex.zunzun.com.AppHost.rightAnswer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import talmenex.zunzun.com.AppHost;
import talmenex.zunzun.com.R;

/** The offline result screen, at the end of the offline game. */
@RunWith(RobolectricTestRunner.class)
public class GameOverOfflineActivityTest {

    private static String text(GameOverOfflineActivity result, int id) {
        return ((TextView) result.findViewById(id)).getText().toString();
    }

    /**
     * Builds the result screen straight from the two extras, with no game played before it.
     */
    private static ActivityController<GameOverOfflineActivity> result(int level, boolean winner) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameOverOfflineActivity.class)
                .putExtra("LEVEL", level).putExtra("IS_WINNER", winner);
        return Robolectric.buildActivity(GameOverOfflineActivity.class, intent).setup();
    }

    @Test
    public void lostGameShowsLevelAndBestThenReplaysAndShares() throws Exception {
        // A stored best of 5 is above the 2 points this game reaches, so the screen must show 5 as
        // best and leave the stored value unchanged.
        preferences().edit().putInt("HIGH_SCORE", 5).commit();
        MenuActivity menu = AppHost.launch().get();
        menu.findViewById(R.id.ibPlay_menu_acti).performClick();
        PlayOfflineActivity play = AppHost.next(menu, PlayOfflineActivity.class).get();
        answer(play, rightAnswer(play));
        answer(play, rightAnswer(play));
        // Two right answers are followed by the other button: 3 - 1 = 2 and 3 - 2 = 1, so the
        // third tap always picks the wrong answer and the game ends at level 2.
        answer(play, 3 - rightAnswer(play));
        GameOverOfflineActivity result = AppHost.next(play, GameOverOfflineActivity.class).get();

        assertEquals("2", text(result, R.id.tvPointNew_gameover_acti));
        assertEquals("5", text(result, R.id.tvPointBest_gameover_acti));
        assertEquals(result.getString(R.string.lose), text(result, R.id.tv_gameover_acti_gameover_off));
        assertEquals(5, preferences().getInt("HIGH_SCORE", 0));

        result.findViewById(R.id.btShare_gameover_acti).performClick();
        Intent chooser = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(" had 2 score"));

        // The first tap comes right after the screen opened and starts nothing. After waiting just
        // over a second, the second tap finishes the screen and starts a new offline game.
        result.findViewById(R.id.btReplay_gameover_acti).performClick();
        assertNull(shadowOf(result).getNextStartedActivity());
        Thread.sleep(1001);
        result.findViewById(R.id.btReplay_gameover_acti).performClick();
        assertTrue(result.isFinishing());
        AppHost.next(result, PlayOfflineActivity.class);
    }

    @Test
    public void winnerDialogSignsInThenOpensTheOfflineLeaderboardWithTheBestOnce() {
        // A win at level 12 with no stored best shows 12 as the best, together with the win title.
        ActivityController<GameOverOfflineActivity> controller = result(12, true);
        GameOverOfflineActivity result = controller.get();
        assertEquals("12", text(result, R.id.tvPointBest_gameover_acti));
        assertEquals(result.getString(R.string.win), text(result, R.id.tv_gameover_acti_gameover_off));
        assertFalse(result.isSignedIn());

        // The positive button of the dialog the win puts up signs in first, then asks for the
        // offline leaderboard with 12 as best_score.
        AppHost.clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(result.isSignedIn());
        Intent leaderboard = shadowOf(result).getNextStartedActivityForResult().intent;
        assertEquals(result.getString(R.string.id_leaderboard_hiscore_offline),
                leaderboard.getStringExtra("leaderboard_id"));
        assertEquals(12, leaderboard.getLongExtra("best_score", 0));

        // Back from the leaderboard the screen signs in again and stays as it is.
        controller.pause().stop().restart().start().resume();
        assertTrue(result.isSignedIn());
        assertNull(shadowOf(result).getNextStartedActivityForResult());
    }

    @Test
    public void ratePromptOnEverySixthScreenAndSharePromptOnEveryFifteenthUntilDone() {
        // RATE 4 and SHARE 13 are one screen short of their prompts, so the first screen only
        // raises RATE to 5 (and SHARE to 14) and shows no dialog.
        preferences().edit().putInt("RATE", 4).putInt("SHARE", 13).commit();
        result(1, false);
        assertEquals(5, preferences().getInt("RATE", 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The second screen brings RATE past 5 and SHARE past 14, so both counters reset to 0 and
        // both dialogs show, with the share prompt on top.
        result(1, false);
        assertEquals(0, preferences().getInt("RATE", -1));
        assertEquals(0, preferences().getInt("SHARE", -1));
        assertEquals(2, ShadowAlertDialog.getShownDialogs().size());

        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(share.getContext().getString(R.string.message_share),
                shadowOf(share).getMessage().toString());
        // With IS_RATED and IS_SHARED set, 15 more screens, enough to pass both limits, add no
        // dialog and leave both counters at 0.
        preferences().edit().putBoolean("IS_RATED", true).putBoolean("IS_SHARED", true).commit();
        for (int i = 0; i < 15; i++) {
            result(1, false);
        }
        assertEquals(0, preferences().getInt("RATE", -1));
        assertEquals(0, preferences().getInt("SHARE", -1));
        assertEquals(2, ShadowAlertDialog.getShownDialogs().size());
    }
}
