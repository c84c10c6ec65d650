// Stand-in for Google Play services' GoogleApiClient (no registry serves it here): one client of
// the in-process Play Games stand-in, signed in with the device account that was current when it
// connected.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.games.GamesServer;

public class GoogleApiClient {
    private final Context context;
    private String playerId;
    private String displayName;

    public GoogleApiClient(Context context) {
        this.context = context;
    }

    public void connect(String playerId, String displayName) {
        this.playerId = playerId;
        this.displayName = displayName;
    }

    public void disconnect() {
        if (playerId != null) {
            GamesServer.get(context).disconnect(this);
        }
        playerId = null;
    }

    public boolean isConnected() {
        return playerId != null;
    }

    public Context getContext() {
        return context;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
