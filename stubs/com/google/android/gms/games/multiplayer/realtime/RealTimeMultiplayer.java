// Stand-in for Play Games' RealTimeMultiplayer: hands each call to the in-process stand-in server.
package com.google.android.gms.games.multiplayer.realtime;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesServer;

/**
 * Unlike the Play Games RealTimeMultiplayer, which is an interface served by Google Play services,
 * this is a concrete class that hands create, join, leave and sendReliableMessage to GamesServer.
 */
public class RealTimeMultiplayer {

    public interface ReliableMessageSentCallback {
        void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
    }

    public void create(GoogleApiClient client, RoomConfig config) {
        GamesServer.get(client.getContext()).create(client, config);
    }

    public void join(GoogleApiClient client, RoomConfig config) {
        GamesServer.get(client.getContext()).join(client, config);
    }

    public void leave(GoogleApiClient client, RoomUpdateListener listener, String roomId) {
        GamesServer.get(client.getContext()).leave(client, listener, roomId);
    }

    public int sendReliableMessage(GoogleApiClient client, ReliableMessageSentCallback callback,
            byte[] messageData, String roomId, String recipientParticipantId) {
        return GamesServer.get(client.getContext()).send(client, callback, messageData, roomId,
                recipientParticipantId);
    }

    /** The service's own select-opponents screen, which is not rebuilt. */
    public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers) {
        return new Intent("com.google.android.gms.games.SELECT_OPPONENTS")
                .putExtra("min_players", minPlayers).putExtra("max_players", maxPlayers);
    }

    /** The service's own waiting room screen, which is not rebuilt. */
    public Intent getWaitingRoomIntent(GoogleApiClient client, Room room, int minParticipantsToStart) {
        return new Intent("com.google.android.gms.games.SHOW_REALTIME_WAITING_ROOM")
                .putExtra("room_id", room.getRoomId())
                .putExtra("min_participants_to_start", minParticipantsToStart);
    }
}
