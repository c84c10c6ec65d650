/*
 * Runs the game's main menu: it routes button taps to offline play, online play, leaderboards,
 * rating and outside links, and handles Play Games sign-in and incoming invitations. On create it
 * binds to SQLiteService from a background task and passes a ResultReceiver. When a RESULT_OK
 * arrives, loaded is set, and a Play tap made before that is replayed. Online and leaderboard taps
 * made while signed out set a flag and show a login dialog, and onSignInSucceeded reads those
 * flags to show the dialog the user first asked for. Invitations fill a banner, and their id goes
 * to PlayOnlineActivity with a mode code. Exit stops the service, unbinds it and resets two stored
 * counters.
 */
package talmenex.zunzun.com.activitys;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger.LogLevel;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.example.games.basegameutils.BaseGameActivity;

import talmenex.zunzun.com.R;
import talmenex.zunzun.com.services.SQLiteService;
import talmenex.zunzun.com.services.Services;

import vn.amobi.util.ads.AmobiAdView;
import vn.amobi.util.ads.AmobiAdView.WidgetSize;

/**
 * The activity is its own click, service-connection and invitation listener, so this one instance
 * is passed to setOnClickListener, bindService, unbindService and registerInvitationListener.
 */
public class MenuActivity extends BaseGameActivity implements View.OnClickListener,
		ServiceConnection, OnInvitationReceivedListener {

	/**
	 * Ids for showDialog and onCreateDialog; PLAYER_2_ID is also reused as the request code when a
	 * leaderboard is opened.
	 */
	private static final int EXIT_DIALOG_ID = 1;
	private static final int PLAYER_2_ID = 2;
	private static final int INVITAION_DIALOG_ID = 3;
	private static final int LEADERBOARD_DIALOG_ID = 4;
	private static final int LOGIN_ACCOUNT_GOOGLE_ID = 5;

	/**
	 * Set to true only by ResultReceiverCustom on RESULT_OK, and it gates whether a Play tap
	 * starts the offline game at once.
	 */
	private boolean loaded;
	/**
	 * Records a Play tap so the receiver can start the offline game once loading finishes.
	 */
	private boolean playClicked;
	/**
	 * These two flags remember which action led to the login dialog; cancelling that dialog clears
	 * both, and onSignInSucceeded clears the one it acts on.
	 */
	private boolean isPlayOnlineClicked;
	private boolean isHighScoreClicked;
	/**
	 * Lets an invitation id reported by the game helper start the online game on one sign-in only;
	 * the next sign-in that takes the other branch resets it.
	 */
	private boolean isStartGameByInvitationByService;

	/**
	 * Bound service instance, null until onServiceConnected and again after disconnecting or
	 * unbinding.
	 */
	private SQLiteService sqLiteService;
	private View btAccept;
	private View layoutInvite;
	/**
	 * Pending invitation id handed to PlayOnlineActivity; cleared after each launch and when the
	 * matching invitation is removed.
	 */
	private String mIncomingInvitationId;
	/**
	 * The invitation dialog reads the inviter's name from here, so onInvitationReceived must run
	 * before that dialog is built.
	 */
	private Invitation invitation;

	// google analytics
	private Tracker tracker;
	/**
	 * isStoped becomes true in onStop, and onStart then sets isLoadAdMob once on the first start
	 * after a stop.
	 */
	private boolean isStoped;
	private boolean isLoadAdMob;

	// amobi
	private AmobiAdView adsAmobi;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		log("onCreate");
		// Called before super.onCreate so the setting is in place when the base activity sets up
		// its game helper.
		enableDebugLog(true, "LC | " + MenuActivity.class.getSimpleName());
		super.onCreate(savedInstanceState);

		// getActionBar exists only from Honeycomb on, and it can return null under some themes, so
		// the hide is wrapped in a catch.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			try {
				getActionBar().hide();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Starts interactive sign-in at once for a signed-out user; the result comes back through
		// onSignInSucceeded or onSignInFailed.
		if (!isSignedIn()) {
			beginUserInitiatedSignIn();
		}
		setContentView(R.layout.menu_activity);
		initView();
		loaded = false;
		playClicked = false;
		isHighScoreClicked = false;
		isPlayOnlineClicked = false;
		// connect service;
		new OpenServicesTask().execute();

		// With zero automatic attempts, later connections depend on beginUserInitiatedSignIn, as
		// called here and from the login dialog.
		getGameHelper().setMaxAutoSignInAttempts(0);

		// google analytics
		tracker = GoogleAnalytics.getInstance(this).getTracker(
				getString(R.string.ga_trackingId));
		GoogleAnalytics.getInstance(this).getLogger()
				.setLogLevel(LogLevel.INFO);

		// for load ads
		isStoped = false;
		isLoadAdMob = false;
		
		// amobi
		adsAmobi = (AmobiAdView) findViewById(R.id.ads_amobi_banner__menu);
		// The ad view may be absent from the layout, hence the null check before loading.
		if (adsAmobi != null) {
			adsAmobi.loadAd(WidgetSize.SMALL);
		}
	}

	@Override
	protected void onDestroy() {
		// Exit has already unbound the service and cleared sqLiteService.
		if (sqLiteService != null) {
			disConnectServiceSQL();
		}
		super.onDestroy();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onStart() {
		log("onStart");
		super.onStart();

		// The screen name is set before the app-view hit is sent, so the hit is credited to the
		// menu screen.
		tracker.set(Fields.SCREEN_NAME,
				getString(R.string.menu_screen_google_anlyntic));
		tracker.send(MapBuilder.createAppView().build());

		if (!isLoadAdMob && isStoped) {
			isLoadAdMob = true;

		}
	}

	@Override
	protected void onStop() {
		log("onStop");
		isStoped = true;
		super.onStop();
	}

	/**
	 * Dialogs shown through showDialog are built here once per id and then reused by the activity,
	 * so text set at build time stays fixed afterwards.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case EXIT_DIALOG_ID:
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);
			alertDialogBuilder.setTitle(R.string.exit_game);
			alertDialogBuilder.setIcon(R.drawable.app_icon);
			alertDialogBuilder.setMessage(R.string.message_exit_game);
			alertDialogBuilder.setCancelable(true);
			alertDialogBuilder.setPositiveButton(R.string.exit,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// exitGame runs before finish, which clears sqLiteService, so
							// onDestroy then skips unbinding.
							exitGame();
							finish();
						}
					});
			alertDialogBuilder.setNeutralButton(R.string.other_games,
					new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int which) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse(getString(R.string.more_app))));
						}
					});
			alertDialogBuilder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog = alertDialogBuilder.create();
			break;
		case PLAYER_2_ID:
			alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(R.string.title_play_online);
			alertDialogBuilder.setIcon(R.drawable.app_icon);
			alertDialogBuilder.setMessage(R.string.message_play_online);
			alertDialogBuilder.setCancelable(true);
			// Mode codes for playOnlineListener: Random passes 1, Invite friend passes -1, and
			// both accept paths pass 0; the code travels as the RANDOM extra.
			alertDialogBuilder.setPositiveButton(R.string.random,
					new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int which) {
							// start gam
							playOnlineListener(1);
						}
					});
			alertDialogBuilder.setNeutralButton(R.string.invite_friend,
					new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface,
								int which) {
							playOnlineListener(-1);

						}
					});
			alertDialogBuilder.setNegativeButton(R.string.cancel,
					new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int which) {
							dialogInterface.dismiss();
						}
					});
			dialog = alertDialogBuilder.create();
			break;
		case INVITAION_DIALOG_ID:

			alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(R.string.title_play_online);
			alertDialogBuilder.setIcon(R.drawable.app_icon);
			// The message needs a non-null invitation, and because the dialog is reused, it keeps
			// the name from the first build.
			alertDialogBuilder
					.setMessage(invitation.getInviter().getDisplayName()
							+ getString(R.string.message_inviting_you));
			// Not cancelable, so the player must press Accept or Cancel.
			alertDialogBuilder.setCancelable(false);

			alertDialogBuilder.setPositiveButton(R.string.accept,
					new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// logic play online
							playOnlineListener(0);
						}
					});
			alertDialogBuilder.setNegativeButton(R.string.cancel,
					new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			dialog = alertDialogBuilder.create();

			break;
		case LEADERBOARD_DIALOG_ID:
			alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(R.string.title_leaderboard);
			alertDialogBuilder.setIcon(R.drawable.app_icon);
			alertDialogBuilder.setMessage(R.string.message_leaderboard);
			alertDialogBuilder.setCancelable(true);
			alertDialogBuilder.setPositiveButton(R.string.online,
					new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Opens the online high-score leaderboard; the Offline button below
							// opens the offline one with a different leaderboard id.
							startActivityForResult(
									Games.Leaderboards
											.getLeaderboardIntent(
													getApiClient(),
													getString(R.string.id_leaderboard_hiscore_online)),
									PLAYER_2_ID);
							dialog.dismiss();
						}
					});
			alertDialogBuilder.setNegativeButton(R.string.offline,
					new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivityForResult(
									Games.Leaderboards
											.getLeaderboardIntent(
													getApiClient(),
													getString(R.string.id_leaderboard_hiscore_offline)),
									PLAYER_2_ID);
							dialog.dismiss();
						}
					});
			dialog = alertDialogBuilder.create();
			break;

		case LOGIN_ACCOUNT_GOOGLE_ID:
			alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(R.string.title_login);
			alertDialogBuilder.setIcon(R.drawable.app_icon);
			alertDialogBuilder.setMessage(R.string.message_login);
			alertDialogBuilder.setCancelable(true);
			alertDialogBuilder.setPositiveButton(R.string.accept,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// After sign-in succeeds, onSignInSucceeded uses the pending flags to
							// reopen the dialog the user wanted.
							beginUserInitiatedSignIn();
						}
					});
			alertDialogBuilder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing both flags stops a later, unrelated sign-in from opening a
							// leaderboard or online dialog.
							isPlayOnlineClicked = false;
							isHighScoreClicked = false;
							dialog.dismiss();

						}
					});
			// Back or an outside tap also clears the flags, the same as the Cancel button.
			alertDialogBuilder.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					isPlayOnlineClicked = false;
					isHighScoreClicked = false;

				}
			});
			dialog = alertDialogBuilder.create();

			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onBackPressed() {
		log("onBackPressed");
		// Back opens the exit confirmation instead of closing the activity.
		showDialog(EXIT_DIALOG_ID);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// The banner's Accept button does the same as accepting in the invitation dialog (mode 0).
		case R.id.btAcceptInvitation_menu_act:
			playOnlineListener(0);
			break;
		case R.id.ibPlay_menu_acti:
			// Static call, so the click sound plays even before the service is bound.
			SQLiteService.playMediaPlayer(SQLiteService.MEDIAPLAYER_CLICK);
			playClicked = true;
			// When not loaded, playClicked stays true and the receiver starts the game on
			// RESULT_OK.
			if (loaded) {
				// start activity
				playOfflineListener();
			} else {
				Toast.makeText(this, R.string.loading_please_wait,
						Toast.LENGTH_LONG).show();
			}

			break;
		case R.id.ib2Player_menu_acti:
			SQLiteService.playMediaPlayer(SQLiteService.MEDIAPLAYER_CLICK);
			// Network is checked first; with a connection, a signed-out player gets the login
			// dialog and the online flag.
			if (Services.isHasNetwork(this)) {
				if (isSignedIn()) {
					showDialog(PLAYER_2_ID);
				} else {
					isPlayOnlineClicked = true;
					showDialog(LOGIN_ACCOUNT_GOOGLE_ID);
				}
			} else {
				showAlert(getString(R.string.internet),
						getString(R.string.network_invalidate));
			}
			break;
		case R.id.btRate_menu_acti:
			SQLiteService.playMediaPlayer(SQLiteService.MEDIAPLAYER_CLICK);
			// IS_RATED is stored as true before the store link opens, whether or not the user
			// rates.
			getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit()
					.putBoolean("IS_RATED", true).commit();
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(getString(R.string.rate_link))));
			break;

		case R.id.ibHighScore_menu_acti:
			SQLiteService.playMediaPlayer(SQLiteService.MEDIAPLAYER_CLICK);
			// The flag is cleared here so a later sign-in does not open the leaderboard dialog
			// again.
			if (isSignedIn()) {
				showDialog(LEADERBOARD_DIALOG_ID);
				isHighScoreClicked = false;
			} else {
				log("leader sign in = false");
				isHighScoreClicked = true;
				showDialog(LOGIN_ACCOUNT_GOOGLE_ID);
			}
			break;

		case R.id.tv_other_game_menu_act:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(getString(R.string.other_games_link))));
			break;
		default:
			break;
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The binder is cast to the service's own binder type to reach the service instance.
		sqLiteService = ((SQLiteService.BinderService) binder).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Called when the connection is lost without an unbind; the reference is dropped so
		// exitGame skips the service call.
		sqLiteService = null;
	}

	/**
	 * Runs connectServiceSQL off the UI thread and logs whether bindService accepted the request.
	 */
	private class OpenServicesTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			return connectServiceSQL();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			log("bind sqlservice = " + result);
		}

	}

	// services
	@Override
	public void onSignInFailed() {
		log("onSignInFailed");
	}

	@Override
	public void onSignInSucceeded() {
		log("onSignInSucceeded");
		// The listener is registered only after sign-in, because it needs the connected API
		// client.
		Games.Invitations.registerInvitationListener(getApiClient(), this);
		// An invitation id reported by the helper starts an accept (mode 0) right away; otherwise
		// pending tap flags are handled, with high score checked before play online.
		if (getInvitationId() != null && !isStartGameByInvitationByService) {
			isStartGameByInvitationByService = true;
			mIncomingInvitationId = getInvitationId();
			playOnlineListener(0);
		} else {
			isStartGameByInvitationByService = false;
			if (isHighScoreClicked) {
				// show leader board
				showDialog(LEADERBOARD_DIALOG_ID);
				isHighScoreClicked = false;
			} else if (isPlayOnlineClicked) {
				isPlayOnlineClicked = false;
				showDialog(PLAYER_2_ID);
			}
		}
	}

	@Override
	public void onInvitationReceived(Invitation invitation) {
		// The id and invitation are stored for later accept paths; the banner is shown with a
		// pulsing Accept button and the inviter's name.
		mIncomingInvitationId = invitation.getInvitationId();
		this.invitation = invitation;
		layoutInvite = findViewById(R.id.layoutInvitation_act_menu);
		layoutInvite.setVisibility(View.VISIBLE);
		btAccept = layoutInvite.findViewById(R.id.btAcceptInvitation_menu_act);
		btAccept.startAnimation(AnimationUtils.loadAnimation(this,
				R.anim.scale_center_accept));
		TextView tvInvite = (TextView) findViewById(R.id.tvInvitation_act_menu);
		tvInvite.setText(invitation.getInviter().getDisplayName()
				+ getString(R.string.message_inviting_you));
	}

	@Override
	public void onInvitationRemoved(String invitationId) {
		log("onInvitationRemoved " + invitationId);
		// The stored id is cleared only when it matches the removed one, but the banner is hidden
		// in every case.
		if (mIncomingInvitationId != null && invitationId != null) {
			if (mIncomingInvitationId.equals(invitationId))
				mIncomingInvitationId = null;
		}
		if (btAccept != null) {
			btAccept.clearAnimation();
		}
		if (layoutInvite != null) {
			layoutInvite.setVisibility(View.GONE);
		}
	}

	// my method
	private void initView() {
		// Every menu control sends its taps to onClick, which branches on the view id.
		findViewById(R.id.ibPlay_menu_acti).setOnClickListener(this);
		findViewById(R.id.ib2Player_menu_acti).setOnClickListener(this);
		findViewById(R.id.btRate_menu_acti).setOnClickListener(this);
		findViewById(R.id.ibHighScore_menu_acti).setOnClickListener(this);
		findViewById(R.id.btAcceptInvitation_menu_act).setOnClickListener(this);
		findViewById(R.id.tv_other_game_menu_act).setOnClickListener(this);
	}

	private boolean connectServiceSQL() {
		// The receiver has a null handler and travels to the service in the MENU extra.
		ResultReceiverCustom resultReceiverCustom = new ResultReceiverCustom(
				null);
		Intent intent = new Intent(this, SQLiteService.class);
		intent.putExtra("MENU", resultReceiverCustom);
		// BIND_AUTO_CREATE creates the service if it is not running; the return value only says
		// whether the bind request was accepted.
		return bindService(intent, this, Context.BIND_AUTO_CREATE);
	}

	private void disConnectServiceSQL() {
		// sqLiteService is cleared after unbinding so onDestroy does not unbind a second time,
		// which Android rejects with IllegalArgumentException.
		unbindService(this);
		sqLiteService = null;
	}

	private void playOfflineListener() {
		Intent intent = new Intent(this, PlayOfflineActivity.class);
		startActivity(intent);
	}

	/**
	 * The banner is hidden, the game starts with the mode and the pending id (null for random or
	 * invite when none is pending), and the id is then cleared so it is used once.
	 */
	private void playOnlineListener(int random) {
		// clear all animation
		if (btAccept != null) {
			btAccept.clearAnimation();
		}
		if (layoutInvite != null) {
			layoutInvite.setVisibility(View.GONE);
		}
		Intent intent = new Intent(this, PlayOnlineActivity.class);
		intent.putExtra("RANDOM", random);
		intent.putExtra("INVITATION", mIncomingInvitationId);
		startActivity(intent);
		mIncomingInvitationId = null;
	}

	class ResultReceiverCustom extends ResultReceiver {
		public ResultReceiverCustom(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
			switch (resultCode) {
			// RESULT_OK means the service has finished loading. If Play was tapped while
			// loading, the offline game starts here. The receiver was built with a null handler,
			// so this runs on the thread that calls send.
			case RESULT_OK:
				loaded = true;
				if (playClicked) {
					playOfflineListener();
				}
				break;

			default:
				break;
			}

		}
	}

	/**
	 * The service is told to exit while the reference is still valid, then unbound; RATE and SHARE
	 * are each reset to 0 with their own commit.
	 */
	private void exitGame() {
		log("exitGame");
		if (sqLiteService != null)
			sqLiteService.exitGame();
		disConnectServiceSQL();
		SharedPreferences pre = getSharedPreferences(getPackageName(),
				Context.MODE_PRIVATE);
		pre.edit().putInt("RATE", 0)
				.commit();
		pre.edit().putInt("SHARE", 0)
				.commit();
	}

	private void log(String msg) {
		// Every message is logged at error level under the QC tag, separate from the LC tag given
		// to the game helper.
		Log.e("QC | " + MenuActivity.class.getSimpleName(), msg);
	}

	@SuppressWarnings("unused")
	private void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
}
