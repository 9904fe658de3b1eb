/*
 * Builds a car-screen list of one charging place's connectors and, when a row is picked while
 * parked, asks the server to start a charge session on that connector. The constructor takes the
 * connector array from the place's JSON, and onGetTemplate turns each entry into a row with a
 * name, a power line, a plug icon and a colored status. A row click stores that connector's uid in
 * a field and starts ReservePlug, which sends the request off the main thread and saves the
 * returned session id. It then shows a toast for the result and closes the screen.
 */
package com.zalmevik.nextcharge;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.ForegroundCarColorSpan;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.ParkedOnlyOnClickListener;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.zalmevik.nextcharge.app.GlobalFunctions;

import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartScreen extends Screen implements DefaultLifecycleObserver {
	PlaceInfo place;

	/**
	 * Null when the place JSON has no "connectors" array; the loop in onGetTemplate checks for
	 * this and then builds an empty list.
	 */
	private final JSONArray mConnectors;
	/**
	 * Written by onClick on the main thread just before a ReservePlug runs, and read by that task
	 * in the background, so each click sends the uid of the row last clicked.
	 */
	private long uidConnector;
	
	/**
	 * Picks which template onGetTemplate builds; onCreate sets it to 1, the connector list.
	 */
	private int statusTemplate;

	static StartScreen create(CarContext carContext, PlaceInfo place) {
		return new StartScreen(carContext,place);
	}

	public StartScreen(@NonNull CarContext carContext, PlaceInfo place) {
		super(carContext);
		this.place=place;
		mConnectors = place.getmJson().optJSONArray("connectors");
		Log.i("mPlace", String.valueOf(mConnectors));
		// Registering as observer is what makes the lifecycle call onCreate below and set
		// statusTemplate.
		getLifecycle().addObserver(this);
	}
	
	public void onCreate(@NonNull LifecycleOwner owner) {
		statusTemplate=1;
	}
	
	@NonNull
	@Override
	public Template onGetTemplate() {

		ItemList.Builder listBuilder = new ItemList.Builder();
		if (statusTemplate==1) {
			for (int i = 0; mConnectors != null && i < mConnectors.length(); i++) {
				try {

					Log.i("mConnectors", String.valueOf(mConnectors));
					String connectorName = "ID: ";
					// A non-empty physicalReference wins, so {"physicalReference":"A1"} gives "ID:
					// A1". Otherwise idConnector is used, and if that is missing getString throws
					// and the catch below drops this row.
					if (!mConnectors.getJSONObject(i).optString("physicalReference", "").equals("")) {
						connectorName += mConnectors.getJSONObject(i).getString("physicalReference");
					} else {

						connectorName += mConnectors.getJSONObject(i).getString("idConnector");
					}

					// optString returns an empty string for a missing key, so powerMax 22 and
					// current "AC" give "22 kW - AC", and missing values leave only " kW - ".
					String connectorPower = mConnectors.getJSONObject(i).optString("powerMax") + " kW";
					connectorPower += " - " + mConnectors.getJSONObject(i).optString("current");

					String connectorStandard = mConnectors.getJSONObject(i).optString("standard", "");
					// Looks for a string resource named exactly like the standard; 0 means there
					// is none, and then no label is appended.
					int connectorIdentifier = getCarContext().getResources().getIdentifier(connectorStandard, "string", "com.zalmevik.nextcharge");
					if (connectorIdentifier != 0) {
						connectorPower += " " + getCarContext().getString(getCarContext().getResources().getIdentifier(connectorStandard, "string", "com.zalmevik.nextcharge"));
					}

					int identifier;
                    String icon = "plug_"+connectorStandard;
                    // Time zone ids such as "Australia/Sydney" or "Pacific/Auckland" switch the
                    // three-phase plug to its Australian drawable.
                    if (icon.equals("plug_type_ind_threephase") && (TimeZone.getDefault().getID().contains("Australia") || TimeZone.getDefault().getID().contains("Pacific"))){
                        icon = "type_ind_threephase_au";
                    }
                    if (icon.equals("plug_type_tesla_hpwc_s")&& TimeZone.getDefault().getID().contains("Europe")){
                        icon = "type_2_car";
                    }
                    // This returns 0 when no drawable matches the built name; the unknown plug is
                    // shown then.
                    identifier = getCarContext().getResources().getIdentifier(icon, "drawable", "com.zalmevik.nextcharge");
                    if (identifier == 0) identifier = R.drawable.plug_type_unknown;

					String status = mConnectors.getJSONObject(i).optString("status", "");
                    // Missing uids default to 0; the value is captured per row so each click
                    // lambda sends its own connector.
                    Long finalUidConnector = mConnectors.getJSONObject(i).optLong("uidConnector", 0);

					String extraInfo;
                    // Blue stays for "planning", "reserved" and unknown statuses; an unknown
                    // status also gets empty text, so its span covers zero characters.
                    CarColor extraInfoColor = CarColor.BLUE;
                    if (status.equals("available")) {
						extraInfo = getCarContext().getString(R.string.available);
						extraInfoColor = CarColor.GREEN;
					} else if (status.equals("occupied")) {
						extraInfo = getCarContext().getString(R.string.occupied);
						extraInfoColor = CarColor.YELLOW;
					} else if (status.equals("maintenance")) {
						extraInfo = getCarContext().getString(R.string.maintenance);
						extraInfoColor = CarColor.RED;
					} else if (status.equals("planning")) {
						extraInfo = getCarContext().getString(R.string.planning);
					} else if (status.equals("unavailable")) {
						extraInfo = getCarContext().getString(R.string.unavailable);
						extraInfoColor = CarColor.RED;
					} else if (status.equals("reserved")) {
						extraInfo = getCarContext().getString(R.string.reserved);
					} else {
						extraInfo = "";
					}
					SpannableString disponibility = new SpannableString(extraInfo);
					disponibility.setSpan(ForegroundCarColorSpan.create(extraInfoColor), 0, extraInfo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					
					// ParkedOnlyOnClickListener lets the host fire the click only while the car is
					// parked.
					listBuilder.addItem(
							new Row.Builder()
									.setOnClickListener(ParkedOnlyOnClickListener.create(() ->
											onClick(finalUidConnector)
									))
									.setImage(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), identifier)).setTint(extraInfoColor).build(), Row.IMAGE_TYPE_ICON)
									.setTitle(connectorName)
									.addText(connectorPower)
									.addText(disponibility)
									.setBrowsable(true)
									.build()
					);
				} catch (JSONException e) {
					// Only the failing connector is skipped; the loop goes on with the next entry.
					e.printStackTrace();
				}
			}
		}else if (statusTemplate==2){

			listBuilder.addItem(
					new Row.Builder()
							.setOnClickListener(ParkedOnlyOnClickListener.create(() -> {
							}))
							.setTitle("Cauzione")
							.addText("Cauzione1")
							.addText("Cauzione2")
							.setBrowsable(true)
							.build()
			);
		}else if (statusTemplate==3){
			Log.i("TOPScreen3",String.valueOf(getScreenManager().getTop()));
			return new MessageTemplate.Builder("2")
					.setTitle("Message Template 2")
					.setIcon(
							new CarIcon.Builder(
									IconCompat.createWithResource(
											getCarContext(),
											R.drawable.type_2_car))
									.setTint(CarColor.GREEN)
									.build())
					.build();
		}
		// Every branch except 3 ends here, so the list keeps the same title and back action even
		// when it is empty.
		return new ListTemplate.Builder()
				.setSingleList(listBuilder.build())
				.setTitle(getCarContext().getResources().getString(R.string.start_charge) + " - " + getCarContext().getResources().getString(R.string.select_connector))
				.setHeaderAction(Action.BACK)
				.build();
	}

	/**
	 * Each click starts a new task; a second click overwrites uidConnector, which an earlier task
	 * may not have read yet.
	 */
	private void onClick(long finalUidConnector) {
		this.uidConnector=finalUidConnector;
		new ReservePlug().execute();
	}

	/**
	 * Runs with no arguments. doInBackground does the network call, then onPostExecute reacts to
	 * the result on the main thread.
	 */
	private class ReservePlug extends AsyncTask<Context, Void, Void>    {
		String stato;
		String idSession = "";
		String chargeSet = "chargeNow";
		String uid;
		String paymentMethod;
		String statusPayment;

		public ReservePlug(){
			// May be null when no UID was ever stored.
			uid = PreferenceManager.getDefaultSharedPreferences(getCarContext()).getString("UID", null);
			paymentMethod = "wallet";
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Context... params) {
			// Stays "NG" when the call returns null or the response has no status, which sends
			// onPostExecute to its last, generic error branch.
			stato = "NG";
			HashMap<String, String> hashmap = new HashMap<String, String>();
			hashmap.put("chargeSet",chargeSet);
			hashmap.put("uidConnector", String.valueOf(uidConnector));
			hashmap.put("lang", getCarContext().getResources().getString(R.string.language));
			hashmap.put("paymentMethod", paymentMethod);
			//IL RESPONSE E' IN JSON
			JSONObject response = GlobalFunctions.serviceApi(getCarContext(), "getNewChargeSession", hashmap);
			if (response != null){
				try {
					// getString throws when "status" is missing, before stato is assigned, so it
					// keeps "NG".
					stato = response.getString("status");
					statusPayment = response.optString("statusPayment");
					idSession = response.optString("idSession");
					// The session id is saved before the status is known, so an empty id
					// overwrites an earlier one even on failure.
					PreferenceManager.getDefaultSharedPreferences(getCarContext()).edit().putString("CARidSession", idSession).apply();
					Log.i("responseStart",String.valueOf(response));
				} catch (JSONException e) {
					Log.i("responseStart",String.valueOf(response));
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Every branch shows a toast and calls finish(), so the screen is popped whatever the
			// server answers.
			if (stato.equals("SET")) {
				CarToast.makeText(getCarContext(), getCarContext().getString(R.string.chargenow_made), CarToast.LENGTH_LONG).show();
				PreferenceManager.getDefaultSharedPreferences(getCarContext()).edit().putString("CHARGE", "1").apply();
				PreferenceManager.getDefaultSharedPreferences(getCarContext()).edit().putString("CARidSession", idSession).apply();
				PreferenceManager.getDefaultSharedPreferences(getCarContext()).edit().putString("Starting", "1").apply();
				finish();
			}else if (stato.equals("PLAN NOT SET")){
				CarToast.makeText(getCarContext(), getCarContext().getString(R.string.plan_not_set), CarToast.LENGTH_LONG).show();
				finish();
			}else if (stato.equals("PAYMENT NG")){
				// statusPayment comes from optString, so a missing value is empty and falls to the
				// generic payment message.
				if (statusPayment.equals("noCredit") || statusPayment.equals("isNotValid")) {
					CarToast.makeText(getCarContext(), getCarContext().getString(R.string.not_enough_credit), CarToast.LENGTH_LONG).show();
				}else {
					CarToast.makeText(getCarContext(), getCarContext().getString(R.string.payment_ng), CarToast.LENGTH_LONG).show();
				}
				finish();
			}else if (stato.equals("PLUG IN USE")){
				CarToast.makeText(getCarContext(), getCarContext().getString(R.string.already_reserved), CarToast.LENGTH_LONG).show();
				finish();
			}else if  (stato.equals("STATION NG")){
				CarToast.makeText(getCarContext(), getCarContext().getString(R.string.station_ng), CarToast.LENGTH_LONG).show();
				finish();
			}else if (stato.equals("NOT ACCEPTABLE")){
				CarToast.makeText(getCarContext(), getCarContext().getString(R.string.server_parameters_errror), CarToast.LENGTH_LONG).show();
				finish();
			}else{
				CarToast.makeText(getCarContext(), getCarContext().getString(R.string.server_parameters_errror) + "\n" +
						getCarContext().getString(R.string.payment_not_executed), CarToast.LENGTH_LONG).show();
				finish();
			}
		}

	}
	
}
