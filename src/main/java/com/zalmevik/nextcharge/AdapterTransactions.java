/*
 * Feeds a ListView with one row per payment transaction, each row a HashMap with string keys.
 * getView inflates list_single_transaction or reuses a recycled row. It then fills in the id,
 * date, status, service label, payment method and amount with currency, plus a coloured arrow for
 * wallet-related and charge rows. Every visible text is rewritten on each call, so a recycled row
 * shows only the current transaction. updateChargesList swaps the backing list without building a
 * new adapter.
 */
package com.zalmevik.nextcharge;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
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

import org.json.JSONException;
import org.json.JSONObject;

public class AdapterTransactions extends BaseAdapter {
    private Activity activity;
    /**
     * Static, so each new adapter replaces the inflater used by every instance.
     */
    private static LayoutInflater inflater = null;
    private ArrayList<HashMap<String, Object>> data;

    public AdapterTransactions(Activity a, ArrayList<HashMap<String, Object>> d) {
        this.activity = a;
        this.data = d;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.data.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Replaces only the list reference; the ListView shows the new rows once notifyDataSetChanged
     * is called on this adapter.
     */
    public void updateChargesList(ArrayList<HashMap<String, Object>> d) {
        this.data = d;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_single_transaction, null);
        } else {
            view = convertView;
        }

        TextView date = view.findViewById(R.id.date);
        TextView idCharge = view.findViewById(R.id.idCharge);
        TextView service = view.findViewById(R.id.service);
        TextView status = view.findViewById(R.id.status);
        TextView paymentMethod = view.findViewById(R.id.paymentMethod);
        TextView cost = view.findViewById(R.id.cost);
        TextView labelArrowCost = view.findViewById(R.id.labelArrowCost);
        TextView buttonPay = view.findViewById(R.id.buttonPay);
        // Hidden first because a recycled row may still show the pay button; only a refused
        // payment reveals it again.
        buttonPay.setVisibility(View.GONE);

        HashMap<String, Object> charge = this.data.get(position);

        // Every key read below must be present in the map, or toString() throws
        // NullPointerException.
        idCharge.setText(activity.getResources().getString(R.string.id_hashtag, charge.get("idPayTransaction").toString()));

        // The local start time is preferred and the UTC time is the fallback; with neither, the
        // date is blank.
        if(!charge.get("dateTimeStartLocal").toString().equals("")){
            date.setText(charge.get("dateTimeStartLocal").toString());
        } else if (!charge.get("dateTimeUTC").toString().equals("")){
            date.setText(charge.get("dateTimeUTC").toString());
        } else {
            date.setText("");
        }

        // Only refund and refused produce a status text, and only refused also shows the pay
        // button.
        if(charge.get("status").toString().equals("refund")){
            status.setText(activity.getResources().getString(R.string.payment_refund));
        } else if(charge.get("status").toString().equals("refused")){
            status.setText(activity.getResources().getString(R.string.payment_ng));
            buttonPay.setVisibility(View.VISIBLE);
        } else {
            status.setText("");
        }

        if(charge.get("service").toString().equals("chargeWallet")) {
            // A chargeWallet row whose shipping cost equals the whole total is labelled as
            // shipping. The test compares string forms, so Double 5.0 and String "5" do not match.
            // The cast needs totalShippingCost to be stored as a Double.
            if(charge.get("totalShippingCost").toString().equals(charge.get("totalCost").toString())&&(Double)charge.get("totalShippingCost")>0) {
                service.setText(activity.getResources().getString(R.string.user_shipping));
            } else {
                service.setText(new SpannableStringBuilder(activity.getResources().getString(R.string.mystation_payment_credit) + " Wallet"));
            }
        } else if (charge.get("service").toString().equals("autoChargeWallet")) {
            service.setText(new SpannableStringBuilder(activity.getResources().getString(R.string.autocharge) + " Wallet"));
        } else if(charge.get("service").toString().equals("chargeNow")) {
            service.setText(activity.getResources().getString(R.string.charge));
        } else if(charge.get("service").toString().equals("reservationToStop") || charge.get("service").toString().equals("reservationStartToStop")) {
            service.setText(activity.getResources().getString(R.string.charge_plus_reservation));
        } else {
            service.setText("");
        }

        paymentMethod.setTypeface(null, Typeface.BOLD);

        // Known payment method codes map to a display name; an unknown code is shown unchanged by
        // the last branch.
        if (charge.get("paymentMethod").toString().equals("creditCard")) {
            paymentMethod.setText(activity.getResources().getString(R.string.credit_card));
        } else if(charge.get("paymentMethod").toString().equals("payPalAccount")) {
            paymentMethod.setText("PayPal");
        } else if(charge.get("paymentMethod").toString().equals("applePayCard")) {
            paymentMethod.setText("Apple Pay");
        } else if(charge.get("paymentMethod").toString().equals("androidPayCard")) {
            paymentMethod.setText("Google Pay");
        } else if(charge.get("paymentMethod").toString().equals("satispay")) {
            paymentMethod.setText("Satispay");
        } else if(charge.get("paymentMethod").toString().equals("coupon")) {
            paymentMethod.setText(activity.getResources().getString(R.string.coupon));
        } else if(charge.get("paymentMethod").toString().equals("wallet")) {
            // An empty additionalWalletCreditAutocharged shows plain Wallet. Otherwise it holds
            // JSON whose paymentMethod is mapped like the codes above and shown after "Wallet + ".
            if(charge.get("additionalWalletCreditAutocharged").toString().equals("")) {
                paymentMethod.setText("Wallet");
            } else {
                String paymentMethodAutocharged = "";
                try {
                    JSONObject jsonobject = new JSONObject(charge.get("additionalWalletCreditAutocharged").toString());
                    paymentMethodAutocharged = jsonobject.optString("paymentMethod", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (paymentMethodAutocharged.equals("creditCard")) {
                    paymentMethodAutocharged = activity.getString(R.string.credit_card);
                } else if(paymentMethodAutocharged.equals("payPalAccount")) {
                    paymentMethodAutocharged = "PayPal";
                } else if(paymentMethodAutocharged.equals("applePayCard")) {
                    paymentMethodAutocharged = "Apple Pay";
                } else if(paymentMethodAutocharged.equals("androidPayCard")) {
                    paymentMethodAutocharged = "Google Pay";
                } else if(paymentMethodAutocharged.equals("satispay")) {
                    paymentMethodAutocharged = "Satispay";
                } else if(paymentMethodAutocharged.equals("coupon")) {
                    paymentMethodAutocharged = activity.getString(R.string.coupon);
                } else if(paymentMethodAutocharged.equals("wallet")) {
                    paymentMethodAutocharged = "wallet";
                } else if(paymentMethodAutocharged.equals("free")) {
                    paymentMethodAutocharged = activity.getString(R.string.payment_free);
                }
                paymentMethod.setText(new SpannableStringBuilder("Wallet + " + paymentMethodAutocharged));
            }
        } else if(charge.get("paymentMethod").toString().equals("free")) {
            paymentMethod.setText(activity.getResources().getString(R.string.payment_free));
        } else {
            paymentMethod.setText(charge.get("paymentMethod").toString());
        }

        // totalCost must parse as a float, or NumberFormatException is thrown. It is formatted
        // with the default locale's currency pattern with the symbol blanked, whitespace is
        // stripped, and the map's currency is added through double_string. In an en_US locale,
        // 12.5 becomes "12.50".
        Float floatAmount = Float.parseFloat(charge.get("totalCost").toString());
        NumberFormat nf = NumberFormat.getCurrencyInstance();
        DecimalFormatSymbols symbols = ((DecimalFormat) nf).getDecimalFormatSymbols();
        symbols.setCurrencySymbol("");
        ((DecimalFormat) nf).setDecimalFormatSymbols(symbols);
        String displayPrice = nf.format(floatAmount);
        String currency = charge.get("currency").toString();
        String displayPriceCurrency = activity.getResources().getString(R.string.double_string, displayPrice.replaceAll("\\s+",""), currency);

        cost.setText(displayPriceCurrency);

        // Wallet-related rows hide the arrow when the amount is zero or the payment is free;
        // otherwise a green up arrow or an orange down arrow is chosen below.
        if(charge.get("service").toString().equals("autoChargeWallet") || charge.get("service").toString().equals("chargeWallet") || charge.get("paymentMethod").toString().equals("wallet")) {
            if(floatAmount==0 || charge.get("paymentMethod").toString().equals("free")) {
                labelArrowCost.setVisibility(View.GONE);
            } else {
                if(charge.get("service").toString().equals("chargeWallet")) {
                    // A chargeWallet row whose shipping cost differs from the total gets the up
                    // arrow, and one where they match gets the down arrow. Unlike the service
                    // label above, this test does not check that the shipping cost is positive.
                    if(!charge.get("totalShippingCost").toString().equals((charge.get("totalCost").toString()))) {
                        labelArrowCost.setText("\u25B2"); //up arrow
                        labelArrowCost.setTextColor(Color.parseColor("#0EB553"));
                        labelArrowCost.setVisibility(View.VISIBLE);
                    } else {
                        labelArrowCost.setText("\u25BC"); //down arrow
                        labelArrowCost.setTextColor(Color.parseColor("#FF7F00"));
                        labelArrowCost.setVisibility(View.VISIBLE);
                    }
                } else if (charge.get("service").toString().equals("autoChargeWallet")){
                    labelArrowCost.setText("\u25B2"); //up arrow
                    labelArrowCost.setTextColor(Color.parseColor("#0EB553"));
                    labelArrowCost.setVisibility(View.VISIBLE);
                } else {
                    labelArrowCost.setText("\u25BC"); //down arrow
                    labelArrowCost.setTextColor(Color.parseColor("#FF7F00"));
                    labelArrowCost.setVisibility(View.VISIBLE);
                }
            }
        } else if(charge.get("service").toString().equals("chargeNow") || charge.get("service").toString().equals("reservationToStop") || charge.get("service").toString().equals("reservationStartToStop")){
            if(floatAmount > 0){
                labelArrowCost.setText("\u25BC"); //down arrow
                labelArrowCost.setTextColor(Color.parseColor("#FF7F00"));
                labelArrowCost.setVisibility(View.VISIBLE);
            } else {
                labelArrowCost.setVisibility(View.GONE);
            }
        } else {
            labelArrowCost.setVisibility(View.GONE);
        }

        return view;
    }
}
