package com.galbeto.jalebi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galbeto.jalebi.main.MainActivity;
import com.galbeto.jalebi.model.Constants;
import com.galbeto.jalebi.server.ApiServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Starts the API server replacement and the app as its users do, and lets the main looper run. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ApiServer server;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new ApiServer();
        server.useAsProxy();
    }

    @After
    public void stopAll() throws Exception {
        // lets the screens' background threads, which wait for an activity, finish with this one
        settle();
        closeActivities();
        server.stop();
    }

    /** Closes every activity opened so far, as leaving the app does. */
    protected void closeActivities() {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        controllers.clear();
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
    }

    /** The jalebi balance and first visits that a signed-in user has. */
    protected static void signIn(String count, String premiumCount) {
        prefs().edit().putString("user", "0").putString("count", count).putString("premium_count", premiumCount)
                .putBoolean("hf_first_visit", false).putBoolean("df_first_visit", false)
                .putBoolean("gcm_token_sent_to_server", true).commit();
    }

    protected MainActivity launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    /** Starts the app and waits for the Home feed, so that no answer is still on its way. */
    protected MainActivity launchAfterTheFeed() {
        MainActivity activity = launch(new Intent());
        ViewGroup cards = activity.findViewById(R.id.swipeView);
        waitFor("the Home feed", () -> cards.getChildCount() > 0);
        settle();
        return activity;
    }

    protected <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    protected static void selectTab(MainActivity activity, int tab) {
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(tab).select();
        idle();
    }

    /** Runs the main looper for a moment, for answers already on their way. */
    protected static void settle() {
        for (int i = 0; i < 15; i++) {
            idle();
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock moving on, until the condition holds, for a few seconds at most. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep();
        }
    }

    /**
     * Holds back the background half of the AsyncTask that the trigger leads to, then runs it here by
     * itself: what it hands to the main thread waits there until the looper runs.
     */
    protected static void runBackgroundPartOf(String what, Runnable trigger) {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        trigger.run();
        waitFor(what, () -> !held.isEmpty());
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.get(0).run();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The dialog shown last of those still showing. */
    protected static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    protected static View screen(android.app.Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** A horizontal drag across the middle of the view. */
    protected static void drag(View view, float dx) {
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, x + dx, y, 0));
        idle();
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
