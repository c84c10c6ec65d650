/*
 * Keeps four static MediaPlayer instances for the lose, click, false-answer and win sounds, all
 * set to the music stream. init must run first with a Context; it builds the players once and
 * stores the context for later rebuilding. Each play method starts its player unless it is already
 * playing, or rebuilds it from the stored context if the field is null. remove stops and releases
 * all four and nulls them, after which the play methods rebuild players lazily.
 */
package talmenex.zunzun.com.services;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import talmenex.zunzun.com.R;

public class MediaPlayerManager {
    /**
     * Set once by init and never cleared, so later init calls do nothing, even after remove.
     */
    private static Context context;

    private static MediaPlayer mpLose;
    private static MediaPlayer mpClick;
    private static MediaPlayer mpFalse;
    private static MediaPlayer mpWin;

    public static void init(Context appContext) {
        if (context == null) {
            context = appContext;
            // A failure partway leaves the later players null; the play methods create those on
            // demand.
            try {
                mpLose = MediaPlayer.create(context, R.raw.lose);
                mpLose.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mpClick = MediaPlayer.create(context, R.raw.click);
                mpClick.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mpFalse = MediaPlayer.create(context, R.raw.false_answer);
                mpFalse.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mpWin = MediaPlayer.create(context, R.raw.win);
                mpWin.setAudioStreamType(AudioManager.STREAM_MUSIC);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void clickPlay() {
        try {
            if (mpClick != null) {
                // A sound that is already playing is not restarted, so rapid repeat taps are
                // dropped rather than overlapping.
                if (!mpClick.isPlaying()) {
                    mpClick.start();
                }
            } else {
                // Reached after remove or a failed init; it rebuilds from the context stored by
                // init, and any failure, including create returning null, ends in the catch.
                mpClick = MediaPlayer.create(context, R.raw.click);
                mpClick.start();
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
    }

    public static void falsePlay() {
        try {
            if (mpFalse != null) {
                if (!mpFalse.isPlaying()) {
                    mpFalse.start();
                }
            } else {
                mpFalse = MediaPlayer.create(context, R.raw.false_answer);
                mpFalse.start();
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
    }

    public static void winPlay() {
        try {
            if (mpWin != null) {
                if (!mpWin.isPlaying()) {
                    mpWin.start();
                }
            } else {
                mpWin = MediaPlayer.create(context, R.raw.win);
                mpWin.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void losePlay() {
        try {
            if (mpLose != null) {
                if (!mpLose.isPlaying()) {
                    mpLose.start();
                }
            } else {
                mpLose = MediaPlayer.create(context, R.raw.lose);
                mpLose.start();
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
    }

    /**
     * Each player is stopped if needed and released inside its own try, so one failure does not
     * stop the others from being released; each field is set to null in every case.
     */
    public static void remove() {
        if (mpLose != null) {
            try {
                if (mpLose.isPlaying()) {
                    mpLose.stop();
                }
                mpLose.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        mpLose = null;

        if (mpWin != null) {
            try {
                if (mpWin.isPlaying()) {
                    mpWin.stop();
                }
                mpWin.release();
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
        mpWin = null;

        if (mpFalse != null) {
            try {
                if (mpFalse.isPlaying()) {
                    mpFalse.stop();
                }
                mpFalse.release();
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
        mpFalse = null;

        if (mpClick != null) {
            try {
                if (mpClick.isPlaying()) {
                    mpClick.stop();
                }
                mpClick.release();
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
        mpClick = null;
    }

}
