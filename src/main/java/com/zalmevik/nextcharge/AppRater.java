/*
 * Decides when to ask the user to rate the app and shows the prompt. app_launched keeps a launch
 * count, the first-launch time and a never-ask flag in the private apprater preferences. It calls
 * showRateDialog once there have been at least 7 launches and 3 days have passed. The dialog's
 * buttons write to that same editor: rating or declining sets the never-ask flag, while later
 * resets both counters.
 */
package com.zalmevik.nextcharge;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class AppRater {
    private final static String APP_TITLE = "NextCharge";// App Name
    private final static String APP_PNAME = "com.zalmevik.nextcharge";// Package Name
    private final static int DAYS_UNTIL_PROMPT = 3;//Min number of days
    private final static int LAUNCHES_UNTIL_PROMPT = 7;//Min number of launches
    /**
     * Example: on the 7th launch, if the first launch was 3 or more days ago, the dialog opens; on
     * earlier launches only the counters are updated.
     */
    public static void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) { return ; }
        SharedPreferences.Editor editor = prefs.edit();
        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);
        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero marks an unset first-launch time, including after the later button resets it.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }
        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // The product is computed in int before it is added to the long. 3 days is 259,200,000
            // ms, but 25 days or more would overflow int.
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                showRateDialog(mContext, editor);
            }
        }

        // Runs as soon as show() returns, without waiting for a button, and stores the new count
        // and the first-launch time.
        editor.commit();
    }
    /**
     * editor may be null; then the buttons only dismiss the dialog and store nothing.
     */
    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext);
        builder.setMessage(mContext.getString(R.string.rate_message));
        builder.setIcon(R.drawable.ic_launcher);
        builder.setCancelable(true);
        builder.setPositiveButton(mContext.getString(R.string.rate),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("market://details?id=" + APP_PNAME)));
                        } catch (ActivityNotFoundException e) {
                            // No app on the device opens the store link.
                        }
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }
                        dialog.dismiss();
                    }
                });
        builder.setNeutralButton(mContext.getString(R.string.later),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (editor != null) {
                            // These resets make the next app_launched start over with count 1 and
                            // the first launch set to now, so another 7 launches over 3 days are
                            // needed.
                            editor.putLong("launch_count", 0);
                            editor.putLong("date_firstlaunch", 0);
                            editor.commit();
                        }
                        dialog.dismiss();
                    }

                });
        builder.setNegativeButton(mContext.getString(R.string.no_thanks),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }
                        dialog.dismiss();
                    }
                });
        builder.show();
    }
}
