// Stand-in for the Google Play Games server (a game's server is not rebuilt): one in-process
// object for every client of this app, so that two players can sign in, meet in a real-time
// room, invite each other and keep leaderboard scores in one process. Each callback is posted to
// the main looper. It lives as long as the application that first asked for it.
package com.google.android.gms.games;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer.ReliableMessageSentCallback;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GamesServer {
    private static GamesServer server;
    private static Context owner;

    /** The device's account; a client that signs in takes it. Null: no account, sign-in fails. */
    public String accountPlayerId = "player_1";
    public String accountDisplayName = "Player 1";

    private final Set<String> signedInBefore = new HashSet<String>();
    private final Map<String, Long> bestScores = new HashMap<String, Long>();
    private final Map<String, OnInvitationReceivedListener> invitationListeners = new HashMap<String, OnInvitationReceivedListener>();
    private final Map<String, GoogleApiClient> invitationListenerClients = new HashMap<String, GoogleApiClient>();
    private final Map<String, String> heldInvitations = new HashMap<String, String>();
    private final Map<String, Room> invitationRooms = new HashMap<String, Room>();
    private final Map<String, String> invitationInvitees = new HashMap<String, String>();
    private final Map<String, Room> rooms = new HashMap<String, Room>();
    private final List<Room> waitingRooms = new ArrayList<Room>();
    private final Map<Participant, Seat> seats = new HashMap<Participant, Seat>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int nextId;

    /** Where a participant sits: its room, its client and the listeners it gave. */
    private static class Seat {
        final Room room;
        final GoogleApiClient client;
        final RoomConfig config;

        Seat(Room room, GoogleApiClient client, RoomConfig config) {
            this.room = room;
            this.client = client;
            this.config = config;
        }
    }

    public static synchronized GamesServer get(Context context) {
        Context application = context.getApplicationContext();
        if (server == null || owner != application) {
            server = new GamesServer();
            owner = application;
        }
        return server;
    }

    /** Signs the client in with the device account; returns the invitation held for it, if any. */
    public String signIn(GoogleApiClient client) {
        client.connect(accountPlayerId, accountDisplayName);
        signedInBefore.add(accountPlayerId);
        return heldInvitations.remove(accountPlayerId);
    }

    public boolean hasSignedInBefore(String playerId) {
        return signedInBefore.contains(playerId);
    }

    void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
        invitationListeners.put(client.getPlayerId(), listener);
        invitationListenerClients.put(client.getPlayerId(), client);
    }

    /** A client that signs out drops its invitation listener and leaves the rooms it is in. */
    public void disconnect(GoogleApiClient client) {
        if (invitationListenerClients.get(client.getPlayerId()) == client) {
            invitationListenerClients.remove(client.getPlayerId());
            invitationListeners.remove(client.getPlayerId());
        }
        for (Map.Entry<Participant, Seat> seat : new ArrayList<Map.Entry<Participant, Seat>>(seats.entrySet())) {
            if (seat.getValue().client == client && seat.getKey().getStatus() == Participant.STATUS_JOINED) {
                leave(client, seat.getValue().config.roomUpdateListener, seat.getValue().room.getRoomId());
            }
        }
    }

    void submitScore(String playerId, String leaderboardId, long score) {
        String key = playerId + "/" + leaderboardId;
        // Only a higher score replaces the stored best, on every leaderboard. The real Play Games
        // service also has leaderboards where a lower score ranks higher, and it keeps bests per
        // time span.
        if (!bestScores.containsKey(key) || bestScores.get(key) < score) {
            bestScores.put(key, score);
        }
    }

    long bestScore(String playerId, String leaderboardId) {
        Long best = bestScores.get(playerId + "/" + leaderboardId);
        return best == null ? 0 : best;
    }

    public void create(GoogleApiClient client, RoomConfig config) {
        // The criteria are only tested for null, unlike the real service, which matches players by
        // them.
        boolean autoMatch = config.playersToInvite.isEmpty() && config.autoMatchCriteria != null;
        Room room = null;
        if (autoMatch) {
            for (Room waiting : waitingRooms) {
                if (waiting.findByPlayer(client.getPlayerId()) == null) {
                    room = waiting;
                    break;
                }
            }
        }
        if (room != null) {
            waitingRooms.remove(room);
        } else {
            room = new Room("room_" + (++nextId));
            rooms.put(room.getRoomId(), room);
            if (autoMatch) {
                waitingRooms.add(room);
            }
        }
        final Participant me = addParticipant(room, client, config);
        final Room created = room;
        final RoomUpdateListener listener = config.roomUpdateListener;
        post(new Runnable() {
            public void run() {
                listener.onRoomCreated(GamesStatusCodes.STATUS_OK, created);
            }
        });
        for (String invitee : config.playersToInvite) {
            final Invitation invitation = new Invitation("invitation_" + (++nextId), me);
            invitationRooms.put(invitation.getInvitationId(), room);
            invitationInvitees.put(invitation.getInvitationId(), invitee);
            final OnInvitationReceivedListener invitationListener = invitationListeners.get(invitee);
            if (invitationListener != null) {
                post(new Runnable() {
                    public void run() {
                        invitationListener.onInvitationReceived(invitation);
                    }
                });
            } else {
                heldInvitations.put(invitee, invitation.getInvitationId());
            }
        }
        connectWhenFull(room);
    }

    public void join(GoogleApiClient client, RoomConfig config) {
        final Room room = invitationRooms.remove(config.invitationIdToAccept);
        invitationInvitees.remove(config.invitationIdToAccept);
        final RoomUpdateListener listener = config.roomUpdateListener;
        addParticipant(room, client, config);
        post(new Runnable() {
            public void run() {
                listener.onJoinedRoom(GamesStatusCodes.STATUS_OK, room);
            }
        });
        connectWhenFull(room);
    }

    public void leave(GoogleApiClient client, final RoomUpdateListener listener, final String roomId) {
        final Room room = rooms.get(roomId);
        final Participant me = room.findByPlayer(client.getPlayerId());
        if (me.getStatus() != Participant.STATUS_JOINED) {
            return;
        }
        me.setState(Participant.STATUS_LEFT, false);
        waitingRooms.remove(room);
        post(new Runnable() {
            public void run() {
                listener.onLeftRoom(GamesStatusCodes.STATUS_OK, roomId);
            }
        });
        for (final Participant other : joinedOthers(room, me)) {
            final RoomConfig config = seats.get(other).config;
            post(new Runnable() {
                public void run() {
                    config.roomStatusUpdateListener.onPeerLeft(room,
                            Collections.singletonList(me.getParticipantId()));
                }
            });
        }
        // Invitations to a room that its last player left are withdrawn.
        if (joinedOthers(room, me).isEmpty()) {
            for (String invitationId : new ArrayList<String>(invitationRooms.keySet())) {
                if (invitationRooms.get(invitationId) == room) {
                    withdrawInvitation(invitationId);
                }
            }
        }
    }

    public int send(GoogleApiClient client, final ReliableMessageSentCallback callback, byte[] data,
            String roomId, final String recipientId) {
        final int token = ++nextId;
        Room room = rooms.get(roomId);
        for (Participant recipient : room.getParticipants()) {
            if (recipient.getParticipantId().equals(recipientId)
                    && recipient.getStatus() == Participant.STATUS_JOINED) {
                final RoomConfig config = seats.get(recipient).config;
                final RealTimeMessage message = new RealTimeMessage(
                        room.getParticipantId(client.getPlayerId()), data.clone());
                post(new Runnable() {
                    public void run() {
                        config.messageReceivedListener.onRealTimeMessageReceived(message);
                    }
                });
            }
        }
        post(new Runnable() {
            public void run() {
                // The sent callback reports STATUS_OK even when no joined participant has
                // recipientId; the real service can report a failed send.
                callback.onRealTimeMessageSent(GamesStatusCodes.STATUS_OK, token, recipientId);
            }
        });
        return token;
    }

    private void withdrawInvitation(final String invitationId) {
        invitationRooms.remove(invitationId);
        String invitee = invitationInvitees.remove(invitationId);
        if (invitationId.equals(heldInvitations.get(invitee))) {
            heldInvitations.remove(invitee);
        }
        final OnInvitationReceivedListener listener = invitationListeners.get(invitee);
        if (listener != null) {
            post(new Runnable() {
                public void run() {
                    listener.onInvitationRemoved(invitationId);
                }
            });
        }
    }

    private Participant addParticipant(Room room, GoogleApiClient client, RoomConfig config) {
        Participant participant = new Participant("participant_" + (++nextId), client.getPlayerId(),
                client.getDisplayName());
        room.add(participant);
        seats.put(participant, new Seat(room, client, config));
        return participant;
    }

    private List<Participant> joinedOthers(Room room, Participant me) {
        List<Participant> others = new ArrayList<Participant>();
        for (Participant participant : room.getParticipants()) {
            if (participant != me && participant.getStatus() == Participant.STATUS_JOINED) {
                others.add(participant);
            }
        }
        return others;
    }

    /** Once two participants have joined, each is told it is connected, then of its peers. */
    private void connectWhenFull(final Room room) {
        List<Participant> joined = joinedOthers(room, null);
        // The room connects as soon as two participants have joined, whatever the number of
        // invitees or the criteria. The real service waits until every participant it expects is
        // in the room.
        if (joined.size() < 2) {
            return;
        }
        for (Participant participant : joined) {
            participant.setState(Participant.STATUS_JOINED, true);
        }
        for (Participant participant : joined) {
            final RoomConfig config = seats.get(participant).config;
            final List<String> peers = new ArrayList<String>();
            for (Participant other : joinedOthers(room, participant)) {
                peers.add(other.getParticipantId());
            }
            post(new Runnable() {
                public void run() {
                    config.roomStatusUpdateListener.onConnectedToRoom(room);
                    config.roomStatusUpdateListener.onPeersConnected(room, peers);
                    config.roomUpdateListener.onRoomConnected(GamesStatusCodes.STATUS_OK, room);
                }
            });
        }
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }
}
