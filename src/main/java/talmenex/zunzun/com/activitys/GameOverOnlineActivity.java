/*
 * Shows the result of an online match. Both players' scores, the opponent's name and an int
 * outcome come in through the launching Intent. The player's score is added to a running total
 * kept in the package-named SharedPreferences, and onSignInSucceeded submits that total, not the
 * match score. Share and the winner dialog start sign-in themselves and leave flags that
 * onSignInSucceeded clears after acting.
 */
package talmenex.zunzun.com.activitys;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.games.Games;
import com.google.android.gms.plus.PlusShare;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.io.File;

import talmenex.zunzun.com.R;
import talmenex.zunzun.com.services.SQLiteService;

import vn.amobi.util.ads.AmobiAdView;

public class GameOverOnlineActivity extends BaseGameActivity implements View.OnClickListener {
	private AmobiAdView adsAmobi;
	private int yourScore;
	private int myScore;
	/**
	 * Running sum of the MY_SCORE of every match across visits, persisted as TOTAL_SCORE.
	 */
	private int totalScore;
	private long timeCreate;
	private SharedPreferences sharedPreferences;
	/**
	 * Pending actions to resume in onSignInSucceeded after a sign-in started by Share or by the
	 * leaderboard button.
	 */
	private boolean isShareClicked;
	private boolean isHighScoreClicked;
	/**
	 * Outcome code from IS_WINNER: -1 for a loss (also the default when the extra is absent), 0
	 * for a draw, 1 for a win.
	 */
	private int winner;
	private final String TAG = "TalmeNex  "+GameOverOnlineActivity.class.getSimpleName();


	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		enableDebugLog(true, TAG);
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				// getActionBar returns null on themes without an action bar; the catch keeps that
				// from ending onCreate.
				getActionBar().hide();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.gameover_online_activity);

		initView();

		Intent intent = getIntent();
		myScore = intent.getIntExtra("MY_SCORE", 0);
		yourScore = intent.getIntExtra("YOUR_SCORE", 0);
		TextView tvOpponentName = (TextView)findViewById(R.id.tvOpponentName_gameover_onl_act);
		tvOpponentName.setText(intent.getStringExtra("OPPONENT_NAME"));

		isShareClicked = false;
		isHighScoreClicked = false;

		sharedPreferences = getSharedPreferences(getPackageName(),
			Context.MODE_PRIVATE);
		totalScore = sharedPreferences.getInt("TOTAL_SCORE", 0);
		// Clamp the running total at Integer.MAX_VALUE
		if ((long) totalScore + myScore > Integer.MAX_VALUE) {
			// The sum is taken as a long so it can't wrap. A stored 2147483000 plus 1000 gives
			// 2147484000, which is above 2147483647, so the total stays at the maximum.
			totalScore = Integer.MAX_VALUE;
		} else {
			totalScore += myScore;
		}

		sharedPreferences.edit().putInt("TOTAL_SCORE", totalScore)
				.commit();

		((TextView) findViewById(R.id.tvMyScore_gameover_acti))
			.setText(String.valueOf(myScore));
		((TextView) findViewById(R.id.tvYourPoint_gameover_acti))
		.setText(String.valueOf(yourScore));
		winner = intent.getIntExtra("IS_WINNER", -1);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle_gameover_onl_act);
		switch (winner) {
		case -1:	//lost
			SQLiteService.playMediaPlayer(SQLiteService.MEDIAPLAYER_LOSE);
			tvTitle.setText(R.string.lose);
			break;
		// A draw plays the win sound but shows the draw title and offers no leaderboard dialog.
		case 0:
			SQLiteService.playMediaPlayer(SQLiteService.MEDIAPLAYER_WIN);
			tvTitle.setText(R.string.draw);
			break;
		case 1:	//win
			SQLiteService.playMediaPlayer(SQLiteService.MEDIAPLAYER_WIN);
			tvTitle.setText(R.string.win);
			showDialogWinner();
			
			break;

		// Any other code plays no sound and leaves the title as the layout set it.
		default:
			break;
		}
		

		// With zero automatic attempts, sign-in happens only through beginUserInitiatedSignIn in
		// the share and leaderboard handlers.
		getGameHelper().setMaxAutoSignInAttempts(0);

		// Each visit adds one to RATE until the user rates. From a stored 5 the count reaches 6,
		// the dialog shows and 0 is saved.
		if (!sharedPreferences.getBoolean("IS_RATED", false)) {
			int rate = sharedPreferences.getInt("RATE", 0);
			rate++;
			if (rate == 6) {
				rate = 0;
				showDialogRate();
			}

			sharedPreferences.edit().putInt("RATE", rate).commit();
		}

		// Same cycle for sharing, with a period of 15 visits.
		if (!sharedPreferences.getBoolean("IS_SHARED", false)) {
			int share = sharedPreferences.getInt("SHARE", 0);
			share++;
			if (share == 15) {
				share = 0;
				showDialogShare();
			}

			sharedPreferences.edit().putInt("SHARE", share).commit();
		}

		findViewById(R.id.btReplay_gameover_acti).setOnClickListener(this);
		findViewById(R.id.btShare_gameover_acti).setOnClickListener(this);
		// Start of the one-second window in which Replay taps are dropped.
		timeCreate = System.currentTimeMillis();
		
		adsAmobi = (AmobiAdView) findViewById(R.id.ads_amobi_full_screen__gameover_online);
		if(adsAmobi != null){
			adsAmobi.loadAd(AmobiAdView.WidgetSize.FULL_SCREEN);
		}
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
	protected void onStop() {
		// Hides the full-screen ad when the screen stops; the null check covers layouts that lack
		// the ad view.
		if(adsAmobi != null){
			adsAmobi.hide();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.btReplay_gameover_acti:

			// Ignore taps within the first second after the screen opens
			if (timeCreate == 0
				|| (System.currentTimeMillis() - timeCreate) <= 1000) {
				return;
			}

			SQLiteService.playMediaPlayer(SQLiteService.MEDIAPLAYER_CLICK);
			// Replay only closes this screen, which returns to whatever activity lies beneath it
			// in the task.
			finish();
			break;

		case R.id.btShare_gameover_acti:

			SQLiteService.playMediaPlayer(SQLiteService.MEDIAPLAYER_CLICK);
			// Sharing here requires sign-in. When the user is signed out, the request is parked in
			// isShareClicked and fulfilled by onSignInSucceeded.
			if (!isSignedIn()) {
				isShareClicked = true;
				beginUserInitiatedSignIn();
			} else {
				shareGame();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onSignInFailed() {
		Log.e(TAG, "onSignInFailed");
	}

	@Override
	public void onSignInSucceeded() {
		Log.e(TAG, "onSignInSucceeded");
		// Submits the cumulative total, so the online leaderboard ranks accumulated points rather
		// than a single match.
		Games.Leaderboards.submitScore(getApiClient(),
			getString(R.string.id_leaderboard_hiscore_online), totalScore);

		if(isShareClicked){
			// Each flag is cleared before acting, so a later reconnect doesn't repeat the share or
			// reopen the leaderboard.
			isShareClicked = false;
			shareGame();
		}
		if(isHighScoreClicked){
			isHighScoreClicked = false;
			showHighScore();
		}

		Log.e(TAG, "posted high score");
	}

	private void initView() {
	}

	/**
	 * Tapping Rate sets IS_RATED, which permanently stops the counter in onCreate, then opens
	 * rate_link with a view Intent.
	 */
	private void showDialogRate() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Rate " + getString(R.string.app_name));
		builder.setMessage(R.string.message_rate);
		builder.setCancelable(true);

		builder.setPositiveButton("Rate", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				sharedPreferences.edit().putBoolean("IS_RATED", true)
					.commit();
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(getString(R.string.rate_link))));

			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int arg1) {
				dialogInterface.cancel();

			}
		});

		builder.show();
	}

	private void showDialogShare() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.share) + " "
			+ getString(R.string.app_name));
		builder.setMessage(R.string.message_share);
		builder.setCancelable(true);

		builder.setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				if (!isSignedIn()) {
					isShareClicked = true;
					beginUserInitiatedSignIn();
				} else {
					shareGame();
				}
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int arg1) {
				dialogInterface.cancel();
			}
		});

		builder.show();
	}

	/**
	 * Shown only for outcome 1. The leaderboard button opens the leaderboard directly if signed
	 * in; otherwise it flags the request and starts sign-in.
	 */
	private void showDialogWinner() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.win) + " "
			+ getString(R.string.app_name));
		builder.setMessage(R.string.message_show_high_score);
		builder.setCancelable(true);

		builder.setPositiveButton(R.string.title_leaderboard, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				if (!isSignedIn()) {
					isHighScoreClicked = true;
					beginUserInitiatedSignIn();
				} else {
					showHighScore();
				}
				
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int arg1) {
				dialogInterface.cancel();

			}
		});
		builder.show();
	}
	private void showHighScore(){
		startActivityForResult(Games.Leaderboards.getLeaderboardIntent(
				getApiClient(),
				getString(R.string.id_leaderboard_hiscore_online)),
				2);
	}
	private void shareGame() {
		String shareText = "I just play "+ getString(R.string.app_name)
				+ " online and had " + myScore + " score\n"
				+ getString(R.string.rate_link);
		shareTextUrl(shareText);
	}
	/**
	 * Resets isShareClicked and the stored SHARE counter to 0, then launches a Google+ share under
	 * request code 0.
	 */
	private void shareGoogle(){
		isShareClicked = false;
		sharedPreferences.edit().putInt("SHARE", 0).commit();
		Intent shareIntent = new PlusShare.Builder(this)
		.setType("text/plain")
		.setText("I just play " + getString(R.string.app_name) + " and has " + myScore + " point\n\n"
			+ getString(R.string.rate_link))
		.setContentUrl(
			Uri.parse(getString(R.string.rate_link)))
			.setContentDeepLinkId(
				getString(R.string.rate_link))
				.getIntent();

		startActivityForResult(shareIntent, 0);
	}
	/**
	 * The argument is the full message, sent as EXTRA_TEXT with the app name as subject through a
	 * chooser.
	 */
	private void shareTextUrl(String url) {
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		share.putExtra(Intent.EXTRA_TEXT, url);

		startActivity(Intent.createChooser(share, "Share "
			+ getString(R.string.app_name)));
	}

	/**
	 * Sends myImage.png from the external storage root as an image stream through the chooser.
	 */
	private void shareImage(String urlImage) {
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("image/*");

		String imagePath = Environment.getExternalStorageDirectory()
			+ "/myImage.png";
		File imageFileToShare = new File(imagePath);

		Uri uri = Uri.fromFile(imageFileToShare);
		share.putExtra(Intent.EXTRA_STREAM, uri);

		startActivity(Intent.createChooser(share, "Share "
			+ getString(R.string.app_name)));
	}
}
