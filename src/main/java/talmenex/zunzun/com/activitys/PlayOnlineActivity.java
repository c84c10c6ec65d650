/*
 * Runs a two-player real-time quiz match over Google Play Games real-time multiplayer. It signs
 * in, creates or joins a room, agrees with the peer on one shared question list, then plays rounds
 * that stop advancing once a player answers wrong or both run out of time. Each message is a byte
 * array whose first byte tags its kind: 'T' start time, 'Q' question ids, 'U' per-question update,
 * 'F' final scores. Numbers travel as decimal text. synchronizedStartGame moves from -1 to 0 or 1
 * as that handshake completes and decides which tags are accepted. The activity itself is the
 * Runnable that counts each question down on the shared Handler, while receiverDataRunnable ends
 * the match if the peer stops replying; finished matches hand their scores to
 * GameOverOnlineActivity through gameOver.
 */
package talmenex.zunzun.com.activitys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import talmenex.zunzun.com.R;
import talmenex.zunzun.com.model.Question;
import talmenex.zunzun.com.services.SQLiteService;
import talmenex.zunzun.com.services.Services;

/**
 * The activity is at once its own click listener, countdown Runnable, and listener for room,
 * room-status, message-received and reliable-send callbacks, so every callback below reads and
 * writes the same fields; onCreate puts them back to their starting values.
 */
public class PlayOnlineActivity extends BaseGameActivity implements
        View.OnClickListener, Runnable, RoomUpdateListener, RealTimeMessageReceivedListener,
        RoomStatusUpdateListener, RealTimeMultiplayer.ReliableMessageSentCallback
{

    private ProgressBar pbTimePlay;
    private TextView    tvMyScore, tvYourScore, tvQuestion, tvQuestionNumber;
    private Button      btAnswerA, btAnswerB;
    //
    private Question       question;
    //
    private short synchronizedStartGame;
    //
    private List<Integer> questionsId;
    /**
     * Set true as soon as a result is decided: it blocks answer(), makes incoming 'U' messages be
     * ignored, switches sendDatasPlaying from sending 'U' to sending 'F', and keeps onLeftRoom and
     * onDisconnectedFromRoom from treating a normal end as an error.
     */
    private boolean       isGameOver;
    /**
     * myScore and oppScore hold per-answer points plus at most one point_win bonus; timeWaitAnswer
     * is the milliseconds left on the current question; questionNumber indexes questionsId and is
     * only incremented after this player answers correctly.
     */
    private int    myScore, oppScore, timeWaitAnswer, // Trang thai tra loi:
           answerStatus, // (1: dung, -1: sai, 0: het gio, -2: chua tra loi)
           answerStatusOpp, // (1: dung, -1: sai, 0: het gio, -2: chua tra loi)
           questionNumber;
    /**
     * timeAddquestion is when the current question was shown; timeAnswer and timeAnswerOpp are
     * milliseconds from display to answer and break the tie when both players answer wrong;
     * timeStartActivity is sent in the 'T' message, and the earlier of the two start times decides
     * whose question list is played.
     */
    private long timeAddquestion, timeAnswer, timeAnswerOpp, timeStartActivity;
    //
    private String               opponentName;
    /**
     * Three timeout callbacks: the two notReceiver ones finish the activity if the handshake reply
     * does not arrive, and receiverDataRunnable ends the game if the peer does not answer a 'U' or
     * 'F' message.
     */
    private Runnable             notReceiverDataQuestionRunnable, receiverDataRunnable,
            notReceiverDataTimeRunnable;
    /**
     * onDestroy sets this to null, so late callbacks check it before posting, and the handshake
     * code creates a new one if it is missing.
     */
    private Handler              handler;
    private Tracker              tracker;
    private View 				 waitingView;
    /**
     * Time of the last back press that only showed the exit hint; it starts at zero, so the first
     * press always shows the hint.
     */
    private long                 timeBackPress;
    /**
     * isWaiting mirrors the waiting overlay, isReceivedData is cleared before each handshake
     * timeout is armed, isActivityCreated makes only the first sign-in start matchmaking,
     * isPeerLeft and isPeerDisconnected keep disconnect handlers from scoring twice, and isPlaying
     * is true from startGamePlay until the final send and steers onPause.
     */
    private boolean              isWaiting, isReceivedData, isActivityCreated,
            isPeerDisconnected, isPeerLeft, isPlaying;
    //
    private Map<String, Integer> mParticipantScore;

    /**
     * Countdown tick in milliseconds: each run() subtracts it from timeWaitAnswer and reposts
     * itself after this delay.
     */
    private final int timeDelay = 500; // thoi gian delay trong cac thao tac
    //
    private final int RC_SELECT_PLAYERS    = 10000;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private final int RC_INVITATION_INBOX  = 10001;
    private final int RC_WAITING_ROOM      = 10002;

    // Room ID where the currently active game is taking place; null if we're not playing.
    private String mRoomId = null;

    // The participants in the currently active game
    private ArrayList<Participant> mParticipants = null;

    // My participant ID in the currently active game
    private String mMyId = null;

    // minimum number of players required for our game
    private final int MIN_PLAYERS = 2;

    /**
     * Resets scores and statuses, loads the random question list and builds receiverDataRunnable;
     * matchmaking itself only starts later, from onSignInSucceeded.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState)
    {
        log("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_online_activity);
        timeStartActivity = System.currentTimeMillis();
        // -1 means no 'T' message from the peer has been handled yet.
        synchronizedStartGame = -1;
        myScore = 0;
        oppScore = 0;
        timeAddquestion = 0;
        timeAnswer = 0;
        // -2 means "not answered yet", which run(), answer() and onResume all test for.
        answerStatus = -2;
        answerStatusOpp = -2;
        isGameOver = false;
        //
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // getActionBar returns null when the theme has no action bar; the catch lets onCreate
            // go on in that case.
            try
            {
                getActionBar().hide();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        // Volume keys adjust the music stream used for answer sounds.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        initView();

        // The handler must exist before any countdown or timeout is posted.
        handler = new Handler();
        mParticipantScore = new HashMap<String, Integer>();
        // The count comes from a resource. This list is sent to the peer only if this device wins
        // the start-time comparison; otherwise it is replaced by the peer's list.
        questionsId = SQLiteService.randomQuestion(getResources().getInteger(R.integer.question_number_play_online));
        if (questionsId == null)
        {
        	toast(getString(R.string.error_load_list_question));
        	finish();
        }
        else
        {
            questionNumber = 0;
            tracker = GoogleAnalytics.getInstance(this).getTracker(getString(R.string.ga_trackingId));
            GoogleAnalytics.getInstance(this).getLogger().setLogLevel(Logger.LogLevel.INFO);
            // Fires when the peer has not replied within the wait armed by sendDatasPlaying. If
            // this player last answered correctly they take the whole point_win bonus; otherwise
            // the leader takes it, and a nonzero tie gives each half, using integer division, so a
            // point_win of 7 adds 3 to each.
            receiverDataRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    log("receiverDataRunnable: set gameover = true");
                    isGameOver = true;
                    if (answerStatus == 1)// Neu minh tra loi dung
                    {
                        myScore += getResources().getInteger(R.integer.point_win);
                    }
                    else
                    {
                        if (myScore > oppScore)
                        {
                            myScore += getResources().getInteger(R.integer.point_win);
                        }
                        else if (myScore < oppScore)
                        {
                            oppScore += getResources().getInteger(R.integer.point_win);
                        }
                        else if (myScore > 0 || oppScore > 0)
                        {
                            myScore += getResources().getInteger(R.integer.point_win) / 2;
                            oppScore += getResources()
                                    .getInteger(R.integer.point_win) / 2;
                        }
                    }
                    gameOver();
                }
            };

        }
    }

    /**
     * Clearing the handler makes later disconnect or countdown paths skip posting once the
     * activity is gone.
     */
    @Override
	protected void onDestroy()
	{
    	log("onDestroy");
    	handler = null;
    	super.onDestroy();
	}

	/**
	 * Resumes the countdown only while a question is shown, unanswered and the game is still
	 * running, because onPause removed the pending tick.
	 */
	@Override
    protected void onResume()
    {
        log("onResume");
        super.onResume();
        if (question != null && answerStatus == -2 && !isGameOver)
        {
            handler.post(this);
        }
    }

    /**
     * Leaving during a match forfeits it: the game is marked over and the room is left unless the
     * peer already disconnected. Finishing before the match starts leaves the room directly. Both
     * pending callbacks are removed so neither the countdown nor the reply timeout fires while
     * paused.
     */
    @Override
    protected void onPause()
    {
        log("onPause");
        if (isPlaying)
        {
            log("onPause: isGameOver = true");
            isGameOver = true;
            isPlaying= false;
            if (!isPeerDisconnected)
            {
                leaveRoom();
            }
        }
        else if (isFinishing() && mRoomId != null)
        {
            Games.RealTimeMultiplayer.leave(getApiClient(), this, mRoomId);
        }
        handler.removeCallbacks(this);
        try
        {
            handler.removeCallbacks(receiverDataRunnable);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected void onStart()
    {
        log("onStart");
        super.onStart();
        tracker.set("&cd", getString(R.string.screen_play_google_anlyntic));
        tracker.send(MapBuilder.createAppView().build());
    }

    @Override
    protected void onStop()
    {
        log("onStop");
        System.gc();
        super.onStop();
    }

    /**
     * The select-players result creates the room. A waiting-room OK does nothing here because play
     * starts from onPeersConnected; cancel or leaving the room closes the activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        log("onActivityResult");
        switch (requestCode)
        {
            case RC_SELECT_PLAYERS:
                // we got the result from the "select players" UI -- ready to
                // create the room
                log("onActivityResult RC_SELECT_PLAYERS");
                handleSelectPlayersResult(resultCode, data);
                break;
            case RC_INVITATION_INBOX:
                log("onActivityResult RC_INVITATION_INBOX");
                break;
            case RC_WAITING_ROOM:
                // we got the result from the "waiting room" UI.
                log("onActivityResult RC_WAITING_ROOM");
                switch (resultCode)
                {
                    case RESULT_OK:
                        // ready to start playing
                        log("WATTING ROOM: return RESULT_OK");
                        break;
                    case RESULT_CANCELED:
                        // player indicated that they want to leave the room
                        finish();
                        break;
                    case GamesActivityResultCodes.RESULT_LEFT_ROOM:
                        finish();
                        break;
                }
                break;
        }
    }

    /**
     * While matchmaking, one press exits. During play, a second press within 2000 ms is needed: a
     * press at 10000 shows the hint, one at 11500 exits, while one at 12500 only shows the hint
     * again and restarts the window.
     */
    @Override
    public void onBackPressed()
    {
        if (isWaiting)
        {
            finish();
            return;
        }
        long now = System.currentTimeMillis();
        if (now - timeBackPress < 2000)
        {
            finish();
        }
        else
        {
            toast(getString(R.string.back_press_again_to_exit));
            timeBackPress = now;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Button A sends 1 and button B sends 2; answer() counts a choice that equals
     * question.getWrong() as correct.
     */
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.btAnswerA_play_acti:
                answer(1);
                break;
            case R.id.btAnswerB_play_acti:
                answer(2);
                break;
            default:
                break;
        }
    }

    /**
     * One countdown tick for the current question; it reposts itself until time runs out, then
     * resolves the round using the opponent's status known so far.
     */
    @Override
    public void run()
    {
        // Removing first keeps a single pending tick when run is also posted by onResume or
        // loadNewQuestion.
        if (handler != null)
        {
            try
            {
                handler.removeCallbacks(this);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        // Network is checked on every tick; without it the game ends locally without telling the
        // peer.
        if (Services.isHasNetwork(this))
        {
            // With a time_question of 10000 the value reaches 0 after 20 ticks and the else branch
            // runs.
            timeWaitAnswer -= timeDelay;
            if (timeWaitAnswer > 0)
            {
                pbTimePlay.setProgress(timeWaitAnswer);
                if (handler != null)
                {
                    handler.postDelayed(this,
                            timeDelay);
                }
            }
            else
            {
                // Marks this player as timed out before looking at what the opponent reported.
                answerStatus = 0;
                log("--------minh het thoi gian tra loi-----------");
                log("trang thai tra loi cua doi thu: " + answerStatusOpp);
                switch (answerStatusOpp)// Trang thai tra loi cua doi thu (0:
                // het gio, -1: sai)
                {
                    // The opponent's 'U' has not arrived; when it does, receivedDatasUpdatePlaying
                    // resolves the round using answerStatus 0.
                    case -2:// Neu doi thu chua tra loi
                        // cho toi khi ng dung het thoi gian tra loi
                        log("chua nhan duoc du lieu trang thai tra loi cua doi thu");
                        break;
                    case -1:// Neu doi thu tra loi sai
                        log("doi thu da tra loi sai");
                        break;
                    // Both timed out: the leader gets point_win, a nonzero tie is split in halves,
                    // and 0 to 0 stays at zero.
                    case 0:// Neu ca 2 deu het thoi gian tra loi
                        log("doi thu het thoi gian tra loi");
                        log("diem hien tai cua minh va doi thu: " + myScore
                                + " - " + oppScore);
                        isGameOver = true;
                        if (myScore > 0 || oppScore > 0)
                        {
                            if (myScore > oppScore)
                            {
                                myScore += getResources().getInteger(
                                        R.integer.point_win);
                                updatePeerScoresDisplay();
                                animationMyScore();
                            }
                            else if (myScore < oppScore)
                            {
                                oppScore += getResources().getInteger(
                                        R.integer.point_win);
                                updatePeerScoresDisplay();
                                animationOppScore();
                            }
                            else
                            {
                                myScore += getResources().getInteger(
                                        R.integer.point_win) / 2;
                                oppScore += getResources().getInteger(
                                        R.integer.point_win) / 2;
                                updatePeerScoresDisplay();
                                animationOppScore();
                            }
                        }
                        else
                        {
                            myScore = 0;
                            oppScore = 0;
                        }
                        break;
                    // The opponent answered correctly while this player ran out of time, so the
                    // opponent gets the bonus.
                    case 1:// Neu doi thu tra loi dung cau hoi
                        log("doi thu da tra loi dung");
                        isGameOver = true;
                        oppScore += getResources().getInteger(
                                R.integer.point_win);
                        updatePeerScoresDisplay();
                        animationOppScore();
                        break;
                    default:
                        break;
                }
                // Sends 'U' with status 0, or 'F' if a branch above ended the game, and arms the
                // reply timeout.
                sendDatasPlaying();
            }
        }
        else
        {
            // Without network the leader gets point_win; on equal scores the bonus is split only
            // when both scores are above zero.
            log("Network invalidate");
            toast(getString(R.string.network_invalidate));
            if (myScore > oppScore)
            {
                myScore += getResources().getInteger(
                        R.integer.point_win);
            }
            else if (myScore < oppScore)
            {
                oppScore += getResources()
                        .getInteger(R.integer.point_win);
            }
            else if (myScore > 0 && oppScore > 0)
            {
                myScore += getResources()
                        .getInteger(R.integer.point_win) / 2;
                oppScore += getResources()
                        .getInteger(R.integer.point_win) / 2;
            }
            gameOver();
        }
    }

    /**
     * No match is possible without sign-in, so the activity closes.
     */
    @Override
    public void onSignInFailed()
    {
    	toast(getString(R.string.login_fail));
        finish();
    }

    /**
     * The RANDOM extra picks the entry path (defaulting to 1): -1 opens the invite UI, 0 accepts
     * the invitation id in INVITATION, 1 auto-matches. A later sign-in callback on the same
     * instance closes the activity instead.
     */
    @Override
    public void onSignInSucceeded()
    {
        log("onSignInSucceeded");
        if (!isActivityCreated)
        {
            isActivityCreated = true;
            Intent intent = getIntent();
            int ramdom = intent.getIntExtra("RANDOM", 1);
            switch (ramdom)
            {
                case -1:
                    startInvitePlayer();
                    break;
                case 0:
                    String invId = intent.getStringExtra("INVITATION");
                    startByInvitation(invId);
                    break;
                case 1:
                    startRandomPlayer();
                    break;
            }
        }
        else
        {
        	toast(getString(R.string.you_leaved_room));
            finish();
        }
    }

    /**
     * A successful join opens the waiting-room UI; any other status closes the activity.
     */
    @Override
    public void onJoinedRoom(int statusCode, Room room)
    {
        log("onJoinedRoom: " + statusCode + " | " + room.getRoomId());
        if (statusCode != GamesStatusCodes.STATUS_OK)
        {
            toast(getString(R.string.error_you_connect_room) + ": "
                    + statusCode);
            finish();
        }
        else
        {
            showWaitingRoom(room);
        }
    }

    /**
     * Only an unexpected leave closes with a message; after game over, gameOver has already moved
     * on to the result screen.
     */
    @Override
    public void onLeftRoom(int statusCode, String roomId)
    {
        log("onLeftRoom, code: " + statusCode + " | " + roomId);
        if (!isGameOver)
        {
        	toast(getString(R.string.you_leaved_room));
            finish();
        }
    }

    /**
     * Any failure status closes the activity; success only refreshes the stored room and
     * participants.
     */
    @Override
    public void onRoomConnected(int statusCode, Room room)
    {
        log("onRoomConnected: status = " + statusCode);
        if (statusCode != GamesStatusCodes.STATUS_OK)
        {
            toast(getString(R.string.error_you_connect_room) + ": "
                    + statusCode);
            finish();
        }
        else
        {
            updateRoom(room);
        }
    }

    /**
     * As in onJoinedRoom, the creator also waits in the waiting-room UI.
     */
    @Override
    public void onRoomCreated(int statusCode, Room room)
    {
        log("onRoomCreated: " + statusCode);
        if (statusCode != GamesStatusCodes.STATUS_OK)
        {
            toast(getString(R.string.error_you_connect_room) + ": "
                    + statusCode);
            finish();
        }
        else
        {
            showWaitingRoom(room);
        }
    }

    /**
     * Stores the room id, participant list and own participant id that every send loop uses to
     * skip itself and address the peer.
     */
    @Override
    public void onConnectedToRoom(Room room)
    {
        log("onConnectedToRoom");
        // get room ID, participants and my ID
        mRoomId = room.getRoomId();
        mParticipants = room.getParticipants();
        mMyId = room
                .getParticipantId(Games.Players.getCurrentPlayerId(getApiClient()));
    }

    /**
     * Waits 3000 ms so onPeerLeft or onPeersDisconnected can set their flags first; only if
     * neither did is the drop treated as this device's own connection error and the game ended on
     * current scores.
     */
    @Override
    public void onDisconnectedFromRoom(Room room)
    {
        log("onDisconnectedFromRoom | gameover = " + isGameOver);
        if (!isGameOver)
        {
            if (handler != null)
            {
                handler.postDelayed(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        log("runnable from onDisconnectedFromRoom | peerLeft = " + isPeerLeft + " | peerDisconnected = " + isPeerDisconnected);
                        if (!isPeerLeft && !isPeerDisconnected)
                        {
                            toast(getString(R.string.error_connect));
                            log("call game over from: onDisconnectedFromRoom");
                            checkWinByScoreBeforeGameover();
                            gameOver();
                        }
                    }
                }, 3000);
            }
            else
            {
            	log("onDisconnectedFromRoom | handler = null");
            }
        }
    }

    @Override
    public void onP2PConnected(String peerId)
    {
    }

    @Override
    public void onP2PDisconnected(String peerId)
    {
    }

    /**
     * A declined invitation makes a two-player match impossible, so the activity closes.
     */
    @Override
    public void onPeerDeclined(Room room, List<String> peers)
    {
        log("onPeerDeclined: " + peers.toString());
        // at least one person declined to join the room.
        toast(getString(R.string.player_decline));
        finish();
    }

    @Override
    public void onPeerInvitedToRoom(Room room, List<String> peers)
    {
        log("onPeerInvitedToRoom: " + peers.toString());
    }

    @Override
    public void onPeerJoined(Room room, List<String> peers)
    {
        log("onPeerJoined");
        updateRoom(room);
    }

    /**
     * The flag is set before the check so later disconnect callbacks do not score again. If the
     * match is still running, the player who stayed gets point_win.
     */
    @Override
    public void onPeerLeft(Room room, List<String> peers)
    {
        log("onPeerLeft | gameover = " + isGameOver);
        isPeerLeft = true;
        if (!isGameOver)
        {
            myScore += getResources().getInteger(R.integer.point_win);
            log("call game over from onPeerLeft");
            gameOver();
        }
    }

    /**
     * Guards against callbacks for another room. Once at least MIN_PLAYERS are connected, the
     * overlay is hidden and the start-time handshake begins.
     */
    @Override
    public void onPeersConnected(Room room, List<String> peers)
    {
        log("onPeersConnected");
        if (mRoomId == null || room == null || !mRoomId.equals(room.getRoomId()))
        {
            toast(getString(R.string.error_connect));
            finish();
            return;
        }
        if (shouldStartGame(room))
        {
            hideWaiting();
            createDataGame();
            updateRoom(room);
        }
    }

    /**
     * When the peer has not formally left, its disconnect ends the running game with the leader
     * bonus from checkWinByScoreBeforeGameover.
     */
    @Override
    public void onPeersDisconnected(Room room, List<String> peers)
    {
        log("onPeersDisconnected | gameover = " + isGameOver + " | peerLeft = " + isPeerLeft);
        isPeerDisconnected = true;
        if (!isPeerLeft)
        {
            if (!isGameOver)
            {
                checkWinByScoreBeforeGameover();
                log("call gameover from onPeersDisconnected");
                gameOver();
            }
        }
    }

    @Override
    public void onRoomAutoMatching(Room room)
    {
        updateRoom(room);
    }

    @Override
    public void onRoomConnecting(Room room)
    {
        updateRoom(room);
    }

    /**
     * Delivery results are only logged; lost messages are handled by the reply timeouts.
     */
    @Override
    public void onRealTimeMessageSent(int statusCode, int tokenId,
            String recipientParticipantId)
    {
        log("onRealTimeMessageSent: " + statusCode + " | " + tokenId + " | "
                + recipientParticipantId);
    }

    /**
     * synchronized keeps message handling one at a time, since it changes the handshake state and
     * scores.
     */
    @Override
    public synchronized void onRealTimeMessageReceived(RealTimeMessage rtm)
    {
        byte[] buf = rtm.getMessageData();
        // An empty payload has no tag byte to dispatch on.
        if (buf == null || buf.length == 0)
        {
            log("Msg received: empty");
            return;
        }
        log("Msg received: " + (char) buf[0] + " | lenght: " + buf.length + " | synchronized: " + synchronizedStartGame);
        // -1 accepts 'T' or an early 'Q', 0 accepts only 'Q', 1 accepts 'U' and 'F'; any other tag
        // in a given state is dropped.
        switch (synchronizedStartGame)
        {
            case -1: // Moi vao
                // The peer's start time arrived, so the handshake timeout armed in createDataGame
                // is cancelled.
                if (buf[0] == 'T') // T: TIME
                {
                    isReceivedData = true;
                    handler.removeCallbacks(notReceiverDataTimeRunnable);
                    // Lay thoi gian cua phia doi thu
                    byte[] timeBytes = new byte[buf.length - 1];
                    for (int i = 0; i < timeBytes.length; i++)
                    {
                        timeBytes[i] = buf[i + 1];
                    }
                    long timeStartOfOpponent = byteArrayToLong(timeBytes);
                    log("time start of opp: " + timeStartOfOpponent);
                    log("time start of me : " + timeStartActivity);
                    // neu thoi gian cua toi tao ra nho hon cua doi thu
                    if (timeStartActivity < timeStartOfOpponent)
                    {
                        log("use my data");
                        // gui duy lieu cho doi thu
                        byte[][] questionsIdBytes = new byte[questionsId.size()][];
                        int size = 0;
                        for (int i = 0; i < questionsId.size(); i++)
                        {
                            questionsIdBytes[i] = intToByteArray(questionsId.get(i));
                            size += questionsIdBytes[i].length + 1;
                        }
                        byte[] dataBytes = new byte[size + 1];
                        dataBytes[0] = 'Q'; // Q: QUESTIONS_ID
                        int dataAdded = 0;
                        for (int i = 0; i < questionsIdBytes.length; i++)
                        {
                            for (int j = 0; j < questionsIdBytes[i].length; j++)
                            {
                                dataAdded++;
                                dataBytes[dataAdded] = questionsIdBytes[i][j];
                            }
                            dataAdded++;
                            dataBytes[dataAdded] = '|';
                        }
                        // Sends to each joined participant other than this player, and only while
                        // a room id is known.
                        for (Participant p : mParticipants)
                        {
                            if (!p.getParticipantId().equals(mMyId))
                            {
                                if (p.getStatus() == Participant.STATUS_JOINED)
                                {
                                    if (mRoomId != null)
                                    {
                                        Games.RealTimeMultiplayer.sendReliableMessage(getApiClient(),
                                                this, dataBytes, mRoomId,
                                                p.getParticipantId());
                                    }
                                }
                            }
                        }
                        // thay doi trang thai
                        synchronizedStartGame = 1;
                        // The sender starts right away; the peer starts when its 'Q' arrives.
                        startGamePlay();
                    }
                    else
                    {
                        log("use data of opponent");
                        // nhan duy lieu cau hoi
                        isReceivedData = false;
                        // If the peer's list does not arrive within 3000 ms the match cannot
                        // start, so the activity closes.
                        notReceiverDataQuestionRunnable = new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                if (!isReceivedData)
                                {
                                    toast(getString(R.string.error_connect));
                                    finish();
                                }
                            }
                        };
                        if (handler == null)
                        {
                            handler = new Handler();
                        }
                        try
                        {
                            handler.postDelayed(notReceiverDataQuestionRunnable, 3000);
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                        // State 0 now accepts only the peer's 'Q'.
                        synchronizedStartGame = 0;
                    }
                }
                else if (buf[0] == 'Q') // Q: QUESTIONS_ID
                {
                    loadQuestionsIdFromOpponentAndStartGame(buf);
                }
                break;
            case 0: // Chua nhan duoc du lieu tu toi tac thu, bat dau bang cach
                    // lay du lieu cua doi thu
                if (buf[0] == 'Q') // Q: QUESTIONS_ID
                {
                    loadQuestionsIdFromOpponentAndStartGame(buf);
                }
                break;
            case 1: // Bat dau choi
                // Updates that arrive after game over are ignored so they cannot change the final
                // scores.
                if (buf[0] == 'U' && !isGameOver) // U: UPDATE_DATAS, if
                                                       // game is not end
                {
                    receivedDatasUpdatePlaying(rtm, buf);
                }
                else if (buf[0] == 'F') // F: FINISH_DATAS
                {
                    if (buf.length > 1)
                    {
                        log("buf[1] = " + buf[1]);
                    }
                    receivedDatasGameOver(rtm, buf);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Logs at error level under a tag prefix so the match trace is easy to filter.
     */
    private void log(String message)
    {
        Log.e("QC | " + PlayOnlineActivity.class.getSimpleName(), message);
    }

    private void toast(String msg)
    {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The animation is cleared first so a fresh one starts even if one is still running.
     */
    private void animationMyScore()
    {
        tvMyScore.clearAnimation();
        tvMyScore.startAnimation(AnimationUtils.loadAnimation(this,
                R.anim.scale_right));
    }

    private void animationOppScore()
    {
        tvYourScore.clearAnimation();
        tvYourScore.startAnimation(AnimationUtils.loadAnimation(this,
                R.anim.scale_left));
    }

    /**
     * Gives point_win to the leader. With 12 to 7 the local player gets it; with 5 to 5 and a
     * point_win of 10 each gets 5; with 0 to 0 nothing is added.
     */
    private void checkWinByScoreBeforeGameover()
    {
        if (myScore > oppScore)
        {
            myScore += getResources().getInteger(R.integer.point_win);
        }
        else if (myScore < oppScore)
        {
            oppScore += getResources().getInteger(R.integer.point_win);
        }
        else
        {
            if (myScore > 0 || oppScore > 0)
            {
                myScore += getResources().getInteger(R.integer.point_win) / 2;
                oppScore += getResources().getInteger(R.integer.point_win) / 2;
            }
            else
            {
                myScore = 0;
                oppScore = 0;
            }
        }
    }

    /**
     * The progress bar's maximum is time_question, so its progress equals the milliseconds left.
     */
    private void initView()
    {
        pbTimePlay = (ProgressBar) findViewById(R.id.pbTime_play_acti);
        tvMyScore = (TextView) findViewById(R.id.tvMyScore_play_onl_acti);
        tvYourScore = (TextView) findViewById(R.id.tvYourScore_play_onl_acti);
        tvQuestion = (TextView) findViewById(R.id.tvQuestion_play_acti);
        btAnswerA = (Button) findViewById(R.id.btAnswerA_play_acti);
        btAnswerB = (Button) findViewById(R.id.btAnswerB_play_acti);
        tvQuestionNumber = (TextView) findViewById(R.id.tvQuestionNumber_play_onl_act);
        waitingView = findViewById(R.id.layout_waiting_play_onl_act);
        // set listn
        btAnswerA.setOnClickListener(this);
        btAnswerB.setOnClickListener(this);
        // set time
        timeWaitAnswer = getResources().getInteger(R.integer.time_question);
        pbTimePlay.setMax(timeWaitAnswer);
        pbTimePlay.setSecondaryProgress(timeWaitAnswer);
    }

    /**
     * Accepts one answer per question, only while time remains and the game is running.
     */
    private void answer(int answerSelected)
    {
        if (question != null && answerStatus == -2 && timeWaitAnswer > 0 && !isGameOver)
        {
            // Elapsed milliseconds since the question appeared; it decides the points and the
            // wrong-answer tie-break.
            timeAnswer = System.currentTimeMillis() - timeAddquestion;
            // dung thread
            handler.removeCallbacks(this);
            // Kiem tra ket qua
            if (question.getWrong() == answerSelected)
            {
                answerCorrect();
            }
            else
            {
                answerWrong();
            }
        }
    }

    /**
     * The status is sent before points are added because the peer works out this player's points
     * itself from the time in the message. Points are whole seconds left, at least 1: with a
     * time_question of 10000 and an answer after 3400 ms, 6600 / 1000 gives 6.
     */
    private void answerCorrect()
    {
        answerStatus = 1;
        sendDatasPlaying();
        SQLiteService.playMediaPlayer(SQLiteService.MEDIAPLAYER_CLICK);
        int point = (int) ((getResources().getInteger(R.integer.time_question) - timeAnswer) / 1000);
        if (point < 1)
        {
            point = 1;
        }
        myScore += point;
        updatePeerScoresDisplay();
        animationMyScore();
        questionNumber++;
        // questionNumber was just incremented, so equality means the last question has been
        // answered.
        if (questionNumber == questionsId.size()) // neu tra loi het cau hoi
                                                  // update diem
        {
            log("tra loi het cau hoi");
            // Once the opponent has reported, the leader gets point_win, a tie splits it, and 'F'
            // is sent; otherwise the end waits for the opponent's 'U'.
            if (answerStatusOpp != -2)
            {
                if (myScore > oppScore)
                {
                    myScore += getResources().getInteger(R.integer.point_win);
                    updatePeerScoresDisplay();
                    animationMyScore();
                }
                else if (myScore < oppScore)
                {
                    oppScore += getResources().getInteger(R.integer.point_win);
                    updatePeerScoresDisplay();
                    animationOppScore();
                }
                else
                {
                    myScore += getResources().getInteger(R.integer.point_win) / 2;
                    oppScore += getResources().getInteger(R.integer.point_win) / 2;
                    updatePeerScoresDisplay();
                    animationMyScore();
                    animationOppScore();
                }
                isGameOver = true;
                sendDatasPlaying();
            }
        }
        else
        // neu van con cau hoi tiep tuc
        {
            // The next question loads only when both players have reported; if the opponent has
            // not, their incoming correct 'U' triggers it instead.
            if (answerStatusOpp != -2)
            {
                loadNewQuestion();
            }
        }

    }

    /**
     * No local game over is set here: the result comes from the peer's reply to this 'U', or from
     * receiverDataRunnable if none arrives.
     */
    private void answerWrong()
    {
        answerStatus = -1;
        sendDatasPlaying();
        SQLiteService.playMediaPlayer(SQLiteService.MEDIAPLAYER_FLASE);
    }

    /**
     * Both statuses are cleared before the question is shown, so the next 'U' from either side is
     * read as an answer to this question. A missing list or an id that does not load closes the
     * activity.
     */
    private void loadNewQuestion()
    {
        log("load cau hoi moi");
        answerStatus = -2;
        answerStatusOpp = -2;
        handler.removeCallbacks(this);
        if (questionsId != null && !questionsId.isEmpty())
        {
            question = SQLiteService.findQuestionById(questionsId.get(questionNumber));
            if (question != null)
            {
                tvQuestionNumber.setText(String.valueOf(questionNumber + 1));
                tvQuestionNumber.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_center_question));
                tvQuestion.setText(question.getQuestion());
                btAnswerA.setText(question.getAnswerA());
                btAnswerB.setText(question.getAnswerB());
                timeAddquestion = System.currentTimeMillis();
                timeWaitAnswer = getResources().getInteger(R.integer.time_question);
                pbTimePlay.setProgress(timeWaitAnswer);
                handler.postDelayed(this, timeDelay);
            }
            else
            {
                toast(getString(R.string.error_load_question));
                finish();
            }
        }
        else
        {
            toast(getString(R.string.error_load_list_question));
            finish();
        }
    }
    
    /**
     * Sends 'T' plus this device's start time as decimal text to the peer, then waits up to 3000
     * ms for the peer's 'T'.
     */
    private void createDataGame()
    {
    	log("createDataGame");
        // Tao duy lieu
        byte[] timeBytes = longToByteArray(timeStartActivity);
        byte[] dataBytes = new byte[timeBytes.length + 1];
        dataBytes[0] = 'T'; // T: TIME
        for (short i = 0; i < timeBytes.length; i++)
        {
            dataBytes[i + 1] = timeBytes[i];
        }
        // gui cho doi thu
        for (Participant p : mParticipants)
        {
            if (!p.getParticipantId().equals(mMyId))
            {
                if (p.getStatus() == Participant.STATUS_JOINED)
                {
                    if (mRoomId != null)
                    {
                        Games.RealTimeMultiplayer.sendReliableMessage(
                                getApiClient(), this, dataBytes, mRoomId,
                                p.getParticipantId());
                    }
                }
            }
        }
        // chuyen trang thai de cho nhan du lieu
        isReceivedData = false;
        // Closes the activity if no 'T' has arrived by the time this runs.
        notReceiverDataTimeRunnable = new Runnable()
        {

            @Override
            public void run()
            {
                if (!isReceivedData)
                {
                    toast(getString(R.string.error_connect));
                    finish();
                }
            }
        };
        if (handler == null)
        {
            handler = new Handler();
        }
        try
        {
            handler.postDelayed(notReceiverDataTimeRunnable, 3000);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the first question and marks the match as running.
     */
    private void startGamePlay()
    {
        loadNewQuestion();
        isPlaying = true;
        isGameOver = false;
    }

    /**
     * Stops the countdown and the reply timeout, records the score event, and opens the result
     * screen with both scores, the outcome and the opponent's name before finishing.
     */
    private void gameOver()
    {
        if (handler != null)
        {
            handler.removeCallbacks(this);
            handler.removeCallbacks(receiverDataRunnable);
        }
        tracker.send(MapBuilder.createEvent("Game Over", null, "Score",
                (long) myScore).build());
        Intent intent = new Intent(this, GameOverOnlineActivity.class);
        intent.putExtra("MY_SCORE", myScore);
        intent.putExtra("YOUR_SCORE", oppScore);
        // 1 win, -1 loss, 0 draw, from this player's point of view.
        intent.putExtra("IS_WINNER",
                myScore > oppScore ? 1 : (myScore < oppScore ? -1 : 0));
        intent.putExtra("OPPONENT_NAME", opponentName);
        // giai phong bo nho
        question = null;
        // Clearing the list makes any later loadNewQuestion take its error path.
        questionsId = null;
        startActivity(intent);
        finish();
    }

    /**
     * Auto-match criteria of 1, 1, 0 ask for exactly one other player with no exclusive role mask;
     * the screen stays on while matching.
     */
    private void startRandomPlayer()
    {
        log("startRandomPlayer");
        // quick-start a game with 1 randomly selected opponent
        Bundle autoMatchCriteria = RoomConfig.createAutoMatchCriteria(1, 1, 0);
        RoomConfig.Builder rtmConfigBuilder = RoomConfig.builder(this);
        rtmConfigBuilder.setMessageReceivedListener(this);
        rtmConfigBuilder.setRoomStatusUpdateListener(this);
        rtmConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
        // Start waiting
        showWaiting();
        keepScreenOn();
        Games.RealTimeMultiplayer.create(getApiClient(),
                rtmConfigBuilder.build());
    }

    /**
     * The select-opponents UI allows exactly one invitee; its result arrives as RC_SELECT_PLAYERS.
     */
    private void startInvitePlayer()
    {
        Intent intent = Games.RealTimeMultiplayer
                .getSelectOpponentsIntent(getApiClient(), 1, 1);
        startActivityForResult(intent, RC_SELECT_PLAYERS);
    }

    /**
     * Joins the room behind the given invitation id with this activity as message and status
     * listener.
     */
    private void startByInvitation(String invId)
    {
        log("startByInvitation");
        RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(this);
        roomConfigBuilder.setInvitationIdToAccept(invId)
                .setMessageReceivedListener(this)
                .setRoomStatusUpdateListener(this);
        // Start waiting
        showWaiting();
        keepScreenOn();
        Games.RealTimeMultiplayer.join(getApiClient(),
                roomConfigBuilder.build());
    }

    /**
     * Counts every participant connected to the room, this player included, so with MIN_PLAYERS 2
     * the game starts once both sides are connected.
     */
    private boolean shouldStartGame(Room room)
    {
        log("shouldStartGame, roomId = " + room.getRoomId());
        int connectedPlayers = 0;
        for (Participant p : room.getParticipants())
        {
            if (p.isConnectedToRoom())
            {
                ++connectedPlayers;
            }
        }
        return connectedPlayers >= MIN_PLAYERS;
    }

    private void keepScreenOn()
    {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void stopKeepingScreenOn()
    {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * A cancelled picker closes the activity. Otherwise a room is created with the chosen
     * invitees, adding auto-match criteria only when the picker asked for auto-matched slots.
     */
    private void handleSelectPlayersResult(int response, Intent data)
    {
        if (response != Activity.RESULT_OK)
        {
            log("handleSelectPlayersResult select players UI cancelled, "
                    + response);
            finish();
            return;
        }
        log("handleSelectPlayersResult Select players UI succeeded.");
        // get the invitee list
        final ArrayList<String> invitees = data
                .getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);
        log("handleSelectPlayersResult Invitee count: " + invitees.size());
        // get the automatch criteria
        Bundle autoMatchCriteria = null;
        int minAutoMatchPlayers = data.getIntExtra(
                Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
        int maxAutoMatchPlayers = data.getIntExtra(
                Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 0);
        if (minAutoMatchPlayers > 0 || maxAutoMatchPlayers > 0)
        {
            autoMatchCriteria = RoomConfig.createAutoMatchCriteria(
                    minAutoMatchPlayers, maxAutoMatchPlayers, 0);
            log("handleSelectPlayersResult Automatch criteria: "
                    + autoMatchCriteria);
        }
        // create the room
        log("handleSelectPlayersResult Creating room...");
        RoomConfig.Builder rtmConfigBuilder = RoomConfig.builder(this);
        rtmConfigBuilder.addPlayersToInvite(invitees);
        rtmConfigBuilder.setMessageReceivedListener(this);
        rtmConfigBuilder.setRoomStatusUpdateListener(this);
        if (autoMatchCriteria != null)
        {
            rtmConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
        }
        showWaiting();
        keepScreenOn();
        Games.RealTimeMultiplayer.create(getApiClient(),
                rtmConfigBuilder.build());
        log("handleSelectPlayersResult Room created, waiting for it to be ready...");
    }

    /**
     * Passing MIN_PLAYERS lets the waiting-room UI know how many players must join.
     */
    private void showWaitingRoom(Room room)
    {
        Intent i = Games.RealTimeMultiplayer.getWaitingRoomIntent(
                getApiClient(), room, MIN_PLAYERS);
        // show waiting room UI
        startActivityForResult(i, RC_WAITING_ROOM);
    }

    // updateRoom method:
    private void updateRoom(Room room)
    {
        // Refreshes the stored room and participants and redraws the scores; a null room ends the
        // game.
        if (room != null)
        {
            mRoomId = room.getRoomId();
            mParticipants = room.getParticipants();
            if (mParticipants != null)
            {
                updatePeerScoresDisplay();
            }
        }
        else
        {
            toast(getString(R.string.error_connect));
            gameOver();
        }
    }

    /**
     * Besides the score labels, it refreshes opponentName from a joined participant other than
     * this player.
     */
    private void updatePeerScoresDisplay()
    {
        tvMyScore.setText(String.valueOf(myScore));
        tvYourScore.setText(String.valueOf(oppScore));
        if (mRoomId != null)
        {
            for (Participant p : mParticipants)
            {
                String pid = p.getParticipantId();
                if (!pid.equals(mMyId))
                {
                    if (p.getStatus() == Participant.STATUS_JOINED)
                    {
                        opponentName = p.getDisplayName();
                    }
                }
            }
        }
    }

    /**
     * During play it sends 'U', status byte and answer time as text. After game over it sends 'F',
     * an outcome byte, then this player's score, '|' and the opponent's score: 12 to 7 gives
     * F,1,1,2,|,7. It then arms receiverDataRunnable for the reply.
     */
    private void sendDatasPlaying()
    {
        byte[] dataBytes;
        if (isGameOver)
        {
            log("-------GAMEOVER: SEND DATA-----------");
            log("my score: " + myScore);
            log("opp score: " + oppScore);
            // The match stops counting as running once the final message is built, so onPause will
            // not leave the room as a forfeit.
            isPlaying = false;
            byte[] myScoreBytes = intToByteArray(myScore);
            byte[] yourScoreBytes = intToByteArray(oppScore);
            dataBytes = new byte[myScoreBytes.length + 2 + 1
                    + yourScoreBytes.length];
            dataBytes[0] = 'F';// F: FINISH_DATAS
            // position 1: 1 winner, -1 loser, 0 draw
            dataBytes[1] = (byte) (myScore > oppScore ? 1 : (myScore < oppScore ? -1 : 0));
            for (int i = 0; i < myScoreBytes.length; i++)
            {
                dataBytes[i + 2] = myScoreBytes[i];
            }
            dataBytes[myScoreBytes.length + 2] = '|';
            for (int i = 0; i < yourScoreBytes.length; i++)
            {
                dataBytes[myScoreBytes.length + 2 + 1 + i] = yourScoreBytes[i];
            }
        }
        else
        {
            log("-------PLAYING: SEND DATA----------");
            log("answerStatus: " + answerStatus);
            log("my time: " + timeAnswer);
            log("my score: " + myScore);
            log("opp score: " + oppScore);
            // With answerStatus 1 and timeAnswer 3400 the payload is U, 1, 3, 4, 0, 0.
            byte[] timeBytes = longToByteArray(timeAnswer);
            dataBytes = new byte[timeBytes.length + 2];
            dataBytes[0] = 'U'; // U: UPDATE_DATAS
            dataBytes[1] = (byte) answerStatus;
            for (int i = 0; i < timeBytes.length; i++)
            {
                dataBytes[i + 2] = timeBytes[i];
            }
        }
        for (Participant p : mParticipants)
        {
            if (!p.getParticipantId().equals(mMyId))
            {
                if (p.getStatus() == Participant.STATUS_JOINED)
                {
                    if (mRoomId != null)
                    {
                        Games.RealTimeMultiplayer.sendReliableMessage(getApiClient(),
                                this, dataBytes, mRoomId, p.getParticipantId());
                    }
                }
            }
        }
        // While both scores are zero the reply wait is 3000 ms; otherwise it comes from
        // time_wait_receive_data.
        if (myScore <= 0 && oppScore <= 0)
        {
            handler.postDelayed(receiverDataRunnable, 3000);
        }
        else
        {
            handler.postDelayed(receiverDataRunnable, getResources().getInteger(R.integer.time_wait_receive_data));
        }
    }

    /**
     * Handles the peer's 'U'. It cancels the reply timeout, then resolves the round from the
     * peer's status, this player's status and the two answer times.
     */
    private void receivedDatasUpdatePlaying(RealTimeMessage rtm, byte[] datas)
    {
        log("--------PLAYING: RECEIVE DATA---------");
        // At least the tag and status bytes are needed.
        if (datas.length < 2)
        {
            return;
        }
        try
        {
            handler.removeCallbacks(receiverDataRunnable);

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        String sender = rtm.getSenderParticipantId();
        if (sender != null)
        {
            // The status byte is signed, so -1 and -2 arrive as sent.
            answerStatusOpp = datas[1];
            byte[] timeOfOpponentBytes = new byte[datas.length - 2];
            for (int i = 0; i < timeOfOpponentBytes.length; i++)
            {
                timeOfOpponentBytes[i] = datas[i + 2];
            }
            timeAnswerOpp = byteArrayToLong(timeOfOpponentBytes);
            log("trang thai va thoi gian tra loi cua doi thu: "
                    + answerStatusOpp + " - " + timeAnswerOpp);
            switch (answerStatusOpp)
            {
                // A wrong answer by the opponent always ends the match here.
                case -1:
                    log("doi thu tra loi sai");
                    toast(opponentName + " " + getString(R.string.had_answer_wrong));
                    isGameOver = true;
                    log("set gameover = true");
                    handler.removeCallbacks(this);
                    log("dung thoi gian");
                    log("trang thai tra loi cua minh: " + answerStatus);
                    if (answerStatus == -1)// Neu minh cung tra loi sai
                    {
                        log("minh da tra loi sai");
                        // so sanh dem tra loi
                        log("kiem tra thoi gian: me = " + timeAnswer
                                + " | opp: " + timeAnswerOpp);
                        // When both answered wrong, the shorter answer time gets point_win: 2000
                        // here against 3500 from the peer gives it to this player. Equal times
                        // split it only if someone has points.
                        if (timeAnswer > timeAnswerOpp) // Neu lan toi lam sau
                                                        // doi thu
                        {
                            oppScore += getResources().getInteger(
                                    R.integer.point_win);
                            updatePeerScoresDisplay();
                            animationOppScore();
                        }
                        else if (timeAnswer < timeAnswerOpp)
                        {
                            myScore += getResources().getInteger(
                                    R.integer.point_win);
                            updatePeerScoresDisplay();
                            animationMyScore();
                        }
                        else if(myScore > 0 || oppScore > 0)
                        {
                            myScore += getResources().getInteger(R.integer.point_win) / 2;
                            oppScore += getResources().getInteger(R.integer.point_win) / 2;
                            updatePeerScoresDisplay();
                            animationMyScore();
                            animationOppScore();
                        }
                    }
                    else
                    {
                        // neu la minh chua tra loi hoac tra loi dung
                        log("minh chua tra loi hoac tra loi dung truoc do");
                        // If this player answered correctly or has not answered yet, they get the
                        // bonus.
                        myScore += getResources().getInteger(
                                    R.integer.point_win);
                        updatePeerScoresDisplay();
                        animationMyScore();
                    }
                    sendDatasPlaying();
                    break;
                // The opponent timed out; the outcome depends on what this player did, and any
                // other local status waits for this player's own timeout or answer.
                case 0:
                    // Neu doi thu het thoi gian
                    log("doi thu het thoi gian tra loi");
                    switch (answerStatus)
                    {
                        case 0:
                            isGameOver = true;
                            if (myScore > 0 || oppScore > 0)
                            {
                                if (myScore > oppScore)
                                {
                                    myScore += getResources().getInteger(
                                            R.integer.point_win);
                                    updatePeerScoresDisplay();
                                    animationMyScore();
                                }
                                else if (myScore < oppScore)
                                {
                                    oppScore += getResources().getInteger(
                                            R.integer.point_win);
                                    updatePeerScoresDisplay();
                                    animationOppScore();
                                }
                                else
                                {
                                    myScore += getResources().getInteger(
                                            R.integer.point_win) / 2;
                                    oppScore += getResources().getInteger(
                                            R.integer.point_win) / 2;
                                    updatePeerScoresDisplay();
                                    animationMyScore();
                                    animationOppScore();
                                }
                            }
                            else
                            {
                                myScore = 0;
                                oppScore = 0;
                            }
                            sendDatasPlaying();
                            break;
                        // This player answered correctly while the opponent timed out, so this
                        // player gets point_win.
                        case 1:
                            log("minh da tra loi dung");
                            isGameOver = true;
                            myScore += getResources().getInteger(
                                    R.integer.point_win);
                            sendDatasPlaying();
                            updatePeerScoresDisplay();
                            animationMyScore();
                            break;
                        default:
                            break;
                    }
                    break;
                // The opponent's points are worked out locally with the same formula answerCorrect
                // uses, from the time the opponent reported.
                case 1:
                    // Neu doi thu tra loi dung
                    log("doi thu tra loi dung");
                    int scoreOfOpponent = (int) ((getResources().getInteger(
                            R.integer.time_question) - timeAnswerOpp) / 1000);
                    if (scoreOfOpponent < 1)
                    {
                        scoreOfOpponent = 1;
                    }
                    oppScore += scoreOfOpponent;
                    // Keeps the opponent's running total keyed by sender id.
                    mParticipantScore.put(sender, oppScore);
                    updatePeerScoresDisplay();
                    animationOppScore();
                    log("trang thai tra loi cua minh: " + answerStatus);
                    // If this player has not answered yet, nothing more happens; their later
                    // correct answer sees answerStatusOpp set and advances.
                    switch (answerStatus)
                    {
                        case 1:
                            log("minh da tra loi dung");
                            // answerCorrect already incremented questionNumber, so reaching the
                            // size means the last question is done and the match ends with the
                            // leader bonus.
                            if (questionNumber < questionsId.size()) // neu con
                                                                     // cau hoi
                            {
                                log("chua het cau hoi");
                                loadNewQuestion();
                            }
                            else
                            // neu tra loi het cau hoi
                            {
                                log("da tra loi het cau hoi");
                                log("diem cua minh va doi thu: " + myScore + " - " + oppScore);
                                if (myScore > oppScore)
                                {
                                    myScore += getResources().getInteger(R.integer.point_win);
                                    updatePeerScoresDisplay();
                                    animationMyScore();
                                }
                                else if (myScore < oppScore)
                                {
                                    oppScore += getResources().getInteger(R.integer.point_win);
                                    updatePeerScoresDisplay();
                                    animationOppScore();
                                }
                                else
                                {
                                    myScore += getResources().getInteger(R.integer.point_win) / 2;
                                    oppScore += getResources().getInteger(R.integer.point_win) / 2;
                                    updatePeerScoresDisplay();
                                    animationMyScore();
                                    animationOppScore();
                                }
                                isGameOver = true;
                                sendDatasPlaying();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles the peer's 'F'. The peer writes its own score first, so the first number becomes
     * oScore and the second mScore: F,1,1,2,|,7 gives oScore 12 and mScore 7.
     */
    private void receivedDatasGameOver(RealTimeMessage rtm, byte[] datas)
    {
        log("-------GAME OVER: RECEIVE DATA----------");
        // 'E' in the outcome position marks a failed handshake on the peer's side, so the activity
        // closes without a result.
        if (datas.length > 1 && datas[1] != 'E') // E: Loi
        {
            try
            {
                handler.removeCallbacks(receiverDataRunnable);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            int oppWin = datas[1];
            int index = 2;
            // Finds the '|' between the two scores; without it the message cannot be split and the
            // activity closes.
            while (index < datas.length && datas[index] != '|')
            {
                index++;
            }
            if (index >= datas.length)
            {
                toast(getString(R.string.error_connect));
                finish();
                return;
            }
            byte[] oScoreBytes = new byte[index - 2];
            for (int i = 0; i < oScoreBytes.length; i++)
            {
                oScoreBytes[i] = datas[i + 2];
            }
            byte[] mScoreBytes = new byte[datas.length - (index + 1)];
            for (int i = 0; i < mScoreBytes.length; i++)
            {
                mScoreBytes[i] = datas[index + 1 + i];
            }
            int mScore = byteArrayToInt(mScoreBytes);
            int oScore = byteArrayToInt(oScoreBytes);

            log("trang thai cua doi thu: " + oppWin);
            log("diem cua toi: " + myScore + ", diem nhan tu doi thu: "
                    + mScore);
            log("diem cua doi thu: " + oppScore + ", diem nhan tu doi thu: "
                    + oScore);
            isGameOver = true;
            // When the local totals differ, the peer's scores are taken and echoed back in an 'F'
            // so both screens show the same result.
            if (myScore != mScore || oppScore != oScore)
            {
                myScore = mScore;
                oppScore = oScore;
                sendDatasPlaying();
            }
            gameOver();
        }
        else
        {
            toast(getString(R.string.error_connect));
            finish();
        }
    }

    /**
     * Parses 'Q' messages: each run of bytes ending in '|' is one decimal id. Q,5,|,4,2,| yields 5
     * and then 42; bytes after the last '|' are ignored.
     */
    private void loadQuestionsIdFromOpponentAndStartGame(byte[] datas)
    {
        questionsId = new ArrayList<Integer>();
        int bef = 1;
        for (int i = bef; i < datas.length; i++)
        {
            if (datas[i] == '|')
            {
                byte[] idBytes = new byte[i - bef];
                for (short j = 0; j < idBytes.length; j++)
                {
                    idBytes[j] = datas[bef++];
                }
                bef = i + 1;
                int questionId = byteArrayToInt(idBytes);
                // A non-positive id, including the -1 returned on a parse failure, aborts the
                // handshake: 'F','E' is sent to the peer and the activity closes.
                if (questionId > 0)// Kiem tra ID cau hoi co khong
                {
                    questionsId.add(questionId);
                }
                else
                {
                    // error: F (finish) + E (error)
                    byte dataBytes[] = new byte[2];
                    dataBytes[0] = 'F';
                    dataBytes[1] = 'E';
                    toast(getString(R.string.error_connect));
                    for (Participant p : mParticipants)
                    {
                        if (!p.getParticipantId().equals(mMyId))
                        {
                            if (p.getStatus() == Participant.STATUS_JOINED)
                            {
                                Games.RealTimeMultiplayer.sendReliableMessage(
                                        getApiClient(), this, dataBytes,
                                        mRoomId, p.getParticipantId());
                            }
                        }
                    }
                    finish();
                    return;
                }
            }
        }
        // A complete list cancels the question timeout and starts play in state 1.
        isReceivedData = true;
        handler.removeCallbacks(notReceiverDataQuestionRunnable);
        synchronizedStartGame = 1;
        startGamePlay();
    }

    /**
     * Clears the keep-screen-on flag and the room id so later sends skip the room.
     */
    private void leaveRoom()
    {
        log("leaveRoom Leaving room.");
        toast(getString(R.string.you_leaved_room));
        stopKeepingScreenOn();
        if (mRoomId != null)
        {
            Games.RealTimeMultiplayer.leave(getApiClient(), this, mRoomId);
        }
        mRoomId = null;
    }

    /**
     * The flag also lets a single back press exit while matchmaking.
     */
    private void showWaiting()
    {
        waitingView.setVisibility(View.VISIBLE);
        isWaiting = true;
    }

    private void hideWaiting()
    {
        waitingView.setVisibility(View.INVISIBLE);
        isWaiting = false;
    }

    /**
     * Encodes the number as its decimal text in the default charset, for example 1234 becomes the
     * four bytes 1, 2, 3, 4.
     */
    private byte[] longToByteArray(long number)
    {
        return String.valueOf(number).getBytes();
    }

    /**
     * Decodes decimal text back to a long and returns -1 when the text is not a number.
     */
    private long byteArrayToLong(byte[] bytes)
    {
        String text = new String(bytes);
        long longValue = -1;
        try
        {
            longValue = Long.valueOf(text);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return longValue;
    }

    /**
     * Same decimal-text encoding as longToByteArray, used for question ids and scores.
     */
    private byte[] intToByteArray(int number)
    {
        return String.valueOf(number).getBytes();
    }

    /**
     * Returns -1 on unparsable text; loadQuestionsIdFromOpponentAndStartGame treats that as an
     * invalid id.
     */
    private int byteArrayToInt(byte[] bytes)
    {
        String text = new String(bytes);
        int intValue = -1;
        try
        {
            intValue = Integer.valueOf(text);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return intValue;
    }

}
