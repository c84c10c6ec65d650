package talmenex.zunzun.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import talmenex.zunzun.com.activitys.MenuActivity;
import talmenex.zunzun.com.model.Question;
import talmenex.zunzun.com.services.SQLiteService;

/**
 * Runs the app in Robolectric the way Android starts it: the launcher activity resolved from the
 * manifest and launched, SQLiteService bound for real (robolectric.bindRealServices, set in the
 * build), and the main looper run until the menu has loaded. Every sound the app opens plays for
 * half a second, as the device's media player would.
 */
public final class AppHost {

    public static ActivityController<MenuActivity> launch() throws Exception {
        ActivityController<MenuActivity> controller = start();
        waitFor(() -> isLoaded(controller.get()));
        return controller;
    }

    /** The launcher activity created, started and resumed; the service may still be loading. */
    public static ActivityController<MenuActivity> start() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<MenuActivity> activity = (Class<MenuActivity>) Class.forName(launcher.getComponent().getClassName());
        return Robolectric.buildActivity(activity, launcher).setup();
    }

    /**
     * The app's next started activity, checked to be of that class, run to resumed. Screens of
     * the Play Games service (Intents with no component) are passed over.
     */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> activity) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        if (intent == null || !intent.getComponent().getClassName().equals(activity.getName())) {
            throw new AssertionError("started " + intent + ", not " + activity.getSimpleName());
        }
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /** The number (1 for A, 2 for B) of the right answer to the question shown. */
    public static int rightAnswer(Activity play) {
        CharSequence shown = ((TextView) play.findViewById(R.id.tvQuestion_play_acti)).getText();
        for (int id : SQLiteService.randomAllQuestion()) {
            Question question = SQLiteService.findQuestionById(id);
            if (question.getQuestion().contentEquals(shown)) {
                return question.getWrong();
            }
        }
        throw new AssertionError("no question " + shown);
    }

    public static void answer(Activity play, int answer) {
        play.findViewById(answer == 1 ? R.id.btAnswerA_play_acti : R.id.btAnswerB_play_acti).performClick();
    }

    /** Taps a button (AlertDialog.BUTTON_...) of the dialog shown last. */
    public static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on by that many milliseconds. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** The app's preferences file, named after its package. */
    public static SharedPreferences preferences() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    /** Runs the main looper, with the background threads going on, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    public static boolean isLoaded(MenuActivity menu) {
        try {
            Field loaded = MenuActivity.class.getDeclaredField("loaded");
            loaded.setAccessible(true);
            return loaded.getBoolean(menu);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts a person sees on the screen, one a line. */
    public static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
