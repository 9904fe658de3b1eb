/*
 * Feeds a ListView with one row per charging connector, each row described by a HashMap with
 * string keys. getView inflates list_item_connector or reuses a recycled row, then fills in the
 * plug image, the status in its own colour, the name, power, current and plug type. It then
 * reveals the fee lines that apply and grows the row height from a 75dp base by a fixed step per
 * line shown. Rows whose type_charge is chargeNow list start, per-kW and per-minute fees; any
 * other type shows a booking fee and a time limit. The static inflater and connectors array are
 * shared by all instances and replaced by each constructor.
 */
package com.zalmevik.nextcharge;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class AdapterConnectorPayment extends BaseAdapter {
    /**
     * Sized to the list at construction and never resized. So isChecked with a position at or past
     * that size throws ArrayIndexOutOfBoundsException, even after the list grows.
     */
    private static boolean[] connectors;
    private static LayoutInflater inflater = null;
    private Activity activity;
    private ArrayList<HashMap<String, Object>> data;

    public AdapterConnectorPayment(Activity a, ArrayList<HashMap<String, Object>> d) {
        this.activity = a;
        this.data = d;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        connectors = new boolean[d.size()];
    }

    public int getCount() {
        return this.data.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Marks the position as checked and returns the shared array itself; nothing here ever sets a
     * flag back to false.
     */
    public boolean[]isChecked(int position) {
        connectors[position] = true;
        return connectors;
    }
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.list_item_connector, null);
        } else {
            vi = convertView;
        }
        ImageView imagePlug = (ImageView) vi.findViewById(R.id.imagePlug);
        TextView plug = (TextView) vi.findViewById(R.id.plug);
        TextView status = (TextView) vi.findViewById(R.id.status);
        TextView nameConnector = (TextView) vi.findViewById(R.id.nameConnector);
        TextView power = (TextView) vi.findViewById(R.id.power);
        TextView sep = (TextView) vi.findViewById(R.id.sep);
        TextView current = (TextView) vi.findViewById(R.id.current);
        TextView costToStart = (TextView) vi.findViewById(R.id.costToStart);
        ImageView costToStartPlus = (ImageView) vi.findViewById(R.id.costToStartPlus);
        TextView costPer = (TextView) vi.findViewById(R.id.costPer);
        ImageView costPerPlus = (ImageView) vi.findViewById(R.id.costPerPlus);
        TextView costPerMinute = (TextView) vi.findViewById(R.id.costPer_1);
        int heightCell = dpToPx(75);

        // The map at this position must hold every key read below, or toString() throws
        // NullPointerException. plug_image must be stored as an Integer and powerMax as a Double,
        // or the casts fail.
        HashMap<String, Object> connector = new HashMap<>();
        connector = this.data.get(position);
        imagePlug.setImageResource(((Integer) connector.get("plug_image")).intValue());
        status.setText(connector.get("status").toString());
        // color must be a string Color.parseColor accepts, such as "#RRGGBB"; anything else throws
        // IllegalArgumentException.
        status.setTextColor(Color.parseColor(connector.get("color").toString()));
        // An empty connectorName falls back to idConnector, both passed through the connector_name
        // string resource.
        if (connector.get("connectorName").toString().equals("")) {
            nameConnector.setText(this.activity.getResources().getString(R.string.connector_name, connector.get("idConnector").toString()));
        } else {
            nameConnector.setText(this.activity.getResources().getString(R.string.connector_name, connector.get("connectorName").toString()));
        }
        // A power of zero hides the kW text and its separator. Otherwise "#.##" with
        // default-locale symbols drops trailing zeros, so 22.0 shows "22 kW" and 3.456 shows "3.46
        // kW", or "3,46 kW" where the comma is the decimal mark.
        if(((Double)connector.get("powerMax")).doubleValue() != 0){
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
            DecimalFormat df = new DecimalFormat("#.##", otherSymbols);
            power.setText(df.format((((Double) connector.get("powerMax")).doubleValue())) + " kW");
            sep.setVisibility(View.VISIBLE);
        } else {
            power.setText("");
            sep.setVisibility(View.GONE);
        }
        current.setText(connector.get("current").toString());
        plug.setText(connector.get("plug").toString());
        // Every fee view starts hidden so that a recycled row does not keep lines from its
        // previous connector; the branches below reveal only the ones that apply.
        costToStart.setVisibility(View.GONE);
        costPer.setVisibility(View.GONE);
        costPerMinute.setVisibility(View.GONE);
        costToStartPlus.setVisibility(View.GONE);
        costPerPlus.setVisibility(View.GONE);

        if (connector.get("type_charge").toString().equals("chargeNow")) {
            // A blank feeSession shows no start cost. The value "payment_free" shows the
            // free-payment text in place of an amount. Either shown case adds 20dp.
            if(!connector.get("feeSession").toString().trim().equals("")) {
                if(!connector.get("feeSession").toString().equals("payment_free")) {
                    costToStart.setVisibility(View.VISIBLE);

                    costToStart.setText(this.activity.getString(R.string.cost_to_start, connector.get("feeSession").toString(), connector.get("currency").toString()));
                    heightCell = heightCell + dpToPx(20);
                } else {
                    costToStart.setVisibility(View.VISIBLE);
                    costToStart.setText(this.activity.getString(R.string.payment_free));
                    heightCell = heightCell + dpToPx(20);
                }
            }
            if(!connector.get("feeEnergy").toString().trim().equals("")) {
                costPer.setVisibility(View.VISIBLE);
                // The plus sign after the start cost appears only when a paid session fee comes
                // before the energy fee, and it adds 18dp.
                if(!connector.get("feeSession").equals("")) {
                    if(!connector.get("feeSession").equals("payment_free")) {
                        costToStartPlus.setVisibility(View.VISIBLE);
                        heightCell = heightCell + dpToPx(18);
                    }
                } else {
                    costToStartPlus.setVisibility(View.GONE);
                }
                costPer.setText(this.activity.getString(R.string.cost_per_kW, connector.get("feeEnergy").toString(), connector.get("currency").toString()));
                heightCell = heightCell + dpToPx(20);
            }
            if(!connector.get("feeTime").toString().trim().equals("")) {
                costPerMinute.setVisibility(View.VISIBLE);
                // With a time fee, the plus sign goes after the start cost when there is no energy
                // fee, otherwise after the energy fee. Example: session 1.00, energy 0.40 and time
                // 0.05 give 75 + 20 + 18 + 20 + 18 + 20 = 171dp.
                if (!connector.get("feeSession").toString().trim().equals("") && connector.get("feeEnergy").toString().trim().equals("")){
                    if (!connector.get("feeSession").toString().equals("payment_free")) {
                        costToStartPlus.setVisibility(View.VISIBLE);
                        heightCell = heightCell + dpToPx(18);
                    } else {
                        costToStartPlus.setVisibility(View.GONE);
                    }
                } else {
                    if (!connector.get("feeEnergy").toString().trim().equals("")) {
                        costPerPlus.setVisibility(View.VISIBLE);
                        heightCell = heightCell + dpToPx(18);
                    } else {
                        costPerPlus.setVisibility(View.GONE);
                    }
                }
                costPerMinute.setText(this.activity.getString(R.string.cost_per_minute, connector.get("feeTime").toString(), connector.get("currency").toString()));
                heightCell = heightCell + dpToPx(20);
            }
            RelativeLayout list_item = (RelativeLayout) vi.findViewById(R.id.layoutItem);
            ViewGroup.LayoutParams params = list_item.getLayoutParams();
            params.height = heightCell;
        } else {
            // Any other type_charge shows a booking cost and a time limit. timeLimitBook must
            // parse as an int, or parseInt throws NumberFormatException. It is divided by 60 with
            // truncation, so "150" shows 2. The two lines add 40dp.
            costToStart.setText(this.activity.getString(R.string.cost_book, connector.get("feeSession").toString(), connector.get("currency").toString()));
            String minutes = String.valueOf(Integer.parseInt(connector.get("timeLimitBook").toString()) / 60);
            costPer.setText(this.activity.getString(R.string.time_limit_book, minutes, this.activity.getString(R.string.mins)));
            costToStart.setVisibility(View.VISIBLE);
            costPer.setVisibility(View.VISIBLE);
            heightCell = heightCell + dpToPx(40);
        }
        RelativeLayout list_item = (RelativeLayout) vi.findViewById(R.id.layoutItem);
        ViewGroup.LayoutParams params = list_item.getLayoutParams();
        params.height = heightCell;
        return vi;
    }


    /**
     * Converts dp to pixels by the screen density and drops the fraction: 20dp at density 2.625 is
     * 52.5, returned as 52.
     */
    public int dpToPx(int dp)
    {
        float density = activity.getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }
}
