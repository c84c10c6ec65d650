// Stand-in for the BaseGameUtils BaseGameActivity of the Play Games samples (a sign-in service is
// not rebuilt): an Activity whose client signs in to the in-process Play Games stand-in with the
// device account. onStart signs in when the user asked for it, when automatic attempts are
// allowed, or when that account signed in before; onStop signs the client out.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesServer;

public abstract class BaseGameActivity extends Activity {
    private final GameHelper mHelper = new GameHelper();
    private GoogleApiClient mClient;
    private boolean mStarted;
    private boolean mSignInPending;
    private String mInvitationId;
    private boolean mDebugLog;
    private String mDebugTag = "BaseGameActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mClient = new GoogleApiClient(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mStarted = true;
        GamesServer server = GamesServer.get(this);
        if (mSignInPending || mHelper.getMaxAutoSignInAttempts() > 0
                || server.hasSignedInBefore(server.accountPlayerId)) {
            signIn();
        }
    }

    @Override
    protected void onStop() {
        mStarted = false;
        mClient.disconnect();
        super.onStop();
    }

    public void enableDebugLog(boolean enabled, String tag) {
        mDebugLog = enabled;
        mDebugTag = tag;
    }

    public GameHelper getGameHelper() {
        return mHelper;
    }

    public GoogleApiClient getApiClient() {
        return mClient;
    }

    public boolean isSignedIn() {
        return mClient.isConnected();
    }

    public void beginUserInitiatedSignIn() {
        if (mStarted) {
            signIn();
        } else {
            mSignInPending = true;
        }
    }

    public String getInvitationId() {
        return mInvitationId;
    }

    public void showAlert(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setNeutralButton(android.R.string.ok, null).create().show();
    }

    public abstract void onSignInFailed();

    public abstract void onSignInSucceeded();

    private void signIn() {
        mSignInPending = false;
        GamesServer server = GamesServer.get(this);
        if (server.accountPlayerId == null) {
            debugLog("no account on this device");
            onSignInFailed();
            return;
        }
        mInvitationId = server.signIn(mClient);
        debugLog("signed in as " + mClient.getPlayerId());
        onSignInSucceeded();
    }

    private void debugLog(String message) {
        if (mDebugLog) {
            Log.d(mDebugTag, message);
        }
    }
}
