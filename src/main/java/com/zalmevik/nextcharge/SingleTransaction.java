/*
 * Shows one transaction in full from the HashMap passed as the "hashmap" extra. It first builds
 * the same row the transaction list shows, using AdapterTransactions. It then fills each optional
 * detail through show, which sets the text and makes the view visible, and through money, which
 * formats amounts. A detail whose value is zero, empty or unparsable is never passed to show.
 */
package com.zalmevik.nextcharge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.zalmevik.nextcharge.app.GlobalFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One transaction, from the "hashmap" extra that ListTransactions passes: its list row, then the
 * station, energy, charging and parking time, shipping cost, and the link to its PDF.
 */
public class SingleTransaction extends Activity {

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.single_transaction);
        findViewById(R.id.btn_close).setOnClickListener(v -> finish());

        // The extra must be present and hold a HashMap, because every charge.get below
        // dereferences it.
        HashMap<String, Object> charge = (HashMap<String, Object>) getIntent().getSerializableExtra("hashmap");
        // Wrapping the single map in a one-element list lets the list adapter build position 0,
        // with row as its parent, as the header of this screen.
        ArrayList<HashMap<String, Object>> one = new ArrayList<>();
        one.add(charge);
        ViewGroup row = findViewById(R.id.transaction);
        row.addView(new AdapterTransactions(this, one).getView(0, null, row));

        String currency = charge.get("currency").toString();
        try {
            // A station value whose text does not parse as a JSON object throws JSONException, and
            // the station line is then skipped.
            JSONObject station = new JSONObject(charge.get("station").toString());
            show(R.id.station, station.optString("name") + "\n" + station.optString("address") + " " + station.optString("city"));
        } catch (JSONException e) {
            // A wallet top-up or a card order has no station.
        }
        // The numbers are Integer or Long, Double, as the list that built the map read them.
        double energy = ((Number) charge.get("totalEnergy")).doubleValue();
        // Each numeric detail is shown only when positive; in AccountTest, 12.5 kWh shows as
        // "12.50" and 3600 seconds as "Time: 1 hour".
        if (energy > 0)
            show(R.id.energy, getString(R.string.energy_del, String.format(Locale.getDefault(), "%.2f", energy)));
        int time = ((Number) charge.get("totalTime")).intValue();
        if (time > 0)
            show(R.id.timeCharge, getString(R.string.time_charge, GlobalFunctions.secondsToTime(this, time).trim()));
        int parking = ((Number) charge.get("totalParking")).intValue();
        // The parking line joins duration and cost: 600 seconds and a cost of 1 give "Parking: 10
        // minutes, 1.00 EUR" in the tests.
        if (parking > 0)
            show(R.id.parking, getString(R.string.transaction_parking, GlobalFunctions.secondsToTime(this, parking).trim(), money(charge.get("totalParkingCost"), currency)));
        if (((Number) charge.get("totalShippingCost")).doubleValue() > 0)
            show(R.id.shipping, getString(R.string.user_shipping) + ": " + money(charge.get("totalShippingCost"), currency));

        final String link = charge.get("linkPDF").toString();
        // An empty linkPDF leaves the link view untouched; otherwise a tap hands the URL to any
        // app that takes ACTION_VIEW.
        if (!link.equals(""))
            show(R.id.linkPDF, getString(R.string.transaction_pdf)).setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
    }

    /**
     * Returns the view so the caller can chain a click listener, as the PDF link does.
     */
    private TextView show(int id, String text) {
        TextView view = findViewById(id);
        view.setText(text);
        view.setVisibility(View.VISIBLE);
        return view;
    }

    /**
     * amount must be a Number. Locale.getDefault() picks the decimal separator, so in English 1
     * with "EUR" becomes "1.00" and then "1.00 EUR".
     */
    private String money(Object amount, String currency) {
        return getString(R.string.double_string, String.format(Locale.getDefault(), "%.2f", ((Number) amount).doubleValue()), currency);
    }
}
