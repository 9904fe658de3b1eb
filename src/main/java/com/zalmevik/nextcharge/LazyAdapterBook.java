/*
 * Binds a list of charging-session rows, each a map of string keys to values, to a list-item
 * layout, choosing the status label, background colour, detail text and visible controls from the
 * row's "status" value. getView fills one new or recycled row view per call and attaches three
 * click handlers. Tapping the row opens the Session screen with the session id. The navigation
 * button offers map apps aimed at the row's latitude and longitude. The second button offers
 * hotel, restaurant and attraction searches, using links stored as JSON in the row when they parse
 * and otherwise getTripadvisorURL, which returns an app deep link or a localized web link;
 * isPackageInstalled decides which navigation choices appear.
 */
package com.zalmevik.nextcharge;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads rows at bind time and again when a handler fires, so a change to a row's map shows up on
 * the next click or refresh.
 */
public class LazyAdapterBook extends BaseAdapter {

    /**
     * Used for inflating, resource strings, package checks and starting intents; the handlers
     * created in getView keep a reference to it.
     */
    private Activity activity;
    /**
     * One map per row. getView calls toString() directly on keys such as status, street, city,
     * connectorImage, SrelatedFacilityLinks, latitude, longitude and idSession, so those keys must
     * be present.
     */
    private ArrayList<HashMap<String, Object>> data;
    /**
     * Static, so every instance shares it and the most recently constructed adapter replaces it.
     */
    private static LayoutInflater inflater=null;

    public LazyAdapterBook(Activity a, ArrayList<HashMap<String, Object>> d) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The count is the list size at the moment the list asks, so the caller must notify the
     * adapter after changing the list.
     */
    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself rather than the row map, so a caller that needs the row must
     * read it from the list it passed in.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled view keeps the visibility, text and colours of the row it showed before, so
        // each branch below resets the controls it depends on.
        View vi = convertView;
        // Inflated with a null parent, so the view is not attached here and the list adds it
        // itself.
        if (convertView == null)
            vi = inflater.inflate(R.layout.list_item_sessions, null);

        TextView addressText=(TextView)vi.findViewById(R.id.addressText);
        TextView valuesText=(TextView)vi.findViewById(R.id.valuesText);
        TextView dataPlugText=(TextView)vi.findViewById(R.id.dataPlug);
        TextView status=(TextView)vi.findViewById(R.id.status);

        ImageView image=(ImageView)vi.findViewById(R.id.image_socket);
        ImageView ic_action=(ImageView)vi.findViewById(R.id.ic_action);

        HashMap<String, Object> stazioni = new HashMap<String, Object>();
        // The new map is replaced at once. Both variables point at the list's row map, and the
        // final one is what the click handlers read when they fire.
        final HashMap<String, Object> finalStazioni = stazioni = data.get(position);

        RelativeLayout itemButton = (RelativeLayout)vi.findViewById(R.id.itemButton);
        Button navButton = (Button)vi.findViewById(R.id.navButton);
        Button buttonTrip = (Button)vi.findViewById(R.id.buttonTripadvisor);
        RelativeLayout LayoutButtonStart = (RelativeLayout)vi.findViewById(R.id.LayoutButtonStart);

        // An empty SrelatedFacilityLinks means no stored facility links. The click handler makes
        // the same test to choose between stored links and a coordinate search.
        if(stazioni.get("SrelatedFacilityLinks").toString().equals(""))
            buttonTrip.setBackgroundResource(R.drawable.button_tripadvisor);
        else
            buttonTrip.setBackgroundResource(R.drawable.button_coffee);



        // Looks up the connector drawable by name at run time. An unknown name makes getIdentifier
        // return 0.
        image.setImageResource(activity.getResources().getIdentifier(stazioni.get("connectorImage").toString(), "drawable", activity.getPackageName() ));

        // Resets the detail text because a recycled view may have hidden it. The status branches
        // below hide it again where no figures are shown.
        valuesText.setVisibility(View.VISIBLE);

        // This chain sets only the label, the row background and whether the detail text is
        // visible. Starting and started look the same, while finished and completed share a label
        // but differ in background. The reservation statuses are handled by the second chain
        // further down.
        if(stazioni.get("status").toString().equals("starting")){
            status.setText(activity.getString(R.string.mystation_title_connect).toUpperCase());
            valuesText.setVisibility(View.GONE);
            itemButton.setBackgroundColor(0xccf47a00);
        }else if(stazioni.get("status").toString().equals("started")){
            status.setText(activity.getString(R.string.mystation_title_connect).toUpperCase());
            valuesText.setVisibility(View.GONE);
            itemButton.setBackgroundColor(0xccf47a00);
        }else if(stazioni.get("status").toString().equals("charging")){
            // Both meter values are cast from Object to double, so the row must hold them as
            // Double, or the cast throws ClassCastException. The charging label appears once
            // either reading is above zero: energy 0.0 with power 3.7 shows it, and both at 0.0
            // leave the label empty.
            if((double) stazioni.get("energyActiveImport") > 0 || (double) stazioni.get("powerActiveImport") > 0)
                status.setText(activity.getString(R.string.mystation_title_charging).toUpperCase());
            else
                status.setText("");
            itemButton.setBackgroundColor(0x800eb553);
        }else if(stazioni.get("status").toString().equals("finished")){
            status.setText(activity.getString(R.string.mystation_title_termineted).toUpperCase());
            itemButton.setBackgroundColor(0x800eb553);
            valuesText.setVisibility(View.GONE);
        }else if(stazioni.get("status").toString().equals("completed")){
            status.setText(activity.getString(R.string.mystation_title_termineted).toUpperCase());
            itemButton.setBackgroundColor(0xcc888888);
            valuesText.setVisibility(View.GONE);
        }


        // Written for every status, including reservations.
        addressText.setText(stazioni.get("street").toString() + " " + stazioni.get("city").toString());
        // The values are joined by string conversion, so a missing current or power key prints
        // "null" instead of failing.
        dataPlugText.setText( stazioni.get("current") + " " + stazioni.get("power") + " kW");

        // Chooses the detail text and the start-button block. Because it runs after the first
        // chain, it overrides the label and background for the two reservation statuses, and every
        // other status ends in the final branch.
        if(stazioni.get("status").toString().equals("reserve")) {
            LayoutButtonStart.setVisibility(View.GONE);
            status.setText(activity.getString(R.string.reserved).toUpperCase());
            itemButton.setBackgroundColor(0xcc00238c);
            // Builds HTML so the times and the cost can be coloured. The string goes through
            // Html.fromHtml, so any markup characters in the values are read as markup.
            String result = activity.getResources().getString(R.string.start) + " ";
            result += "<font color='#CCFF66'>" + stazioni.get("data_time_start").toString() ;
            result += "</font><br>" + activity.getResources().getString(R.string.end) + " ";
            result += "<font color='#CCFF66'>" + stazioni.get("data_time_end").toString() ;
            result += "</font><br><br>";

            // The cost must be present here because toString() is called on it. An empty string
            // shows the free-payment text instead of an amount.
            if(stazioni.get("cost").toString().equals(""))
                result += activity.getResources().getString(R.string.payment_free);
            else {
                result += activity.getResources().getString(R.string.mystation_payment_cost) + ": ";
                result += "<font color='#CCFF66'>" + stazioni.get("cost").toString() + " " + stazioni.get("currency").toString() + "</font>";
            }

            valuesText.setText(Html.fromHtml(result));

            // INVISIBLE hides the icon but keeps its space in the layout.
            ic_action.setVisibility(View.INVISIBLE);

        }else if(stazioni.get("status").toString().equals("reserveToStop")) {
            // The start button block is shown only for this status. The other branches hide it.
            LayoutButtonStart.setVisibility(View.VISIBLE);
            status.setText(activity.getString(R.string.reserved).toUpperCase());
            itemButton.setBackgroundColor(0xcc00238c);

            String result = activity.getResources().getString(R.string.clickstartwithin) + " ";

            // expiryTime must be stored as an Integer number of seconds. Whole minutes are shown
            // when there is at least one, otherwise the raw seconds. For example, 150 gives 2 plus
            // the minutes string and drops the remaining 30 seconds, while 45 gives 45 plus the
            // seconds string.
            int expiryTime = (int) stazioni.get("expiryTime");
            int min = expiryTime / 60;

            if(min > 0)
                result += min + " " + activity.getResources().getString(R.string.mins) + " ";
            else
                result += expiryTime + " " + activity.getResources().getString(R.string.secs) + " ";

            result += activity.getResources().getString(R.string.to_begin);

            valuesText.setText(Html.fromHtml(result));

            ic_action.setVisibility(View.INVISIBLE);

        }else{

            // Covers charging, the starting, started, finished and completed states, and any other
            // status that is not a reservation. For the states other than charging the first chain
            // already hid valuesText, but the text is still built here.
            LayoutButtonStart.setVisibility(View.GONE);

            // secondsInCharge must be an Integer. Hours are not wrapped at 24, minutes are taken
            // modulo 60 and seconds are dropped. For example, 3725 gives 1 hour and 62 % 60 = 2
            // minutes, formatted as "01:02 h", and 90000 gives "25:00 h".
            int intSeconds = (int) stazioni.get("secondsInCharge");

            int hours = intSeconds / 3600,
                    minutes = (intSeconds / 60) % 60;
            String myTimeCharge = String.format("%02d:%02d h", hours, minutes);

            String result = activity.getString(R.string.mystation_status_charging) + ": <font color='#CCFF66'>" + myTimeCharge + "</font>";

            // Energy is shown whenever it is above zero, but power only while the status is
            // charging.
            if((double) stazioni.get("energyActiveImport") > 0) {
                result += "<br>";
                result += activity.getString(R.string.mystation_energy) + ": <font color='#CCFF66'>" + stazioni.get("energyActiveImport") + " kWh</font>";
            }

            if((double) stazioni.get("powerActiveImport") > 0 && stazioni.get("status").toString().equals("charging")) {
                result += "<br>";
                result += activity.getString(R.string.mystation_power) + ": <font color='#CCFF66'>" + stazioni.get("powerActiveImport") + " kW</font>";
            }

            // SoC must be an Integer. Zero or below counts as no reading and is skipped.
            if((int)stazioni.get("SoC") > 0) {
                result += "<br>";
                result += "SoC: <font color='#CCFF66'>" + stazioni.get("SoC").toString() + "%</font>";
            }

            // A missing cost is allowed here, unlike in the reservation branch. equals("")
            // compares the stored object, so it skips only an empty String.
            if(stazioni.get("cost") != null && !stazioni.get("cost").equals("")) {
                result += "<br>";
                result += activity.getString(R.string.mystation_payment_cost) + ": <font color='#CCFF66'>" + stazioni.get("cost").toString() + " " + stazioni.get("currency").toString() + "</font>";
            }

            valuesText.setText(Html.fromHtml(result));

            ic_action.setVisibility(View.VISIBLE);

        }

        // Reserved rows are not clickable. Every other status opens the session screen.
        if(!stazioni.get("status").toString().equals("reserve")) {

            itemButton.setClickable(true);
            itemButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Read from the row map at click time, so idSession must be present then.
                    String idSession = finalStazioni.get("idSession").toString();

                    Intent intent = new Intent(activity, Session.class);
                    Bundle b = new Bundle();
                    b.putString("idSession", idSession);
                    intent.putExtras(b);

                    // For a reservation waiting to be started, stores "0" under BOOK in the
                    // default shared preferences before the session screen opens. apply() updates
                    // the in-memory preferences at once and writes to disk in the background.
                    if (finalStazioni.get("status").toString().equals("reserveToStop")) {
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                        sharedPref.edit().putString("BOOK", "0").apply();
                    }

                    activity.startActivity(intent);

                }
            });

        }else{
            itemButton.setClickable(false);
        }

        navButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // The dialog has three entries, or four when the extra navigation app's package is
                // installed. The handler below uses the array length to tell what index 2 means.
                CharSequence choose[] = new CharSequence[] {"Google Maps", "WAZE", activity.getString(R.string.exit)};


                // Checked on every click, so installing or removing that package takes effect
                // without rebuilding the list.
                if(isPackageInstalled("com.teslamotors.tesla")) {
                    CharSequence choose2[] = new CharSequence[] {"Google Maps", "WAZE", "Tesla", activity.getString(R.string.exit)};
                    choose = choose2;
                }

                // A final copy is needed because choose is reassigned and the anonymous handler
                // can capture only effectively final locals.
                final CharSequence finalChoose[] = choose;

                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                builder.setItems(choose, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // With three entries, 0 and 1 are the two map apps and 2 closes the
                        // dialog. With four entries, 0 and 1 stay the same, 2 is the extra app and
                        // 3 closes the dialog.
                        if(which == 0) {

                            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + finalStazioni.get("latitude").toString() + "," + finalStazioni.get("longitude").toString());
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            mapIntent.setPackage("com.google.android.apps.maps");
                            activity.startActivity(mapIntent);

                        }else if(which == 1) {
                            // Sent as a plain https view intent, so Android resolves it to a
                            // matching app or a browser.
                            String yourUri = "https://waze.com/ul?ll=" + finalStazioni.get("latitude").toString() + "," + finalStazioni.get("longitude").toString() + "&z=10&navigate=yes";
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(yourUri));
                            activity.startActivity(intent);
                        }else if(which == 2 && finalChoose.length == 3){
                            dialog.cancel();
                        }else if(which == 2 && finalChoose.length > 3){
                            // A geo: URI limited to the extra app's package, which was found
                            // installed when the dialog was built.
                            Uri gmmIntentUri = Uri.parse("geo:" + finalStazioni.get("latitude").toString() + "," + finalStazioni.get("longitude").toString());
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            mapIntent.setPackage("com.teslamotors.tesla");
                            activity.startActivity(mapIntent);
                        }else if(which == 3 && finalChoose.length > 3){
                            dialog.cancel();
                        }
                    }
                });
                builder.show();
            }
        });

        buttonTrip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {


                // Indexes 0 to 2 choose hotels, restaurants and things to do, and index 3 closes
                // the dialog.
                CharSequence choose[] = new CharSequence[] {activity.getString(R.string.tripadvisor_hotels), activity.getString(R.string.tripadvisor_restaurants), activity.getString(R.string.tripadvisor_todo), activity.getString(R.string.exit)};

                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                builder.setTitle(activity.getString(R.string.tripadvisor_title));
                builder.setItems(choose, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // One view intent serves all three choices; only its data URI differs.
                        Intent intent = new Intent(Intent.ACTION_VIEW);

                        if (which == 0) {
                            String fullName = "";

                            // Stored links come first: the JSON key for the chosen category is
                            // read and the app language is added as a lang query parameter. If
                            // parsing fails or the key is missing, getString throws, fullName
                            // stays empty and the coordinate search is used instead.
                            if (!finalStazioni.get("SrelatedFacilityLinks").toString().equals("")) {
                                try {
                                    JSONObject jsonObject = new JSONObject(finalStazioni.get("SrelatedFacilityLinks").toString());
                                    fullName = jsonObject.getString("hotel") + "?lang="+activity.getString(R.string.language);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                if(fullName.equals(""))
                                    intent.setData(Uri.parse(getTripadvisorURL(activity, "hotels", finalStazioni.get("latitude").toString(), finalStazioni.get("longitude").toString())));
                                else
                                    intent.setData(Uri.parse(fullName));

                            } else {
                                // With no stored links at all, goes straight to the coordinate
                                // search.
                                intent.setData(Uri.parse(getTripadvisorURL(activity, "hotels", finalStazioni.get("latitude").toString(), finalStazioni.get("longitude").toString())));
                            }

                            activity.startActivity(intent);

                        } else if (which == 1) {
                            String fullName = "";

                            // Same pattern as the hotel choice, using the restaurant key and the
                            // restaurants search type.
                            if (!finalStazioni.get("SrelatedFacilityLinks").toString().equals("")) {
                                try {
                                    JSONObject jsonObject = new JSONObject(finalStazioni.get("SrelatedFacilityLinks").toString());
                                    fullName = jsonObject.getString("restaurant") + "?lang="+activity.getString(R.string.language);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                if(fullName.equals(""))
                                    intent.setData(Uri.parse(getTripadvisorURL(activity, "restaurants", finalStazioni.get("latitude").toString(), finalStazioni.get("longitude").toString())));
                                else
                                    intent.setData(Uri.parse(fullName));

                            } else {
                                intent.setData(Uri.parse(getTripadvisorURL(activity, "restaurants", finalStazioni.get("latitude").toString(), finalStazioni.get("longitude").toString())));
                            }

                            activity.startActivity(intent);

                        } else if (which == 2) {
                            String fullName = "";

                            if (!finalStazioni.get("SrelatedFacilityLinks").toString().equals("")) {
                                try {
                                    JSONObject jsonObject = new JSONObject(finalStazioni.get("SrelatedFacilityLinks").toString());
                                    fullName = jsonObject.getString("thingsToDo") + "?lang="+activity.getString(R.string.language);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                if(fullName.equals(""))
                                    intent.setData(Uri.parse(getTripadvisorURL(activity, "todo", finalStazioni.get("latitude").toString(), finalStazioni.get("longitude").toString())));
                                else
                                    intent.setData(Uri.parse(fullName));

                            } else {
                                intent.setData(Uri.parse(getTripadvisorURL(activity, "todo", finalStazioni.get("latitude").toString(), finalStazioni.get("longitude").toString())));
                            }

                            activity.startActivity(intent);

                        }else if(which == 3){
                            dialog.cancel();
                        }

                    }
                });

                builder.show();

            }
        });

        return vi;
    }

    public String getTripadvisorURL(Context context, String type, String lat, String lng){
        // The package manager comes from the context argument, but the language string below is
        // read from the adapter's activity.
        PackageManager packageManager = context.getPackageManager();
        String url;

        try {
            // Deep links are used only when the Tripadvisor app is installed
            packageManager.getPackageInfo("com.tripadvisor.tripadvisor", PackageManager.GET_ACTIVITIES);
            if(type.equals("hotels")) {
                url = "tripadvisor://tripadvisor.com/MobileNearbyHotels?j=distLow&latitude=" + lat + "&longitude=" + lng;
                return url;
            }else if(type.equals("restaurants")) {
                url = "tripadvisor://tripadvisor.com/MobileNearbyRestaurants?j=distLow&latitude=" + lat + "&longitude=" + lng;
                return url;
            }else if(type.equals("todo")) {
                url = "tripadvisor://tripadvisor.com/MobileNearbyAttractions?j=distLow&latitude=" + lat + "&longitude=" + lng;
                return url;
            }
        } catch (PackageManager.NameNotFoundException e) {
            if(type.equals("hotels")) {
                // The language resource picks the site domain. Only it, fr, de and es have their
                // own domain; any other value uses .com.
                if(activity.getString(R.string.language).equals("it")) {
                    url = "https://www.tripadvisor.it/MobileNearbyHotels?j=distLow&latitude=" + lat + "&longitude=" + lng;
                    return url;
                }else if(activity.getString(R.string.language).equals("fr")) {
                    url = "https://www.tripadvisor.fr/MobileNearbyHotels?j=distLow&latitude=" + lat + "&longitude=" + lng;
                    return url;
                }else if(activity.getString(R.string.language).equals("de")) {
                    url = "https://www.tripadvisor.de/MobileNearbyHotels?j=distLow&latitude=" + lat + "&longitude=" + lng;
                    return url;
                }else if(activity.getString(R.string.language).equals("es")) {
                    url = "https://www.tripadvisor.es/MobileNearbyHotels?j=distLow&latitude=" + lat + "&longitude=" + lng;
                    return url;
                }else {
                    url = "https://www.tripadvisor.com/MobileNearbyHotels?j=distLow&latitude=" + lat + "&longitude=" + lng;
                    return url;
                }
            }else if(type.equals("restaurants")) {

                if(activity.getString(R.string.language).equals("it")) {
                    url = "https://www.tripadvisor.it/MobileNearbyRestaurants?j=distLow&latitude=" + lat + "&longitude=" + lng;
                    return url;
                }else if(activity.getString(R.string.language).equals("fr")) {
                    url = "https://www.tripadvisor.fr/MobileNearbyRestaurants?j=distLow&latitude=" + lat + "&longitude=" + lng;
                    return url;
                }else if(activity.getString(R.string.language).equals("de")) {
                    url = "https://www.tripadvisor.de/MobileNearbyRestaurants?j=distLow&latitude=" + lat + "&longitude=" + lng;
                    return url;
                }else if(activity.getString(R.string.language).equals("es")) {
                    url = "https://www.tripadvisor.es/MobileNearbyRestaurants?j=distLow&latitude=" + lat + "&longitude=" + lng;
                    return url;
                }else {
                    url = "https://www.tripadvisor.com/MobileNearbyRestaurants?j=distLow&latitude=" + lat + "&longitude=" + lng;
                    return url;
                }
            }else if(type.equals("todo")) {
                if(activity.getString(R.string.language).equals("it")) {
                    url = "https://www.tripadvisor.it/MobileNearbyAttractions?j=distLow&latitude=" + lat + "&longitude=" + lng;
                    return url;
                }else if(activity.getString(R.string.language).equals("fr")) {
                    url = "https://www.tripadvisor.fr/MobileNearbyAttractions?j=distLow&latitude=" + lat + "&longitude=" + lng;
                    return url;
                }else if(activity.getString(R.string.language).equals("de")) {
                    url = "https://www.tripadvisor.de/MobileNearbyAttractions?j=distLow&latitude=" + lat + "&longitude=" + lng;
                    return url;
                }else if(activity.getString(R.string.language).equals("es")) {
                    url = "https://www.tripadvisor.es/MobileNearbyAttractions?j=distLow&latitude=" + lat + "&longitude=" + lng;
                    return url;
                }else {
                    url = "https://www.tripadvisor.com/MobileNearbyAttractions?j=distLow&latitude=" + lat + "&longitude=" + lng;
                    return url;
                }
            }
        }
        // Reached only when type matches none of the three values.
        return null;
    }

    /**
     * Returns true when the package manager finds the named package and false when the lookup
     * throws NameNotFoundException. Flags of 0 ask for no extra package details.
     */
    private boolean isPackageInstalled(String packagename)
    {
        PackageManager pm = activity.getApplicationContext().getPackageManager();
        try
        {
            pm.getPackageInfo(packagename, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

}
