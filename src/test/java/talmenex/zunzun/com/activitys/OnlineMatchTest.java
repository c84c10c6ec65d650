/*
 * Plays online matches between two players within one Robolectric process. A single GamesServer
 * holds both accounts, and playAs switches which player the next screen signs in as. Random
 * matches start from one menu, one player after the other, while invitations use a second menu
 * started as player_2. Results are GameOverOnlineActivity intents drained from the
 * started-activity queue and checked as mirrors: one side's MY_SCORE is the other's YOUR_SCORE,
 * and IS_WINNER flips sign. Time moves only through advance, so timeouts and time bars run on the
 * main looper's clock.
 */
package talmenex.zunzun.com.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talmenex.zunzun.com.AppHost.advance;
import static talmenex.zunzun.com.AppHost.answer;
import static talmenex.zunzun.com.AppHost.preferences;
import static talmenex.zunzun.com.AppHost.rightAnswer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesServer;
import com.google.android.gms.games.multiplayer.Participant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import talmenex.zunzun.com.AppHost;
import talmenex.zunzun.com.R;

/**
 * Two players, two clients of the Play Games stand-in, meet in PlayOnlineActivity
 * and end on GameOverOnlineActivity. The db is opened by SQLiteService as at start.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineMatchTest {
    /**
     * Shared by both players' screens in this process, so a message sent from one screen can reach
     * the other.
     */
    private GamesServer server;
    private MenuActivity menu;
    /**
     * getNextStartedActivity removes each intent it returns, so drained intents are kept here for
     * later resultAgainst calls to search.
     */
    private final List<Intent> started = new ArrayList<Intent>();

    @Before
    public void startTheApp() throws Exception {
        server = GamesServer.get(RuntimeEnvironment.getApplication());
        menu = AppHost.launch().get();
    }

    private void playAs(String playerId) throws InterruptedException {
        // Each player's screens start a little later than the other's, as on two devices.
        Thread.sleep(5);
        // Screens built after this call sign in as this account. player_1 shows as Player 1, and
        // any other id shows as Player 2.
        server.accountPlayerId = playerId;
        server.accountDisplayName = playerId.equals("player_1") ? "Player 1" : "Player 2";
    }

    /** The menu's 2 Player dialog, Random (1) or Invite friend (-1), for that player. */
    private ActivityController<PlayOnlineActivity> twoPlayer(String playerId, int random) throws Exception {
        // The account is switched before the click, so the dialog and the PlayOnlineActivity it
        // starts belong to this player.
        playAs(playerId);
        menu.findViewById(R.id.ib2Player_menu_acti).performClick();
        AppHost.clickDialog(random == 1 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEUTRAL);
        return AppHost.next(menu, PlayOnlineActivity.class);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A non-empty question and the same first answer on both screens show that both are at the
     * same step of the same match.
     */
    private static void assertSameQuestion(Activity a, Activity b) {
        assertFalse(text(a, R.id.tvQuestion_play_acti).isEmpty());
        assertEquals(text(a, R.id.tvQuestion_play_acti), text(b, R.id.tvQuestion_play_acti));
        assertEquals(text(a, R.id.btAnswerA_play_acti), text(b, R.id.btAnswerA_play_acti));
    }

    /**
     * Each screen's own score must equal the score the other screen shows for its opponent.
     */
    private static void assertMirrored(Activity a, Activity b) {
        assertEquals(text(a, R.id.tvMyScore_play_onl_acti), text(b, R.id.tvYourScore_play_onl_acti));
        assertEquals(text(a, R.id.tvYourScore_play_onl_acti), text(b, R.id.tvMyScore_play_onl_acti));
    }

    /**
     * Two random-match requests in a row pair the two players. advance(0) lets the pairing and the
     * first question arrive before the screens are compared.
     */
    private ActivityController<PlayOnlineActivity>[] randomMatch() throws Exception {
        ActivityController<PlayOnlineActivity> a = twoPlayer("player_1", 1);
        ActivityController<PlayOnlineActivity> b = twoPlayer("player_2", 1);
        advance(0);
        assertSameQuestion(a.get(), b.get());
        @SuppressWarnings("unchecked")
        ActivityController<PlayOnlineActivity>[] match = new ActivityController[] { a, b };
        return match;
    }

    /** The result screen opened against that opponent, among the activities started so far. */
    private Intent resultAgainst(String opponentName) {
        // Drains the whole queue before searching, so calling this for one player and then the
        // other still finds both intents.
        for (Intent next = shadowOf(menu).getNextStartedActivity(); next != null;
                next = shadowOf(menu).getNextStartedActivity()) {
            started.add(next);
        }
        for (Intent intent : started) {
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(GameOverOnlineActivity.class.getName())
                    && opponentName.equals(intent.getStringExtra("OPPONENT_NAME"))) {
                return intent;
            }
        }
        return null;
    }

    /**
     * winnerA is 1, 0 or -1 for A winning, a draw or A losing, and B's IS_WINNER must be its
     * negative. The defaults (-1 against -2, and 9) keep a missing extra from passing the check.
     */
    private static void assertMirroredEnd(Intent a, Intent b, int winnerA) {
        assertEquals(a.getIntExtra("MY_SCORE", -1), b.getIntExtra("YOUR_SCORE", -2));
        assertEquals(a.getIntExtra("YOUR_SCORE", -1), b.getIntExtra("MY_SCORE", -2));
        assertEquals(winnerA, a.getIntExtra("IS_WINNER", 9));
        assertEquals(-winnerA, b.getIntExtra("IS_WINNER", 9));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void randomOpponentsPlayTheSameQuestionsUntilAWrongAnswer() throws Exception {
        ActivityController<PlayOnlineActivity>[] match = randomMatch();
        PlayOnlineActivity a = match[0].get(), b = match[1].get();
        // Both players answer the first question right. advance(0) after each answer lets the peer
        // receive it before the next step.
        answer(a, rightAnswer(a));
        advance(0);
        answer(b, rightAnswer(b));
        advance(0);
        assertEquals("2", text(a, R.id.tvQuestionNumber_play_onl_act));
        assertEquals("2", text(b, R.id.tvQuestionNumber_play_onl_act));
        assertSameQuestion(a, b);
        assertMirrored(a, b);
        assertFalse(text(a, R.id.tvMyScore_play_onl_acti).equals("0"));

        // A's wrong answer ends the match. A loses (-1), and the test expects B's final score to
        // be A's plus 10.
        answer(a, 3 - rightAnswer(a));
        advance(0);
        Intent endA = resultAgainst("Player 2"), endB = resultAgainst("Player 1");
        assertMirroredEnd(endA, endB, -1);
        assertEquals(endA.getIntExtra("MY_SCORE", 0) + 10, endB.getIntExtra("MY_SCORE", 0));
        assertEquals("Player 2", endA.getStringExtra("OPPONENT_NAME"));
        assertEquals("Player 1", endB.getStringExtra("OPPONENT_NAME"));
        assertTrue(a.isFinishing() && b.isFinishing());

        // Both leave the room of the finished match as their screens go.
        match[0].pause();
        match[1].pause();
        // Reads the private participant list of A's screen to check that every participant is
        // marked as left once both screens have paused.
        Field participants = PlayOnlineActivity.class.getDeclaredField("mParticipants");
        participants.setAccessible(true);
        for (Participant participant : (List<Participant>) participants.get(a)) {
            assertEquals(Participant.STATUS_LEFT, participant.getStatus());
        }
    }

    @Test
    public void bothTimingOutEndsInADrawOnBothSides() throws Exception {
        ActivityController<PlayOnlineActivity>[] match = randomMatch();
        // One side ends on the other's F message, the other after waiting for a reply to its own.
        advance(13000);
        // With no answers, 13 seconds of looper time runs out both sides. Both get IS_WINNER 0,
        // and A scores nothing.
        Intent endA = resultAgainst("Player 2"), endB = resultAgainst("Player 1");
        assertMirroredEnd(endA, endB, 0);
        assertEquals(0, endA.getIntExtra("MY_SCORE", -1));
    }

    @Test
    public void aPeerThatLeavesGivesTheOtherTheWinBonus() throws Exception {
        ActivityController<PlayOnlineActivity>[] match = randomMatch();
        PlayOnlineActivity b = match[1].get();
        // B scores once, then A's screen pauses, which leaves the match. B's result adds 10 to the
        // score it had, and A is given no result screen.
        answer(b, rightAnswer(b));
        advance(0);
        int scoreB = Integer.parseInt(text(b, R.id.tvMyScore_play_onl_acti));
        match[0].pause();
        advance(0);
        Intent endB = resultAgainst("Player 1");
        assertEquals(scoreB + 10, endB.getIntExtra("MY_SCORE", -1));
        assertEquals(1, endB.getIntExtra("IS_WINNER", 9));
        // A left before the end, so no result against Player 2 was started.
        assertNull(resultAgainst("Player 2"));
    }

    @Test
    public void losingTheNetworkEndsTheMatchWithTheBonusToTheOneAhead() throws Exception {
        ActivityController<PlayOnlineActivity>[] match = randomMatch();
        PlayOnlineActivity a = match[0].get();
        answer(a, rightAnswer(a));
        advance(0);
        int scoreA = Integer.parseInt(text(a, R.id.tvMyScore_play_onl_acti));
        ConnectivityManager connectivity = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clears the active network for the whole process, which both screens read through the
        // same ConnectivityManager.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // B's time bar is the one still running: its next tick finds no network.
        advance(500);
        // The player who was ahead, A, gets the 10-point bonus, seen on B's side as YOUR_SCORE =
        // scoreA + 10, and B loses.
        Intent endB = resultAgainst("Player 1");
        assertEquals(scoreA + 10, endB.getIntExtra("YOUR_SCORE", -1));
        assertEquals(-1, endB.getIntExtra("IS_WINNER", 9));
    }

    /** Player B's menu, signed in as player_2, as on B's own device. */
    private ActivityController<MenuActivity> menuOf(String playerId) throws Exception {
        // Starts a second launcher menu signed in as that player, without waiting for it to finish
        // loading.
        playAs(playerId);
        return AppHost.start();
    }

    private void selectOpponent(PlayOnlineActivity inviter, String playerId) {
        // Answers A's player-picker request as the picker would, with the chosen id in
        // Games.EXTRA_PLAYER_IDS, and then lets the invitation go out.
        Intent select = shadowOf(inviter).getNextStartedActivityForResult().intent;
        Intent chosen = new Intent().putStringArrayListExtra(Games.EXTRA_PLAYER_IDS,
                new ArrayList<String>(Arrays.asList(playerId)));
        shadowOf(inviter).receiveResult(select, Activity.RESULT_OK, chosen);
        advance(0);
    }

    @Test
    public void invitedFriendAcceptsFromTheMenuBannerAndPlays() throws Exception {
        MenuActivity menuB = menuOf("player_2").get();
        PlayOnlineActivity a = twoPlayer("player_1", -1).get();
        selectOpponent(a, "player_2");

        // The banner on B's menu names the inviter by display name, followed by the invitation
        // text.
        View banner = menuB.findViewById(R.id.layoutInvitation_act_menu);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Player 1" + menuB.getString(R.string.message_inviting_you),
                text(menuB, R.id.tvInvitation_act_menu));
        // twoPlayer left the account on player_1, so it is switched back before B accepts.
        playAs("player_2");
        menuB.findViewById(R.id.btAcceptInvitation_menu_act).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        ActivityController<PlayOnlineActivity> b = AppHost.next(menuB, PlayOnlineActivity.class);
        // An accepted invitation starts the match with RANDOM 0, unlike a random match (1) or an
        // invitation sent (-1).
        assertEquals(0, b.getIntent().getIntExtra("RANDOM", -1));
        advance(0);
        assertSameQuestion(a, b.get());
    }

    @Test
    public void invitationWithdrawnHidesTheBanner() throws Exception {
        MenuActivity menuB = menuOf("player_2").get();
        ActivityController<PlayOnlineActivity> a = twoPlayer("player_1", -1);
        selectOpponent(a.get(), "player_2");
        assertEquals(View.VISIBLE, menuB.findViewById(R.id.layoutInvitation_act_menu).getVisibility());
        // Stopping A's screen withdraws the invitation, and B's banner hides once the looper has
        // run.
        a.pause().stop();
        advance(0);
        assertEquals(View.GONE, menuB.findViewById(R.id.layoutInvitation_act_menu).getVisibility());
    }

    @Test
    public void invitationHandedOverAtSignInStartsTheMatchOnce() throws Exception {
        PlayOnlineActivity a = twoPlayer("player_1", -1).get();
        selectOpponent(a, "player_2");
        // B's menu starts only after the invitation was sent, so its own sign-in finds the
        // invitation and starts the match with RANDOM 0.
        ActivityController<MenuActivity> menuB = menuOf("player_2");
        ActivityController<PlayOnlineActivity> b = AppHost.next(menuB.get(), PlayOnlineActivity.class);
        assertEquals(0, b.getIntent().getIntExtra("RANDOM", -1));
        advance(0);
        assertSameQuestion(a, b.get());

        // Signing in again after stop and start must not start the match a second time; only
        // nothing, or an intent with no component, may follow.
        menuB.pause().stop().start().resume();
        assertTrue(menuB.get().isSignedIn());
        Intent next = shadowOf(menuB.get()).getNextStartedActivity();
        assertTrue(next == null || next.getComponent() == null);
    }

    @Test
    public void winnerResultShowsScoresAndSubmitsTheTotalToTheOnlineLeaderboard() throws Exception {
        ActivityController<PlayOnlineActivity>[] match = randomMatch();
        PlayOnlineActivity a = match[0].get();
        // A answers wrong at once, so B wins, and the result against Player 1 is B's.
        answer(a, 3 - rightAnswer(a));
        advance(0);
        Intent end = resultAgainst("Player 1");
        // TOTAL_SCORE is set just before B's result screen is built, so the expected total is 7
        // plus B's match score.
        preferences().edit().putInt("TOTAL_SCORE", 7).commit();
        GameOverOnlineActivity screen = Robolectric.buildActivity(GameOverOnlineActivity.class, end).setup().get();

        assertEquals(String.valueOf(end.getIntExtra("MY_SCORE", -1)), text(screen, R.id.tvMyScore_gameover_acti));
        assertEquals(String.valueOf(end.getIntExtra("YOUR_SCORE", -1)), text(screen, R.id.tvYourPoint_gameover_acti));
        assertEquals("Player 1", text(screen, R.id.tvOpponentName_gameover_onl_act));
        assertEquals(screen.getString(R.string.win), text(screen, R.id.tvTitle_gameover_onl_act));
        int total = 7 + end.getIntExtra("MY_SCORE", -1);
        assertEquals(total, preferences().getInt("TOTAL_SCORE", 0));

        // Positive on the winning screen's dialog asks for the online leaderboard and submits the
        // running total, not the match score.
        AppHost.clickDialog(AlertDialog.BUTTON_POSITIVE);
        Intent leaderboard = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(screen.getString(R.string.id_leaderboard_hiscore_online), leaderboard.getStringExtra("leaderboard_id"));
        assertEquals(total, leaderboard.getLongExtra("best_score", 0));

        // A tap right after opening is ignored, and a tap after 1001 ms finishes the screen.
        screen.findViewById(R.id.btReplay_gameover_acti).performClick();
        assertFalse(screen.isFinishing());
        Thread.sleep(1001);
        screen.findViewById(R.id.btReplay_gameover_acti).performClick();
        assertTrue(screen.isFinishing());
    }

    /**
     * A result screen built directly from extras: the opponent is Player 2 with a score of 3, and
     * winner is 1, 0 or -1.
     */
    private static ActivityController<GameOverOnlineActivity> resultScreen(int myScore, int winner) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameOverOnlineActivity.class)
                .putExtra("MY_SCORE", myScore).putExtra("YOUR_SCORE", 3).putExtra("IS_WINNER", winner)
                .putExtra("OPPONENT_NAME", "Player 2");
        return Robolectric.buildActivity(GameOverOnlineActivity.class, intent).setup();
    }

    @Test
    public void titleFollowsTheResultAndTheTotalStopsAtTheLargestInt() {
        // Starting 5 below Integer.MAX_VALUE, adding the draw's 10 points would overflow an int.
        // The total is expected to stop at Integer.MAX_VALUE instead of wrapping.
        preferences().edit().putInt("TOTAL_SCORE", Integer.MAX_VALUE - 5).commit();
        GameOverOnlineActivity draw = resultScreen(10, 0).get();
        assertEquals(draw.getString(R.string.draw), text(draw, R.id.tvTitle_gameover_onl_act));
        assertEquals(Integer.MAX_VALUE, preferences().getInt("TOTAL_SCORE", 0));
        GameOverOnlineActivity lost = resultScreen(1, -1).get();
        assertEquals(lost.getString(R.string.lose), text(lost, R.id.tvTitle_gameover_onl_act));
    }

    @Test
    public void shareSignsInFirstThenSharesOnce() {
        // player_3 can sign in, but the screen is not signed in when it opens. Share signs in
        // first, then opens the chooser with the match score, 4, in the text.
        server.accountPlayerId = "player_3";
        ActivityController<GameOverOnlineActivity> controller = resultScreen(4, -1);
        GameOverOnlineActivity screen = controller.get();
        assertFalse(screen.isSignedIn());
        screen.findViewById(R.id.btShare_gameover_acti).performClick();
        assertTrue(screen.isSignedIn());
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(" had 4 score"));

        // Back from the chooser the screen signs in again and stays as it is.
        controller.pause().stop().restart().start().resume();
        assertTrue(screen.isSignedIn());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
