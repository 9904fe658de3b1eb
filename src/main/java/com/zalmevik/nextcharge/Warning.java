/*
 * Shows the splash layout full screen with a warning dialog that can't be dismissed. The only way
 * on is the agree button. It records ACCEPT=YES in the default preferences, opens MainActivity and
 * closes this activity.
 */
package com.zalmevik.nextcharge;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/*
 * Warning dialog shown over the splash layout
 */
public class Warning extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
               WindowManager.LayoutParams.FLAG_FULLSCREEN);


        // display the phone in portrait mode only
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.splash);

			//======================================================================================
			//							P O P  - U P
			//======================================================================================
  		MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(this);
  		// With this off, back and outside taps don't close the dialog, so the agree button is the
  		// only exit.
  		alertDialogBuilder.setCancelable(false);


          // A plain TextView set as the dialog's custom view gives the centered bold warning text.
          TextView textView = new TextView(this);
          textView.setText(getString(R.string.warning));
          textView.setGravity(Gravity.CENTER_HORIZONTAL);
          textView.setTypeface(null, Typeface.BOLD);


        alertDialogBuilder
                  .setPositiveButton(getString(R.string.agree),
                          new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog,
                                          int id) {
                          // if this button is clicked, close
                          // current activity
                          dialog.cancel();
                          PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("ACCEPT", "YES").apply();
                          Intent intent = new Intent(Warning.this, MainActivity.class);
                          // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task,
                          // through onNewIntent, instead of creating another one above the
                          // activities it clears.
                          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                          startActivity(intent);
                          // Removes the warning from the back stack so back from MainActivity
                          // doesn't return to it.
                          finish();
                      }
                  });

          alertDialogBuilder.setView(textView);

          alertDialogBuilder.show();
    }
}
