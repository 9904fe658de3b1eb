/*
 * Shows an animated splash screen, then after a fixed delay opens either a warning screen or the
 * main screen. Each onResume reads the current intent, which onNewIntent replaces, and pulls
 * launch data from it: an "action" extra with optional JSON "data", an NFC text record, or a
 * deep-link URI. The results sit in instance fields until the delay thread copies them into the
 * MainActivity intent. Before that, onResume seeds the distance unit preference and loads, creates
 * or rebuilds the 45-row settings list kept serialized in default shared preferences. generateData
 * and updateData build those rows in the same fixed index order.
 */
package com.zalmevik.nextcharge;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {
	
	/**
	 * Built only when the launch intent carries an "action" extra; it is forwarded to MainActivity
	 * as a JSON string under "message".
	 */
	private JSONObject message = null;
	/**
	 * An empty string means unset: MainActivity gets evseid and typeCode only when both are
	 * non-empty, and url only when non-empty.
	 */
	private String evseid = "", typeCode = "", url = "";
	/**
	 * Static, so the list is shared by every instance in the process, and a list loaded by an
	 * earlier onResume is still here on later ones.
	 */
	private static ArrayList<Model> settings;
	public ImageLoader imageLoader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		imageLoader = new ImageLoader(getApplicationContext());
		// The image cache is emptied on every creation of this activity.
		imageLoader.clearCache();
		
		// Lets the layout draw under the status and navigation bars; together with the transparent
		// status bar on the next line, the splash fills the whole screen.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		getWindow().setStatusBarColor(Color.TRANSPARENT);
		
		// The portrait_only resource can differ per device configuration, so the lock applies only
		// where that resource is true.
		if (getResources().getBoolean(R.bool.portrait_only)) {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
		
		setContentView(R.layout.splash);
		
		ImageView splashImage = findViewById(R.id.imageView);
		splashImage.setBackgroundResource(R.drawable.splash_animation);
	    // The cast holds because the background was just set from an animation drawable resource;
	    // start() begins frame playback.
	    AnimationDrawable frameAnimation =(AnimationDrawable)splashImage.getBackground();
	    frameAnimation.start();
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{	
		// onResume runs after onNewIntent, and it reads getIntent(), so without this line a reused
		// activity would keep parsing its first intent.
		setIntent(intent);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		String url_text = "";
		String decode_text = "";
		
		Intent intent = getIntent();
		
		Log.i("INTENT", intent.toString());
		
		Bundle extras = getIntent().getExtras();
	    // A "data" string that is not valid JSON throws JSONException, which is caught, so the
	    // message keeps only its "action" entry.
	    if (extras != null && extras.get("action") != null) {
	        		message = new JSONObject();
					Log.i("INTENT_MESSAGE", message.toString());
	        		
	        		try {
	        			message.put("action", getIntent().getStringExtra("action"));
	        			
	        			if (getIntent().getStringExtra("data") != null) {
	        				JSONObject data = new JSONObject(getIntent().getStringExtra("data"));
	        				message.put("data", data);
	        			}
	        			
					} catch (JSONException e) {
						e.printStackTrace();
					}
	 	}
		
		if (intent != null) {
	    	// An NFC NDEF intent is parsed as a tag; any other intent with a data URI is handled
	    	// as a deep link.
	    	if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
	    		readFromIntent(intent);
	    	}else if (intent.getDataString() != null) {
	    		
	    		try {
					// If decoding fails, url_text stays empty, which fails the "qr?" test below
					// and sets url to "", so no url extra is sent.
					url_text = URLDecoder.decode(intent.getDataString(), "UTF-8");
					url_text = url_text.replace("gesnextcharge://", "");
				} catch (UnsupportedEncodingException | IllegalArgumentException e) {
					e.printStackTrace();
				}
	    		
	    		if (url_text.contains("qr?") && url_text.contains("evseid=")) {
	    			decode_text = url_text.substring(url_text.indexOf("evseid="));
		    		evseid = decode_text.replace("qr?", "");
		    		typeCode = "urlToEncode";
	    		}else if (!url_text.contains("qr?"))
	    			url = url_text;
	    	}
		}
		
		// Runs only while no unit is stored, so a unit already saved is never overwritten; the
		// choice depends on the device locale's country.
		if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("unit", null) == null) {
			
			String countryCode = Locale.getDefault().getCountry();

			String unit = "km";
			
			// Example: locale en_GB gives "GB", so the unit is "miles"; de_DE or an empty country
			// gives "km".
			if (countryCode.equals("US") || countryCode.equals("GB"))
				unit = "miles";
			
			PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("unit", unit).apply();
			
		}
		
		// "settings" holds the serialized Model list. With nothing stored, the defaults are
		// written. With no list read yet or fewer than 45 rows, the stored values are dropped and
		// the defaults are rewritten. Otherwise updateData keeps the stored values and rebuilds
		// labels and icons for the current locale and time zone.
		if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("settings", null) == null) {
			settings = generateData();
			String serialized = SerializeObject.objectToString(settings);
	        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("settings", serialized).apply();
		}else {
			String restoredString = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("settings", null);
			if (restoredString != null) {
				// An empty stored string is not deserialized, leaving settings as it was before
				// this call.
				if (!restoredString.equalsIgnoreCase("")) {
					Object restored = SerializeObject.stringToObject(restoredString);
					if (restored instanceof ArrayList<?>) {				
						settings = (ArrayList<Model>) restored;
					}
				}
			}
			
			// generateData returns exactly 45 rows, indices 0 to 44, and updateData reads index
			// 44, so this size check guards every index it uses.
			if (settings == null || settings.size() < 45) {
				settings = generateData();
				String serialized = SerializeObject.objectToString(settings);
		        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("settings", serialized).apply();
			}else {
				// UPDATE PREFERENCE
				String stringSettings = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("settings", null);
				// The stored string is deserialized again, and that copy is what updateData reads
				// values from.
				Object restoredAgain = SerializeObject.stringToObject(stringSettings);
				if (restoredAgain instanceof ArrayList<?>) {
					ArrayList<Model> oldSettings = (ArrayList<Model>) restoredAgain;
					settings = updateData(oldSettings);
					String serialized = SerializeObject.objectToString(settings);
			        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("settings", serialized).apply();
				}
			}
		}
		
		// Thread to hold the Splash the activity visible for 1.8s
		Thread splashThread = new Thread() {
			@Override
			public void run() {
				try {
					// Runs on this background thread, so the 1800 ms wait does not block the UI
					// thread that is playing the animation.
					sleep(1800);
					// The first launch stores "NO", so the warning screen is shown until something
					// else stores a different ACCEPT value.
					if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("ACCEPT", null) == null)
						PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("ACCEPT", "NO").apply();
					
					// apply() updates the in-memory preferences at once, so the value just written
					// is normally read back here; "NO" is the fallback.
					String accept = (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("ACCEPT", null) != null) ? PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("ACCEPT", null) : "NO";
					
					// Any stored value other than exactly "NO" leads to MainActivity, and only
					// that branch forwards the launch data.
					if (accept.equals("NO")) {
						Intent intent = new Intent(SplashActivity.this, Warning.class);
						startActivity(intent);
					}else {
						Intent intent = new Intent(SplashActivity.this, MainActivity.class);
						
						if (message != null)
							intent.putExtra("message", message.toString());
						
						if (!evseid.equals("") && !typeCode.equals("")) {
							intent.putExtra("evseid", evseid);
							intent.putExtra("typeCode", typeCode);
						}
						
						if (!url.equals("")) {
							intent.putExtra("url", url);
						}
						
						// CLEAR_TOP with SINGLE_TOP makes Android reuse an existing MainActivity,
						// closing activities above it and handing it this intent through
						// onNewIntent.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}
					
					// Removes the splash from the back stack in both branches; any exception in
					// the block skips it.
					finish();
				} catch (Exception e) {
					// do nothing
				}
			}
		};
		// A new thread is started on every onResume, each sleeping and then launching its own
		// target screen.
		splashThread.start();
	}
	
	/**
	 * Builds the default settings list in a fixed order: header rows carry only a title, and the
	 * rows after them carry an icon, a label and a default value. updateData and its default check
	 * read values by these positions, so adding, removing or reordering a row shifts every later
	 * index and breaks both.
	 */
	private ArrayList<Model> generateData() {
        ArrayList<Model> cards = new ArrayList<Model>();
        
        cards.add(new Model(R.drawable.icon_settings, getString(R.string.default_settings_enabled), true));
        
        cards.add(new Model(getString(R.string.mystation_payment_cost)));
        // Index 2 holds four price flags, all true by default; index 4 holds power 0, index 6 map
        // mode 0, and index 9 an empty provider title.
        cards.add(new Model(R.drawable.price_details, true, true, true, true));
        
     	cards.add(new Model(getString(R.string.power)));
     	cards.add(new Model(R.drawable.icon_power, 0));
     	
     	cards.add(new Model(getString(R.string.map)));
     	cards.add(new Model(getString(R.string.standard), getString(R.string.satellite), getString(R.string.hybrid), 0));
     	cards.add(new Model(R.drawable.icon_traffic, getString(R.string.traffic), false));
        
     	cards.add(new Model(getString(R.string.providers)));
     	cards.add(new Model(1, ""));
     	
     	cards.add(new Model(R.drawable.icon_highway, getString(R.string.highway), false));
     	cards.add(new Model(R.drawable.icon_hotel, getString(R.string.hotels), false));
     	cards.add(new Model(R.drawable.icon_restaurant, getString(R.string.restaurants), false));
        
        cards.add(new Model(getString(R.string.type_of_stations)));
        cards.add(new Model(R.drawable.icon_car, getString(R.string.cars), true));
     	cards.add(new Model(R.drawable.icon_bike, getString(R.string.bike), true));
 
     	cards.add(new Model(getString(R.string.activation)));
     	cards.add(new Model(R.drawable.station1, getString(R.string.only_with_smartphone), false));
     	
     	cards.add(new Model(getString(R.string.status)));
     	cards.add(new Model(R.drawable.icon_ava_circle, getString(R.string.available), true));
     	cards.add(new Model(R.drawable.icon_busy_circle, getString(R.string.occupied), true));
     	cards.add(new Model(R.drawable.icon_man_circle, getString(R.string.maintenance), true));
     	cards.add(new Model(R.drawable.icon_plan_circle, getString(R.string.planning), true));
     	cards.add(new Model(R.drawable.icon_unknown_circle, getString(R.string.operational), true));
     	
     	cards.add(new Model(getString(R.string.access)));
        cards.add(new Model(R.drawable.icon_public, getString(R.string.Spublic), true));
     	cards.add(new Model(R.drawable.icon_private, getString(R.string.Sprivate), true));
     	cards.add(new Model(R.drawable.icon_plugshare, getString(R.string.plug_share), true));
        
     	cards.add(new Model(getString(R.string.connectors)));
     	cards.add(new Model(R.drawable.plug_type_1, getString(R.string.type_1), true));
     	cards.add(new Model(R.drawable.plug_type_2, getString(R.string.type_2), true));
        cards.add(new Model(R.drawable.plug_type_3a, getString(R.string.type_3a), true));
     	cards.add(new Model(R.drawable.plug_type_3c, getString(R.string.type_3c), true));
     	cards.add(new Model(R.drawable.plug_type_tesla_hpwc_r, getString(R.string.type_tesla_hpwc_r), true));
     	
     	// these regions show the Type 2 icon for the Tesla connector
     	if (TimeZone.getDefault().getID().contains("Europe") || TimeZone.getDefault().getID().contains("Australia") || TimeZone.getDefault().getID().contains("Pacific"))
     		cards.add(new Model(R.drawable.plug_type_2, getString(R.string.type_tesla_hpwc_s), true));
     	else
     		cards.add(new Model(R.drawable.plug_type_tesla_hpwc_s, getString(R.string.type_tesla_hpwc_s), true));
     	
     	cards.add(new Model(R.drawable.plug_type_chademo, getString(R.string.type_chademo), true));
     	cards.add(new Model(R.drawable.plug_type_combo_1, getString(R.string.type_combo_1), true));
     	cards.add(new Model(R.drawable.plug_type_combo_2, getString(R.string.type_combo_2), true));
     	cards.add(new Model(R.drawable.plug_type_schuko, getString(R.string.type_schuko), true));
     	cards.add(new Model(R.drawable.plug_type_nema_5_15, getString(R.string.type_nema_5_15), true));
     	cards.add(new Model(R.drawable.plug_type_nema_14_50, getString(R.string.type_nema_14_50), true));
     	cards.add(new Model(R.drawable.plug_type_uk_dom, getString(R.string.type_uk_dom), true));
     	cards.add(new Model(R.drawable.plug_type_au_dom, getString(R.string.type_au_dom), true));
     	cards.add(new Model(R.drawable.plug_type_ind_monophase, getString(R.string.type_ind_monophase_long), true));
     	
     	// these regions use a separate three-phase icon
     	if (TimeZone.getDefault().getID().contains("Australia") || TimeZone.getDefault().getID().contains("Pacific"))
     		cards.add(new Model(R.drawable.plug_type_ind_threephase_au, getString(R.string.type_ind_threephase_long), true));
     	else
     		cards.add(new Model(R.drawable.plug_type_ind_threephase, getString(R.string.type_ind_threephase_long), true));
    	
        return cards;
    }

	/**
	 * Rebuilds the same 45 rows with labels taken fresh from the current locale and icons chosen
	 * by the current time zone, copying each stored value from the same index in the old list. It
	 * also tells GlobalVar whether the stored values equal the generateData defaults. Callers must
	 * pass at least 45 rows, or get() throws IndexOutOfBoundsException.
	 */
	private ArrayList<Model> updateData(ArrayList<Model> settings) {
		ArrayList<Model> cards = new ArrayList<Model>();
        
        cards.add(new Model(R.drawable.icon_settings, getString(R.string.default_settings_enabled), settings.get(0).getCounter()));
        
        cards.add(new Model(getString(R.string.mystation_payment_cost)));
        cards.add(new Model(R.drawable.price_details, settings.get(2).getPrice0(), settings.get(2).getPrice1(), settings.get(2).getPrice2(), settings.get(2).getPrice3()));
        
     	cards.add(new Model(getString(R.string.power)));
     	cards.add(new Model(R.drawable.icon_power, settings.get(4).getPower()));
     	
     	cards.add(new Model(getString(R.string.map)));
     	cards.add(new Model(getString(R.string.standard), getString(R.string.satellite), getString(R.string.hybrid), settings.get(6).getMap()));
     	cards.add(new Model(R.drawable.icon_traffic, getString(R.string.traffic), settings.get(7).getCounter()));
        
     	cards.add(new Model(getString(R.string.providers)));
     	cards.add(new Model(1, settings.get(9).getTitle()));
     	
     	cards.add(new Model(R.drawable.icon_highway, getString(R.string.highway), settings.get(10).getCounter()));
     	cards.add(new Model(R.drawable.icon_hotel, getString(R.string.hotels), settings.get(11).getCounter()));
     	cards.add(new Model(R.drawable.icon_restaurant, getString(R.string.restaurants), settings.get(12).getCounter()));
        
        cards.add(new Model(getString(R.string.type_of_stations)));
        cards.add(new Model(R.drawable.icon_car, getString(R.string.cars), settings.get(14).getCounter()));
     	cards.add(new Model(R.drawable.icon_bike, getString(R.string.bike), settings.get(15).getCounter()));
 
     	cards.add(new Model(getString(R.string.activation)));
     	cards.add(new Model(R.drawable.station1, getString(R.string.only_with_smartphone), settings.get(17).getCounter()));
     	
     	cards.add(new Model(getString(R.string.status)));
     	cards.add(new Model(R.drawable.icon_ava_circle, getString(R.string.available), settings.get(19).getCounter()));
     	cards.add(new Model(R.drawable.icon_busy_circle, getString(R.string.occupied), settings.get(20).getCounter()));
     	cards.add(new Model(R.drawable.icon_man_circle, getString(R.string.maintenance), settings.get(21).getCounter()));
     	cards.add(new Model(R.drawable.icon_plan_circle, getString(R.string.planning), settings.get(22).getCounter()));
     	cards.add(new Model(R.drawable.icon_unknown_circle, getString(R.string.operational), settings.get(23).getCounter()));
     	
     	cards.add(new Model(getString(R.string.access)));
        cards.add(new Model(R.drawable.icon_public, getString(R.string.Spublic), settings.get(25).getCounter()));
     	cards.add(new Model(R.drawable.icon_private, getString(R.string.Sprivate), settings.get(26).getCounter()));
     	cards.add(new Model(R.drawable.icon_plugshare, getString(R.string.plug_share), settings.get(27).getCounter()));
     	
     	cards.add(new Model(getString(R.string.connectors)));
     	cards.add(new Model(R.drawable.plug_type_1, getString(R.string.type_1), settings.get(29).getCounter()));
     	cards.add(new Model(R.drawable.plug_type_2, getString(R.string.type_2), settings.get(30).getCounter()));
        cards.add(new Model(R.drawable.plug_type_3a, getString(R.string.type_3a), settings.get(31).getCounter()));
     	cards.add(new Model(R.drawable.plug_type_3c, getString(R.string.type_3c), settings.get(32).getCounter()));
     	cards.add(new Model(R.drawable.plug_type_tesla_hpwc_r, getString(R.string.type_tesla_hpwc_r), settings.get(33).getCounter()));
     	
     	// these regions show the Type 2 icon for the Tesla connector
     	if (TimeZone.getDefault().getID().contains("Europe") || TimeZone.getDefault().getID().contains("Australia") || TimeZone.getDefault().getID().contains("Pacific"))
     		cards.add(new Model(R.drawable.plug_type_2, getString(R.string.type_tesla_hpwc_s), settings.get(34).getCounter()));
     	else
     		cards.add(new Model(R.drawable.plug_type_tesla_hpwc_s, getString(R.string.type_tesla_hpwc_s), settings.get(34).getCounter()));
     	
     	cards.add(new Model(R.drawable.plug_type_chademo, getString(R.string.type_chademo), settings.get(35).getCounter()));
     	cards.add(new Model(R.drawable.plug_type_combo_1, getString(R.string.type_combo_1), settings.get(36).getCounter()));
     	cards.add(new Model(R.drawable.plug_type_combo_2, getString(R.string.type_combo_2), settings.get(37).getCounter()));
     	cards.add(new Model(R.drawable.plug_type_schuko, getString(R.string.type_schuko), settings.get(38).getCounter()));
     	cards.add(new Model(R.drawable.plug_type_nema_5_15, getString(R.string.type_nema_5_15), settings.get(39).getCounter()));
     	cards.add(new Model(R.drawable.plug_type_nema_14_50, getString(R.string.type_nema_14_50), settings.get(40).getCounter()));
     	cards.add(new Model(R.drawable.plug_type_uk_dom, getString(R.string.type_uk_dom), settings.get(41).getCounter()));
     	cards.add(new Model(R.drawable.plug_type_au_dom, getString(R.string.type_au_dom), settings.get(42).getCounter()));
     	cards.add(new Model(R.drawable.plug_type_ind_monophase, getString(R.string.type_ind_monophase_long), settings.get(43).getCounter()));
     	
     	// these regions use a separate three-phase icon
     	if (TimeZone.getDefault().getID().contains("Australia") || TimeZone.getDefault().getID().contains("Pacific"))
     		cards.add(new Model(R.drawable.plug_type_ind_threephase_au, getString(R.string.type_ind_threephase_long), settings.get(44).getCounter()));
     	else
     		cards.add(new Model(R.drawable.plug_type_ind_threephase, getString(R.string.type_ind_threephase_long), settings.get(44).getCounter()));
     	
     	 // True only when every stored value matches its generateData default: prices all true,
     	 // power 0, traffic, highway, hotels, restaurants and smartphone-only off, an empty
     	 // provider title, and all other flags on. Indices 0 and 6 are not compared, so the map
     	 // mode does not affect the result.
     	 if (settings.get(2).getPrice0() && settings.get(2).getPrice1() && settings.get(2).getPrice2() && settings.get(2).getPrice3() && settings.get(4).getPower() == 0
     			&& !settings.get(7).getCounter() && settings.get(9).getTitle().equals("") && !settings.get(10).getCounter() && !settings.get(11).getCounter() && !settings.get(12).getCounter()
     			&& settings.get(14).getCounter() && settings.get(15).getCounter() && !settings.get(17).getCounter() && settings.get(19).getCounter() && settings.get(20).getCounter()
     			&& settings.get(21).getCounter() && settings.get(22).getCounter() && settings.get(23).getCounter() && settings.get(25).getCounter() && settings.get(26).getCounter()
     			&& settings.get(27).getCounter() && settings.get(29).getCounter() && settings.get(30).getCounter() && settings.get(31).getCounter() && settings.get(32).getCounter()
     			&& settings.get(33).getCounter() && settings.get(34).getCounter() && settings.get(35).getCounter() && settings.get(36).getCounter() && settings.get(37).getCounter()
     			&& settings.get(38).getCounter() && settings.get(39).getCounter() && settings.get(40).getCounter() && settings.get(41).getCounter() && settings.get(42).getCounter()
     			&& settings.get(43).getCounter() && settings.get(44).getCounter())
     		 ((GlobalVar)getApplicationContext()).setFilterDefault(true);
     	 else
     		 ((GlobalVar)getApplicationContext()).setFilterDefault(false);
     		 
        
        return cards;
    }
    
	/**
	 * Only tag, tech and NDEF discovery intents are read; each parcelable is cast to NdefMessage,
	 * and a missing extra leaves msgs null, which buildTagViews ignores.
	 */
	private void readFromIntent(Intent intent) {
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            NdefMessage[] msgs = null;
            	
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
                    NfcAdapter.EXTRA_NDEF_MESSAGES);
			if (rawMsgs != null) {
				msgs = new NdefMessage[rawMsgs.length];
				for (int i = 0; i < rawMsgs.length; i++) {
					msgs[i] = (NdefMessage) rawMsgs[i];
				}
			}
            
            buildTagViews(msgs);
        }
    }
	
	/**
	 * Reads the first record of the first message as an NFC Forum Text record and stores its text
	 * as evseid with typeCode "urlToEncode". Other records and messages are ignored.
	 */
	private void buildTagViews(NdefMessage[] msgs) {
        if (msgs == null || msgs.length == 0) return;
        
        String text = "";
        if (msgs[0] == null || msgs[0].getRecords() == null || msgs[0].getRecords().length == 0) return;
        byte[] payload = msgs[0].getRecords()[0].getPayload();
        if (payload == null || payload.length == 0) return;
        // Status byte bit 7 gives the encoding (0 UTF-8, 1 UTF-16) and its low six bits give the
        // language code length.
        String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16"; // Get the Text Encoding
        int languageCodeLength = payload[0] & 0x3F; // Get the Language Code length, e.g. "en"
        // Keeps the text offset inside the payload; when the offset equals the length, the text is
        // empty.
        if (languageCodeLength + 1 > payload.length) return;
        
        try {
			// Get the Text
			text = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
		} catch (UnsupportedEncodingException e) {
			Log.e("UnsupportedEncoding", e.toString());
		}
        
        // If decoding failed, text is still "", so evseid is empty and the launch check drops both
        // evseid and typeCode.
        evseid = text;
        typeCode = "urlToEncode";
    }
 }
