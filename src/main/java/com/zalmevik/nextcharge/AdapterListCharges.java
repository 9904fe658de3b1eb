/*
 * Binds charge records, each a map of string keys to values, to rows of the list_item_charges
 * layout for a ListView. getView reuses a recycled row when one is passed in, reads the record at
 * that position and fills seven text views through string resources. Energy is divided by 1000
 * and, like cost, formatted with the default locale's currency pattern after its symbol is blanked
 * and whitespace is removed. Charge time in minutes becomes an hours:minutes string.
 */
package com.zalmevik.nextcharge;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class AdapterListCharges extends BaseAdapter{

    private Activity activity;
    private ArrayList<HashMap<String, Object>> data;
    /**
     * Static, so every adapter instance shares one inflater, and each constructor call replaces it
     * with one from the newest activity.
     */
    private static LayoutInflater inflater=null;

    public AdapterListCharges(Activity a, ArrayList<HashMap<String, Object>> d) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        // The list is kept by reference, so the row count is always the current size of the
        // caller's list.
        return data.size();
    }

    public Object getItem(int position) {
        // The item reported is the position itself, boxed to an Integer, and the same number
        // serves as the row id below.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled row already has the right layout, so only a null convertView costs an
        // inflation; the row is inflated without a parent.
        if (convertView == null) vi = inflater.inflate(R.layout.list_item_charges, null);

        TextView dateCharge = vi.findViewById(R.id.date);
        TextView idCharge = vi.findViewById(R.id.idCharge);
        TextView idStation = vi.findViewById(R.id.idStation);
        TextView idConnector = vi.findViewById(R.id.idConnector);
        TextView energy = vi.findViewById(R.id.energy);
        TextView timeCharge = vi.findViewById(R.id.timeCharge);
        TextView cost = vi.findViewById(R.id.cost);

        // Every key read below must be present in the map, because calling toString on a missing
        // value throws a NullPointerException.
        HashMap<String, Object> selected = data.get(position);

        dateCharge.setText(selected.get("dateTime").toString());
        idCharge.setText(activity.getResources().getString(R.string.id_charge, selected.get("idCharge").toString()));
        idStation.setText(activity.getResources().getString(R.string.id_station, selected.get("idStation").toString()));
        idConnector.setText(activity.getResources().getString(R.string.id_connector, selected.get("idConnector").toString()));
        float energyValue = Float.parseFloat(selected.get("energy").toString());
        NumberFormat nf = NumberFormat.getCurrencyInstance();
        DecimalFormat df = (DecimalFormat)nf;
        DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
        // Blanking the symbol keeps the locale's currency grouping and decimal digits while
        // printing only the number; in a US locale 12500 becomes 12.5 and then "12.50".
        symbols.setCurrencySymbol("");
        df.setDecimalFormatSymbols(symbols);

        // Removes the whitespace that some locales place between the amount and the now empty
        // symbol.
        String cantidadFormateada = nf.format(energyValue/1000).replaceAll("\\s+", "");
        energy.setText(activity.getResources().getString(R.string.energy_del, cantidadFormateada));
        // timeCharge holds whole minutes; for 135 this gives hour 2 and minutes 15, shown as
        // "02:15 h".
        int hour = Integer.parseInt(selected.get("timeCharge").toString())/60;
        int minutes = Integer.parseInt(selected.get("timeCharge").toString())%60;

        timeCharge.setText(activity.getResources().getString(R.string.time_charge, String.format("%02d",hour) + ":" + String.format("%02d",minutes) + " h"));
        // Cost reuses the same symbol-less formatter, and the currency text from the record is
        // passed separately to the string resource.
        String costFormat = nf.format(Float.parseFloat(selected.get("cost").toString())).replaceAll("\\s+", "");
        String currency = selected.get("currency").toString();

        cost.setText(activity.getResources().getString(R.string.cost, costFormat, currency));


        return vi;
    }
}
