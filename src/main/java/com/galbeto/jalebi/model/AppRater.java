/*
 * Counts launches and remembers the first launch time in shared preferences, so app_launched must
 * be called on every start. Once seven launches have passed and three days have gone by since the
 * first, a dialog appears. Rating or choosing never sets a flag that stops all later counting.
 * Choosing later resets the count to zero, so seven more launches are needed, while the
 * first-launch time stays the same.
 */
package com.galbeto.jalebi.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.galbeto.jalebi.R;

/**
 * Asks the user to rate the app once it has been launched often enough, over enough days
 */

public class AppRater {

    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    private static final String LAUNCH_COUNT = "apprater_launch_count";
    private static final String FIRST_LAUNCH = "apprater_first_launch";
    private static final String DONT_SHOW_AGAIN = "apprater_dont_show_again";

    public static void app_launched(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(Constants.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences.getBoolean(DONT_SHOW_AGAIN, false)) {
            return;
        }

        long launchCount = preferences.getLong(LAUNCH_COUNT, 0) + 1;
        // The current time is only a default for the very first call; after that the stored time
        // is read back and written back unchanged.
        long firstLaunch = preferences.getLong(FIRST_LAUNCH, System.currentTimeMillis());
        preferences.edit()
                .putLong(LAUNCH_COUNT, launchCount)
                .putLong(FIRST_LAUNCH, firstLaunch)
                .apply();

        // Three days are 3*24*60*60*1000 = 259,200,000 ms, and the 24L keeps the product in long
        // arithmetic. Both conditions must hold: a seventh launch before 72 hours shows nothing,
        // and the first launch after that shows the dialog.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            showRateDialog(context, preferences);
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences preferences) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before the store is opened, so someone who chose to rate is not
                        // asked again, whether or not the store opens.
                        preferences.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
                        String appPackageName = context.getPackageName();
                        try {
                            // The market scheme opens the store app; when no activity handles it,
                            // the web store page is opened instead.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                })
                .setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.edit().putLong(LAUNCH_COUNT, 0).apply();
                    }
                })
                .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
                    }
                })
                .show();
    }
}
