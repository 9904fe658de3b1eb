/*
 * Shows the popup_menu layout in a window without a title, locked to portrait when the
 * portrait_only resource is true.
 */
package com.zalmevik.nextcharge;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Window;

import org.json.JSONObject;

public class Menu extends Activity {

	private JSONObject jsonUserData;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// INITIALISE
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup_menu);

		
		if (this.getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		
	}

	/**
	 * Multiplies dp by the screen density and truncates: 20dp at density 2.625 gives 52.5,
	 * returned as 52.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, displayMetrics);
	}

	
}
