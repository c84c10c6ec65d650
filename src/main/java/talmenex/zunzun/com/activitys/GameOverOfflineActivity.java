/*
 * Shows the result of an offline game. The level and a win flag arrive in the launching Intent,
 * and the level is merged into a best score kept in the package-named SharedPreferences. Both
 * numbers appear with a win or lose sound and title. The same preferences drive periodic rate and
 * share prompts. Sign-in happens only on request, and onSignInSucceeded then submits the best
 * score and finishes the action a click flag recorded.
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

public class GameOverOfflineActivity extends BaseGameActivity implements View.OnClickListener {
	private AmobiAdView adsAmobi;
	/**
	 * Score reached in the finished game, read from the LEVEL extra; it is 0 if the extra is
	 * missing.
	 */
	private int level;
	/**
	 * Time in ms taken near the end of onCreate; Replay taps within 1000 ms of it are dropped.
	 */
	private long timeCreate;
	private SharedPreferences sharedPreferences;
	/**
	 * These click flags survive the sign-in round trip: onSignInSucceeded reads them to finish the
	 * action the user asked for before signing in.
	 */
	private boolean isShareClicked;
	private boolean isHighScoreClicked;
	private int highScore;
	private boolean isWinner;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		enableDebugLog(true, getString(R.string.app_name) + " | "
			+ GameOverOfflineActivity.class.getSimpleName());
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// getActionBar returns null when the theme has no action bar; the catch absorbs the
			// resulting exception instead of ending onCreate.
			try {
				getActionBar().hide();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.gameover_offline_activity);

		initView();

		Intent intent = getIntent();
		level = intent.getIntExtra("LEVEL", 0);

		isShareClicked = false;
		isHighScoreClicked = false;
		isWinner = false;

		sharedPreferences = getSharedPreferences(getPackageName(),
			Context.MODE_PRIVATE);
		highScore = sharedPreferences.getInt("HIGH_SCORE", 0);
		// Keeps the maximum: with a stored 12, level 9 leaves 12 and level 15 raises it to 15. The
		// value is written back either way.
		if (level > highScore) {
			highScore = level;
		}

		sharedPreferences.edit().putInt("HIGH_SCORE", highScore)
				.commit();

		TextView tvNew = (TextView) findViewById(R.id.tvPointNew_gameover_acti);
		TextView tvBest = (TextView) findViewById(R.id.tvPointBest_gameover_acti);

		tvNew.setText(String.valueOf(level));
		tvBest.setText(String.valueOf(highScore));

		isWinner = intent.getBooleanExtra("IS_WINNER", false);
		if (!isWinner) {
			// Uses the same sounds as the online screen: lose on a loss, win on a win.
			SQLiteService.playMediaPlayer(SQLiteService.MEDIAPLAYER_LOSE);
			((TextView) findViewById(R.id.tv_gameover_acti_gameover_off))
				.setText(R.string.lose);
		} else {
			SQLiteService.playMediaPlayer(SQLiteService.MEDIAPLAYER_WIN);
			((TextView) findViewById(R.id.tv_gameover_acti_gameover_off))
				.setText(R.string.win);
			showDialogWinner();
		}

		// With zero automatic attempts, sign-in in this class starts only from the winner dialog's
		// leaderboard button.
		getGameHelper().setMaxAutoSignInAttempts(0);

		// Counts visits until the user taps Rate. A stored 5 becomes 6, which shows the dialog and
		// stores 0, so the prompt comes every sixth game over.
		if (!sharedPreferences.getBoolean("IS_RATED", false)) {
			int rate = sharedPreferences.getInt("RATE", 0);
			rate++;
			if (rate == 6) {
				rate = 0;
				showDialogRate();
			}

			sharedPreferences.edit().putInt("RATE", rate).commit();
		}
		// Same scheme with a period of 15: a stored 14 becomes 15, the share dialog shows and 0 is
		// stored.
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
		// Stamped after the listeners are attached; onClick measures the Replay guard from this
		// moment.
		timeCreate = System.currentTimeMillis();
		adsAmobi = (AmobiAdView) findViewById(R.id.ads_amobi_full_screen__gameover_offline);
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
		// Hides the full-screen ad whenever the screen stops; the null check covers layouts
		// without the ad view.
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
			
			// This screen closes first. CLEAR_TOP then brings an existing PlayOfflineActivity in
			// the task to the front and removes the activities above it, or starts a new one.
			finish();

			Intent intent = new Intent(this, PlayOfflineActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			break;

		case R.id.btShare_gameover_acti:

			SQLiteService.playMediaPlayer(SQLiteService.MEDIAPLAYER_CLICK);
			shareGame();
			break;

		default:
			break;
		}

	}

	@Override
	public void onSignInFailed() {
		log("onSignInFailed");
	}

	@Override
	public void onSignInSucceeded() {
		log("onSignInSucceeded");
		// Runs after every successful sign-in and posts the best offline score to the leaderboard.
		Games.Leaderboards.submitScore(getApiClient(),
			getString(R.string.id_leaderboard_hiscore_offline), highScore);

		if(isShareClicked){
			shareGame();
		}
		// Only the winner dialog sets isHighScoreClicked; clearing it before acting stops a later
		// sign-in from reopening the leaderboard.
		if(isWinner && isHighScoreClicked){
			isHighScoreClicked = false;
			showHighScore();
		}

		log("posted high score");
	}
	private void log(String msg){
		Log.e((getString(R.string.app_name) + " | "
			+ GameOverOfflineActivity.class.getSimpleName()), msg);
	}
	private void initView() {
	}

	/**
	 * Tapping Rate stores IS_RATED, which stops the visit counter in onCreate for good, and opens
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

	/**
	 * The positive button goes straight to shareGame and leaves the SHARE counter untouched.
	 */
	private void showDialogShare() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.share)
			+ getString(R.string.app_name));
		builder.setMessage(R.string.message_share);
		builder.setCancelable(true);

		builder.setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				shareGame();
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
	 * Shown only on a win. The leaderboard button opens the leaderboard directly when signed in;
	 * otherwise it records the request and starts sign-in, and onSignInSucceeded opens the
	 * leaderboard afterwards.
	 */
	private void showDialogWinner() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.win) + " "
			+ getString(R.string.app_name));
		builder.setMessage(R.string.message_show_high_score);
		builder.setCancelable(true);

		builder.setPositiveButton(R.string.title_leaderboard,
			new DialogInterface.OnClickListener() {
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
				getString(R.string.id_leaderboard_hiscore_offline)),
				2);
	}
	/**
	 * Resets isShareClicked and the stored SHARE counter to 0, then launches a Google+ share with
	 * the level and rate_link under request code 0.
	 */
	private void shareGoogle(){
		isShareClicked = false;
		sharedPreferences.edit().putInt("SHARE", 0).commit();
		log(Uri.parse(getString(R.string.rate_link)).toString());
		Intent shareIntent = new PlusShare.Builder(this)
		.setType("text/plain")
		.setText("I just play " + getString(R.string.app_name) + " and has " + level + " point\n\n"
			+ getString(R.string.rate_link))
		.setContentUrl(
			Uri.parse(getString(R.string.rate_link)))
			.setContentDeepLinkId(
				getString(R.string.rate_link))
				.getIntent();

		startActivityForResult(shareIntent, 0);
	}
	private void shareGame() {
		String shareText = "I just play " + getString(R.string.app_name)
				+ " offline and had " + level + " score\n"
				+ getString(R.string.rate_link);

		shareTextUrl(shareText);
	}

	/**
	 * The parameter holds the whole message, which is sent as EXTRA_TEXT with the app name as
	 * subject through a chooser.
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
	 * Sends myImage.png from the root of external storage through the chooser as an image stream.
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
