// Stand-in for Play Games' Participant: one player in a room of the in-process stand-in server.
package com.google.android.gms.games.multiplayer;

/**
 * Unlike the Play Games Participant, which is a read-only interface, this is a concrete class
 * whose public setState changes the status and the connection flag.
 */
public class Participant {
    public static final int STATUS_JOINED = 2;
    public static final int STATUS_LEFT = 4;

    private final String participantId;
    private final String playerId;
    private final String displayName;
    private int status = STATUS_JOINED;
    private boolean connected;

    public Participant(String participantId, String playerId, String displayName) {
        this.participantId = participantId;
        this.playerId = playerId;
        this.displayName = displayName;
    }

    public String getParticipantId() {
        return participantId;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getStatus() {
        return status;
    }

    public boolean isConnectedToRoom() {
        return connected;
    }

    public void setState(int status, boolean connected) {
        this.status = status;
        this.connected = connected;
    }
}
