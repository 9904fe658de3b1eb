/*
 * Displays the live state of one charging session, chosen by the idSession extra, and lets the
 * user stop it or look up places near the charger. Each onResume runs ControlStation once to fetch
 * the session. When that fetch completes it starts two self-reposting handler loops. One launches
 * fiveSeconds every 5 seconds to refetch the session; the other redraws the screen every second
 * from the status field. The fetch tasks write their parsed results into activity fields and the
 * redraw loop only reads them, so status is the hand-off between the two, and onPause removes both
 * loops.
 */
package com.zalmevik.nextcharge;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zalmevik.nextcharge.app.GlobalFunctions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Session extends Activity{
	
	/**
	 * Drives the 5-second refetch loop; the handler is created together with the activity on the
	 * main thread, so the runnables posted to it run there.
	 */
	Handler scheduleJson = new Handler();
	/**
	 * Drives the 1-second redraw loop that turns the status field into views; onPause removes its
	 * runnable.
	 */
	Handler scheduleTaskExecutor = new Handler();  
	
    private ImageView imageMystation, imageSocket, imagePlug, pulseCircle;
    private RelativeLayout backgroundLayout, creditboxLayout;
    /**
     * Session data is filled in by the fetch tasks on a worker thread and read by the redraw loop
     * and the dialogs on the main thread. The empty-string defaults matter: an empty status sends
     * the first redraw tick into the no-session branch, and an empty SrelatedFacilityLinks selects
     * the nearby-search links.
     */
    private String lat, lng, street, city, idSession, uid, current = "", SrelatedFacilityLinks = "", connectorImage = "", chargePrice = "", credit_remaining = "",
    newWalletCredit = "", paymentMethod = "", code = "", currencyApp = "", status="", message="", status_activate, current_credit, connectorId = "1", idSessionGet = "";
    private Button buttonStop, buttonTripAdvisor;
    private TextView time, addressTxt, line1Title, line2Title, mainTitle, textNextCharge, textWallet;
    /**
     * nSessionsActive is the server's count of active sessions, 0 until the first fetch answers;
     * back navigation and the no-session branch use it to choose between the main screen and the
     * sessions list. A batteryPercentage of 0 hides the percentage label.
     */
    private int batteryPercentage = 0, nSessionsActive = 0;
    private LinearLayout layoutCredit, layoutDataStation, layoutNextChargeWallet;
    /**
     * Static fields outlive this activity instance and are shared by every Session instance;
     * onCreate resets only okstop, so the others keep the last parsed values until the next fetch
     * overwrites them.
     */
    private static int secondsInCharge, timeStampStopLimit;
    /**
     * True while a stop is being confirmed or sent, or after a stop succeeded; the charging and
     * finished redraws show the stop button only when it is false.
     */
    private static boolean okstop;
    private static Location myLocation;
    private static double dPower, energyActiveImport, powerActiveImport;
    private static JSONObject jsonUserData;
    /**
     * Kept so onPause can remove the pending runnables; ControlStation assigns new ones each time
     * its load completes.
     */
    Runnable pollRunnable, redrawRunnable;
    /**
     * Recreated in every onResume, because an AsyncTask instance can execute only once.
     */
    ControlStation controlStation;
    int blink = 0;
    private ArrayList<HashMap<String, Object>> stationsList = new ArrayList<>();
    JSONObject json = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        Window window = getWindow();
        window.setStatusBarColor(Color.WHITE);
        // Allows network calls on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                        .permitAll().build();
                StrictMode.setThreadPolicy(policy);
        setContentView(R.layout.my_station);
        
		// A boolean resource decides whether the screen is locked to portrait.
		boolean portraitOnly = getResources().getBoolean(R.bool.portrait_only);
		if (portraitOnly) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
        // Reset because okstop is static and may still be set from a session shown by an earlier
        // instance.
        okstop = false;
        imageMystation = (ImageView) findViewById(R.id.batteryCharge);
        pulseCircle = (ImageView) findViewById(R.id.pulseCircle);
        imageSocket = (ImageView) findViewById(R.id.image_socket);
        imagePlug = (ImageView) findViewById(R.id.image_plug);
        // All session visuals start hidden; the redraw loop reveals the set that matches the first
        // status it sees.
        imageSocket.setVisibility(View.INVISIBLE);
        imagePlug.setVisibility(View.INVISIBLE);
        imageMystation.setVisibility(View.INVISIBLE);
        pulseCircle.setVisibility(View.INVISIBLE);
		buttonStop = (Button) findViewById(R.id.buttonStop);
		// The stop button stays gone until a charging or finished redraw shows it, and then only
		// while okstop is false.
		buttonStop.setVisibility(View.GONE);
		buttonTripAdvisor = (Button) findViewById(R.id.buttonTripadvisor);
		time = (TextView) findViewById(R.id.time_charge);
        time.setText(null);
		layoutDataStation = (LinearLayout) findViewById(R.id.layoutDataStation);
		// The data and credit panels stay hidden until a charging, finished or payment state shows
		// them.
		layoutDataStation.setVisibility(View.GONE);
        layoutCredit = (LinearLayout) findViewById(R.id.layoutCredit);
        layoutCredit.setVisibility(View.GONE);
        mainTitle = (TextView) findViewById(R.id.main_title);
        line1Title = (TextView) findViewById(R.id.line1_title);
        line2Title = (TextView) findViewById(R.id.line2_title);
        line1Title.setVisibility(View.GONE);
        line2Title.setVisibility(View.GONE);
        textNextCharge = (TextView) findViewById(R.id.textNextCharge);
        textWallet = (TextView) findViewById(R.id.textWallet);
        layoutNextChargeWallet = (LinearLayout) findViewById(R.id.layoutNextChargeWallet);
        addressTxt = (TextView) findViewById(R.id.address);
        addressTxt.setVisibility(View.GONE);
        stationsList.clear();
        creditboxLayout = (RelativeLayout) findViewById(R.id.creditboxLayout);
        backgroundLayout = (RelativeLayout) findViewById(R.id.activitystation);
        // This first background is the one used by the starting and started views; charging and
        // finished switch to the second, completed to the third.
        backgroundLayout.setBackgroundResource(R.drawable.my_station_background1);
        creditboxLayout.setVisibility(View.INVISIBLE);
		Bundle extras = getIntent().getExtras();
        // Without extras the id is empty, and the fetch tasks then send an empty idSession to the
        // service.
        if (extras != null) idSession = extras.getString("idSession"); else idSession = "";
		// A missing UID preference is replaced with the literal "generate".
		if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("UID",null)!= null) {
			uid = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("UID",null);
		} else {
			uid = "generate";
		}
		// The stored user profile is parsed once here; only the wallet branch of
		// GeneratePaymentMethod later edits and re-saves it. If parsing fails, the static field
		// keeps whatever it held before.
		if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("USERDATA",null)!= null) {
        try {
            jsonUserData = new JSONObject(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("USERDATA",null));
        } catch (JSONException e) {
            e.printStackTrace();
        }}
		ImageButton close = (ImageButton) findViewById(R.id.btn_close);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				// Unlike the back key, which starts the main screen or the sessions list before
				// finishing, the close button only finishes.
				finish();
            }
        });

		/*****  LOGICA STOP *****/
		buttonStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
                // The confirmation is offered only with a connection; offline, a centred toast
                // appears and okstop is left unchanged.
                if (CheckNetwork.isInternetAvailable(Session.this)) {
                	// Set, and the button hidden, before the dialog opens, so the redraw loop,
                	// which shows the stop button only while okstop is false, cannot bring it back
                	// while the user decides.
                	okstop = true;
                	buttonStop.setVisibility(View.GONE);
            		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Session.this);
            		builder.setTitle(R.string.stop_charge);
            		builder.setMessage(R.string.stop_charge_message);
            		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int id) {

            				// okstop stays true here; postStopSession decides from the server's
            				// answer whether the button may return.
            				postStopSession();
            				
            			}
					});
            		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							okstop = false;
						}
					});
            		final AlertDialog alert = builder.create();

            		alert.show();
            		// The timeout runs on the main thread and closes the dialog only if it is
            		// still open, so a dialog that was already answered is left alone.
            		final Handler handler = new Handler();
            		final Runnable runnable = new Runnable() {
            		    @Override
            		    public void run() {
            		        if (alert.isShowing()) {
            		        	okstop = false;
            		            alert.dismiss();
            		        }
            		    }
            		};

            		// Every dismissal, by a button or by the timeout, cancels the pending timeout.
            		// Yes leaves okstop set while the stop is sent; No, the timeout and a cancel
            		// clear it.
            		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            		    @Override
            		    public void onCancel(DialogInterface dialog) {
            		        okstop = false;
            		    }
            		});
            		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            		    @Override
            		    public void onDismiss(DialogInterface dialog) {
            		    	handler.removeCallbacks(runnable);
            		    }
            		});

            		// After 5000 ms without an answer the dialog closes and okstop clears, so the
            		// stop button reappears on the next charging or finished redraw.
            		handler.postDelayed(runnable, 5000);

                } else {
                	Toast toast = Toast.makeText(Session.this, R.string.NoInternet, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
                }
            }
		});
		
        /*****  LOGICA TRIPADVISOR *****/
		buttonTripAdvisor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	// The positions 0 to 3 of this list are the cases of the switch below: hotels,
            	// restaurants, things to do and exit.
            	final CharSequence[] choiceList = { getString(R.string.tripadvisor_hotels), getString(R.string.tripadvisor_restaurants), getString(R.string.tripadvisor_todo), getString(R.string.exit)};
            	
        		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Session.this);
        		builder.setTitle(getString(R.string.tripadvisor_title));
        		builder.setItems(choiceList, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int pos) {
        				 // One ACTION_VIEW intent is filled with either a facility link from the
        				 // session or a nearby-search link from getTripadvisorURL, and opened by
        				 // whichever app handles that URI.
        				 Intent intent = new Intent(Intent.ACTION_VIEW);
        			        
        				 switch (pos) {
  				           case 0:
  				        	   
        				        // SrelatedFacilityLinks holds the session's relatedFacilityLinks
        				        // as JSON text. A missing hotel key, or text that is not a JSON
        				        // object, throws, leaves hotelURL empty and falls back to the
        				        // nearby search. A found link always gets the app language
        				        // appended, so a link L with language it becomes L?lang=it.
        				        if (!SrelatedFacilityLinks.equals("")) {
        				        	String hotelURL = "";
        				        	try {
   									hotelURL = new JSONObject(SrelatedFacilityLinks).getString("hotel") + "?lang=" + getString(R.string.language);
   								} catch (JSONException e1) {
   									e1.printStackTrace();
   								}
        				        	// hotelURL can only be empty when the lookup threw, because a
        				        	// successful lookup always has the lang parameter appended.
        				        	if (hotelURL.equals("")) intent.setData(Uri.parse(getTripadvisorURL(Session.this, "hotels"))); else intent.setData(Uri.parse(hotelURL));
        				        } else {
        				        	intent.setData(Uri.parse(getTripadvisorURL(Session.this, "hotels")));
        				        }
        				        
        				        startActivity(intent);
        				        
        				        break;
        				        
  				           case 1:
  				        	   
     				           // Same lookup as the hotel case, using the restaurant key and
     				           // falling back to the restaurants search.
     				           if (!SrelatedFacilityLinks.equals("")) {
      				        	String restaurantURL = "";
    				        	try {
    				        		restaurantURL = new JSONObject(SrelatedFacilityLinks).getString("restaurant") + "?lang=" + getString(R.string.language);
   								} catch (JSONException e1) {
   									e1.printStackTrace();
   								}
    				        	if (restaurantURL.equals("")) intent.setData(Uri.parse(getTripadvisorURL(Session.this, "restaurants"))); else intent.setData(Uri.parse(restaurantURL));
        				        } else {
        				        	intent.setData(Uri.parse(getTripadvisorURL(Session.this, "restaurants")));
        				        }

  				        	   startActivity(intent);
        				        
        				       break;
  				           
        				       case 2:
        				    	   
        				    	   if (!SrelatedFacilityLinks.equals("")) {
        				        	String thingsToDoURL = "";
    				        	try {
    				        		thingsToDoURL = new JSONObject(SrelatedFacilityLinks).getString("thingsToDo") + "?lang=" + getString(R.string.language);
								} catch (JSONException e1) {
   									e1.printStackTrace();
   								}
    				        	if (thingsToDoURL.equals("")) intent.setData(Uri.parse(getTripadvisorURL(Session.this, "todo"))); else intent.setData(Uri.parse(thingsToDoURL));
        				        } else {
        				        	intent.setData(Uri.parse(getTripadvisorURL(Session.this, "todo")));
        				        }
        				    	   
        				    	   startActivity(intent);
        				    	   
        				    	   break;
        				           
        				           // Exit only cancels the dialog and then falls through into the
        				           // empty default, which does nothing more.
        				           case 3:
        				        	   dialog.cancel();
        				           default:
        				       }
        			}
        		});
        		builder.show();        	
            }
		});		
    }
    
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {

    	// Back chooses where to return. With at most one active session and the BOOK preference
    	// missing or equal to "0", it goes to the main screen; because nSessionsActive is 0 until
    	// the first fetch answers, an early back press always passes the count test.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {

    		if (nSessionsActive <=1 && 
    			PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("BOOK","0").equals("0")) {

    			Intent myIntent = new Intent(Session.this, MainActivity.class);
    			// CLEAR_TOP with SINGLE_TOP brings an existing instance of the target to the front
    			// and closes the activities above it, instead of stacking a new copy.
    			myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    			((GlobalVar)Session.this.getApplication()).setRefresh(true);
    			((GlobalVar)Session.this.getApplication()).setBackUpdate(false);
    			startActivity(myIntent);
    			// Finishing also triggers onPause, which stops both loops.
    			finish();
    		
    		} else {
    			
    			// With more than one active session, or BOOK set to anything but "0", the sessions
    			// list is shown instead, with the same flags and refresh settings.
    			Intent myIntent = new Intent(Session.this, SessionsList.class);
    			myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    			((GlobalVar)Session.this.getApplication()).setRefresh(true);
    			((GlobalVar)Session.this.getApplication()).setBackUpdate(false);
    			startActivity(myIntent);
    			finish();
    			
    		}

    	}				   
    	
    	// The key event is still passed to the superclass after the navigation above.
    	return super.onKeyDown(keyCode, event);

    }
        
	@Override
	public void onResume() {
	    super.onResume();
	    // A new task on each resume; it is created even offline, so onPause always has an instance
	    // to cancel.
	    controlStation = new ControlStation();
	    if (CheckNetwork.isInternetAvailable(Session.this)) {
	    	// Only a completed load starts the loops, so if there is no connection at resume
	    	// nothing polls or redraws until the next resume.
	    	controlStation.execute();
        } else {
        	Toast toast = Toast.makeText(Session.this, R.string.NoInternet, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
        }
	}

    @Override
    public void onPause() {
        super.onPause();
        // Stop both loops while paused, since each runnable re-posts itself and would otherwise
        // keep running, and the initial load, whose end would start them again.
        scheduleJson.removeCallbacks(pollRunnable);
        scheduleTaskExecutor.removeCallbacks(redrawRunnable);
        // cancel(false) does not interrupt a running request, but the AsyncTask then calls
        // onCancelled instead of onPostExecute, so a load ending after the pause cannot post new
        // runnables.
        controlStation.cancel(false);
    }

    void postStopSession()  {
    	
    	// The spinner views are looked up on each call; the pulse animation runs until the answer
    	// arrives.
    	RelativeLayout spinner = (RelativeLayout) findViewById(R.id.spinner);
    	LinearLayout contentSpinner = (LinearLayout) findViewById(R.id.content_spinner);
    	Animation pulse = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pulse_spinner);
		contentSpinner.startAnimation(pulse);
		spinner.setVisibility(View.VISIBLE);
		buttonStop.setVisibility(View.GONE);
    	// Set again so the stop button stays hidden while the request is out, however this method
    	// was reached.
    	okstop = true;
		HashMap<String, String> serviceparams = new HashMap<>();
		// The request carries only the session id; serviceparams is effectively final, which lets
		// the anonymous task read it.
		serviceparams.put("idSession", idSession);
		// The request runs off the main thread, so the spinner is drawn while it waits.
		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... voids) {
				// A null reply is handled below as a connection failure.
				return GlobalFunctions.serviceApi(Session.this, "stopSession", serviceparams);
			}

			@Override
			protected void onPostExecute(JSONObject sjson) {
        if (sjson != null) {
        	
    		try {
    			// status_activate holds the service verdict, compared below against OK and NOT
    			// SUPPORTED, with any other value taken as a refusal.
    			status_activate = sjson.getString("status");
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}

        	// The spinner is cleared before the verdict is examined.
        	spinner.setVisibility(View.GONE);
        	contentSpinner.clearAnimation();

            if (status_activate.equals("OK")) {
           	
            	okstop = true;
                // Setting status directly makes the next redraw tick, at most a second later,
                // switch to the completed view without waiting for the 5-second poll; okstop stays
                // true, so the stop button does not return.
                status = "completed";
                
            	Toast toast2 = Toast.makeText(Session.this, R.string.plug_stopped, Toast.LENGTH_LONG);
                toast2.setGravity(Gravity.CENTER, 0, 0);
            	toast2.show();
            	
            } else if (status_activate.equals("NOT SUPPORTED")) {
            	
            	// Clearing okstop lets the charging or finished redraw show the stop button again
            	// so the user can retry.
            	okstop = false;
            	
                // Not supported by the charge point
                Toast toast2 = Toast.makeText(Session.this, R.string.plug_stopped_not_supported, Toast.LENGTH_LONG);
                toast2.setGravity(Gravity.CENTER, 0, 0);
            	toast2.show();
            	
            } else {

            	// A refused stop also clears okstop, so the button returns on the next tick.
            	okstop = false;
            	
                // KO
                Toast toast2 = Toast.makeText(Session.this, R.string.plug_not_stopped , Toast.LENGTH_LONG);
                toast2.setGravity(Gravity.CENTER, 0, 0);
            	toast2.show();
            	
            } 

        } else {

        	// With no reply the stop is treated as not sent, and okstop is cleared so the button
        	// may come back.
        	okstop = false;

            // KO
        	Toast toast2 = Toast.makeText(Session.this, R.string.NoInternet, Toast.LENGTH_LONG);
            toast2.setGravity(Gravity.CENTER, 0, 0);
        	toast2.show();
        	
        } 
			}
		}.execute();
    }

	public String getTripadvisorURL(Context context, String category) {

		PackageManager pm = context.getPackageManager();

		try {

			// Used only as an installed-app check: the returned info is ignored, and a missing
			// package throws NameNotFoundException, which selects the web links below.
			pm.getPackageInfo("com.tripadvisor.tripadvisor", PackageManager.GET_ACTIVITIES);

			// lat and lng are inserted as text exactly as the session returned them; before the
			// first fetch they are null and would appear as the word null.
			if (category.equals("hotels")) {

				return "tripadvisor://tripadvisor.com/MobileNearbyHotels" +
						"?j=distLow&latitude=" + lat + "&longitude=" + lng;

			} else if (category.equals("restaurants")) {

				return "tripadvisor://tripadvisor.com/MobileNearbyRestaurants" +
						"?j=distLow&latitude=" + lat + "&longitude=" + lng;

			} else if (category.equals("todo")) {

				return "tripadvisor://tripadvisor.com/MobileNearbyAttractions" +
						"?j=distLow&latitude=" + lat + "&longitude=" + lng;

			} else {

				return null;

			}

		} catch (PackageManager.NameNotFoundException e) {

			// Fallback when the app is missing: the same three searches with the same query
			// parameters, on the web site.
			if (category.equals("hotels")) {

				// The language resource picks the country site; any language other than it, fr, de
				// or es uses the .com site.
				if (getString(R.string.language).equals("it")) {
					return "https://www.tripadvisor.it/MobileNearbyHotels" +
							"?j=distLow&latitude=" + lat + "&longitude=" + lng;
				} else if (getString(R.string.language).equals("fr")) {
					return "https://www.tripadvisor.fr/MobileNearbyHotels" +
							"?j=distLow&latitude=" + lat + "&longitude=" + lng;
				} else if (getString(R.string.language).equals("de")) {
					return "https://www.tripadvisor.de/MobileNearbyHotels" +
							"?j=distLow&latitude=" + lat + "&longitude=" + lng;
				} else if (getString(R.string.language).equals("es")) {
					return "https://www.tripadvisor.es/MobileNearbyHotels" +
							"?j=distLow&latitude=" + lat + "&longitude=" + lng;
				} else {
					return "https://www.tripadvisor.com/MobileNearbyHotels" +
							"?j=distLow&latitude=" + lat + "&longitude=" + lng;
				}

			} else if (category.equals("restaurants")) {

				// Same language choice as for hotels, with the restaurants search path.
				if (getString(R.string.language).equals("it")) {
					return "https://www.tripadvisor.it/MobileNearbyRestaurants" +
							"?j=distLow&latitude=" + lat + "&longitude=" + lng;
				} else if (getString(R.string.language).equals("fr")) {
					return "https://www.tripadvisor.fr/MobileNearbyRestaurants" +
							"?j=distLow&latitude=" + lat + "&longitude=" + lng;
				} else if (getString(R.string.language).equals("de")) {
					return "https://www.tripadvisor.de/MobileNearbyRestaurants" +
							"?j=distLow&latitude=" + lat + "&longitude=" + lng;
				} else if (getString(R.string.language).equals("es")) {
					return "https://www.tripadvisor.es/MobileNearbyRestaurants" +
							"?j=distLow&latitude=" + lat + "&longitude=" + lng;
				} else {
					return "https://www.tripadvisor.com/MobileNearbyRestaurants" +
							"?j=distLow&latitude=" + lat + "&longitude=" + lng;
				}

			} else if (category.equals("todo")) {

				// Same language choice as for hotels, with the attractions search path.
				if (getString(R.string.language).equals("it")) {
					return "https://www.tripadvisor.it/MobileNearbyAttractions" +
							"?j=distLow&latitude=" + lat + "&longitude=" + lng;
				} else if (getString(R.string.language).equals("fr")) {
					return "https://www.tripadvisor.fr/MobileNearbyAttractions" +
							"?j=distLow&latitude=" + lat + "&longitude=" + lng;
				} else if (getString(R.string.language).equals("de")) {
					return "https://www.tripadvisor.de/MobileNearbyAttractions" +
							"?j=distLow&latitude=" + lat + "&longitude=" + lng;
				} else if (getString(R.string.language).equals("es")) {
					return "https://www.tripadvisor.es/MobileNearbyAttractions" +
							"?j=distLow&latitude=" + lat + "&longitude=" + lng;
				} else {
					return "https://www.tripadvisor.com/MobileNearbyAttractions" +
							"?j=distLow&latitude=" + lat + "&longitude=" + lng;
				}

			} else {

			 return null;

			}

		}

	}

    /**************************************************
	 * 
	 * 	Inizio Classi
	 * 
	 *************************************************/
	private class fiveSeconds extends AsyncTask<Context, Void, Void> {

        @Override
        protected Void doInBackground(Context... params) {  
			// Background refetch run by the 5-second loop: it asks getSessions for this idSession
			// and refreshes the shared fields from the first session returned. Unlike
			// ControlStation it does not filter by reservation, it marks a mismatched session as
			// closed, and it writes the fresh session back into the application's cached sessions
			// list.
			HashMap<String, String> serviceparams = new HashMap<>();
			serviceparams.put("idSession", idSession);
			JSONObject sjson = GlobalFunctions.serviceApi(Session.this, "getSessions", serviceparams);

				if (sjson != null) {
					
					try {

						// The active count is stored first, so back navigation can use it even if
						// later parsing fails.
						nSessionsActive = sjson.getInt("sessionsActive");
																		
						JSONArray sessionsArray = sjson.getJSONArray("sessions");
					
						// No sessions and no active count means closed, and the redraw loop then
						// leaves the screen. An empty array also makes getJSONObject(0) throw; the
						// catch absorbs it, so status stays closed and the cache below is not
						// touched.
						if (sessionsArray.length()== 0 && nSessionsActive == 0) {
							status = "closed";
						}

								// Only the first session is examined; when its id differs from
								// this screen's, status becomes closed and none of its fields are
								// read.
								JSONObject session = sessionsArray.getJSONObject(0);
								if (session.optString("idSession").equals(idSession)) {
									
									status = session.getString("status");
									// secondsInCharge feeds the timer text through
									// GlobalFunctions.secondsToTime on every charging or finished
									// tick.
									secondsInCharge = session.getInt("secondsInCharge");
									powerActiveImport = session.getDouble("powerActiveImport");
									energyActiveImport = session.getDouble("energyActiveImport");
									street = session.getString("street");
									city = session.getString("city");
									idSessionGet = session.optString("idSession");
									message = session.getString("message");
									lat = session.getString("latitude");
									lng = session.getString("longitude");
									// dPower appears beside current in the connect prompt, while
									// powerActiveImport and energyActiveImport are shown in the
									// charging data.
									dPower = session.getDouble("power");
									current = session.getString("current");
									batteryPercentage = session.getInt("SoC");
									connectorImage = session.getString("connectorImage");
									// The drawable name is built by prefixing plug_, so a
									// connectorImage of X becomes plug_X; the redraw loop resolves
									// it by name with getIdentifier.
									connectorImage = "plug_" + connectorImage;
									
							        // Read as a plain Object and kept as text so the TripAdvisor
							        // dialog can parse it later; a JSON null becomes the text
							        // null, which fails to parse as an object and so selects the
							        // nearby-search links.
							        Object relatedFacilityLinks = session.get("relatedFacilityLinks");
							        
							        SrelatedFacilityLinks = relatedFacilityLinks.toString();

							        // connectorId takes the connector's name, which the connect
							        // prompt shows.
							        connectorId = session.getString("connectorName");

							        JSONObject paymentDetails = session.getJSONObject("paymentDetails");
									
									// An empty paymentDetails object leaves every payment field at
									// its previous value.
									if(paymentDetails.length()!=0) {
											
										paymentMethod = paymentDetails.getString("paymentMethod");
										currencyApp = paymentDetails.getString("currency");
										double cost = paymentDetails.getDouble("cost");
										double credit = 0.0;
										
										// Only coupon and wallet payments carry a credit; for
										// other methods credit stays 0.0, and the credit strings
										// below are not updated.
										if (paymentMethod.equals("coupon")) {
											
											// optString gives an empty code when the key is
											// absent, and GeneratePaymentMethod then leaves the
											// code row as it was.
											code = paymentDetails.optString("code");
											credit = paymentDetails.getDouble("credit");
										
										} else if (paymentMethod.equals("wallet")) {

											credit = paymentDetails.getDouble("credit");

										}
										
										// A currency formatter for the default locale with its
										// symbol blanked gives the locale's grouping and decimals
										// without a symbol; the currency code is appended when the
										// amount is shown. In a locale whose currency has two
										// decimals, 3.5 formats as 3.50.
										NumberFormat format = NumberFormat.getCurrencyInstance();									 
										DecimalFormat df = (DecimalFormat)format;
										DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
										symbols.setCurrencySymbol("");
										// getDecimalFormatSymbols returns a copy, so the edited
										// symbols must be set back for the blank symbol to take
										// effect.
										df.setDecimalFormatSymbols(symbols);
										chargePrice = format.format(cost);
										// Worked example: credit 20 and cost 3.5 give
										// current_credit 20.00, credit_remaining 16.50 and
										// newWalletCredit 16.5, the unformatted Double text that
										// is later saved into the wallet profile.
										if (credit > 0.00) {
											current_credit = format.format(credit);
											Double newCredit = credit - cost;
											credit_remaining = format.format(newCredit);
											newWalletCredit = String.valueOf(newCredit);
										}										
									}
									
								} else {
									
									status = "closed";

								}
						
						// The application-wide sessions object is updated in place: each entry
						// whose idSession equals this screen's is replaced by the session object
						// just read, and the object is then handed back through setSessionsArray.
						JSONObject sessionsJ = ((GlobalVar)getApplication()).getSessionsArray();
						JSONArray sessions = sessionsJ.getJSONArray("sessions");

						for (int x = 0; x < sessions.length(); x++) {
							if (sessions.getJSONObject(x).optString("idSession").equals(idSession)) {
								sessions.put(x, session);
							}
						}

						((GlobalVar)getApplication()).setSessionsArray(sessionsJ);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
        	return null;
        }
        
        /**
         * Nothing happens on completion; the redraw loop picks up the new fields on its next
         * one-second tick.
         */
        @Override
        protected void onPostExecute(Void result) {

        }
		    		
    }

    /**
     * First load for each resume: it shows the spinner and fetches the session as fiveSeconds
     * does, but accepts it only for some reservation states. onPostExecute then starts the poll
     * and redraw loops.
     */
    private class ControlStation extends AsyncTask<Context, Void, Void> {

    	/**
    	 * Field initializers run when onResume constructs the task, after setContentView, so these
    	 * lookups find the views.
    	 */
    	RelativeLayout spinner = (RelativeLayout) findViewById(R.id.spinner);
    	LinearLayout contentSpinner = (LinearLayout) findViewById(R.id.content_spinner);
    	
        @Override
        protected void onPreExecute() {  
        	
        	Animation pulse = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pulse_spinner);
			contentSpinner.startAnimation(pulse);
   			spinner.setVisibility(View.VISIBLE);

        }
        
        @Override
        protected Void doInBackground(Context... params) {  
			HashMap<String, String> serviceparams = new HashMap<>();
			serviceparams.put("idSession", idSession);
			JSONObject sjson = GlobalFunctions.serviceApi(Session.this, "getSessions", serviceparams);

				if (sjson != null) {
					
					try {

						nSessionsActive = sjson.getInt("sessionsActive");
																		
						JSONArray sessionsArray = sjson.getJSONArray("sessions");
					
						JSONObject session;
	    				
	    					// Only the first session is read; an empty array throws here, and the
	    					// catch leaves every field as it was, so status keeps its previous
	    					// value, which is empty on a first load.
	    					session = sessionsArray.getJSONObject(0);

							// Fields are taken only when the reservation type is none or toStop,
							// or startToStop with status open. Otherwise nothing is set, so on a
							// first load status stays empty and the first redraw tick goes to the
							// no-session branch and leaves the screen; a session without a
							// reservation object throws and ends the same way.
							if (session.getJSONObject("reservation").getString("type").equals("none") ||
							(session.getJSONObject("reservation").getString("type").equals("startToStop") && session.getJSONObject("reservation").getString("status").equals("open")) ||
							session.getJSONObject("reservation").getString("type").equals("toStop")) {
								status = session.getString("status");
								secondsInCharge = session.getInt("secondsInCharge");
								powerActiveImport = session.getDouble("powerActiveImport");
								energyActiveImport = session.getDouble("energyActiveImport");
								street = session.getString("street");
								city = session.getString("city");
								idSessionGet = session.optString("idSession");
								message = session.getString("message");
								lat = session.getString("latitude");
								lng = session.getString("longitude");
								dPower = session.getDouble("power");
								current = session.getString("current");
								batteryPercentage = session.getInt("SoC");
								connectorImage = session.getString("connectorImage");
								connectorImage = "plug_" + connectorImage;
								
						        Object relatedFacilityLinks = session.get("relatedFacilityLinks");
						        
						        SrelatedFacilityLinks = relatedFacilityLinks.toString();

						        connectorId = session.getString("connectorName");

						        JSONObject paymentDetails = session.getJSONObject("paymentDetails");
								
						        if(paymentDetails.length()!=0) {

									// Unlike fiveSeconds, optString and optDouble are used here,
									// so a missing paymentMethod or currency gives an empty string
									// and a missing cost gives NaN instead of throwing.
									paymentMethod = paymentDetails.optString("paymentMethod");
									currencyApp = paymentDetails.optString("currency");
									double cost = paymentDetails.optDouble("cost");
									double credit = 0.0;
									
									if (paymentMethod.equals("coupon")) {
										
										code = paymentDetails.getString("code");
										credit = paymentDetails.getDouble("credit");
									
									} else if (paymentMethod.equals("wallet")) {

										credit = paymentDetails.getDouble("credit");

									}
									
									// Same symbol-less currency formatting and credit arithmetic
									// as in fiveSeconds.
									NumberFormat format = NumberFormat.getCurrencyInstance();									 
									DecimalFormat df = (DecimalFormat)format;
									DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
									symbols.setCurrencySymbol("");
									df.setDecimalFormatSymbols(symbols);
									chargePrice = format.format(cost);
									if (credit > 0.00) {
										current_credit = format.format(credit);
										Double newCredit = credit - cost;
										credit_remaining = format.format(newCredit);
										newWalletCredit = String.valueOf(newCredit);
									}										
								}
								
							} 
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
        	return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
        	
   			// The spinner hides once the load ends, whether or not the fetch succeeded.
   			spinner.setVisibility(View.GONE);
        	contentSpinner.clearAnimation();

        	// The coffee-style button marks that the session carries its own facility links; the
        	// plain one means the dialog will use the nearby search.
        	if (SrelatedFacilityLinks.equals("")) {

        		buttonTripAdvisor.setBackgroundResource(R.drawable.button_tripadvisor);

        	} else {

        		buttonTripAdvisor.setBackgroundResource(R.drawable.button_coffee);

            }

        	// A one-element array lets the anonymous runnables change it. It records the last
        	// state drawn: 1 starting, 2 started, 3 charging, 4 finished, 5 completed. The started
        	// and charging branches compare against it so that their one-time setup runs only on
        	// entering that state.
        	final int checkStatus[] = {0};
			// The first poll runs 5 seconds after the load.
			scheduleJson.postDelayed(pollRunnable = new Runnable() {
                @Override
                public void run() {
                	// Re-posted before the work, so the 5-second cycle continues even when offline
                	// or when a fetch fails; each tick starts a new fiveSeconds task.
                	scheduleJson.postDelayed(pollRunnable, 5000);
                	if (CheckNetwork.isInternetAvailable(Session.this)) {
        		    	fiveSeconds controlStations = new fiveSeconds();
        		    	controlStations.execute();
                    } else {
                    	// While offline, this toast repeats every 5 seconds until the connection
                    	// returns.
                    	Toast toast = Toast.makeText(Session.this, R.string.NoInternet, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
                    }                  
                }
            }, 5000);

    		// The redraw starts at once, with delay 0, and then repeats every second.
    		scheduleTaskExecutor.postDelayed(redrawRunnable = new Runnable() {
                @Override
                public void run() {
					// Re-posted first, so the loop keeps going whatever branch runs; the
					// no-session branch ends it only through finish, whose onPause removes the
					// runnable.
					scheduleTaskExecutor.postDelayed(redrawRunnable, 1000);

    				if (status.equals("starting")) {
                		
                		// The handler already runs on the main thread, so runOnUiThread runs this
                		// block right away.
                		runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
        						buttonStop.setVisibility(View.GONE);

                        		// Leaving the charging views: the battery and pulse images are
                        		// stopped and hidden if they were showing.
                        		if (imageMystation.getVisibility() == View.VISIBLE) {
                        			imageMystation.clearAnimation();
                        			imageMystation.setVisibility(View.INVISIBLE);
    								pulseCircle.clearAnimation();
                        			pulseCircle.setVisibility(View.INVISIBLE);

                        		}
                        		
                        		// The connect prompt is built only while the plug or socket image
                        		// is hidden, so later ticks in the same state only refresh the
                        		// status text.
                        		if (imagePlug.getVisibility() == View.INVISIBLE || imageSocket.getVisibility() == View.INVISIBLE) {

                        			checkStatus[0] = 1;
                        			time.setVisibility(View.VISIBLE);
                        			backgroundLayout.setBackgroundResource(R.drawable.my_station_background1);
                        			// getIdentifier looks the drawable up by the plug_ name built
                        			// from the session; an unknown name returns 0.
                        			int image = getResources().getIdentifier(connectorImage, "drawable", getPackageName());                         			
                        			imageSocket.setImageResource(image);
                        			imagePlug.setImageResource(R.drawable.insert_connector);
                        			Animation fadeInOut1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.charge_session1_socket);
                        			imageSocket.startAnimation(fadeInOut1);
                        			Animation fadeInOut2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.charge_session1_plug);
                        			imagePlug.startAnimation(fadeInOut2);
                        			imageSocket.setVisibility(View.VISIBLE);
                        			imagePlug.setVisibility(View.VISIBLE);
                        			line1Title.setVisibility(View.VISIBLE);
                        			line2Title.setVisibility(View.VISIBLE);
                        			mainTitle.setText(getString(R.string.mystation_title_connect));
                        			line1Title.setText(getString(R.string.mystation_id_connector, connectorId));

                        			// Power is shown only when positive, with at most two
                        			// decimals: 22.0 shows as 22 and 7.45 as 7.45, so the line
                        			// reads the current text followed by, for example, 22 kW.
                        			if (dPower > 0.0) {

                    						DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
                    				    	DecimalFormat fourDForm = new DecimalFormat("#.##", otherSymbols);
                    				    	String ePower = fourDForm.format(dPower);			    	   
                                			line2Title.setText(current + " " + ePower + " kW");

                        			} else {

                        				line2Title.setText(current);

                        			}
                        			
                        			// An empty server message hides the message line; any other
                        			// text is shown.
                        			if (message.equals("")) {
                        				TextView tm = (TextView) findViewById(R.id.text_message);
                        				tm.setVisibility(View.GONE);
                        			} else {
                        				TextView tm = (TextView) findViewById(R.id.text_message);
                            			tm.setText(message);
                            			tm.setVisibility(View.VISIBLE);
                        			}	

                        		}
                        		
                    			// The status line is rebuilt on every tick as one coloured span
                    			// over the whole starting text, in bold.
                    			SpannableStringBuilder ssb = new SpannableStringBuilder();
                    			String text = getString(R.string.mystation_starting);
                    			SpannableString sText = new SpannableString(text);
                    			sText.setSpan(new ForegroundColorSpan(0xffccff66), 0, text.length(), 0);
                    			ssb.append(sText);
                    			time.setVisibility(View.VISIBLE);
                    			time.setTypeface(null, Typeface.BOLD);
                    			time.setText(ssb, TextView.BufferType.SPANNABLE);
                    			
                    			// The address is always street and city joined by a dash.
                    			addressTxt.setText(street + " - " + city);
                            	addressTxt.setVisibility(View.VISIBLE);
                            	View line = findViewById(R.id.line1);
                            	line.setVisibility(View.INVISIBLE);
                            }
                        });

                		
                	} else if (status.equals("started")) {

                		runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            	// The started setup runs once on entering the state, and rebuilds
                            	// the connect prompt only if the starting branch has not already
                            	// shown it.
                            	if (checkStatus[0]!= 2) {
                            		checkStatus[0] = 2;
                        			if (message.equals("")) {
                        				TextView tm = (TextView) findViewById(R.id.text_message);
                        				tm.setVisibility(View.GONE);
                        			} else {
                        				TextView tm = (TextView) findViewById(R.id.text_message);
                            			tm.setText(message);
                            			tm.setVisibility(View.VISIBLE);
                        			}
                            		if (imagePlug.getVisibility() == View.INVISIBLE || imageSocket.getVisibility() == View.INVISIBLE) {
                            			backgroundLayout.setBackgroundResource(R.drawable.my_station_background1);
                            			int image = getResources().getIdentifier(connectorImage, "drawable", getPackageName());                         			
                            			imageSocket.setImageResource(image);
                            			imagePlug.setImageResource(R.drawable.insert_connector);                        				
                            			Animation fadeInOut1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.charge_session1_socket);
                            			imageSocket.startAnimation(fadeInOut1);
                            			Animation fadeInOut2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.charge_session1_plug);
                            			imagePlug.startAnimation(fadeInOut2);
                            			imageSocket.setVisibility(View.VISIBLE);
                            			imagePlug.setVisibility(View.VISIBLE);
                            			line1Title.setVisibility(View.VISIBLE);
                            			line2Title.setVisibility(View.VISIBLE);
                            			mainTitle.setText(getString(R.string.mystation_title_connect));
                            			line1Title.setText(getString(R.string.mystation_id_connector, connectorId));
                            			
                            			if (dPower > 0.0) {

                        						DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
                        				    	DecimalFormat fourDForm = new DecimalFormat("#.##", otherSymbols);
                        				    	String ePower = fourDForm.format(dPower);			    	   
                                    			line2Title.setText(current + " " + ePower + " kW");

                            			} else {

                            				line2Title.setText(current);

                            			}

                            		} 
                            	}
                            	
                    			// Same bold coloured status line as in starting, with the
                    			// start-accepted text.
                    			SpannableStringBuilder ssb = new SpannableStringBuilder();
                    			String text = getString(R.string.mystation_start_accepted);
                    			SpannableString sText = new SpannableString(text);
                    			sText.setSpan(new ForegroundColorSpan(0xffccff66), 0, text.length(), 0);
                    			ssb.append(sText);
                    			time.setVisibility(View.VISIBLE);
                    			time.setTypeface(null, Typeface.BOLD);
                    			time.setText(ssb, TextView.BufferType.SPANNABLE);
                    			
                    			addressTxt.setText(street + " - " + city);
                            	addressTxt.setVisibility(View.VISIBLE);
                            	View line = findViewById(R.id.line1);
                            	line.setVisibility(View.INVISIBLE);
                            	                          		
                            }
                        });

                	} else if (status.equals("charging")) {
                                
                		runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                            	// The charging view is refreshed on every tick; only the part
                            	// gated below is one-time.
                            	layoutDataStation.setVisibility(View.VISIBLE);
                            	time.setVisibility(View.VISIBLE);
								
								// The connect prompt from starting or started is removed when
								// charging begins.
								if (imagePlug.getVisibility() == View.VISIBLE) {
									imageSocket.clearAnimation();
									imagePlug.clearAnimation();
									imageSocket.setVisibility(View.INVISIBLE);
									imagePlug.setVisibility(View.INVISIBLE);
								}

                        		// Entering charging, or finding the battery image hidden, switches
                        		// the background and starts the battery and circle pulse
                        		// animations once, rather than restarting them every second.
                        		if (imageMystation.getVisibility() == View.INVISIBLE || checkStatus[0]!= 3) {
                        			checkStatus[0] = 3;
									backgroundLayout.setBackgroundResource(R.drawable.my_station_background2);
									line1Title.setVisibility(View.GONE);
									line2Title.setVisibility(View.GONE);
									imageMystation.setVisibility(View.VISIBLE);
									Animation pulse = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pulse_battery_mystation);
									imageMystation.startAnimation(pulse);
									Animation pulse2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pulse_circle);
									pulseCircle.startAnimation(pulse2);
									
									if (message.equals("")) {
										TextView tm = (TextView) findViewById(R.id.text_message);
										tm.setVisibility(View.GONE);
									} else {
	                    				TextView tm = (TextView) findViewById(R.id.text_message);
	                        			tm.setText(message);
	                        			tm.setVisibility(View.VISIBLE);
                        			}
								}

                            	creditboxLayout.setVisibility(View.VISIBLE);
                            	
                            	buttonStop.setTypeface(null, Typeface.BOLD);
                            	buttonStop.setTextColor(0xffff7f00);
                            	buttonStop.setText(R.string.stop_charge);
                            	// The stop button follows okstop each second: hidden while a stop
                            	// is pending or done, shown otherwise.
                            	if (okstop == false) buttonStop.setVisibility(View.VISIBLE); else buttonStop.setVisibility(View.GONE);
                            	
                            	SpannableStringBuilder ssb;
                			    ssb = new SpannableStringBuilder();
                						
                			    // Controllo Timer
                			    time.setText(GlobalFunctions.secondsToTime(getBaseContext(), secondsInCharge));
                			    
                			    // Controllo energia, potenza, auto-stop e percentuale
		                    	TextView onergy = (TextView) findViewById(R.id.energy);
		                    	TextView opower = (TextView) findViewById(R.id.power);
		                    	TextView ostop = (TextView) findViewById(R.id.autostop);
		                    	TextView percentage = (TextView) findViewById(R.id.percentage);
		                    	
		                    	// A state of charge of 0 is treated as unknown and hides the
		                    	// label.
		                    	if (batteryPercentage != 0) {
		                    		percentage.setText(String.valueOf(batteryPercentage) + "%");
		                    		percentage.setVisibility(View.VISIBLE);
		                    	} else {
		                    		percentage.setVisibility(View.INVISIBLE);
		                    	}

		                    	// Energy and power are shown once non-zero and are not hidden
		                    	// again by this branch. They use the symbol-less currency
		                    	// formatter, so in a locale whose currency has two decimals
		                    	// 12.3456 becomes 12.35 kWh.
		                    	if (energyActiveImport != 0) {
                					NumberFormat format = NumberFormat.getCurrencyInstance();									 
                					DecimalFormat df = (DecimalFormat)format;
                					DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
                					symbols.setCurrencySymbol("");
                					df.setDecimalFormatSymbols(symbols);
                					String ePower = format.format(energyActiveImport);
                                	onergy.setVisibility(View.VISIBLE);
                                	TextView energy = (TextView) findViewById(R.id.energy_value);
                                	energy.setText(ePower + " kWh");
                                	energy.setVisibility(View.VISIBLE);
		                    	}
		                    	
		                    	if (powerActiveImport != 0) {
                					NumberFormat format = NumberFormat.getCurrencyInstance();									 
                					DecimalFormat df = (DecimalFormat)format;
                					DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
                					symbols.setCurrencySymbol("");
                					df.setDecimalFormatSymbols(symbols);
                					String ePower = format.format(powerActiveImport);
                                	opower.setVisibility(View.VISIBLE);
                                	TextView power = (TextView) findViewById(R.id.power_value);
                                	power.setText(ePower + " kW");
                                	power.setVisibility(View.VISIBLE);
		                    	}
                			    
                			    ostop.setVisibility(View.GONE);
                            	  
                                // The charging title appears only once energy or power is above
                                // zero; before that the title is blank.
                                if (energyActiveImport > 0 || powerActiveImport > 0) {
                                    	mainTitle.setText(getString(R.string.mystation_title_charging));
                				} else {              				
                                	mainTitle.setText("");
                                }                    
  
                			    addressTxt.setText(street + " - " + city);
                            	addressTxt.setVisibility(View.VISIBLE);
                            	View line = findViewById(R.id.line1);
                            	line.setVisibility(View.VISIBLE);                          

                            	imageMystation.setImageResource(R.drawable.battery_circle);
                            	// GeneratePaymentMethod also runs every tick, rewriting the
                            	// payment box from the latest parsed values.
                            	GeneratePaymentMethod();
                            }
                        });
                		
            		    
            	} else if (status.equals("finished")) {
            		
                	// Set before the UI block; a later charging status will then redo the charging
                	// setup, because 4 differs from 3.
                	checkStatus[0] = 4;
            		runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        	// The finished view matches charging, except that the animations are
                        	// stopped, the power row is hidden and the terminated title is shown;
                        	// the stop button still follows okstop.
                        	layoutDataStation.setVisibility(View.VISIBLE);
                        	time.setVisibility(View.VISIBLE);

                    		if (imagePlug.getVisibility() == View.VISIBLE) {
    							imageSocket.clearAnimation();
    							imagePlug.clearAnimation();
    							imageSocket.setVisibility(View.INVISIBLE);
    							imagePlug.setVisibility(View.INVISIBLE);
                    		} 

                			backgroundLayout.setBackgroundResource(R.drawable.my_station_background2);
                			line1Title.setVisibility(View.GONE);
                			line2Title.setVisibility(View.GONE);
                			imageMystation.setVisibility(View.VISIBLE);
                  			imageMystation.clearAnimation();
                  			pulseCircle.clearAnimation();
                  		  
							if (message.equals("")) {
								TextView tm = (TextView) findViewById(R.id.text_message);
								tm.setVisibility(View.GONE);
							} else {
                				TextView tm = (TextView) findViewById(R.id.text_message);
                    			tm.setText(message);
                    			tm.setVisibility(View.VISIBLE);
							}
							
                        	creditboxLayout.setVisibility(View.VISIBLE);
                        	
                        	buttonStop.setTypeface(null, Typeface.BOLD);
                        	buttonStop.setTextColor(0xffff7f00);
                        	buttonStop.setText(R.string.stop_charge);
                        	if (okstop == false) buttonStop.setVisibility(View.VISIBLE); else buttonStop.setVisibility(View.GONE);
                        	
                        	SpannableStringBuilder ssb;
                			ssb = new SpannableStringBuilder();

                			time.setText(GlobalFunctions.secondsToTime(getBaseContext(), secondsInCharge));
                				    			
                			TextView onergy = (TextView) findViewById(R.id.energy);
                        	TextView opower = (TextView) findViewById(R.id.power);
                        	TextView ostop = (TextView) findViewById(R.id.autostop);
                        	TextView percentage = (TextView) findViewById(R.id.percentage);
                    		
                        	if (batteryPercentage != 0) {
                        		percentage.setText(String.valueOf(batteryPercentage) + "%");
                        		percentage.setVisibility(View.VISIBLE);
                        	} else {
                        		percentage.setVisibility(View.INVISIBLE);
                        	}
                        	
                        	if (energyActiveImport != 0) {
            					NumberFormat format = NumberFormat.getCurrencyInstance();									 
            					DecimalFormat df = (DecimalFormat)format;
            					DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
            					symbols.setCurrencySymbol("");
            					df.setDecimalFormatSymbols(symbols);
            					String ePower = format.format(energyActiveImport);
                            	onergy.setVisibility(View.VISIBLE);
                            	TextView energy = (TextView) findViewById(R.id.energy_value);
                            	energy.setText(ePower + " kWh");
                            	energy.setVisibility(View.VISIBLE);
                        	}
                        	
                        	// The power value and its label are hidden in this state, while energy
                        	// stays visible.
                        	opower.setVisibility(View.GONE);
							TextView power = (TextView) findViewById(R.id.power_value);
                    		power.setVisibility(View.GONE);

                    		ostop.setVisibility(View.GONE);
                				                    
            				mainTitle.setText(getString(R.string.mystation_title_termineted));  
  
                        	addressTxt.setText(street + " - " + city);
                        	addressTxt.setVisibility(View.VISIBLE);
                        	View line = findViewById(R.id.line1);
                        	line.setVisibility(View.VISIBLE); 

                        	imageMystation.setImageResource(R.drawable.battery_circle);
                        	GeneratePaymentMethod();
                        }
                    });

            	} else if (status.equals("completed")) {
            		// Completed is the final view, reached from the server status or from a
            		// successful stop in postStopSession.
            		checkStatus[0] = 5;
            		runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        	if (imageMystation.getVisibility() == View.VISIBLE) {
                        		imageMystation.clearAnimation();
                        		imageMystation.setVisibility(View.INVISIBLE);
                        		pulseCircle.clearAnimation();
                        		pulseCircle.setVisibility(View.INVISIBLE);

                        	}

                    		// One-time setup while the plug or socket is hidden: it sets the third
                    		// background, removes the bottom bar and the stop button, and switches
                    		// the plug image to the remove-connector prompt.
                    		if (imagePlug.getVisibility() == View.INVISIBLE || imageSocket.getVisibility() == View.INVISIBLE) {
                    			backgroundLayout.setBackgroundResource(R.drawable.my_station_background3);
                    			int image = getResources().getIdentifier(connectorImage, "drawable", getPackageName());                         			
                    			imageSocket.setImageResource(image);
                        		RelativeLayout bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);
                        		bottomLayout.setVisibility(View.GONE);
                        		buttonStop.setVisibility(View.GONE);
                        		mainTitle.setText(getString(R.string.mystation_title_termineted));
                        		layoutDataStation.setVisibility(View.GONE);
                        		imagePlug.setImageResource(R.drawable.remove_connector);
                    			Animation fadeInOut1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.charge_session1_socket);
                    			imageSocket.startAnimation(fadeInOut1);
                    			Animation fadeInOut2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.charge_session1_plug);
                    			imagePlug.startAnimation(fadeInOut2);
                    			imageSocket.setVisibility(View.VISIBLE);
                    			imagePlug.setVisibility(View.VISIBLE);
                    			// The percentage label is hidden in the completed view.
                    			TextView percentage = (TextView) findViewById(R.id.percentage);
                    			percentage.setVisibility(View.INVISIBLE);
								if (message.equals("")) {
									TextView tm = (TextView) findViewById(R.id.text_message);
									tm.setVisibility(View.GONE);
								} else {
                    				TextView tm = (TextView) findViewById(R.id.text_message);
                        			tm.setText(message);
                        			tm.setVisibility(View.VISIBLE);
								}
                    		}							
                            
                            SpannableStringBuilder ssb = new SpannableStringBuilder();
                            
                            // The address line is reused for the greeting, enlarged to 20sp and
                            // set in bold.
                            ssb.append(getString(R.string.mystation_greetings));
                        	
                        	addressTxt.setTextSize(20);
                        	addressTxt.setTypeface(null, Typeface.BOLD);
                        	addressTxt.setText(ssb, TextView.BufferType.SPANNABLE);
                        	addressTxt.setVisibility(View.VISIBLE);
                        	
                        	ImageView inc = (ImageView) findViewById(R.id.NextChargeGreetings);
                        	inc.setVisibility(View.VISIBLE);
                        	
                        	View line = findViewById(R.id.line1);
                        	line.setVisibility(View.VISIBLE); 
                        	
                        	// The payment box stays visible with the last amounts received.
                        	GeneratePaymentMethod();
                        }
                    });

            	} else {
            		
            		// Any other status, including closed and the empty initial value, means there
            		// is no session to show. The visuals are cleared, the spinner shows a
            		// no-session message, and the screen is left for the main screen or the
            		// sessions list by the same rule as the back key.
            		runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        	imageSocket.clearAnimation();
                			imagePlug.clearAnimation();
                			 imageMystation.clearAnimation();
                			pulseCircle.clearAnimation();
            				imageSocket.setVisibility(View.INVISIBLE);
            				imagePlug.setVisibility(View.INVISIBLE);
                			imageMystation.setVisibility(View.INVISIBLE);
                			pulseCircle.setVisibility(View.INVISIBLE);
                			RelativeLayout spinner = (RelativeLayout) findViewById(R.id.spinner);
                  			spinner.setVisibility(View.VISIBLE);
                  			TextView testo = (TextView) findViewById(R.id.text_spinner);
                  			testo.setText(getString(R.string.mystation_no_session_active));

							if (nSessionsActive <=1 &&
								PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("BOOK","0").equals("0")) {

								Intent myIntent = new Intent(Session.this, MainActivity.class);
								myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								((GlobalVar)getApplication()).setRefresh(true);
								((GlobalVar)getApplication()).setBackUpdate(false);
								startActivity(myIntent);
								// finish leads to onPause, which removes both loop runnables, so
								// the redraw stops here.
								finish();
								
							} else {
								
								// Several active sessions, or a BOOK value other than "0", lead to
								// the sessions list instead.
								Intent myIntent = new Intent(Session.this, SessionsList.class);
								myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								((GlobalVar)getApplication()).setRefresh(true);
								((GlobalVar)getApplication()).setBackUpdate(false);
								startActivity(myIntent);
								finish();

							}
                        }
                    });
            		                        		
            	}  
                     		
                }
            }, 0);
        }
    }
    
    /**
     * Fills the payment box from paymentMethod and the formatted strings set by the fetch tasks.
     * It is called on every redraw tick in charging, finished and completed, so each branch only
     * sets text and visibility and can safely repeat.
     */
    void GeneratePaymentMethod() {
    	
    		// Free charges centre the title by adding CENTER_HORIZONTAL to its existing layout
    		// params; repeated calls set the same rule again.
    		if (paymentMethod.equals("free")) {

    			TextView it = (TextView) findViewById(R.id.payment_details_title);
            	it.setText(R.string.payment_free);
            	RelativeLayout.LayoutParams margin = (RelativeLayout.LayoutParams) it.getLayoutParams();
            	margin.addRule(RelativeLayout.CENTER_HORIZONTAL);
            	it.setLayoutParams(margin);

    		} else if (paymentMethod.equals("coupon")) {
    			
    			TextView it = (TextView) findViewById(R.id.payment_details_title);
            	it.setText("Coupon");

            	layoutCredit.setVisibility(View.VISIBLE);
            	
            	TextView tc = (TextView) findViewById(R.id.code);
            	TextView tc_value = (TextView) findViewById(R.id.code_value);
            	
            	// The code row appears only when the coupon code is non-empty; otherwise it keeps
            	// its layout state.
            	if (!code.equals("")) {
            		tc_value.setText(code);
            		tc.setVisibility(View.VISIBLE);
            		tc_value.setVisibility(View.VISIBLE);
            	}
            	
            	TextView tcu = (TextView) findViewById(R.id.credit_value);
            	TextView tcost = (TextView) findViewById(R.id.cost_value);
            	TextView tr = (TextView) findViewById(R.id.remaining_value);
            	
            	// Amounts are the symbol-less formatted strings followed by the currency code from
            	// paymentDetails, for example 20.00 and then the code.
            	tcu.setText(current_credit + " " + currencyApp);
            	tcost.setText(chargePrice + " " + currencyApp);
            	tr.setText(credit_remaining + " " + currencyApp);
            	
    		} else if (paymentMethod.equals("wallet")) {

    			TextView it = (TextView) findViewById(R.id.payment_details_title);
            	it.setVisibility(View.GONE);
            	// Wallet payments hide the title and show the wallet panel alongside the credit
            	// rows.
            	layoutNextChargeWallet.setVisibility(View.VISIBLE);
    			layoutCredit.setVisibility(View.VISIBLE);
            	TextView tcu = (TextView) findViewById(R.id.credit_value);
            	TextView tcost = (TextView) findViewById(R.id.cost_value);
            	TextView tr = (TextView) findViewById(R.id.remaining_value);
            	
            	tcu.setText(current_credit + " " + currencyApp);
            	tcost.setText(chargePrice + " " + currencyApp);
            	tr.setText(credit_remaining + " " + currencyApp);
            	
            	// Saves the new balance into the stored profile under user.data.walletCredit as
            	// the unformatted text from the fetch, for example 16.5. This keeps the profile
            	// equal to credit minus cost and runs on every tick while the wallet view is
            	// shown. A profile without user or data throws, and nothing is saved.
            	if (jsonUserData!=null) {
    			try {
                    
    				JSONObject user = jsonUserData.getJSONObject("user");
    	            JSONObject data = user.getJSONObject("data");
    	            data.put("walletCredit", String.valueOf(newWalletCredit));
    	            // apply writes in the background, so a save every second does not block the
    	            // main thread.
    	            PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("USERDATA", jsonUserData.toString()).apply();
    	            
    			} catch (JSONException e) {
                    e.printStackTrace();
                }}

    		} else if (paymentMethod.equals("book")) {

    			// Booked payments hide the credit box entirely.
    			creditboxLayout.setVisibility(View.INVISIBLE);

    		} else if (paymentMethod.equals("creditCard") || paymentMethod.equals("applePayCard") || paymentMethod.equals("androidPayCard") || paymentMethod.equals("satispay") || paymentMethod.equals("payPalAccount")) {

    			TextView it = (TextView) findViewById(R.id.payment_details_title);
    			// The title names the payment type: a string resource for creditCard, and fixed
    			// product names for the other card and account methods.
    			if (paymentMethod.equals("creditCard")) {
    				it.setText(R.string.credit_card);
    			} else if (paymentMethod.equals("applePayCard")) {
    				it.setText("Apple Pay");
    			} else if (paymentMethod.equals("androidPayCard")) {
    				it.setText("Google Pay");
    			} else if (paymentMethod.equals("satispay")) {
    				it.setText("Satispay");
    			} else if (paymentMethod.equals("payPalAccount")) {
    				it.setText("PayPal");
    			}
            	
            	TextView tcu = (TextView) findViewById(R.id.credit_value);
            	TextView tr = (TextView) findViewById(R.id.remaining_value);
            	TextView tcu_label = (TextView) findViewById(R.id.credit);
            	TextView tr_label = (TextView) findViewById(R.id.remaining);
            	// Card-like methods have no credit, so the credit and remaining rows and their
            	// labels are hidden, leaving only the cost.
            	tcu.setVisibility(View.GONE);
            	tcu_label.setVisibility(View.GONE);
            	tr_label.setVisibility(View.GONE);
            	tr.setVisibility(View.GONE);
            	
            	TextView tcost = (TextView) findViewById(R.id.cost_value);
            	  
            	// The cost row is shown only once a price has been formatted; chargePrice stays
            	// empty until paymentDetails arrives.
            	if (!chargePrice.equals("")) {
            		tcost.setText(chargePrice + " " + currencyApp);
            		layoutCredit.setVisibility(View.VISIBLE);
            	}
	        
	        } else {
            	
            	// Any other method, including the empty default before any payment details arrive,
            	// only hides the title.
            	TextView it = (TextView) findViewById(R.id.payment_details_title);
            	it.setVisibility(View.GONE);
        }
    		
    }
}
