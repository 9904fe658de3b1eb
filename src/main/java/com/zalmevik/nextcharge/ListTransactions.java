/*
 * Shows transactions from the userTransactions service call 25 at a time, fetched off the main
 * thread through GlobalFunctions.serviceApi. Each getListCharges task reads one page at the
 * current offset into its own list. On the main thread it then appends that page to chargesList,
 * creates or refreshes the AdapterTransactions adapter and advances offset. The scroll listener
 * starts a new task when scrolling stops at the last row, treating a visible spinner as a page in
 * flight; each task hides the spinner when done. Tapping a row opens SingleTransaction with that
 * row's map.
 */
package com.zalmevik.nextcharge;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalmevik.nextcharge.app.GlobalFunctions;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListTransactions extends AppCompatActivity {
	
	private JSONObject jsonTransactions, jsonListCharges;
	private String userId = "";
	private ProgressBar progressBarList;
	/**
	 * Holds every loaded row in server order; the adapter is built on this list and item clicks
	 * index into it.
	 */
	private ArrayList<HashMap<String, Object>> chargesList = new ArrayList<HashMap<String, Object>>();
	private ListView myList;
	private AdapterTransactions adapter;
	/**
	 * offset is where the next page starts and moves by 25 after each page that arrives; total is
	 * read from the server response.
	 */
	private int offset = 0, total = 0;
	private static final String PRIVATE_KEY = "YOUR_PRIVATE_KEY";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		// INITIALISE
	     requestWindowFeature(Window.FEATURE_NO_TITLE);
	     // requestWindowFeature must run before content is added, so it precedes setContentView.
	     setContentView(R.layout.list_charges);
	     
	     this.getWindow().setStatusBarColor(Color.parseColor("#037EFF"));
	     
	     // The portrait_only resource lets each device configuration decide whether orientation is
	     // locked.
	     if (this.getResources().getBoolean(R.bool.portrait_only)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	   	
	     // SET USER ID
	     if(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("UID", null) != null)
	    	 userId = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("UID", null);
	    
	     progressBarList = findViewById(R.id.spinner);
	     // Starts visible because the first page is requested at once, and the scroll listener
	     // will not page while it shows.
	     progressBarList.setVisibility(View.VISIBLE);
	    
		 myList = findViewById(R.id.list);
		 
		 // Kept in a final local so the close button can cancel it. Pages started later by the
		 // scroll listener are separate task objects this button does not reach.
		 final getListCharges task = new getListCharges(ListTransactions.this);
		 ImageButton close = findViewById(R.id.btn_close_popup);
		 
		 close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 // cancel(true) interrupts the background work if it is running and routes
				 // completion to onCancelled instead of onPostExecute, so no adapter is set after
				 // finish.
				 task.cancel(true);
				 finish();
				 
				 Log.i("ListTransactions", "end"); 
			}
		});
		 
		 // Results reach onPostExecute on the main thread only after onCreate returns, so the
		 // scroll listener set below is in place by then.
		 task.execute();
		 
		 myList.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					
					// The next page loads only when scrolling stops with the last row of a shown
					// list visible.
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && adapter != null)
						
						 if ((myList.getLastVisiblePosition() - myList.getHeaderViewsCount() - 
						         myList.getFooterViewsCount()) >= (adapter.getCount() - 1)){
							 
							 // With total 60, pages at offsets 25 and 50 load; offset then reaches
							 // 75 and loading stops. A total of 25 or less never pages. While a page
							 // loads the spinner shows, and a further stop waits for it.
							 if(offset <= total && total > 25 && progressBarList.getVisibility() != View.VISIBLE) {
								 
								 progressBarList.setVisibility(View.VISIBLE);
							
								 // A fresh task each time, since an AsyncTask instance can be
								 // executed only once.
								 new getListCharges(ListTransactions.this).execute();
								
							 }
						 }
						        
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {			
					
				}
			});
		    
	}
	
	@Override
	public void onBackPressed() {
		
		finish();
	}
	
	/**
	 * Each instance fetches one page at the offset current when doInBackground runs; offset itself
	 * moves only in onPostExecute.
	 */
	private class getListCharges extends AsyncTask<String, Void, Integer> {

		private View rootView;
		private Context mContext;
		// This page's rows; onPostExecute adds them to chargesList on the main thread.
		private ArrayList<HashMap<String, Object>> page = new ArrayList<HashMap<String, Object>>();

		public getListCharges(Context ctx) {

			mContext = ctx;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}

		@Override
		protected Integer doInBackground(String... arg0) {
			
			 HashMap<String, String> pairs = new HashMap<String, String>();
			 
			 // The limit of 25 must match the step added to offset and the 25 tested in the scroll
			 // listener.
			 pairs.put("limit", String.valueOf(25));
			 pairs.put("offset", String.valueOf(offset));
			 
			 Intent intent = getIntent();
			 
			 // A status extra of paymentRefused asks only for transactions with status
			 // paymentGatewayRefused; other values send no filter.
			 if (intent.hasExtra("status")) {
				 
				 if(intent.getStringExtra("status").equals("paymentRefused"))
					 pairs.put("status", "paymentGatewayRefused");
			 }
			 
			 jsonTransactions = GlobalFunctions.serviceApi(ListTransactions.this, "userTransactions", pairs);
			  
			 // Any failure while reading the response is logged and gives 0: the page is
			 // dropped and not counted, so the next stop at the bottom asks for it again.
			 try{

				// Written here on the background thread and read by the scroll listener on the
				// main thread.
				total = jsonTransactions.getInt("total");
				
				JSONArray tableArray = jsonTransactions.getJSONArray("data");
				
				if(tableArray != null) {
					
					for(int i=0; i < tableArray.length();i++){
						
						JSONObject tableObject = tableArray.getJSONObject(i);
						
						HashMap<String, Object> map = new HashMap<String, Object>();
						 
						 // The opt calls do not throw on missing fields: strings fall back to
						 // empty, optLong and optInt to 0, and optDouble to NaN.
						 map.put("status", tableObject.optString("status", ""));
						
						 map.put("idPayTransaction", tableObject.optLong("idPayTransaction"));
						 map.put("service", tableObject.optString("service", ""));
						 map.put("paymentMethod", tableObject.optString("paymentMethod", ""));						 
						 // Nested objects are stored as JSON text, or empty when absent, so every
						 // map value stays Serializable for the Intent extra.
						 map.put("station", tableObject.optJSONObject("station") != null ? tableObject.optJSONObject("station").toString() : "");
						 map.put("additionalWalletCreditAutocharged", tableObject.optJSONObject("additionalWalletCreditAutocharged") != null ? tableObject.optJSONObject("additionalWalletCreditAutocharged").toString() : "");
						
						 map.put("currency", tableObject.optString("currency", ""));
						 map.put("totalEnergy", tableObject.optDouble("totalEnergy"));
						 map.put("totalTime", tableObject.optInt("totalTime"));
						 map.put("totalParking", tableObject.optInt("totalParking"));
						 map.put("totalCost", tableObject.optDouble("totalCost"));
						 map.put("totalParkingCost", tableObject.optDouble("totalParkingCost"));
						 map.put("totalShippingCost", tableObject.optDouble("totalShippingCost"));
						 map.put("linkPDF", tableObject.optString("linkPDF", ""));
						
						 String startTimeLocal = tableObject.optString("dateTimeStartLocal", "");
						    
						 if(!startTimeLocal.equals("")) {
							 
							 // The local start time is parsed in the default time zone and shown
							 // in the locale's short date-time format. If parsing fails, the raw
							 // text is kept.
							 DateFormat formatStart = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
							 Date dateStart = null;
							  
							 try {
								 dateStart = formatStart.parse(startTimeLocal);
							 } catch (ParseException e) {
								e.printStackTrace();
							 }	
							 
							 String dateStartTime = dateStart == null ? startTimeLocal : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(dateStart);
							 
							 map.put("dateTimeStartLocal", dateStartTime);
							 
						 }
						 else {
							 map.put("dateTimeStartLocal", startTimeLocal); 
						 }
						 
						 String dateTimeUTC = tableObject.optString("dateTimeUTC", "");
							 
						 // Turns ISO-style text with T and Z into the yyyy-MM-dd HH:mm:ss shape,
						 // so the same pattern can parse it.
						 dateTimeUTC = dateTimeUTC.replace("T", " ").replace("Z", "");
							 
						 if(!dateTimeUTC.equals("")) {
								 
							 DateFormat formatUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
							 Date dateUTC = null; 
							 // Parsing in UTC and then formatting with a default-zone DateFormat
							 // shows the instant in the device's local time.
							 formatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
								 
							 try {
								dateUTC = formatUTC.parse(dateTimeUTC);
								formatUTC.setTimeZone(TimeZone.getDefault());
							} catch (ParseException e) {
								e.printStackTrace();
							}	
								
							dateTimeUTC = dateUTC == null ? dateTimeUTC : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(dateUTC);
								
							map.put("dateTimeUTC", dateTimeUTC);
						 }
						 else {
							 map.put("dateTimeUTC", dateTimeUTC); 
						 }

						 page.add(map);

						 Log.i("map",String.valueOf(map));

					}
				}	
					
				}
				catch (Throwable t){
			    	
                Log.e("error", String.valueOf(t));
                return 0;
				}
			  
			  return 1;
			
		}
		
		@Override
		protected void onPostExecute(Integer result) {

			ProgressBar pb = findViewById(R.id.spinner);
			// Hidden on success and failure alike, which also re-enables paging from the scroll
			// listener.
			pb.setVisibility(View.INVISIBLE);
			
			if (result == 0) {
				Toast.makeText(ListTransactions.this, R.string.generic_error, Toast.LENGTH_SHORT).show();
				return;
			}
			chargesList.addAll(page);
			
			// offset stays 0 until a page succeeds, so the adapter is created from the first page
			// that arrives. Until then adapter is null, and the scroll listener's null check stops
			// any paging.
			if(offset == 0) {
				
				adapter = new AdapterTransactions(ListTransactions.this, chargesList);
				
				myList.setAdapter(adapter);
				
			}
			else {
				
				// Hands the adapter the same chargesList it already holds, then asks the list to
				// redraw.
				adapter.updateChargesList(chargesList);
				adapter.notifyDataSetChanged();
			}
			
			offset += 25;

			// Set again after every page. position indexes chargesList directly, and the row's
			// HashMap goes to SingleTransaction as a Serializable extra.
			myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {

					HashMap<String, Object> charge = chargesList.get(position);
					
					Intent intent = new Intent(ListTransactions.this, SingleTransaction.class);
					intent.putExtra("hashmap", charge);
					startActivity(intent);
					       
				}
			});
		}

	}
	
}
