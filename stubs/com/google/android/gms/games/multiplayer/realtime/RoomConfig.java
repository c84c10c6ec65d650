// Stand-in for Play Games' RoomConfig: what a client asks of the in-process stand-in server when
// it creates or joins a room.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Settings here are public fields rather than getters, and build returns the Builder's single
 * instance, so Builder calls made after build still change that config; the Play Games RoomConfig
 * is an abstract class read through getters.
 */
public class RoomConfig {
    public final RoomUpdateListener roomUpdateListener;
    public RealTimeMessageReceivedListener messageReceivedListener;
    public RoomStatusUpdateListener roomStatusUpdateListener;
    public Bundle autoMatchCriteria;
    public String invitationIdToAccept;
    public final ArrayList<String> playersToInvite = new ArrayList<String>();

    private RoomConfig(RoomUpdateListener listener) {
        roomUpdateListener = listener;
    }

    public static Bundle createAutoMatchCriteria(int minPlayers, int maxPlayers, long exclusiveBitMask) {
        Bundle criteria = new Bundle();
        criteria.putInt("min_automatch_players", minPlayers);
        criteria.putInt("max_automatch_players", maxPlayers);
        criteria.putLong("exclusive_bit_mask", exclusiveBitMask);
        return criteria;
    }

    public static Builder builder(RoomUpdateListener listener) {
        return new Builder(listener);
    }

    public static class Builder {
        private final RoomConfig config;

        private Builder(RoomUpdateListener listener) {
            config = new RoomConfig(listener);
        }

        public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener) {
            config.messageReceivedListener = listener;
            return this;
        }

        public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener) {
            config.roomStatusUpdateListener = listener;
            return this;
        }

        public Builder setAutoMatchCriteria(Bundle criteria) {
            config.autoMatchCriteria = criteria;
            return this;
        }

        public Builder setInvitationIdToAccept(String invitationId) {
            config.invitationIdToAccept = invitationId;
            return this;
        }

        public Builder addPlayersToInvite(ArrayList<String> playerIds) {
            config.playersToInvite.addAll(playerIds);
            return this;
        }

        public RoomConfig build() {
            return config;
        }
    }
}
