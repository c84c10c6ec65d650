/*
 * Launches the real app for each test, presses the menu's buttons and reads the outcome from the
 * latest dialog's message and from the activities started, for result or not. Setting the
 * GamesServer's accountPlayerId to null leaves the menu signed out, and a player id lets sign-in
 * succeed. The tests cover the leaderboard choice, the login prompt and what happens to a request
 * pending behind it, the network check before two-player play, the rate and link intents,
 * recreation, and the exit dialog.
 */
package talmenex.zunzun.com.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.games.GamesServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import talmenex.zunzun.com.AppHost;
import talmenex.zunzun.com.R;
import talmenex.zunzun.com.database.SQLiteDatabaseStatic;

/** The menu's buttons: high score, 2 Player (the menu side), rate and other games, exit. */
@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    /**
     * Message of the most recent dialog, whichever button opened it.
     */
    private static String dialogMessage() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /**
     * Sees only activities started for a result, which is how the leaderboards are opened.
     */
    private static Intent nextResultIntent(MenuActivity menu) {
        return shadowOf(menu).getNextStartedActivityForResult().intent;
    }

    @Test
    public void highScoreOpensTheChosenLeaderboard() throws Exception {
        MenuActivity menu = AppHost.launch().get();
        // Signed in by default, the high score button asks which board to show: positive picks the
        // online board and negative the offline one.
        menu.findViewById(R.id.ibHighScore_menu_acti).performClick();
        assertEquals(menu.getString(R.string.message_leaderboard), dialogMessage());
        AppHost.clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(menu.getString(R.string.id_leaderboard_hiscore_online),
                nextResultIntent(menu).getStringExtra("leaderboard_id"));

        menu.findViewById(R.id.ibHighScore_menu_acti).performClick();
        AppHost.clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(menu.getString(R.string.id_leaderboard_hiscore_offline),
                nextResultIntent(menu).getStringExtra("leaderboard_id"));
    }

    @Test
    public void decliningTheLoginDialogDropsThePendingHighScore() throws Exception {
        // A null account keeps sign-in from succeeding at launch.
        GamesServer server = GamesServer.get(RuntimeEnvironment.getApplication());
        server.accountPlayerId = null;
        ActivityController<MenuActivity> controller = AppHost.launch();
        MenuActivity menu = controller.get();
        assertFalse(menu.isSignedIn());

        menu.findViewById(R.id.ibHighScore_menu_acti).performClick();
        assertEquals(menu.getString(R.string.message_login), dialogMessage());
        // Declining the login prompt must forget the high-score request. A later sign-in therefore
        // shows no leaderboard dialog, and the latest dialog is still the login one.
        AppHost.clickDialog(AlertDialog.BUTTON_NEGATIVE);
        server.accountPlayerId = "player_1";
        menu.beginUserInitiatedSignIn();
        assertTrue(menu.isSignedIn());
        assertEquals(menu.getString(R.string.message_login), dialogMessage());

        // Second round, signed out again after stop and start: cancelling the login dialog instead
        // of declining it must drop the request in the same way. advance(0) runs the cancel
        // handling that Dialog delivers through the main looper before sign-in is tried.
        controller.pause().stop();
        server.accountPlayerId = null;
        controller.start().resume();
        menu.findViewById(R.id.ibHighScore_menu_acti).performClick();
        ShadowDialog.getLatestDialog().cancel();
        AppHost.advance(0);
        server.accountPlayerId = "player_1";
        menu.beginUserInitiatedSignIn();
        assertEquals(menu.getString(R.string.message_login), dialogMessage());
    }

    @Test
    public void signedOutHighScoreShowsTheLeaderboardsAfterSignIn() throws Exception {
        GamesServer server = GamesServer.get(RuntimeEnvironment.getApplication());
        server.accountPlayerId = null;
        MenuActivity menu = AppHost.launch().get();
        // Signed out, the high score button shows the login prompt. Accepting it once the account
        // can sign in must go straight on to the leaderboard choice.
        menu.findViewById(R.id.ibHighScore_menu_acti).performClick();
        server.accountPlayerId = "player_1";
        AppHost.clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(menu.getString(R.string.message_leaderboard), dialogMessage());
    }

    @Test
    public void twoPlayerNeedsNetworkAndSignInThenStartsTheMatch() throws Exception {
        GamesServer server = GamesServer.get(RuntimeEnvironment.getApplication());
        server.accountPlayerId = null;
        MenuActivity menu = AppHost.launch().get();
        ConnectivityManager connectivity = (ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, 2 Player stops at the no-network message before any sign-in.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        menu.findViewById(R.id.ib2Player_menu_acti).performClick();
        assertEquals(menu.getString(R.string.network_invalidate), dialogMessage());

        // With the network back but still signed out, login comes first, and then the choice of
        // opponent.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        menu.findViewById(R.id.ib2Player_menu_acti).performClick();
        assertEquals(menu.getString(R.string.message_login), dialogMessage());
        server.accountPlayerId = "player_1";
        AppHost.clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(menu.getString(R.string.message_play_online), dialogMessage());
        // Positive picks a random opponent and starts the match with RANDOM 1. Neutral, below,
        // invites a friend with RANDOM -1.
        AppHost.clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, AppHost.next(menu, PlayOnlineActivity.class).getIntent().getIntExtra("RANDOM", 0));

        menu.findViewById(R.id.ib2Player_menu_acti).performClick();
        AppHost.clickDialog(AlertDialog.BUTTON_NEUTRAL);
        Intent invite = shadowOf(menu).getNextStartedActivity();
        assertEquals(PlayOnlineActivity.class.getName(), invite.getComponent().getClassName());
        assertEquals(-1, invite.getIntExtra("RANDOM", 0));
    }

    @Test
    public void rateIsSavedAndLinksOpen() throws Exception {
        MenuActivity menu = AppHost.launch().get();
        // Rate stores IS_RATED in the package-named preferences and opens the rate link with
        // ACTION_VIEW.
        menu.findViewById(R.id.btRate_menu_acti).performClick();
        SharedPreferences preferences = menu.getSharedPreferences(menu.getPackageName(), Context.MODE_PRIVATE);
        assertTrue(preferences.getBoolean("IS_RATED", false));
        Intent rate = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(menu.getString(R.string.rate_link), rate.getDataString());

        menu.findViewById(R.id.tv_other_game_menu_act).performClick();
        assertEquals(menu.getString(R.string.other_games_link), shadowOf(menu).getNextStartedActivity().getDataString());
    }

    @Test
    public void aMenuRecreatedWithoutExitUnbindsAndLoadsAgain() throws Exception {
        ActivityController<MenuActivity> controller = AppHost.launch();
        MenuActivity menu = controller.get();
        // Recreating the menu without going through exit must unbind the old instance (the
        // activity is its own service connection), and the new instance must load again.
        controller.recreate();
        assertTrue(shadowOf(menu.getApplication()).getUnboundServiceConnections().contains(menu));
        AppHost.waitFor(() -> AppHost.isLoaded(controller.get()));
    }

    @Test
    public void exitDialogExitsOrOpensOtherGamesOrCancels() throws Exception {
        MenuActivity menu = AppHost.launch().get();
        SharedPreferences preferences = menu.getSharedPreferences(menu.getPackageName(), Context.MODE_PRIVATE);
        // Nonzero counters that only the exit button is expected to clear.
        preferences.edit().putInt("RATE", 3).putInt("SHARE", 9).commit();

        menu.onBackPressed();
        assertEquals(menu.getString(R.string.message_exit_game), dialogMessage());
        // Negative only dismisses and neutral opens the more-apps link. Positive finishes the
        // menu, closes the database, unbinds the service and resets RATE and SHARE to 0.
        AppHost.clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(menu.isFinishing());

        menu.onBackPressed();
        AppHost.clickDialog(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(menu.getString(R.string.more_app), shadowOf(menu).getNextStartedActivity().getDataString());

        menu.onBackPressed();
        AppHost.clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(menu.isFinishing());
        assertFalse(SQLiteDatabaseStatic.isOpen());
        assertTrue(shadowOf(menu.getApplication()).getUnboundServiceConnections().contains(menu));
        assertEquals(0, preferences.getInt("RATE", -1));
        assertEquals(0, preferences.getInt("SHARE", -1));
    }
}
