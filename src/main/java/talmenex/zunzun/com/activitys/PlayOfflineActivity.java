/*
 * Runs an offline quiz round: it loads every question id in random order and shows one question at
 * a time with two answer buttons. A per-question countdown runs by reposting this Runnable on a
 * Handler every 100 ms. A correct tap raises the level and loads the next question, pausing every
 * fifth level behind a continue panel guarded by a CountDownTimer. A wrong tap, an expired timer
 * or reaching the last id ends the round. gameOver passes the level and a win flag to
 * GameOverOfflineActivity and finishes this screen. Question data and sounds come from static
 * methods of SQLiteService, which read the database that service opens.
 */
package talmenex.zunzun.com.activitys;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.List;

import talmenex.zunzun.com.R;
import talmenex.zunzun.com.model.Question;
import talmenex.zunzun.com.services.SQLiteService;

import vn.amobi.util.ads.AmobiAdView;

public class PlayOfflineActivity extends Activity implements View.OnClickListener, Runnable {
    private static final String TAG = "Q " + PlayOfflineActivity.class.getSimpleName();
    /**
     * Tick interval in milliseconds of the countdown in run(); each tick subtracts this same
     * amount from timePlay, so the bar drains in real time.
     */
    private static final int timeDelay = 100;
    private View mLayoutPlayContinue;
    private Button mBtPlayContinue;
    private ProgressBar pbTimePlay;
    private TextView tvLevel, tvQuestion, mTvHappy;
    private Button btAnswerA, btAnswerB;

    private Handler mHandler;
    private Question question;

    /**
     * Question ids for this round in random order; level indexes into it, so a level equal to its
     * size means every question was answered.
     */
    private List<Integer> idQuestions;

    /**
     * Zero-based index of the current question and also the count of correct answers so far; it is
     * shown on screen as level + 1.
     */
    private int level;
    /**
     * Remaining milliseconds for the current question, also used as the progress bar's value.
     */
    private int timePlay;

    private Tracker tracker;
    /**
     * Time of the last back press that showed the exit toast; it is zero at start, so the first
     * press only warns.
     */
    private long timeBackPress;

    private CountDownTimer mCountDownTimer;
    /**
     * True only after the continue countdown has finished; until then, taps on the continue button
     * are ignored.
     */
    private boolean isWaitPlayContinueFinish;

    /** Adsmobi **/
    private AmobiAdView adsAmobi;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // getActionBar exists from HONEYCOMB on; the try also covers a theme without an action
        // bar, where the call can return null and hide would throw.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                ActionBar actionBar = getActionBar();
                actionBar.hide();
            } catch (Exception ex) {
            	ex.printStackTrace();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.play_offline_activity);

        initView();

        // The handler must exist before startNewGame, because addQuestion already posts this
        // Runnable on it.
        mHandler = new Handler();

        // startNewGame can call finish when no ids or no question load; onCreate still goes on to
        // build the tracker and the timer.
        startNewGame();
        
        tracker = GoogleAnalytics.getInstance(this).getTracker(getString(R.string.ga_trackingId));
        GoogleAnalytics.getInstance(this).getLogger().setLogLevel(Logger.LogLevel.INFO);
        
        // Continue countdown: its total and tick lengths come from integer resources, and each
        // tick shows the remaining whole ticks on the continue button.
        mCountDownTimer = new CountDownTimer(getResources().getInteger(R.integer.time_wait_play_continue), getResources()
                .getInteger(R.integer.time_delay_play_continue)) {

            @Override
            public void onTick(long millisUntilFinished) {
                isWaitPlayContinueFinish = false;
                // This is long integer division, so Math.round already gets a whole number; with a
                // 1000 ms tick, 2990 ms left shows 2.
                mBtPlayContinue.setText(String.valueOf(Math.round((millisUntilFinished / getResources().getInteger(
                        R.integer.time_delay_play_continue)))));
            }

            @Override
            public void onFinish() {
                // Only now can the continue button resume play; its label switches back to the
                // play-continue text.
                isWaitPlayContinueFinish = true;
                mBtPlayContinue.setText(R.string.play_continue);
            }
        };
        
        adsAmobi = (AmobiAdView) findViewById(R.id.ads_amobi_banner__play_offline);
        if (adsAmobi != null) {
        	adsAmobi.loadAd(AmobiAdView.WidgetSize.SMALL);
        }        

    }

    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Log.e(TAG, "onResume");
        super.onResume();

        // Resumes the question countdown after a pause, but not while the continue panel is up
        // (the timer stays stopped there) and not after gameOver has cleared question.
        if (question != null && mLayoutPlayContinue.getVisibility() != View.VISIBLE) {
            mHandler.post(this);
        }
    }

    @Override
    protected void onPause() {
        Log.e(TAG, "onPause");
        // Stops the countdown while the screen is in the background, so time does not run out
        // unseen; onResume reposts it, and it continues from the remaining timePlay.
        mHandler.removeCallbacks(this);
        super.onPause();
    }

    @Override
    protected void onStart() {
        Log.e(TAG, "onStart");
        super.onStart();
        // Sets the screen name on the tracker, then sends an app view hit each time the screen
        // starts.
        tracker.set("&cd", getString(R.string.screen_play_google_anlyntic));
        tracker.send(MapBuilder.createAppView().build());
    }

    @Override
    protected void onStop() {
        Log.e(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        long currentTimeBackPress = System.currentTimeMillis();
        // Two presses within 2000 ms close the screen; otherwise the press is recorded and a toast
        // asks for another.
        if (currentTimeBackPress - timeBackPress < 2000) {
            finish();
        } else {
            Toast.makeText(this, R.string.back_press_again_to_exit, Toast.LENGTH_SHORT).show();
            timeBackPress = currentTimeBackPress;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btAnswerA_play_acti:
                // Answers are accepted only with a loaded question and the continue panel hidden,
                // so taps during the pause do nothing.
                if (question != null && mLayoutPlayContinue.getVisibility() != View.VISIBLE) {
                    // Button A counts as right when getWrong() returns 1; button B below uses 2.
                    // Any other case plays the false sound and ends the round as a loss.
                    if (question.getWrong() == 1) {
                        SQLiteService.playMediaPlayer(SQLiteService.MEDIAPLAYER_CLICK);
                        level += 1;
                        // After the increment, level counts correct answers; reaching the list
                        // size means no ids are left, so the round is won.
                        if (level == idQuestions.size()) {
                            gameOver(true);
                        } else {
                            // Every fifth correct answer (levels 5, 10, 15 and so on) shows the
                            // continue panel instead of the next question; addQuestion then runs
                            // from the continue button.
                            if (level % 5 == 0) {
                                showContinue();
                            } else {
                                addQuestion();
                            }
                        }
                    } else {
                        SQLiteService.playMediaPlayer(SQLiteService.MEDIAPLAYER_FLASE);
                        gameOver(false);
                    }
                }
                break;
            case R.id.btAnswerB_play_acti:
                if (question != null && mLayoutPlayContinue.getVisibility() != View.VISIBLE) {
                    if (question.getWrong() == 2) {
                        SQLiteService.playMediaPlayer(SQLiteService.MEDIAPLAYER_CLICK);
                        level += 1;
                        if (level == idQuestions.size()) {
                            gameOver(true);
                        } else {
                            if (level % 5 == 0) {
                                showContinue();
                            } else {
                                addQuestion();
                            }
                        }
                    } else {
                        SQLiteService.playMediaPlayer(SQLiteService.MEDIAPLAYER_FLASE);
                        gameOver(false);
                    }
                }
                break;
            case R.id.bt_play_dialog_play_continue:
                // Ignored until the continue countdown finishes; after that, the panel is hidden
                // and the question at the current level is loaded.
                if (isWaitPlayContinueFinish) {
                    mLayoutPlayContinue.setVisibility(View.INVISIBLE);
                    addQuestion();
                }

                break;
            case R.id.bt_other_games_dialog_play_continue:
                // Opens the rate_link resource with ACTION_VIEW.
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.rate_link)));
                startActivity(it);
                break;
        }
    }

    @Override
    public void run() {
        // Removing first keeps at most one pending copy of this Runnable, even if it was posted
        // twice.
        mHandler.removeCallbacks(this);
        // Example: with timePlay at 900, each tick lowers it by 100; on the ninth tick it reaches
        // 0 and the round is lost.
        timePlay = timePlay - timeDelay;
        if (timePlay > 0) {
            pbTimePlay.setProgress(timePlay);
            mHandler.postDelayed(this, timeDelay);
        } else {
            gameOver(false);
        }
    }

    /**
     * Loads the question at index level, fills the views and restarts the countdown; any earlier
     * countdown is cancelled first, so two never run together.
     */
    private void addQuestion() {
        mHandler.removeCallbacks(this);
        if (idQuestions != null && !idQuestions.isEmpty()) {
            // findQuestionById returns null for a missing row or a database error; that case
            // finishes the screen below.
            question = SQLiteService.findQuestionById(idQuestions.get(level));
            if (question != null) {
                tvLevel.setText(String.valueOf(level + 1));
                tvQuestion.setText(question.getQuestion());
                btAnswerA.setText(question.getAnswerA());
                btAnswerB.setText(question.getAnswerB());

                // Example: a time_question of 10000 ms gives 9000 ms; this must match the maximum
                // set in initView, so a new question starts with a full bar.
                timePlay = getResources().getInteger(R.integer.time_question);
                timePlay = (int) (timePlay * 0.9f);
                pbTimePlay.setProgress(timePlay);
                mHandler.postDelayed(this, timeDelay);

            } else {
                Toast.makeText(this, R.string.error_load_question, Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            Toast.makeText(this, R.string.error_load_list_question, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Stops the countdown, sends an analytics event with the level and opens the result screen.
     */
    private void gameOver(boolean isWinner) {
        mHandler.removeCallbacks(this);
        tracker.send(MapBuilder.createEvent("Game Over", null, "Level", (long) level).build());
        Intent intent = new Intent(this, GameOverOfflineActivity.class);
        intent.putExtra("LEVEL", level);
        intent.putExtra("IS_WINNER", isWinner);
        // Clearing question makes onResume and onClick ignore further input while the activity is
        // finishing.
        question = null;
        idQuestions = null;
        finish();
        startActivity(intent);
    }

    private void initView() {
        pbTimePlay = (ProgressBar) findViewById(R.id.pbTime_play_acti);
        tvLevel = (TextView) findViewById(R.id.tvLevel_play_off_acti);
        tvQuestion = (TextView) findViewById(R.id.tvQuestion_play_acti);
        mTvHappy = (TextView) findViewById(R.id.tv_happy_new_level_acti_play_off);
        btAnswerA = (Button) findViewById(R.id.btAnswerA_play_acti);
        btAnswerB = (Button) findViewById(R.id.btAnswerB_play_acti);

        mLayoutPlayContinue = findViewById(R.id.layout_play_continue_acti_play_off);
        mBtPlayContinue = (Button) findViewById(R.id.bt_play_dialog_play_continue);

        btAnswerA.setOnClickListener(this);
        btAnswerB.setOnClickListener(this);

        mBtPlayContinue.setOnClickListener(this);
        findViewById(R.id.bt_other_games_dialog_play_continue).setOnClickListener(this);

        // Uses the same 90 percent of time_question as addQuestion for the bar maximum; the
        // secondary progress marks the full width.
        timePlay = getResources().getInteger(R.integer.time_question);
        timePlay = (int) (timePlay * 0.9f);
        pbTimePlay.setMax(timePlay);
        pbTimePlay.setSecondaryProgress(timePlay);
    }

    private void log(String msg) {
        Log.e("QC | " + PlayOfflineActivity.class.getSimpleName(), msg);
    }

    /**
     * randomAllQuestion returns null for an empty table or an error; addQuestion then shows an
     * error and finishes.
     */
    private void startNewGame() {
        idQuestions = SQLiteService.randomAllQuestion();
        level = 0;
        addQuestion();
    }

    private void showContinue() {
        // Level 0 never shows the panel, though callers pass only multiples of 5 above zero.
        if (level > 0) {
            mLayoutPlayContinue.setVisibility(View.VISIBLE);
            mHandler.removeCallbacks(this);
            String strHappy = getString(R.string.happy_new_level);
            // The level is wrapped in an HTML font tag so Html.fromHtml colours it; the text is
            // happy_new_level, then the number, then happy_new_level_after_score.
            strHappy += (" " + "<html><body><font color='#ffff00'>" + String.valueOf(level) + "</font></body></html>" + " " + getString(R.string.happy_new_level_after_score));
            mTvHappy.setText(Html.fromHtml(strHappy));
            // Reset before start, so the continue button is locked from the first moment and not
            // only from the first tick.
            isWaitPlayContinueFinish = false;
            mCountDownTimer.start();
        }
    }
}
