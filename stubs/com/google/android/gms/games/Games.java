// Stand-in for Google Play Games services' Games entry point (no registry serves it here): each
// API hands its calls to the in-process stand-in server, GamesServer.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;

public final class Games {
    public static final String EXTRA_PLAYER_IDS = "players";

    public static final PlayersApi Players = new PlayersApi();
    public static final InvitationsApi Invitations = new InvitationsApi();
    public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();
    public static final com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer RealTimeMultiplayer =
            new com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer();

    public static class PlayersApi {
        public String getCurrentPlayerId(GoogleApiClient client) {
            return client.getPlayerId();
        }
    }

    public static class InvitationsApi {
        public void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
            GamesServer.get(client.getContext()).registerInvitationListener(client, listener);
        }
    }

    public static class LeaderboardsApi {
        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            GamesServer.get(client.getContext()).submitScore(client.getPlayerId(), leaderboardId, score);
        }

        /** The service's own leaderboard screen, which is not rebuilt: it carries the id and the player's best. */
        public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                    .putExtra("leaderboard_id", leaderboardId)
                    .putExtra("best_score", GamesServer.get(client.getContext())
                            .bestScore(client.getPlayerId(), leaderboardId));
        }
    }
}
