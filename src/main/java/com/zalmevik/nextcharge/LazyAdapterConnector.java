/*
 * Binds each charging-connector row to the list_item_connector layout from a map of values: plug
 * image, status in its colour, name, maximum power, current, plug type and up to three cost lines.
 * getView reuses a recycled row when one is given and hides every cost view. It then shows only
 * the cost views the row's payment fields call for, growing the row height in step: 75dp base,
 * 20dp per cost line and 18dp per plus icon. dpToPx converts each part of that height to pixels. A
 * separate static boolean array records the positions passed to isChecked.
 */
package com.zalmevik.nextcharge;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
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

public class LazyAdapterConnector extends BaseAdapter {

	private Activity activity;
	private ArrayList<HashMap<String, Object>> data;
	/**
	 * Static, so all instances share one inflater, and each constructor call replaces it with one
	 * from the newest activity.
	 */
	private static LayoutInflater inflater = null;
	/**
	 * Static like the inflater: one array shared by every instance, reallocated by each
	 * constructor to the list size at that moment, and not resized when the list grows.
	 */
	private static boolean[] connectors;

	public LazyAdapterConnector(Activity a,
			ArrayList<HashMap<String, Object>> d) {
		activity = a;
		data = d;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		connectors = new boolean[d.size()];
	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the position itself, not the row map, so callers must read row data from the list
	 * they passed in.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Marks the position and returns the whole shared array, so earlier marks stay true. A
	 * position at or past the size given at construction throws ArrayIndexOutOfBoundsException.
	 */
	public boolean[] isChecked(int position) {

		connectors[position] = true;

		return connectors;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;

		// Inflates only when no recycled row is offered. A reused row keeps the visibility and
		// height the previous position left, which is why the cost views are reset below.
		if (convertView == null)
			vi = inflater.inflate(R.layout.list_item_connector, null);

		ImageView plug_image = (ImageView) vi.findViewById(R.id.imagePlug);
		TextView plug = (TextView) vi.findViewById(R.id.plug);
		TextView status = (TextView) vi.findViewById(R.id.status);
		TextView connector_name = (TextView) vi
				.findViewById(R.id.nameConnector);
		TextView power = (TextView) vi.findViewById(R.id.power);
		TextView sep = (TextView) vi.findViewById(R.id.sep);
		TextView current = (TextView) vi.findViewById(R.id.current);
		TextView costToStart = (TextView) vi.findViewById(R.id.costToStart);
		ImageView costToStartPlus = (ImageView) vi
				.findViewById(R.id.costToStartPlus);
		TextView costPer = (TextView) vi.findViewById(R.id.costPer);
		ImageView costPerPlus = (ImageView) vi.findViewById(R.id.costPerPlus);
		TextView costPer_1 = (TextView) vi.findViewById(R.id.costPer_1);

		HashMap<String, Object> chargerlist = new HashMap<String, Object>();
		// Each later get assumes its key is present; a missing key gives null, and the toString or
		// cast on it throws.
		chargerlist = data.get(position);

		// The height starts at 75dp for the fixed part of the row. Each part is converted
		// separately, so rounding happens per part, not on the sum.
		int dimensInDp = 75;
		int pixel;
		int pixel_tot = dpToPx(dimensInDp);
		
		plug_image.setImageResource((Integer) chargerlist.get("plug_image"));
		status.setText(chargerlist.get("status").toString());
		// Color.parseColor throws IllegalArgumentException when the stored colour string is not
		// one it accepts.
		status.setTextColor(Color.parseColor(chargerlist.get("color")
				.toString()));

		// An empty connector name falls back to the connector id, fed into the same connector_name
		// format string.
		if (chargerlist.get("connectorName").toString().equals("")) {

			connector_name.setText(activity.getResources().getString(
					R.string.connector_name, chargerlist.get("idConnector").toString()));

		} else {

			connector_name.setText(activity.getResources().getString(
					R.string.connector_name,
					chargerlist.get("connectorName").toString()));
		}

		// The Double is unboxed for the test, and zero hides the power text and its separator.
		// With pattern #.##, 22.0 shows as 22 kW and 7.356 as 7.36 kW, using the default locale's
		// decimal separator.
		if ((Double) chargerlist.get("powerMax") != 0) {

			DecimalFormatSymbols symbols = new DecimalFormatSymbols(
					Locale.getDefault());
			DecimalFormat df = new DecimalFormat("#.##", symbols);
			power.setText((df).format((Double) chargerlist.get("powerMax"))
					+ " kW");
			sep.setVisibility(View.VISIBLE);

		} else {

			power.setText("");
			sep.setVisibility(View.GONE);
		}

		current.setText(chargerlist.get("current").toString());

		plug.setText(chargerlist.get("plug").toString());

		// Resets all cost views first, so a recycled row from another position does not keep lines
		// this row lacks.
		costToStart.setVisibility(View.GONE);
		costPer.setVisibility(View.GONE);
		costPer_1.setVisibility(View.GONE);
		costToStartPlus.setVisibility(View.GONE);
		costPerPlus.setVisibility(View.GONE);

		// equals matches only when paymentSchemes holds the String 0 or -1. These two values use a
		// single cost line and never read the fee fields.
		if (chargerlist.get("paymentSchemes").equals("0")
				|| chargerlist.get("paymentSchemes").equals("-1")) {

			costToStartPlus.setVisibility(View.GONE);
			costPerPlus.setVisibility(View.GONE);

			if (chargerlist.get("paymentSchemes").equals("0")) {

				costToStart.setVisibility(View.VISIBLE);
				costToStart.setText(activity.getString(R.string.payment_free));

			} else {

				costToStart.setVisibility(View.GONE);
			}

			// Both 0 and -1 add one 20dp line, so the row is 95dp tall even when -1 shows no cost
			// text.
			pixel = dpToPx(20);
			pixel_tot = pixel_tot + pixel;

			costPer.setVisibility(View.GONE);
			costPer_1.setVisibility(View.GONE);

			RelativeLayout rl = (RelativeLayout) vi
					.findViewById(R.id.layoutItem);
			ViewGroup.LayoutParams layoutParams1 = rl.getLayoutParams();
			layoutParams1.height = pixel_tot;

		} else {

			// feeSession

			if (!chargerlist.get("feeSession").toString().trim().equals("")) {

				// The literal payment_free in feeSession shows the localized free text instead of
				// a start price; either way one 20dp line is added.
				if (!chargerlist.get("feeSession").toString().equals("payment_free")) {

					costToStart.setVisibility(View.VISIBLE);
					costToStart.setText(activity.getString(
							R.string.cost_to_start, chargerlist.get("feeSession")
									.toString(), chargerlist.get("currency")
									.toString()));

					pixel = dpToPx(20);
					pixel_tot = pixel_tot + pixel;

				} else {
					
					costToStart.setVisibility(View.VISIBLE);
					costToStart.setText(activity.getString(R.string.payment_free));

					pixel = dpToPx(20);
					pixel_tot = pixel_tot + pixel;
				}

			}

			// feeEnergy

			if (!chargerlist.get("feeEnergy").toString().trim().equals("")) {

				// With feeSession 1.00, feeEnergy 0.30 and feeTime 0.05, the height is
				// 75+20+18+20+18+20 = 171dp. That is the session line, a plus after it, the energy
				// line, a plus after that from the time branch, and the time line.
				costPer.setVisibility(View.VISIBLE);

				// The start-cost line gets a trailing plus only when a real start fee precedes the
				// energy fee, adding 18dp.
				if (!chargerlist.get("feeSession").toString().trim().equals("")) {
					
					if (!chargerlist.get("feeSession").toString().equals("payment_free")) {

						costToStartPlus.setVisibility(View.VISIBLE);
						pixel_tot = pixel_tot + dpToPx(18);
					}

				} else
					costToStartPlus.setVisibility(View.GONE);

				costPer.setText(activity.getString(R.string.cost_per_kW,
						chargerlist.get("feeEnergy").toString(), chargerlist
								.get("currency").toString()));

				pixel = dpToPx(20);
				pixel_tot = pixel_tot + pixel;
			}

			// feeTime

			if (!chargerlist.get("feeTime").toString().trim().equals("")) {

				costPer_1.setVisibility(View.VISIBLE);

				// The plus before the time line goes after the start cost only when there is a
				// session fee and no energy fee. Otherwise it goes after the energy line when
				// feeEnergy is non-empty.
				if (!chargerlist.get("feeSession").toString().trim().equals("")
						&& chargerlist.get("feeEnergy").toString().trim()
								.equals("")) {

					if (!chargerlist.get("feeSession").toString().equals("payment_free")) {
						
						costToStartPlus.setVisibility(View.VISIBLE);
						pixel_tot = pixel_tot + dpToPx(18);

					}
					else
						costToStartPlus.setVisibility(View.GONE);

				} else {

					if (!chargerlist.get("feeEnergy").toString().equals("")) {

						costPerPlus.setVisibility(View.VISIBLE);
						pixel_tot = pixel_tot + dpToPx(18);

					} else {

						costPerPlus.setVisibility(View.GONE);
					}

				}

				costPer_1.setText(activity.getString(R.string.cost_per_minute,
						chargerlist.get("feeTime").toString(), chargerlist
								.get("currency").toString()));
				pixel = dpToPx(20);
				pixel_tot = pixel_tot + pixel;

			}

			RelativeLayout rl = (RelativeLayout) vi
					.findViewById(R.id.layoutItem);
			ViewGroup.LayoutParams layoutParams = rl.getLayoutParams();
			// Writes the summed pixels into layoutItem's existing layout params, as the 0/-1
			// branch does.
			layoutParams.height = pixel_tot;
		}

		return vi;
	}

	/**
	 * Multiplies dp by the screen density and truncates: 75dp at density 1.5 gives 112.5, returned
	 * as 112.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = activity.getResources()
				.getDisplayMetrics();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, displayMetrics);
		return px;
	}

}
