/*
 * Robolectric tests of MainActivity startup and its app-wide features: the launch screen, a tab
 * chosen by a launch extra, the balance total, push token registration, the rate prompt and store
 * purchases. Several tests close and relaunch the activity. This checks that state remembered in
 * prefs keeps one-time work from running again.
 */
package com.galbeto.jalebi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.galbeto.jalebi.gcm.RegistrationIntentService;
import com.galbeto.jalebi.main.MainActivity;
import com.mindorks.placeholderview.SwipePlaceHolderView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {

    @Test
    public void startShowsToolbarTabsCountAndFeed() {
        signIn("30", "0");
        MainActivity activity = launch(new Intent());
        SwipePlaceHolderView swipeView = activity.findViewById(R.id.swipeView);
        // The first screen shows the Home title, five tabs and the balance of 30.
        waitFor("feed", () -> swipeView.getChildCount() == 3);
        assertEquals("Home", text(screen(activity), R.id.toolbar_title));
        assertEquals(5, ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabCount());
        assertEquals("30", text(screen(activity), R.id.storeIconCountTextView));
    }

    @Test
    public void launchIntentOpensItsTab() {
        signIn("30", "0");
        // The tab_id extra is the string "3", which selects pager page 3, Profile.
        MainActivity activity = launch(new Intent().putExtra("tab_id", "3"));
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals("Profile", text(screen(activity), R.id.toolbar_title));
    }

    @Test
    public void jalebiBalanceCountsBothKinds() {
        // Regular 2 plus premium 1 shows as 3. canPerformJalebiOperation compares against that
        // total, so 3 is allowed and 4 is not.
        signIn("2", "1");
        MainActivity activity = launch(new Intent());
        assertEquals("3", text(screen(activity), R.id.storeIconCountTextView));
        assertEquals("true", prefs().getString("has_premium", ""));
        assertTrue(MainActivity.canPerformJalebiOperation(3));
        assertFalse(MainActivity.canPerformJalebiOperation(4));
    }

    @Test
    public void pushTokenIsSentOnce() {
        signIn("30", "0");
        // With the flag false, launch starts RegistrationIntentService. The test builds the
        // service and starts it by hand to send the token.
        prefs().edit().putBoolean("gcm_token_sent_to_server", false).commit();
        Application app = RuntimeEnvironment.getApplication();
        launch(new Intent());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());

        Robolectric.buildService(RegistrationIntentService.class, service).create().startCommand(0, 1);
        waitFor("the token", () -> prefs().getBoolean("gcm_token_sent_to_server", false));
        assertEquals("0", server.received("GCM").get(0).get("user"));
        assertFalse(server.received("GCM").get(0).get("token").isEmpty());

        // The flag is now true, so a relaunch starts no service.
        closeActivities();
        launch(new Intent());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void ratePromptAfterEnoughLaunchesIsRemembered() {
        signIn("30", "0");
        // These launch count and first-launch values make the rate prompt appear on this launch.
        prefs().edit().putLong("apprater_launch_count", 6).putLong("apprater_first_launch", 0).commit();
        MainActivity activity = launch(new Intent());
        AlertDialog rate = (AlertDialog) dialog();
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.galbeto.jalebi", shadowOf(activity).getNextStartedActivity().getDataString());

        // Once the prompt was answered, a relaunch shows no dialog.
        closeActivities();
        launch(new Intent());
        assertNull(dialog());
    }

    @Test
    public void storeSellsPacksOnlyWhenPaid() {
        signIn("30", "0");
        MainActivity activity = launch(new Intent());
        // With no paid flow, choosing the 30 pack closes the dialog and sends no premium request.
        click(screen(activity), R.id.storeIcon);
        click(dialog().getWindow().getDecorView(), R.id.jalebi_30_imageView);
        assertNull(dialog());
        assertTrue(server.received("premium").isEmpty());
        // the closed dialog's colour animation does not come back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // A next scheduled task time of zero means nothing is left queued on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        // Makes the next purchase flow end as paid, so the 100 pack below goes through.
        BillingClient.payNextFlow();
        click(screen(activity), R.id.storeIcon);
        click(dialog().getWindow().getDecorView(), R.id.jalebi_100_imageView);
        waitFor("the purchase", () -> "Purchase complete".equals(toast()));
        // The 100 pack is tier 2. It sets premium to 100, so the total shows 30 + 100 = 130.
        assertEquals("2", server.received("premium").get(0).get("tier"));
        assertEquals("100", prefs().getString("premium_count", ""));
        assertEquals("130", text(screen(activity), R.id.storeIconCountTextView));
    }
}
