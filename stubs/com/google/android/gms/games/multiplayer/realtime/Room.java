// Stand-in for Play Games' Room: a real-time room of the in-process stand-in server.
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

/**
 * Unlike the Play Games Room, which is a read-only interface, this class has a public constructor
 * and an add method that change its participant list.
 */
public class Room {
    private final String roomId;
    private final ArrayList<Participant> participants = new ArrayList<Participant>();

    public Room(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomId() {
        return roomId;
    }

    public ArrayList<Participant> getParticipants() {
        return new ArrayList<Participant>(participants);
    }

    public String getParticipantId(String playerId) {
        Participant participant = findByPlayer(playerId);
        return participant == null ? null : participant.getParticipantId();
    }

    public Participant findByPlayer(String playerId) {
        for (Participant participant : participants) {
            if (participant.getPlayerId().equals(playerId)) {
                return participant;
            }
        }
        return null;
    }

    public void add(Participant participant) {
        participants.add(participant);
    }
}
