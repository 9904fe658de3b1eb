/*
 * Runs the charge-now and reservation flow for one charging station, using a map passed in the
 * launching intent. About 100 ms after onCreate, a popup lists the station's connectors with their
 * status, tariff, parking and pre-authorization details. Picking a connector sets uidConnector,
 * the payment route, the currency and the amount, and decides which pay buttons and info pages the
 * bottom panel shows. Each pay path (wallet, coupon, card through CheckoutActivity with request
 * code 10, or free) fills paymentMethod and paymentDataKey and then runs ReservePlug. ReservePlug
 * calls the "getNewChargeSession" service and acts on the returned status. The static fields are
 * shared by every instance in the process, so values such as activationCode persist between
 * launches.
 */
package com.zalmevik.nextcharge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmevik.nextcharge.app.GlobalFunctions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargeNow extends Activity {
	
	/**
	 * Holds whichever popup is current, either the connector list or the terms web view;
	 * showActivity dismisses it, so it must be set before that runs.
	 */
	private PopupWindow pwindo;
	/**
	 * The connector picked in the popup; it is sent both to the service and to CheckoutActivity.
	 */
	private long uidConnector;
	/**
	 * Static, so these values outlive one activity instance. onCreate resets only paymentMethod.
	 * activationCode keeps the last coupon entered in this process, and paymentCurrency may hold
	 * "€" until a checkout launch converts it back to "EUR".
	 */
	private static String paymentMethod, connectors, idStation, preAuthorizationAmount, preAuthorizationCurrency = "", idSession = "", userID, chargeSet, paymentDataKey, activationCode, token, payment_method_nonce, locationOnRequest, paymentCurrency, emailUser = "";
	private String type = "chargenow", payments;
	private RelativeLayout blur_layout, chekout;
	private LinearLayout step1, step2, buttonCard, buttonCoupon, nextChargeWallet;
	/**
	 * While okDismiss is true, dismissing the connector popup ends the activity. The action button
	 * clears it so the popup can close into the bottom panel. termsIsShow makes the back button
	 * close the terms instead of finishing.
	 */
	private boolean okDismiss, autostart, termsIsShow = false;
	private static JSONObject jsonUserData;
	private TextView terms_and_conditions;
	/**
	 * When nonzero, the popup lists only the connector with this uid and selects it automatically;
	 * PopupSelectConnector resets it to 0 once the list is built.
	 */
	private long uidConnectorAutoStart = 0;
	/**
	 * stato receives the service's "status" in ReservePlug and defaults to "NG". statusPayment
	 * refines a "PAYMENT NG" result.
	 */
	public String uid, stato, statusPayment, address="", city="";
	/**
	 * actionType is "show" or "skip", chosen when a connector is clicked and used by the popup's
	 * action button. typeUser "corporate" hides the coupon, card and invoice buttons.
	 */
	private String actionType = "", typeUser = "";
	private static final int REQUEST_CODE = 1;
    private boolean threeDSrequest = true;
    /**
     * Passed to CheckoutActivity, replaced by a non-null value returned from it, and cleared after
     * a "SET" or "noCredit" result.
     */
    private String activate3dsBraintree = "";

	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
			// A window feature has to be requested before setContentView, so this order is
			// required.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.charge_now);

	        // Initial state: blur hidden, checkout panel and second info page gone. A connector
	        // pick through initPages later decides which of step1, step2 and checkout appears.
	        blur_layout = (RelativeLayout)findViewById(R.id.blur_layout);
			blur_layout.setVisibility(View.INVISIBLE);
			chekout = (RelativeLayout)findViewById(R.id.checkout);
			chekout.setVisibility(View.GONE);
			step1 = (LinearLayout)findViewById(R.id.step1);
			step2 = (LinearLayout)findViewById(R.id.step2);
			step2.setVisibility(View.GONE);

			String userStatus = "", walletFloat = "", currency = "";

			Intent intent = getIntent();
            Integer REQUEST_CODE = 0;
            @SuppressWarnings("unchecked")

            HashMap<String, Object> hashMap = (HashMap<String, Object>) intent.getSerializableExtra("hashmap");
            // The intent must carry a "type" extra. "reservation" maps to chargeSet
            // "reservationToStop" and any other value maps to "chargeNow"; chargeSet then drives
            // the popup styling, the service call and the checkout "service" field.
            type = intent.getStringExtra("type");

			if(type.equals("reservation")) {
                chargeSet = "reservationToStop";
            }
			else {
                chargeSet = "chargeNow";
            }

            // An absent extra reads as 0, which means "list every connector"; a nonzero uid
            // triggers single-connector mode in the popup.
            if(intent.getLongExtra("uidConnectorAutoStart",0) != 0)
                uidConnectorAutoStart=intent.getLongExtra("uidConnectorAutoStart",0);
			else
                uidConnectorAutoStart=0;
            autostart = intent.getBooleanExtra("autostart",false);

			// The first parse of the stored USERDATA JSON fills the static jsonUserData plus
			// typeUser and emailUser. If parsing fails, typeUser stays "" and emailUser keeps
			// whatever an earlier instance stored.
			if((PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("USERDATA", null)) != null) {
				try {
					jsonUserData = new JSONObject(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("USERDATA", null));
					JSONObject jsonUser = jsonUserData.getJSONObject("user").getJSONObject("data");
					typeUser = jsonUser.optString("type","");
					emailUser = jsonUser.getString("email");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Reset because the field is static; without this a previous launch's method could
			// leak into this one.
			paymentMethod = "";

			// Any key missing from the intent map throws a NullPointerException on toString(). It
			// is caught below, and every assignment after the failing key is skipped.
			try {
				connectors = hashMap.get("connectors").toString();
				idStation = hashMap.get("chargeBoxIdentity").toString();
				userID = hashMap.get("userId").toString();
				hashMap.get("address").toString();
				hashMap.get("city").toString();
				String latitude = hashMap.get("latitude").toString();
				String longitude = hashMap.get("longitude").toString();

				// Reads the status, wallet credit and currency in that order. If "services.wallet"
				// is missing, the JSONException comes after those three values are already set, so
				// they still apply.
				if((PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("USERDATA", null)) != null) {
					try {
						JSONObject jsonUserData = new JSONObject(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("USERDATA", null));
						JSONObject jsonUser = jsonUserData.getJSONObject("user");
						userStatus = jsonUser.getString("status");
						JSONObject jsonWallet = jsonUser.getJSONObject("data");
						walletFloat = jsonWallet.getString("walletCredit").trim();
						currency = jsonWallet.getString("walletCurrency");
						Integer userService = jsonUserData.getJSONObject("services").getInt("wallet");

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			catch(Exception e) {
				e.printStackTrace();
			}

			terms_and_conditions = (TextView)findViewById(R.id.terms_and_conditions);
			TextView paymentTXT = (TextView)findViewById(R.id.payment);
			buttonCard = (LinearLayout)findViewById(R.id.buttonCard);
			buttonCard.setVisibility(View.GONE);
			nextChargeWallet = (LinearLayout)findViewById(R.id.nextChargeWallet);
			TextView nextText = findViewById(R.id.textNext);
			TextView chargeText = findViewById(R.id.textCharge);
			TextView walletText = findViewById(R.id.textWallet);

			// An empty string means no user data was read, and it counts as zero credit.
			float wallet;
			if(walletFloat.equals(""))
				wallet = 0.0f;
			else
				wallet = Float.parseFloat(walletFloat);

			// Builds a currency formatter for the default locale with its symbol blanked, then
			// strips all whitespace. For example, a locale that renders 12.5 as "12,50 €" yields
			// "12,50 " and then "12,50"; the currency is appended separately.
			NumberFormat formatter = NumberFormat.getCurrencyInstance();
			DecimalFormat decimalFormatter = (DecimalFormat)formatter;
			DecimalFormatSymbols symbolsWallet = decimalFormatter.getDecimalFormatSymbols();
			symbolsWallet.setCurrencySymbol("");
			decimalFormatter.setDecimalFormatSymbols(symbolsWallet);
			String credit = formatter.format(wallet).replaceAll("\\s+","");

			// Only EUR is turned into a symbol for display; other currency codes are shown as the
			// code itself.
			if(currency.equals("EUR"))
				currency = "€";

			TextView walletTextSpan = findViewById(R.id.buttonWalletText);
			walletTextSpan.setText(credit+' '+currency);

			// Logged-out or unverified users get the disabled look. Otherwise a zero or negative
			// balance turns the button orange, and a positive balance keeps the layout's own
			// background.
			if(userStatus.equals("LOGOUT") || userStatus.equals("UNVERIFIED")){
				nextChargeWallet.setBackgroundResource(R.drawable.button_green_disabled);
			}
			else {
				if (wallet <= 0)
					nextChargeWallet.setBackgroundResource(R.drawable.button_orange);
			}

			Button buttonExit = (Button)findViewById(R.id.buttonExit);
			buttonCoupon = (LinearLayout)findViewById(R.id.buttonCoupon);
			buttonCoupon.setVisibility(View.GONE);

			// Falls back to the literal "generate" when no UID has been stored.
			if(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("UID", null)!= null)
				uid = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("UID", null);
			else
				uid = "generate";

			terms_and_conditions.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					PopupTerms();
				}
			});

			buttonExit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});

			// Final copies, so the click listener can read the values computed above.
			final String finalStatus = userStatus;
			final Float finalWallet = wallet;
			// Routing for the wallet button. Logged-out or unverified users go to signup. A
			// positive balance pays by wallet, and no key is sent for that method. A zero balance
			// with status "LOGGED" opens MyAccount, and any other status with a zero balance does
			// nothing.
			nextChargeWallet.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(finalStatus.equals("LOGOUT") || finalStatus.equals("UNVERIFIED")){
						blur_layout.setVisibility(View.INVISIBLE);
						Intent intent = new Intent(ChargeNow.this, Registration.class);
						intent.putExtra("mode","signup");
						startActivity(intent);
					}
					else {
						if (finalWallet > 0) {
							paymentMethod = "wallet";
							paymentDataKey = activationCode;
							new ReservePlug().execute();
						} else if (finalStatus.equals("LOGGED")){
							Intent intent = new Intent(ChargeNow.this, MyAccount.class);
							startActivity(intent);
						}
					}
				}
			});

			// Corporate users never see the invoice button, so it gets no listener for them.
			Button buttonInvoice = (Button) findViewById(R.id.buttonInvoice);
			if (typeUser.equals("corporate"))
				buttonInvoice.setVisibility(View.GONE);
			else
				buttonInvoice.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ChargeNow.this, Invoice.class);
						startActivity(intent);
					}
				});

			// Coupon dialog, pre-filled with the last code saved under "COUPON". setText("")
			// followed by append puts the cursor after the restored text.
			buttonCoupon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(ChargeNow.this);
					alert.setTitle(getString(R.string.couponcode));

					final EditText input = new EditText(ChargeNow.this);
					input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					input.setSingleLine();
					input.setHint(R.string.hint_code);

					if(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("COUPON", null) != null) {
						input.setText("");
						input.append(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("COUPON", null));
					}

					input.setGravity(Gravity.CENTER_HORIZONTAL);
					alert.setView(input);

					// Forces the soft keyboard open for the new input field; both dialog buttons
					// hide it again.
					InputMethodManager imgr = (InputMethodManager) ChargeNow.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imgr.toggleSoftInputFromWindow(input.getApplicationWindowToken(),
							InputMethodManager.SHOW_FORCED, 0);

					alert.setPositiveButton(getString(R.string.coupon_start_charge), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							InputMethodManager imgr = (InputMethodManager) ChargeNow.this.getSystemService(Context.INPUT_METHOD_SERVICE);
							imgr.hideSoftInputFromWindow(input.getWindowToken(), 0);

							if(CheckNetwork.isInternetAvailable(ChargeNow.this)) {
								// Normalizes the code by upper-casing it and removing spaces, so "
								// ab 12 " becomes "AB12". The plain form is saved for the next
								// dialog, and the URL-encoded form becomes the activation key. An
								// empty result sends no request.
								activationCode = input.getText().toString().toUpperCase();
								activationCode = activationCode.replace(" ", "");
								PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("COUPON", activationCode).commit();
								try {
									activationCode = URLEncoder.encode(activationCode, "utf-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								if (activationCode != null && !activationCode.equals("")) {
									paymentMethod = "coupon";
									paymentDataKey = activationCode;
									new ReservePlug().execute();
								}
							}
							else
								Toast.makeText(ChargeNow.this,R.string.NoInternet, Toast.LENGTH_LONG).show();

						}
					});

					alert.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							InputMethodManager imgr = (InputMethodManager) ChargeNow.this.getSystemService(Context.INPUT_METHOD_SERVICE);
							imgr.hideSoftInputFromWindow(input.getWindowToken(), 0);

							dialog.cancel();
						}
					});

					alert.show();
				}
			});

			// The card button is visible only after a connector pick, which sets
			// preAuthorizationAmount and paymentCurrency. The result returns through
			// onActivityResult with request code 10, the same code the 3DS retry uses.
			buttonCard.setOnClickListener(view -> {
				if(CheckNetwork.isInternetAvailable(this)) {
					Intent checkoutIntent = new Intent (ChargeNow.this, CheckoutActivity.class);
					Bundle bundle = new Bundle();
					if(chargeSet.equals("chargeNow"))
						bundle.putString("service","charge");
					else
						bundle.putString("service",chargeSet);
					bundle.putLong("uidConnector", uidConnector);
					bundle.putString("amount", preAuthorizationAmount);
					// The display symbol is turned back into the code, because the checkout screen
					// expects a currency code.
					if(paymentCurrency.equals("€"))
						paymentCurrency = "EUR";
					bundle.putString("paymentCurrency", paymentCurrency);
					bundle.putString("emailUser", emailUser);
					bundle.putString("activate3dsBraintree", activate3dsBraintree);

					checkoutIntent.putExtras(bundle);

					startActivityForResult(checkoutIntent, 10); }
				else
					Toast.makeText(ChargeNow.this,R.string.NoInternet, Toast.LENGTH_LONG).show();
			});

			// The bottom panel stays hidden until showActivity reveals it after a connector pick.
			RelativeLayout chargeNow = (RelativeLayout) findViewById(R.id.charge_now);
			chargeNow.setVisibility(View.GONE);
			nextChargeWallet.setVisibility(View.VISIBLE);

			// The popup is posted instead of shown directly, so it is anchored after onCreate has
			// returned and the activity window exists.
			final Handler handler = new Handler();
			handler.postDelayed(showConnectorPopup, 100);
	   }

	@Override
	public void onResume() {
		super.onResume();

		// Foreground dispatch with null filters sends every scanned tag to this activity, through
		// onNewIntent, while it is in front. onPause must switch it off again.
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (nfcAdapter != null) {
			Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(this);
		}
	}

	@Override
	public void onNewIntent(Intent i) {
		// tags reaching this activity through foreground dispatch are consumed without action
		NfcAdapter.ACTION_TAG_DISCOVERED.equals(i.getAction());
	}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
				// Only a successful checkout (request 10, RESULT_OK and myResult "OK") continues.
				// The gateway name becomes paymentMethod and the token becomes the key; any other
				// outcome leaves the screen as it is.
				if (requestCode == 10) {
					if(resultCode == RESULT_OK) {
						String result = data.getStringExtra("myResult");
						if(result.equals("OK")) {
							paymentMethod = data.getStringExtra("paymentGateway");
							paymentDataKey = data.getStringExtra("token");
							if (data.getStringExtra("activate3dsBraintree") != null)
								activate3dsBraintree = data.getStringExtra("activate3dsBraintree");
							new ReservePlug().execute();
						}
					}
				}
		}

		@Override
		public void onBackPressed() {
			// While the terms popup is open, back closes it and restores the bottom panel;
			// otherwise back ends the activity.
			if(termsIsShow) {
				termsIsShow = false;
				showActivity();
			}
			else
				finish();
		}

		   @SuppressWarnings("deprecation")
		private void PopupSelectConnector() {
		        try {
		            LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		            View layout = inflater.inflate(R.layout.popup_connector, (ViewGroup) findViewById(R.id.popup_element_review));
		            // Until the action button is pressed, any dismissal of this popup finishes the
		            // activity.
		            okDismiss = true;

			        final ListView connectorList = (ListView) layout.findViewById(R.id.list);
					connectorList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

					RelativeLayout buttonAction = (RelativeLayout) layout.findViewById(R.id.LayoutButtonAction);
					// Stays disabled until the user clicks a connector whose "click" flag is true.
					buttonAction.setEnabled(false);
					TextView buttonActionText = (TextView) layout.findViewById(R.id.textButtonAction);

					if(chargeSet.equals("chargeNow")) {
						buttonAction.setBackgroundResource(R.drawable.button_green);
						buttonActionText.setText(R.string.start_charge);
					}
					else if(chargeSet.equals("reservationToStop")) {
						buttonAction.setBackgroundResource(R.drawable.button_blue);
						buttonActionText.setText(R.string.book);
					}

					ArrayList<HashMap<String,Object>> connectorsList = new ArrayList<>();

					// heightPopup accumulates the popup height needed by the listed connectors
					int i, contFree=0, contPrice=0, j=0, heightPopup=0;
					double previousParkingPrice=0;

			        JSONObject jsonobject;
			        JSONArray jsonArray = new JSONArray(connectors);
					String StatusConnectors = String.valueOf(jsonArray);

					Log.i("StatusConnectors", StatusConnectors);

			        for(i = 0; i < jsonArray.length(); i++) {

			        	jsonobject = jsonArray.getJSONObject(i);

						HashMap<String,Object> connector = new HashMap<>();

						// With an autostart uid, only the matching connector is listed; with uid
						// 0, all of them are.
						if((jsonobject.optLong("uidConnector") != 0 && jsonobject.optLong("uidConnector") == uidConnectorAutoStart) || uidConnectorAutoStart == 0) {

							if(uidConnectorAutoStart != 0)
								j = 1;
							else
								j = jsonArray.length();

							String connectorStatus = jsonobject.getString("status");

							connector.put("uidConnector", jsonobject.optLong("uidConnector",0));
							connector.put("powerMax", jsonobject.optDouble("powerMax", 0));
							connector.put("current", jsonobject.optString("current",""));
							String standard = jsonobject.optString("standard","");
							// The plug label comes from a string resource named after the
							// standard. A name with no resource gives id 0 and an empty label.
							int stringId = getResources().getIdentifier(standard, "string", "com.zalmevik.nextcharge");
							if(stringId != 0)
								connector.put("plug", getString(stringId));
							else
								connector.put("plug", "");
							connector.put("idConnector", jsonobject.optString("idConnector",""));
							connector.put("connectorName", jsonobject.optString("physicalReference",""));
							// Maps the server status to a label, a colour and clickability.
							// "planning" and any unrecognized status cannot be selected, while
							// "unknown" can be selected but has no label.
							if(connectorStatus.equals("available")) {
								connector.put("status", getString(R.string.available));
								connector.put("color", "#0EB553");
								connector.put("click", true);
							} else if (connectorStatus.equals("occupied")) {
								connector.put("status", getString(R.string.occupied));
								connector.put("color", "#FF7F00");
								connector.put("click", true);
							} else if (connectorStatus.equals("maintenance")) {
								connector.put("status", getString(R.string.maintenance));
								connector.put("color", "#663300");
								connector.put("click", true);
							} else if (connectorStatus.equals("planning")) {
								connector.put("status", getString(R.string.planning));
								connector.put("color", "#970097");
								connector.put("click", false);
							} else if (connectorStatus.equals("unknown")) {
								connector.put("status", "");
								connector.put("color", "#007FFF");
								connector.put("click", true);
							} else if (connectorStatus.equals("unavailable")) {
								connector.put("status", getString(R.string.unavailable));
								connector.put("color", "#FF0000");
								connector.put("click", true);
							} else if (connectorStatus.equals("reserved")) {
								connector.put("status", getString(R.string.reserved));
								connector.put("color", "#001D8E");
								connector.put("click", true);
							} else {
								connector.put("status", "");
								connector.put("color", "#007FFF");
								connector.put("click", false);
							}
							Resources res = getResources();

							// Drawable names follow "plug_" plus the standard. The three-phase
							// plug gets an "_au" variant in Australian or Pacific time zones, and
							// the Tesla HPWC uses the Type 2 image in European zones. An unmatched
							// name stores id 0.
							String standardImage = "plug_"+standard;

							if(standardImage.equals("plug_type_ind_threephase") && (TimeZone.getDefault().getID().contains("Australia") || TimeZone.getDefault().getID().contains("Pacific"))) {
								standardImage = standardImage + "_au";
							}
							if(standardImage.equals("plug_type_tesla_hpwc_s") && TimeZone.getDefault().getID().contains("Europe")) {
								standardImage = "plug_type_2";
							}

							int imageId = res.getIdentifier(standardImage, "drawable", "com.zalmevik.nextcharge");

							connector.put("plug_image", imageId);
							connector.put("type_charge","chargeNow");
							connector.put("paymentMethodChargeNow", jsonobject.optString("paymentMethodChargeNow"));
							connector.put("paymentMethodReservation", jsonobject.optString("paymentMethodReservation"));

							String currencyTariff="";
							// Defaults for connectors without a tariff; with all prices at 0, such
							// a connector is shown as free below.
							connector.put("currency", currencyTariff);
							connector.put("chargePreAuth", 0.);
							connector.put("chargePriceParking", 0.);
							connector.put("trigger", "");
							double preAuth = 0.0, chargePriceSession=0, chargePriceTime=0, chargePriceEnergy=0, chargePriceParking=0;
							if(jsonobject.has("tariff")) {
								JSONObject tariffItem = jsonobject.optJSONObject("tariff");
								currencyTariff = tariffItem.optString("currency", "");
								connector.put("currency", currencyTariff);
								String chargeFeature;
								// The tariff holds separate sections for charging and for
								// reservations; the section read here follows the launch type.
								if (type.equals("reservation"))
									chargeFeature = "reservationToStop";
								else
									chargeFeature = "charge";

								if (tariffItem.has(chargeFeature)) {
									JSONObject chargeFeatureJson = tariffItem.optJSONObject(chargeFeature);
									Log.i("feature", String.valueOf(chargeFeatureJson));
									preAuth = chargeFeatureJson.optDouble("preAuth", 0);
									connector.put("chargePreAuth", preAuth);

									if (chargeFeatureJson.has("prices")) {
										JSONObject chargePriceJson = chargeFeatureJson.optJSONObject("prices");
										chargePriceSession = chargePriceJson.optDouble("session", 0);
										chargePriceTime = chargePriceJson.optDouble("time", 0);
										chargePriceEnergy = chargePriceJson.optDouble("energy", 0);
										chargePriceParking = chargePriceJson.optDouble("parking", 0);
										connector.put("chargePriceParking", chargePriceParking);
									}

									// Counts changes from one nonzero parking price to the next
									// and skips zeros. For parking prices 0.1, 0.1 and 0.2 the
									// count rises from 0 to 1 and then to 2, so a single change
									// means all priced connectors share one price.
									if (chargePriceParking != 0) {
										if (previousParkingPrice != chargePriceParking)
											contPrice++;

										previousParkingPrice = chargePriceParking;
									}

									if (chargeFeatureJson.has("restrictions")) {
										JSONObject restrictionsJson = chargeFeatureJson.optJSONObject("restrictions");

										if (restrictionsJson.has("parking")) {
											JSONObject parkingJson = restrictionsJson.optJSONObject("parking");
											String triggerString = parkingJson.optString("trigger", "");
											connector.put("trigger", triggerString);
											if (triggerString.equals("onAfterTime"))
												connector.put("afterTime", parkingJson.optInt("afterTime", 0));
										}
									}

									// Counted only when the tariff has this section; connectors
									// without a tariff don't add to contFree.
									if (chargePriceParking == 0)
										contFree++;
								}
							}

							// Free when all four prices are zero, which includes connectors
							// without a tariff. Such a row is marked "payment_free" and needs 144
							// dp.
							if(chargePriceSession == 0.0 && chargePriceTime == 0.0 && chargePriceEnergy == 0.0 && chargePriceParking == 0.0) {
								connector.put("feeSession", "payment_free");
								connector.put("feeEnergy", "");
								connector.put("feeTime", "");
								heightPopup += dpToPx(144);
							}
							else {
								// A priced row needs 100 dp, plus 20 dp for each nonzero fee, plus
								// 18 dp for each fee after the first. With session and energy
								// fees, t is 2, giving 100 + 40 + 18 = 158 dp. With only a parking
								// price, t is 0, giving 100 − 18 = 82 dp.
								int t = 0;
								NumberFormat formatter = NumberFormat.getCurrencyInstance();
								DecimalFormat decimalFormatter = (DecimalFormat)formatter;
								DecimalFormatSymbols symbols = decimalFormatter.getDecimalFormatSymbols();
								symbols.setCurrencySymbol("");
								decimalFormatter.setDecimalFormatSymbols(symbols);

								heightPopup += dpToPx(100);
								String feeSession="";
								if(chargePriceSession > 0) {
									feeSession = formatter.format(chargePriceSession);
									heightPopup += dpToPx(20);
									t++;
								}
								// Strips the space the blanked currency symbol leaves behind, as
								// in the wallet text above.
								feeSession = feeSession.replaceAll("\\s+","");

								String feeEnergy="";
								if(chargePriceEnergy > 0) {
									feeEnergy = formatter.format(chargePriceEnergy);
									heightPopup += dpToPx(20);
									t++;
								}
								feeEnergy = feeEnergy.replaceAll("\\s+","");

								String feeTime="";
								if(chargePriceTime > 0) {
									feeTime = formatter.format(chargePriceTime);
									heightPopup += dpToPx(20);
									t++;
								}

								heightPopup += dpToPx((t-1)*18);
								feeTime = feeTime.replaceAll("\\s+","");

								connector.put("feeSession", feeSession);
								connector.put("feeEnergy", feeEnergy);
								connector.put("feeTime", feeTime);

								// The symbol is stored in the row, and later copied into
								// paymentCurrency when the row is picked.
								if(currencyTariff.equals("EUR"))
									currencyTariff = "€";

								connector.put("currency", currencyTariff);
							}
							connectorsList.add(connector);
							Log.i("payment", String.valueOf(connector));
						}
				    }

					// The autostart filter applies to this build of the list only.
					uidConnectorAutoStart = 0;

					View popupConnector = layout;

					// Adds 60 dp on top of the rows for the popup's own chrome.
					heightPopup += dpToPx(60);

				    connectorList.setAdapter(new AdapterConnectorPayment(this, connectorsList));
				    connectorList.setOnItemClickListener(new OnItemClickListener() {
		    	    	@Override
						@SuppressWarnings("deprecation")
		    	        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

							// Each pick refreshes the parking notice inside the popup, showing the
							// trigger text and per-minute cost for that connector or hiding the
							// notice.
							if(!connectorsList.get(position).get("trigger").equals("")) {

								LinearLayout parkingLayout = (LinearLayout) popupConnector.findViewById(R.id.LayoutAdditionalCosts);
								parkingLayout.setVisibility(View.VISIBLE);

								TextView parkingTitle = (TextView) popupConnector.findViewById(R.id.SubTitleAdditionalCosts);
								TextView parkingValue = (TextView) popupConnector.findViewById(R.id.ValueAdditionalCosts);

								if (connectorsList.get(position).get("trigger").equals("onNoEnergyDelivery")) {

									parkingTitle.setText(R.string.warning_parking_body);
								} else if (connectorsList.get(position).get("trigger").equals("onAfterTime")) {

									// "afterTime" is stored only when the trigger is
									// "onAfterTime", so the cast applies to that branch alone.
									int afterTime = (int) connectorsList.get(position).get("afterTime");
									parkingTitle.setText(getResources().getString(R.string.warning_parking_afterTime_body, GlobalFunctions.secondsToTime(getBaseContext(), afterTime)));
								}
								parkingTitle.setVisibility(View.VISIBLE);

								NumberFormat formatter = NumberFormat.getCurrencyInstance();
								DecimalFormat decimalFormatter = (DecimalFormat) formatter;
								DecimalFormatSymbols symbols = decimalFormatter.getDecimalFormatSymbols();
								symbols.setCurrencySymbol("");
								decimalFormatter.setDecimalFormatSymbols(symbols);
								parkingValue.setText(getResources().getString(R.string.cost_per_minute, formatter.format((double) connectorsList.get(position).get("chargePriceParking")).trim(), connectorsList.get(position).get("currency")));
								parkingValue.setVisibility(View.VISIBLE);
							} else {
								LinearLayout parkingLayout = (LinearLayout) popupConnector.findViewById(R.id.LayoutAdditionalCosts);
								parkingLayout.setVisibility(View.GONE);
							}

							// These three values make up the selection that the pay buttons and
							// ReservePlug later read.
							uidConnector = (long) connectorsList.get(position).get("uidConnector");

							if(type.equals("reservation"))
								payments = (String) connectorsList.get(position).get("paymentMethodReservation");
							else
							    payments = (String) connectorsList.get(position).get("paymentMethodChargeNow");

							paymentCurrency = (String) connectorsList.get(position).get("currency");

							// The connector's payment route decides which buttons appear, and
							// corporate users never get coupon or card buttons. "skip" needs no
							// user payment and sends a fixed activation key with method "free".
							// A new pick first clears the route and buttons of the previous one.
							paymentMethod = "";
							buttonCoupon.setVisibility(View.GONE);
							buttonCard.setVisibility(View.GONE);
							if(payments.equals("skip")) {
								paymentDataKey = "FREE_CHARGE_KEY_PLACEHOLDER";
								paymentMethod = "free";
							} else if(payments.equals("coupon") && !typeUser.equals("corporate")) {
								LinearLayout.LayoutParams relParams = (LinearLayout.LayoutParams) buttonCoupon.getLayoutParams();
								relParams.setMargins(0, 0, 0, 0);
								buttonCoupon.setLayoutParams(relParams);
								buttonCoupon.setBackgroundResource(R.drawable.button_azure);
								buttonCoupon.setVisibility(View.VISIBLE);
							}
							else if(payments.equals("servicePay") && !typeUser.equals("corporate")) {
								buttonCard.setVisibility(View.VISIBLE);
								buttonCard.setBackgroundResource(R.drawable.button_azure);
							}
							else if(payments.equals("couponAndServicePay") && !typeUser.equals("corporate")) {
								buttonCoupon.setVisibility(View.VISIBLE);
								buttonCoupon.setBackgroundResource(R.drawable.button_azure_left);
								buttonCard.setVisibility(View.VISIBLE);
								buttonCard.setBackgroundResource(R.drawable.button_azure_right);
							}
							else if(payments.equals("wallet")) {
								// Only makes sure the wallet button is showing; the coupon and
								// card buttons stay hidden.
								nextChargeWallet.setVisibility(View.VISIBLE);
							} else if(payments.equals("walletAndCoupon")){
								if(typeUser.equals("corporate")) {
									buttonCoupon.setVisibility(View.GONE);
								}
								else {
									buttonCoupon.setVisibility(View.VISIBLE);
									buttonCoupon.setBackgroundResource(R.drawable.button_azure);
									LinearLayout.LayoutParams relParams = (LinearLayout.LayoutParams) buttonCoupon.getLayoutParams();
									relParams.setMargins(0, 0, 0, 0);
									buttonCoupon.setLayoutParams(relParams);
								}
								nextChargeWallet.setVisibility(View.VISIBLE);
							}
							else {
								// Any unrecognized route offers coupon, card and wallet, with
								// coupon and card dropped for corporate users.
								if(!typeUser.equals("corporate")){
									buttonCoupon.setVisibility(View.VISIBLE);
									buttonCoupon.setBackgroundResource(R.drawable.button_azure_left);
									buttonCard.setVisibility(View.VISIBLE);
									buttonCard.setBackgroundResource(R.drawable.button_azure_right);
								}
								nextChargeWallet.setVisibility(View.VISIBLE);
							}
							// A non-clickable connector disables the action button even when a
							// route was chosen.
							if((boolean) connectorsList.get(position).get("click")) {

								buttonAction.setEnabled(true);

								// Chooses the info pages. Parking plus pre-authorization shows
								// step1, then step2, then checkout (initPages(2)). Parking alone
								// shows step1, then checkout (initPages(3)). Pre-authorization
								// alone shows step2, then checkout (initPages(1)). With neither,
								// checkout opens at once (initPages(4)).
								if(!paymentMethod.equals("free") && !payments.equals("skip")) {
									actionType = "show";
									// Always uses a dot and two decimals whatever the device
									// locale, so a pre-authorization of 25 becomes "25.00" for the
									// checkout screen.
									preAuthorizationAmount = String.format(Locale.US, "%.2f", connectorsList.get(position).get("chargePreAuth"));
									NumberFormat formatter = NumberFormat.getCurrencyInstance();
									DecimalFormat decimalFormatter = (DecimalFormat) formatter;
									DecimalFormatSymbols symbols = decimalFormatter.getDecimalFormatSymbols();
									symbols.setCurrencySymbol("");
									decimalFormatter.setDecimalFormatSymbols(symbols);
									if ((double) connectorsList.get(position).get("chargePriceParking") > 0) {
										TextView bodyText = (TextView) findViewById(R.id.bodyStep1);
										if (connectorsList.get(position).get("trigger").equals("onAfterTime")) {
											int afterTime = (int) connectorsList.get(position).get("afterTime");
											bodyText.setText(getResources().getString(R.string.warning_parking_afterTime_body, GlobalFunctions.secondsToTime(getBaseContext(), afterTime)));
										} else
											bodyText.setText(getResources().getString(R.string.warning_parking_body));
										step1.setVisibility(View.VISIBLE);
										TextView parkingPriceText = (TextView) findViewById(R.id.costStep1);
										parkingPriceText.setText(getResources().getString(R.string.cost_per_minute, formatter.format((double) connectorsList.get(position).get("chargePriceParking")).trim(), paymentCurrency));
										if ((double) connectorsList.get(position).get("chargePreAuth") > 0) {
											initPages(2);
											TextView preAuthText = (TextView) findViewById(R.id.costStep2);
											preAuthText.setText(getResources().getString(R.string.cost_preauth, formatter.format((double) connectorsList.get(position).get("chargePreAuth")).trim(), paymentCurrency));
										} else
											initPages(3);
									} else if ((double) connectorsList.get(position).get("chargePreAuth") > 0) {
										step1.setVisibility(View.GONE);
										step2.setVisibility(View.VISIBLE);
										TextView preAuthText = (TextView) findViewById(R.id.costStep2);
										preAuthText.setText(getResources().getString(R.string.cost_preauth, formatter.format((double) connectorsList.get(position).get("chargePreAuth")).trim(), paymentCurrency));

										initPages(1);
									} else {
										initPages(4);
									}
								}
								else {
									// The skip route sets paymentMethod "free", so the action
									// button goes straight to ReservePlug without showing the
									// panel.
									actionType = "skip";
									paymentMethod = "free";
								}

							}
							else {

								buttonAction.setEnabled(false);
							}
		    	        }
		    	    });

		            // okDismiss is cleared first so that dismissing the popup doesn't finish the
		            // activity. Autostart always pays by wallet, while "skip" closes the popup and
		            // starts the request. "show" swaps the popup for the bottom panel.
		            buttonAction.setOnClickListener(new View.OnClickListener() {
		    	        public void onClick(View v) {

		    	        	okDismiss = false;

							if(autostart) {
								paymentMethod = "wallet";
								paymentDataKey = activationCode;
								new ReservePlug().execute();
							}
							else if(actionType.equals("skip")) {
						    	pwindo.dismiss();
								new ReservePlug().execute();
							}
							else if(actionType.equals("show")) {

								showActivity();

							}
		    	        }
		    	    });
					// With one listed connector, the first row is clicked in code so its route and
					// pages are set, then the list is locked. In autostart mode the popup gets the
					// "Park & Charge" title.
					if(j == 1) {

						TextView title = (TextView) popupConnector.findViewById(R.id.titleConnector);

						if(autostart) {
							title.setText("Park & Charge");
							title.setVisibility(View.VISIBLE);
						}
						else
							title.setVisibility(View.GONE);

						connectorList.performItemClick(connectorList.getChildAt(0), 0, connectorList.getAdapter().getItemId(0));

						connectorList.setEnabled(false);
					}

					// At least one connector has a parking price. If only one connector is listed,
					// or a single parking price applies with no free tariffed connector, the first
					// row's trigger and cost are shown. Otherwise a prompt to pick a connector
					// takes their place. Each variant adds its own height.
					if(contPrice > 0) {

						LinearLayout parkingLayout = (LinearLayout) popupConnector.findViewById(R.id.LayoutAdditionalCosts);
						parkingLayout.setVisibility(View.VISIBLE);

						TextView parkingTitle = (TextView) popupConnector.findViewById(R.id.SubTitleAdditionalCosts);
						TextView parkingValue = (TextView) popupConnector.findViewById(R.id.ValueAdditionalCosts);

						if(j == 1 || (contPrice == 1 && contFree == 0)) {
							if(j == 1)
								heightPopup += dpToPx(125);
							else
								heightPopup += dpToPx(105);

							if (connectorsList.get(0).get("trigger").equals("onNoEnergyDelivery")) {

								parkingTitle.setText(R.string.warning_parking_body);
							} else if (connectorsList.get(0).get("trigger").equals("onAfterTime")) {

								int afterTime = (int) connectorsList.get(0).get("afterTime");
								parkingTitle.setText(getResources().getString(R.string.warning_parking_afterTime_body, GlobalFunctions.secondsToTime(getBaseContext(), afterTime)));
							}
							parkingTitle.setVisibility(View.VISIBLE);

							NumberFormat formatter = NumberFormat.getCurrencyInstance();
							DecimalFormat decimalFormatter = (DecimalFormat) formatter;
							DecimalFormatSymbols symbols = decimalFormatter.getDecimalFormatSymbols();
							symbols.setCurrencySymbol("");
							decimalFormatter.setDecimalFormatSymbols(symbols);
							parkingValue.setText(getResources().getString(R.string.cost_per_minute, formatter.format((double) connectorsList.get(0).get("chargePriceParking")).trim(), connectorsList.get(0).get("currency")));
							parkingValue.setVisibility(View.VISIBLE);
						}
						else {
							heightPopup += dpToPx(50);
							parkingTitle.setText(R.string.select_connector);
							parkingTitle.setVisibility(View.VISIBLE);

							parkingValue.setVisibility(View.GONE);

						}
						Log.i("numberCon:park:", j + " " + contPrice + " " + contFree);
					}
					else if(j == 1) {
						heightPopup += dpToPx(20);
					}

					ImageButton imgCloseButton = (ImageButton)layout.findViewById(R.id.btn_close_popup);
					imgCloseButton.setOnClickListener(cancel_button_click_listener);

					// The activity window is stretched to the full screen behind the popup. The
					// popup is capped at the screen height minus 200 dp, and at 300 dp wide unless
					// the screen is narrower.
					DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);

					WindowManager.LayoutParams wmlp = getWindow().getAttributes();
					wmlp.gravity = Gravity.CENTER;
					wmlp.height = metrics.heightPixels;
					wmlp.width = metrics.widthPixels;

					int height = heightPopup;
					int width = dpToPx(300);

					if(height > metrics.heightPixels - dpToPx(200))
						height = metrics.heightPixels - dpToPx(200);
					if(width > metrics.widthPixels)
						width = metrics.widthPixels;

					getWindow().setAttributes(wmlp);

		   			// The constructor makes the popup focusable, and the next lines turn off
		   			// outside touches and focus.
		   			pwindo = new PopupWindow(layout, width, height, true);
					pwindo.setAnimationStyle(R.style.bt_activity_slide_animation);
		   			pwindo.setOutsideTouchable(false);
					pwindo.setFocusable(false);

					// The blur always clears. The activity ends only while okDismiss is still
					// true, which means the user closed the popup without choosing an action.
					pwindo.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss() {

							blur_layout.setVisibility(View.GONE);

							if (okDismiss)
								finish();
						}
					});
		   			pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
		        } catch (Exception e) {
					e.printStackTrace();
		        }
			}

		/**
		 * Closes the connector popup and ends the activity in every case; the dismiss listener may
		 * also call finish, depending on okDismiss.
		 */
		private OnClickListener cancel_button_click_listener = new OnClickListener() {

			public void onClick(View v) {
				blur_layout.setVisibility(View.GONE);
				pwindo.dismiss();
				finish();
			}
		};

			/**
			 * Converts dp to pixels for the current density, truncating: 144 dp at density 2.0
			 * gives 288 px, and 18 dp at density 1.5 gives 27 px.
			 */
			public int dpToPx(int dp) {
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
		}

	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings({ "deprecation", "unused" })
	private void PopupTerms() {
		try {
			String urlTerms;
			// A stored endpoint takes precedence over the built-in address. "lang=" is appended
			// directly, so the stored value must end where a query parameter can begin.
			if((PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("ENDPOINTTERMS", null)) != null)
				urlTerms = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("ENDPOINTTERMS", null);
			else
				urlTerms = "https://provider.example/?";
			blur_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
						termsIsShow = false;
						showActivity();
				}
			});
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
			View layoutTerms = inflater.inflate(R.layout.popup_webview, (ViewGroup) findViewById(R.id.popup_element_terms));
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// Full width less 20 dp, and the screen height divided by 1.1; a 2200 px tall screen
			// gives 2000 px.
			int width = metrics.widthPixels - dpToPx(20);
			int height = (int)(metrics.heightPixels / 1.1);
			WindowManager.LayoutParams wmlp = getWindow().getAttributes();

			wmlp.gravity = Gravity.CENTER;
			wmlp.height = height;
			wmlp.width = width;
			getWindow().setAttributes(wmlp);
			RelativeLayout chargeNow = (RelativeLayout) findViewById(R.id.charge_now);
			chargeNow.setVisibility(View.GONE);

			// Replaces the connector popup reference. This popup has no dismiss listener, so
			// closing it never finishes the activity.
			pwindo = new PopupWindow(layoutTerms, width, height, true);

			pwindo.setTouchable(true);
			pwindo.setOutsideTouchable(false);
			pwindo.showAtLocation(layoutTerms, Gravity.CENTER, 0, 0);

			termsIsShow = true;

			WebView mywebView = (WebView) layoutTerms.findViewById(R.id.webView);
			mywebView.clearCache(true);
			mywebView.getSettings().setJavaScriptEnabled(true);
			mywebView.loadUrl(urlTerms+"lang="+getString(R.string.language));

			final ProgressBar spinner = layoutTerms.findViewById(R.id.spinner);
			spinner.setVisibility(View.VISIBLE);

			mywebView.setWebViewClient(new WebViewClient() {
				// Links into the terms path load inside the web view; any other link opens in an
				// external viewer, and the web view doesn't follow it.
				public boolean shouldOverrideUrlLoading(WebView view, String url ) {

					if(url.contains("mapapp.example/apps/map/apis/terms")) {
						return false;
					}

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					return true;
				}

				public void onPageFinished(WebView view, String url) {
					spinner.setVisibility(View.GONE);
				}
			});

			ImageButton imgCloseButton = (ImageButton)layoutTerms.findViewById(R.id.btn_close_popup);
			imgCloseButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					termsIsShow = false;
					showActivity();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * step selects the page sequence set up by the connector click: 4 opens checkout now, 3 goes
	 * from step1 to checkout, 2 goes from step1 to step2, and 1 goes from step2 to checkout. Each
	 * call replaces the Next listener.
	 */
	private void initPages(int step) {

		Button buttonNext = (Button) findViewById(R.id.buttonNext);

		if(step == 4) {

			step1.setVisibility(View.GONE);
			step2.setVisibility(View.GONE);
			chekout.setVisibility(View.VISIBLE);
			buttonNext.setVisibility(View.GONE);
		}

		buttonNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if(step == 3) {
					step1.setVisibility(View.GONE);
					step2.setVisibility(View.GONE);
					chekout.setVisibility(View.VISIBLE);
					buttonNext.setVisibility(View.GONE);
				}
				else if(step == 2) {
					step1.setVisibility(View.GONE);
					step2.setVisibility(View.VISIBLE);
					// Rebinds Next so that the following tap moves from step2 to checkout.
					initPages(1);
				}
				else if(step == 1) {
					step2.setVisibility(View.GONE);
					chekout.setVisibility(View.VISIBLE);
					buttonNext.setVisibility(View.GONE);
				}

			}
		});

	}

	/**
	 * Shrinks the activity window to a 360 dp panel at the bottom of the screen and reveals it,
	 * then dismisses the current popup. For the connector popup, okDismiss must already be false
	 * or the dismiss listener ends the activity.
	 */
	private void showActivity() {

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int width = metrics.widthPixels;
		int height = dpToPx(360);

		WindowManager.LayoutParams wmlp = getWindow().getAttributes();

		wmlp.gravity = Gravity.BOTTOM;
		wmlp.height = height;
		wmlp.width = width;

		getWindow().setAttributes(wmlp);
		RelativeLayout chargeNow = (RelativeLayout) findViewById(R.id.charge_now);
		chargeNow.setVisibility(View.VISIBLE);
		pwindo.dismiss();
		blur_layout.setVisibility(View.GONE);
	}

	/**
	 * Sets a "BOOK" or "CHARGE" preference flag to "1", depending on the flow, and moves on.
	 * Reservations open the session list, and charges open the session screen with the idSession
	 * that ReservePlug returned.
	 */
	private void startSession() {
		Toast toastAC = Toast.makeText(this, getString(R.string.chargenow_made), Toast.LENGTH_LONG);
		toastAC.setGravity(Gravity.CENTER, 0, 0);
		toastAC.show();

		if(chargeSet.equals("reservationToStop")) {
			PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("BOOK", "1").apply();
			Intent intent = new Intent(this, SessionsList.class);
			finish();
			startActivity(intent);
		}
		else {
			PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("CHARGE", "1").apply();
			Intent intent = new Intent(this, Session.class);
			Bundle bundle = new Bundle();
			bundle.putString("idSession", idSession);
			intent.putExtras(bundle);
			finish();
			startActivity(intent);
		}
	}

	/**
	 * Posted from onCreate so the popup is built after the layout is in place.
	 */
	private Runnable showConnectorPopup = new Runnable() {
		public void run() {
			PopupSelectConnector();
		}
	};

	/**
	 * Sends the chosen connector and payment data to the "getNewChargeSession" service off the UI
	 * thread, then routes on the returned status. New instances are created on the UI thread, so
	 * the spinner lookup in the field initializer runs there.
	 */
	private class ReservePlug extends AsyncTask<Context, Void, Void> {

	    	ProgressBar progressBar = findViewById(R.id.spinner);

	    	protected void onPreExecute() {
	    	    progressBar.setVisibility(View.VISIBLE);
	    	    blur_layout.setVisibility(View.VISIBLE);
			}

	        @Override
	        protected Void doInBackground(Context... cont) {
	        	// Reset on every run, so a null response or a failed parse ends in the generic
	        	// failure branch.
	        	stato = "NG";

				HashMap<String,String> params = new HashMap<>();

				params.put("chargeSet", chargeSet);
				params.put("uidConnector", String.valueOf(uidConnector));
				params.put("lang",getString(R.string.language));
				params.put("paymentMethod", paymentMethod);

				// Braintree and Stripe send the gateway token, while coupon and free send an
				// activation code. Wallet and any other method send no key.
				if(paymentMethod.equals("braintree") || paymentMethod.equals("stripe"))
					params.put("idPaymentGateway", paymentDataKey);
				else if(paymentMethod.equals("coupon") || paymentMethod.equals("free"))
					params.put("activationCode", paymentDataKey);

				JSONObject jsonobject = GlobalFunctions.serviceApi(ChargeNow.this, "getNewChargeSession", params);

				if (jsonobject != null) {

					try {

						// "status" is required, while the other two fields fall back to "" when
						// absent. A missing "statusPayment" therefore leads to the generic payment
						// error.
						stato = jsonobject.getString("status");
						statusPayment = jsonobject.optString("statusPayment");
						idSession = jsonobject.optString("idSession");

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

	        	return null;
	        }

			@Override
		    protected void onPostExecute(Void arg0) {
				blur_layout.setVisibility(View.GONE);
	            progressBar.setVisibility(View.INVISIBLE);

	            // "SET" means the session exists, so the 3DS flag is cleared and the session
	            // screen opens.
	            if(stato.equals("SET")) {
					activate3dsBraintree = "";
					startSession();
				}
	            else if(stato.equals("PLAN NOT SET")) {
	            	Toast toastAC = Toast.makeText(ChargeNow.this, getString(R.string.plan_not_set), Toast.LENGTH_LONG);
					toastAC.setGravity(Gravity.CENTER, 0, 0);
						toastAC.show();

					finish();

				}
	            else if(stato.equals("PAYMENT NG")){

					// Missing credit keeps the activity open so the user can pick another payment
					// method.
					if(statusPayment.equals("noCredit")) {
						activate3dsBraintree = "";
						Toast toastAC = Toast.makeText(ChargeNow.this, getString(R.string.not_enough_credit), Toast.LENGTH_LONG);
						toastAC.setGravity(Gravity.CENTER, 0, 0);
						toastAC.show();
					}
					else if (statusPayment.equals("3DSRequired")) {
						Toast toastAC = Toast.makeText(ChargeNow.this, getString(R.string.confirm), Toast.LENGTH_LONG);
						toastAC.setGravity(Gravity.CENTER, 0, 0);
						toastAC.show();

						threeDSrequest = true;

						Intent intent = new Intent(ChargeNow.this, CheckoutActivity.class);
						Bundle bundle = new Bundle();
						if(chargeSet.equals("chargeNow"))
							bundle.putString("service","charge");
						else
							bundle.putString("service",chargeSet);
						bundle.putLong("uidConnector", uidConnector);
						bundle.putString("amount", preAuthorizationAmount);
						bundle.putString("paymentGateway", "braintree");
						if(paymentCurrency.equals("€"))
							paymentCurrency = "EUR";
						bundle.putString("paymentCurrency", paymentCurrency);
						bundle.putString("emailUser", emailUser);
						bundle.putString("activate3dsBraintree", activate3dsBraintree);

						intent.putExtras(bundle);

						startActivityForResult(intent, 10);
					}
					else {
						Toast toastAC = Toast.makeText(ChargeNow.this, getString(R.string.payment_ng), Toast.LENGTH_LONG);
						toastAC.setGravity(Gravity.CENTER, 0, 0);
						toastAC.show();
					}
				}
	            else if(stato.equals("PLUG IN USE")){
	            	Toast toastAC = Toast.makeText(ChargeNow.this, getString(R.string.already_reserved), Toast.LENGTH_LONG);
					toastAC.setGravity(Gravity.CENTER, 0, 0);
					toastAC.show();
					Context context = getApplicationContext();
					Intent intent = new Intent(context, MainActivity.class);
					GlobalVar myGlob= ((GlobalVar)getApplication());
					myGlob.setRefresh(true);
					startActivity(intent);
					finish();
				}
	            else if(stato.equals("STATION NG")){

					Toast station = Toast.makeText(ChargeNow.this, getString(R.string.station_ng), Toast.LENGTH_LONG);
					station.setGravity(Gravity.CENTER, 0, 0);
					station.show();

					finish();

				}
	            else if(stato.equals("NOT ACCEPTABLE")){

					Toast station = Toast.makeText(ChargeNow.this, getString(R.string.server_parameters_errror), Toast.LENGTH_LONG);
					station.setGravity(Gravity.CENTER, 0, 0);
					station.show();

					finish();
				}
	            else {

					Toast toastAC = Toast.makeText(ChargeNow.this, getString(R.string.chargenow_not_made)+"\n"+getString(R.string.payment_not_executed), Toast.LENGTH_LONG);
					toastAC.setGravity(Gravity.CENTER, 0, 0);
					toastAC.show();
					finish();
				}
			}
	    }

}
