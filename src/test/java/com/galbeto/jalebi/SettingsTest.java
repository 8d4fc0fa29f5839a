/*
 * Robolectric tests of the Profile and Settings tabs. Tests sign in and open tab 4 or 3, click
 * preferences by key through tap and fill dialogs through answerDialog. They check the prefs, the
 * server's user record and requests, started intents and toasts. Contacts is a stub provider
 * registered under the contacts authority, so the invite flow can read one phone number from it.
 */
package com.galbeto.jalebi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;

import com.galbeto.jalebi.fragments.SettingsFragment;
import com.galbeto.jalebi.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

    private MainActivity activity;
    /**
     * Asserting the title makes sure the test starts on the Settings page.
     */
    private void openSettings(String count) {
        signIn(count, "0");
        activity = launch(new Intent());
        selectTab(activity, 4);
        assertEquals("Settings", text(screen(activity), R.id.toolbar_title));
    }

    /**
     * The fragment manager holds fragments from every tab, so it is scanned for an added
     * UserSettingsFragment. Each match has its preference with this key clicked, then idle runs
     * the queued work.
     */
    private void tap(String key) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SettingsFragment.UserSettingsFragment && fragment.isAdded()) {
                ((SettingsFragment.UserSettingsFragment) fragment).findPreference(key).performClick();
            }
        }
        idle();
    }

    /**
     * Both the bio editor and the problem report use the profileBioEditText field for their text.
     * The text is set before the button is clicked, so the handler reads it.
     */
    private void answerDialog(String text, int button) {
        ((EditText) dialog().findViewById(R.id.profileBioEditText)).setText(text);
        ((AlertDialog) dialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void ownProfileShowsStoredInfoAndEditsTheBio() {
        // The profile fields are stored before launch; religion is left out and shows as
        // "undefined".
        prefs().edit().putString("about", "Tea and trains").putString("age_min", "22").putString("age_max", "30")
                .putString("location", "Mumbai").putString("gender", "male").commit();
        signIn("30", "0");
        activity = launch(new Intent());
        selectTab(activity, 3);
        assertEquals("Profile", text(screen(activity), R.id.toolbar_title));
        assertEquals("Tea and trains", text(screen(activity), R.id.personal_bio_textView));
        assertEquals("22 - 30", text(screen(activity), R.id.ageRangeTextView));
        assertEquals("male", text(screen(activity), R.id.genderTextView));
        assertEquals("undefined", text(screen(activity), R.id.religionTextView));

        click(screen(activity), R.id.personal_bio_edit_button);
        answerDialog("Trains, mostly", DialogInterface.BUTTON_POSITIVE);
        waitFor("the new bio", () -> "Trains, mostly".equals(text(screen(activity), R.id.personal_bio_textView)));
        // The new bio reaches both the server's record for user 0 and the local prefs.
        assertEquals("Trains, mostly", server.user("0").get("about").getAsString());
        assertEquals("Trains, mostly", prefs().getString("about", ""));
    }

    @Test
    public void preferencesReachTheServerAndTheScreens() {
        openSettings("30");
        tap("pref_InterestedIn");
        ((AlertDialog) dialog()).getListView().performItemClick(null, 1, 1);
        idle();
        waitFor("the interest", () -> "female".equals(server.user("0").get("interest").getAsString()));
        assertEquals("female", prefs().getString("pref_InterestedIn", ""));

        tap("pref_Discoverable");
        // Turning discoverable off sends discovery false to the server.
        waitFor("the discovery", () -> "false".equals(server.user("0").get("discovery").getAsString()));
        tap("pref_Swiping");
        // The swiping preference is stored as false locally.
        assertTrue(!prefs().getBoolean("pref_Swiping", true));
        // Interest and discovery each got a server answer, and each answer shows a toast, so two
        // toasts mean both have returned.
        waitFor("the server's answers", () -> ShadowToast.shownToastCount() == 2);

        // After a relaunch, the feed asks for female profiles and shows two cards. The second
        // discover load carries the interest too.
        closeActivities();
        activity = launch(new Intent());
        ViewGroup cards = activity.findViewById(R.id.swipeView);
        waitFor("the female feed", () -> cards.getChildCount() == 2);
        assertEquals("female", server.received("feed").get(server.received("feed").size() - 1).get("interest"));
        waitFor("the discover grid", () -> server.received("discover").size() == 2);
        assertEquals("female", server.received("discover").get(1).get("interest"));
        // With swiping off, a drag removes no card and sends no user action.
        drag(cards, 300);
        assertEquals(2, cards.getChildCount());
        assertTrue(server.received("userAction").isEmpty());
    }

    /**
     * Stub contacts provider whose query ignores its arguments and returns one row with a phone
     * number column. Every write method does nothing and returns null or 0.
     */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[]{"555-0100"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void inviteAContactAfterThePermission() {
        // Registered before launch so the picked contact URI below resolves to this stub.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        openSettings("30");
        tap("pref_Contacts");
        // The permission request is captured from the shadow, granted there and then answered by
        // hand through onRequestPermissionsResult.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        shadowOf(activity).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // The grant leads to a contact pick started for a result. receiveResult hands back a data
        // URI that the stub answers with "555-0100".
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        waitFor("the invite", () -> toast() != null && toast().contains("Invite sent"));
        // The number reaches the server with its dash removed, and one SMS is sent.
        assertEquals("5550100", server.received("invite").get(0).get("number"));
        assertEquals(1, server.sms().size());
    }

    @Test
    public void aDeniedContactsPermissionIsNotAskedAgain() {
        openSettings("30");
        tap("pref_Contacts");
        ShadowActivity.PermissionsRequest denied = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(denied.requestCode, denied.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Allow access to your contacts to invite one", toast());
        // The same request object is still the last one, so the denial made no new permission
        // request.
        assertSame(denied, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void inviteFacebookFriendsSharesToMessenger() {
        openSettings("30");
        tap("pref_FacebookFriends");
        // Sharing sends an ACTION_SEND intent aimed at the messenger app's package.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.facebook.orca", share.getPackage());

        // With checkActivities on, starting an intent that no activity handles fails, so the app
        // shows its install toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap("pref_FacebookFriends");
        assertEquals("Install Facebook Messenger to invite your friends", toast());
    }

    @Test
    public void resetPassesBringsPassedProfilesBack() {
        // A balance of 150 leaves room for a three-jalebi pass and then the reset.
        openSettings("150");
        selectTab(activity, 0);
        ViewGroup cards = activity.findViewById(R.id.swipeView);
        waitFor("the feed", () -> cards.getChildCount() == 3);
        click(screen(activity), R.id.rejectBtn);
        // The pass costs three: 150 becomes 147.
        waitFor("the pass", () -> "147".equals(text(screen(activity), R.id.storeIconCountTextView)));

        selectTab(activity, 4);
        tap("pref_ResetPasses");
        waitFor("the reset", () -> "Your passes have been reset".equals(toast()));
        // The reset costs 100 jalebi: 147 becomes 47.
        assertEquals("47", text(screen(activity), R.id.storeIconCountTextView));

        selectTab(activity, 0);
        // The passed profile is back, so the feed shows three cards again.
        waitFor("the feed again", () -> cards.getChildCount() == 3);
    }

    @Test
    public void reportAProblemSendsOnlyText() {
        openSettings("30");
        tap("pref_ReportProblem");
        // A report of only spaces is refused with a toast, and the single reportBug request below
        // shows it was not sent.
        answerDialog("  ", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Enter some information, or cancel", toast());

        tap("pref_ReportProblem");
        answerDialog("The chat froze", DialogInterface.BUTTON_POSITIVE);
        waitFor("the report", () -> "Thank you, your report was received".equals(toast()));
        assertEquals(1, server.received("reportBug").size());
        assertEquals("The chat froze", server.received("reportBug").get(0).get("issue"));
    }

    @Test
    public void feedbackOpensTheStorePage() {
        openSettings("30");
        tap("pref_Feedback");
        // Feedback opens the app's store listing through an ACTION_VIEW intent.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.galbeto.jalebi", store.getDataString());
    }
}
