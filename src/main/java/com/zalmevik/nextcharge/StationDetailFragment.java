/*
 * Shows one charging station and the actions on it, all driven by a HashMap of station data held
 * in the static field item. updateData stores a map and calls updateView. updateView copies the
 * map into fields, resets and fills the labels, shows only the rows that have data and attaches
 * every button listener; onStart also calls it each time the fragment starts. Buttons open
 * dialogs, other activities or one of five bottom or centred popups, which share the pwindo field,
 * the two blur overlays and cancel_button_click_listener. UpdateFavorite toggles the favourite
 * flag through the service API, and SendReview posts a review, writes the reply into item and
 * redraws. onCreateView empties item, so station data must arrive after the view exists.
 */
package com.zalmevik.nextcharge;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;

import com.zalmevik.nextcharge.app.GlobalFunctions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

/**
 * Views are bound in onCreateView and drawn by updateView from onStart and updateData; onResume
 * re-enables the charge button that a tap disabled before starting ChargeNow.
 */
public class StationDetailFragment extends Fragment {

	View FragmentView;
	TextView access;

	RelativeLayout buttonCharge, buttonBook;
	/**
	 * Station fields start as empty strings so the equals("") tests in updateView work before any
	 * station is loaded. updateView overwrites them only when item has data, so with an empty item
	 * they keep the last station's values. name, rev, rate and status also carry the request and
	 * result of SendReview.
	 */
	String duration = "", rate = "", status = "", chargeBoxIdentity = "", Saccess_station = "", Shours = "", Sprice = "", Semail = "", Sphone = "", Sdescription = "", Swebsite = "", Sprovider = "", stationId = "", name = "", location = "", availability = "", distance = "";
	String address = "", city = "", userId = "", features = "", statusFavorite = "NG", mylat = "", mylng = "", photos = "", rev = "", SrelatedFacilityLinks = "";
	/**
	 * Filled by unchecked casts from item, so the map must hold Integer objects under "image",
	 * "number_photos" and "number_reviews"; tests such as numberPhoto != 0 unbox them.
	 */
	Integer plugImage = 0, numberPhoto = 0, numberReviews = 0;
	String average = "", reviews = "", color = null, provider_logo = "";
	ImageView plugImage1, plugImage2, plugImage3, plugImage4;
	TextView plugText1, plugText2, plugText3, plugText4;
	/**
	 * startExist is recomputed by each updateView from the chargeNow feature and decides what
	 * buttonPlugs does and whether the connector list asks for registration; autostart comes from
	 * item and falls back to false when absent.
	 */
	Boolean favorite = false, startExist, inCharging = false, autostart = false;
	RelativeLayout buttonPlugs;
	ImageView buttonFavorite;
	/**
	 * Static, so these buttons are shared by every instance of the fragment; onCreateView rebinds
	 * them to the newest view.
	 */
	private static ImageButton buttonSite, buttonMail, buttonTripAdvisor;
	private static ImageButton buttonShare, buttonModify;
	TextView  speed, averageText, textPhoto, textReview, textConnectors , hours, price, description, lblProvider, lblAvailability, lblLocation, lblDistance, lblDuration;
	public RelativeLayout blur_layout;
	/**
	 * Rebuilt from the reviews JSON on each updateView; LazyAdapterReview displays it and
	 * PopupSendReview scans it for the user's own earlier review.
	 */
	public ArrayList<HashMap<String, Object>> reviewList = new ArrayList<HashMap<String, Object>>();
	LazyAdapterReview adapter;
	private ListView myList;
	ImageView LogoImage, networkImage;
	ImageAdapter imageAdapter;
	/**
	 * Parallel arrays built together from the photos JSON: urls[i] and photodate[i] describe the
	 * same photo, and ZoomImage receives both together with a position into them.
	 */
	public String[] urls, photodate;
	public RelativeLayout blur_layout_fragment;
	RelativeLayout cornice1, cornice2, cornice3, cornice4;
	/**
	 * Static station map shared by every instance. It is sent whole to other activities as an
	 * intent extra, and UpdateFavorite, SendReview and the photo dialogs write keys back into it
	 * ("favorite", the review data, "method").
	 */
	private static HashMap<String, Object> item;
	/**
	 * Connector uid to open automatically. A nonzero value makes updateView start ChargeNow or the
	 * connector popup, and PopupSelectConnector sets it back to 0 after filtering its list to that
	 * connector.
	 */
	private long uidConnectorAutoStart;
	/**
	 * Plug type names split from the comma-separated "plug_image" value, in slot order; the icon
	 * loop in updateView overwrites any name it does not recognise with "type_unknown".
	 */
	String[] plug_image;
	TextView phone;
    RelativeLayout descriptionLayout,hoursL,priceL,phoneL;
    /**
     * Static and read from the USERDATA preference in updateView. Only the exact status "LOGGED"
     * unlocks booking, picking photos from the library and posting a review under the nickname.
     */
    private static String locationOnRequest, statusUser ="", nickname ="";
	private static RelativeLayout buttonReview, buttonPhoto;
	String lat;
	String lng;
	/**
	 * Holds whichever popup was opened last. Each Popup method replaces it, so the shared close
	 * and overlay listeners dismiss only the current one.
	 */
	private PopupWindow pwindo;
	RatingBar rb;
	RatingBar ratingBar;
	/**
	 * JSON array of connector objects kept as a string; the literal "[]" counts as no connectors
	 * for the badge and for buttonPlugs. Static, so it carries over between instances.
	 */
	private static String connectors = "[]";
	private static ArrayList<Model> settings;
	ProgressBar progressBar;

	Integer markerImg = 0, nextchargeNetwork = 0;
	/**
	 * Base photo path; updateView appends the station id and a slash, and each photo URL then
	 * appends a file name to that.
	 */
	String uri = GlobalConst.gesGetPhotos;

    /**
     * Inflates the layout and binds the view fields once per view creation. It also replaces item
     * with an empty map, so a map passed through updateData before this point is discarded and the
     * next updateView finds no station data.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		FragmentView = inflater.inflate(R.layout.station_detail, container, false);
		// The fragment's own overlay; the activity-wide overlay blur_layout is bound later in
		// updateView, and every popup shows and hides the two together.
		blur_layout_fragment = FragmentView.findViewById(R.id.blur_layout);

		access = FragmentView.findViewById(R.id.access);

		description = FragmentView.findViewById(R.id.textDescription);
		descriptionLayout = FragmentView.findViewById(R.id.descriptionLayout);

		priceL = FragmentView.findViewById(R.id.priceLayout);
		phoneL = FragmentView.findViewById(R.id.phoneLayout);

		hoursL = FragmentView.findViewById(R.id.hoursLayout);

		textPhoto = FragmentView.findViewById(R.id.textPhoto);
		textReview = FragmentView.findViewById(R.id.textReview);

		LogoImage = FragmentView.findViewById(R.id.LogoImage);
		speed = FragmentView.findViewById(R.id.speed);
		buttonSite = FragmentView.findViewById(R.id.buttonSite);
		buttonMail = FragmentView.findViewById(R.id.buttonMail);
		buttonBook = FragmentView.findViewById(R.id.LayoutButtonBook);
		buttonCharge = FragmentView.findViewById(R.id.LayoutButtonStart);
		buttonPhoto = FragmentView.findViewById(R.id.totalButtonPhoto);
		rb = FragmentView.findViewById(R.id.setRating);
		textConnectors = FragmentView.findViewById(R.id.textNumberPlugs);
		lblLocation=FragmentView.findViewById(R.id.textAddress);
		lblDistance=FragmentView.findViewById(R.id.distance);

		lblAvailability=FragmentView.findViewById(R.id.availability);
		averageText= FragmentView.findViewById(R.id.average);
		networkImage =FragmentView.findViewById(R.id.networkImage);
		hours = FragmentView.findViewById(R.id.textHours);
		price = FragmentView.findViewById(R.id.textPrice);
		phone = FragmentView.findViewById(R.id.textPhone);
		buttonFavorite = FragmentView.findViewById(R.id.buttonFavorite);
		buttonReview = FragmentView.findViewById(R.id.totalButtonReview);
		buttonShare = FragmentView.findViewById(R.id.buttonShare);
		buttonModify =FragmentView.findViewById(R.id.buttonUpdateStation);
		buttonTripAdvisor = FragmentView.findViewById(R.id.buttonTripadvisor);
		lblProvider = FragmentView.findViewById(R.id.provider);

		cornice1= FragmentView.findViewById(R.id.cornice1);
		cornice2= FragmentView.findViewById(R.id.cornice2);
		cornice3= FragmentView.findViewById(R.id.cornice3);
		cornice4= FragmentView.findViewById(R.id.cornice4);
		item = new HashMap<>();
		return FragmentView;
	}

	/**
	 * Redraws on every start, so coming back to the fragment reapplies whatever item holds at that
	 * moment.
	 */
	@Override
	public void onStart() {
		super.onStart();
		updateView();

	}

	/**
	 * Draws the station in fixed steps: hide every optional row, copy the map into fields, fill
	 * labels, parse reviews and photos, attach listeners, then draw plug slots and the provider.
	 * Each setOnClickListener call replaces the previous listener, so calling this again after
	 * SendReview or updateData leaves one handler per button. With an empty item the copy step is
	 * skipped and the rest runs on the values already in the fields.
	 */
	public void updateView() {

		// The spinner lives in the activity layout; both AsyncTasks show and hide it through this
		// field.
		progressBar = getActivity().findViewById(R.id.spinner);

		// Every optional row starts hidden so a station without hours, price, phone, website,
		// email or plug slots never shows the previous station's rows; the checks further down
		// reopen only the rows that have data.
		description.setVisibility(VISIBLE);
		descriptionLayout.setVisibility(GONE);
		hoursL.setVisibility(GONE);
		priceL.setVisibility(GONE);
		phoneL.setVisibility(GONE);
		buttonSite.setVisibility(GONE);
		buttonBook.setVisibility(GONE);
		buttonCharge.setVisibility(GONE);
		buttonMail.setVisibility(GONE);
		cornice1.setVisibility(GONE);
		cornice2.setVisibility(GONE);
		cornice3.setVisibility(GONE);
		cornice4.setVisibility(GONE);
		startExist = false;
		reviewList.clear();

		// Overlay over the whole activity; the popups make it visible behind themselves and their
		// dismiss paths hide it again.
		blur_layout =  getActivity().findViewById(R.id.blur_layout);
		blur_layout_fragment.setVisibility(GONE);

		// FIRSTUSE drives the expand hint: with no value the animation starts and "1" is stored,
		// with "1" it keeps animating, and with any other value the icon is hidden. The icon's
		// background must be an AnimationDrawable for the cast to work.
		if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("FIRSTUSE", null)!=null){
			if( PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("FIRSTUSE", null).equals("1")){
				ImageView iconExpand = FragmentView.findViewById(R.id.iconExpand);
				AnimationDrawable frameAnimation = (AnimationDrawable) iconExpand.getBackground();
				frameAnimation.start();
			} else {
				ImageView iconExpand = FragmentView.findViewById(R.id.iconExpand);
				iconExpand.setVisibility(GONE);
			}
		}else {
			ImageView iconExpand = FragmentView.findViewById(R.id.iconExpand);
			AnimationDrawable frameAnimation = (AnimationDrawable) iconExpand.getBackground();
			frameAnimation.start();
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("FIRSTUSE", "1").apply();
		}

		// Runs only when a station map was supplied. Each key read with toString() must be present
		// and non-null, and each cast needs the exact Boolean or Integer type stored in the map.
		if(item.size() > 0) {

			stationId = item.get("stationId").toString();

			// Must be a Boolean; it picks the full or empty favourite icon further down.
			favorite=(Boolean) item.get("favorite");
			userId=item.get("userId").toString();
			uri = GlobalConst.gesGetPhotos+stationId+"/";

			lat=item.get("lat").toString();
			lng=item.get("lng").toString();

			// The device position is optional; without it both coordinates become "0.0".
			if(item.get("latitude")!= null && item.get("longitude")!= null) {
				mylat=item.get("latitude").toString();
				mylng=item.get("longitude").toString();
			}else{
				mylat="0.0";
				mylng="0.0";
			}
			address=item.get("address").toString();
			city=item.get("city").toString();
			chargeBoxIdentity=item.get("chargeBoxIdentity").toString();
			connectors=item.get("connectors").toString();
			distance=item.get("distance").toString();
			location=item.get("location").toString();
			duration=item.get("duration").toString();

			// Trimmed so a name of only spaces counts as empty; it is shown as text when there is
			// no provider logo.
			Sprovider=item.get("provider").toString().trim();
			availability=item.get("availability").toString();
			features=item.get("features").toString();
			nextchargeNetwork=(Integer) item.get("nextchargeNetwork");
			average=item.get("average").toString();
			numberPhoto=(Integer) item.get("number_photos");
			numberReviews=(Integer) item.get("number_reviews");
			reviews=item.get("reviews").toString();
			photos=item.get("photos").toString();
			plugImage=(Integer) item.get("image");
			color = item.get("color").toString();
			SrelatedFacilityLinks = item.get("relatedFacilityLinks").toString();

			// Read through Number so either an Integer or a Long is accepted. The map entry is set
			// to 0 at once, so later redraws from the same map, for instance after SendReview, do
			// not start the automatic flow a second time.
			if (item.get("uidConnectorAutoStart") != null) {
				uidConnectorAutoStart = ((Number) item.get("uidConnectorAutoStart")).longValue();
				item.put("uidConnectorAutoStart", 0);
			} else {
				uidConnectorAutoStart = 0;
			}

			autostart=(Boolean) item.get("autostart");
			if (autostart==null){
				autostart=false;
			}

			// average must be numeric text; it drives both the stars and the one-decimal label
			// below.
			float averageRating = Float.valueOf(average);
			rb.setRating(averageRating);

			// Index 2 of the rating bar's layered drawable is the one tinted here. Bands are
			// (0,1], (1,3), [3,4] and (4,5]: 3.5 falls in [3,4] and gets the third colour. A
			// rating of 0 or above 5 matches no band and leaves the tint unchanged.
			LayerDrawable layerDrawable = (LayerDrawable) rb.getProgressDrawable();
			if (averageRating > 0 && averageRating <= 1.0){
				DrawableCompat.setTint(DrawableCompat.wrap(layerDrawable.getDrawable(2)), Color.parseColor("#FF0000"));
			}else if (averageRating > 1.0 && averageRating < 3.0){
				DrawableCompat.setTint(DrawableCompat.wrap(layerDrawable.getDrawable(2)), Color.parseColor("#FF7F00"));
			}else if (averageRating >= 3.0 && averageRating <= 4.0){
				DrawableCompat.setTint(DrawableCompat.wrap(layerDrawable.getDrawable(2)), Color.parseColor("#A2DB00"));
			}else if (averageRating > 4.0 && averageRating <= 5.0){
				DrawableCompat.setTint(DrawableCompat.wrap(layerDrawable.getDrawable(2)), Color.parseColor("#00B64D"));
			}

			// The symbol comes from the device, not the station: currency code GBP gives £,
			// otherwise a time zone ID containing "Europe" gives €, otherwise $.
			Currency currency = Currency.getInstance(Locale.getDefault());
			String currencyCode = currency.getCurrencyCode();

			// Builds a price band from priceRateMin and priceRateMax. When they differ, the
			// minimum symbol, a dash and the maximum symbol are joined: min 1, max 3, a non-GBP
			// locale and zone Europe/Rome give "€-€€€". When they are equal a single symbol string
			// is shown, or the free string for 0. The maximum also sets the text colour of speed.
			// Without both keys the text is empty.
			String priceRate = "";
			if (item.get("priceRateMin") != null && item.get("priceRateMax") != null) {
					// intValue() compares the numbers themselves; != on two Integer objects would
					// compare references.
					if (((Integer)item.get("priceRateMin")).intValue() != ((Integer) item.get("priceRateMax")).intValue()) {
						if (((Integer) item.get("priceRateMin")) == 0) {
							priceRate = "0";
						} else if (((Integer) item.get("priceRateMin")) == 1) {
							if (currencyCode.contains("GBP")) {
								priceRate = "£";
							} else if (TimeZone.getDefault().getID().contains("Europe")) {
								priceRate = "€";
							} else {
								priceRate = "$";
							}
						} else if (((Integer) item.get("priceRateMin")) == 2) {
							if (currencyCode.contains("GBP")) {
								priceRate = "££";
							} else if ((TimeZone.getDefault().getID()).contains("Europe")) {
								priceRate = "€€";
							} else {
								priceRate = "$$";
							}
						}

						if (((Integer) item.get("priceRateMax")) == 1) {
							if (currencyCode.contains("GBP")) {
								priceRate = priceRate.concat("-£");
							} else if ((TimeZone.getDefault().getID()).contains("Europe")) {
								priceRate = priceRate.concat("-€");
							} else {
								priceRate = priceRate.concat("-$");
							}
							speed.setTextColor(Color.parseColor("#009F4F"));
						} else if (((Integer) item.get("priceRateMax")) == 2) {
							if (currencyCode.contains("GBP")) {
								priceRate = priceRate.concat("-££");
							} else if ((TimeZone.getDefault().getID()).contains("Europe")) {
								priceRate = priceRate.concat("-€€");
							} else {
								priceRate = priceRate.concat("-$$");
							}
							speed.setTextColor(Color.parseColor("#009F4F"));
						} else if (((Integer) item.get("priceRateMax")) == 3) {
							if (currencyCode.contains("GBP")) {
								priceRate = priceRate.concat("-£££");
							} else if ((TimeZone.getDefault().getID()).contains("Europe")) {
								priceRate = priceRate.concat("-€€€");
							} else {
								priceRate = priceRate.concat("-$$$");
							}
							speed.setTextColor(Color.parseColor("#FF7F00"));
						}
					}else{
						if (((Integer)item.get("priceRateMax")) == 0) {
							priceRate = getResources().getString(R.string.free);
							speed.setTextColor(Color.parseColor("#009F4F"));
						}else if (((Integer)item.get("priceRateMax")) == 1) {
							if (currencyCode.contains("GBP")) {
								priceRate = "£";
							} else if (TimeZone.getDefault().getID().contains("Europe")) {
								priceRate = "€";
							} else {
								priceRate = "$";
							}
							speed.setTextColor(Color.parseColor("#009F4F"));
						}else if (((Integer)item.get("priceRateMax")) == 2) {
							if (currencyCode.contains("GBP")) {
								priceRate = "££";
							}else if (TimeZone.getDefault().getID().contains("Europe")) {
								priceRate = "€€";
							}else{
								priceRate = "$$";
							}
							speed.setTextColor(Color.parseColor("#009F4F"));
						} else if (((Integer)item.get("priceRateMax")) == 3) {
							if (currencyCode.contains("GBP")) {
								priceRate = "£££";
							}else if (TimeZone.getDefault().getID().contains("Europe")) {
								priceRate = "€€€";
							}else{
								priceRate = "$$$";
							}
							speed.setTextColor(Color.parseColor("#FF7F00"));
						}
						else {
							priceRate = "";
						}
					}

			} else {
				priceRate = "";
			}
			speed.setText(priceRate);

			// INVISIBLE, unlike GONE, keeps the badge's space in the layout.
			if(nextchargeNetwork == 1) {
				networkImage.setVisibility(VISIBLE);
			}else{
				networkImage.setVisibility(INVISIBLE);
			}

			// One decimal in the device locale: 3.46 shows as "3.5", or "3,5" where a comma is the
			// decimal separator.
			@SuppressLint("DefaultLocale") String averageround = (String.format(Locale.getDefault(), "%.01f", averageRating));
			averageText.setText(averageround);

			Saccess_station = item.get("access_station").toString();
			// Plug type codes are comma-separated in slot order; the plug loop at the end reads
			// them by index.
			plug_image = item.get("plug_image").toString().split(",");

			provider_logo=item.get("provider_logo").toString();
			Shours = item.get("hours").toString();
			Sprice = item.get("price").toString();
			Sphone = item.get("phone").toString();
			Sdescription = item.get("description").toString();
			Semail = item.get("email").toString();
			Swebsite = item.get("website").toString();

			// The three known access codes become localised strings; any other non-empty code is
			// shown as received, after the type label.
			if(!Saccess_station.equals("")) {

				if (Saccess_station.equals("private")){
					Saccess_station = getString(R.string.access_private);
				} else if (Saccess_station.equals("public")){
					Saccess_station = getString(R.string.access_public);
				} else if (Saccess_station.equals("plug_share")){
					Saccess_station = getString(R.string.domestic);
				}

				access.setText(getString(R.string.type_station).concat(" ").concat(Saccess_station));
			}

			if(Sprovider.equals("")){
			}

			if(!Sdescription.equals("")) {
				description.setText(Sdescription);
			}

			if(!Shours.equals("")) {
				hours.setText(Shours);
			}

			// On network stations the price becomes a tappable green chip. A non-free price is
			// replaced by a fixed string, and tapping it acts like tapping buttonPlugs; that field
			// is read when the tap happens, after updateView has bound it further down.
			if(nextchargeNetwork == 1) {

				if (Sprice.equals("free")) {
					Sprice = getString(R.string.free);
				}else {
					// The argument is a resource id, so Fragment.getText(int) is the overload
					// called here, not the getText(String) helper of this class.
					Sprice = (String) getText(R.string.chargePriceCreditCard);
					price.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {

							buttonPlugs.performClick();

						}
					});
				}

				price.setText(Sprice);

				price.setBackgroundResource(R.drawable.button_green);
				price.setTextColor(Color.parseColor("#ffffff"));
				price.setPadding(dpToPx(10), dpToPx(6), dpToPx(10), dpToPx(6));
				price.setTypeface(null, Typeface.BOLD);
			}else {
				// Other stations show the price as plain text and undo any chip styling left from
				// a network station, since the same TextView is reused from station to station.
				if (!Sprice.equals("")) {
					if (Sprice.equals("free")) {
						Sprice = getString(R.string.free);
					}
				 price.setText(Sprice);
				}

				price.setBackgroundResource(R.color.colorWhite);
				price.setTextColor(Color.parseColor("#000000"));
				price.setPadding(dpToPx(0), dpToPx(0), dpToPx(0), dpToPx(0));
				price.setTypeface(null, Typeface.NORMAL);
			}

			// A phone number turns the label into a green button; the else branch restores plain
			// styling for stations without one.
			if(!Sphone.equals("")) {
				phone.setText(Sphone);

				phone.setBackgroundResource(R.drawable.button_green);
				phone.setTextColor(Color.parseColor("#ffffff"));
				phone.setPadding(dpToPx(10), dpToPx(6), dpToPx(10), dpToPx(6));
				phone.setTypeface(null, Typeface.BOLD);

				phone.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							// ACTION_DIAL opens the dialer with the number filled in and needs no
							// call permission; any failure to start it, such as no dialer app, is
							// swallowed.
							Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.getText().toString().trim()));
							startActivity(callIntent);
						}
						catch (Exception se) {
						}
					}
				});
			}else {
				phone.setBackgroundResource(R.color.colorWhite);
				phone.setTextColor(Color.parseColor("#000000"));
				phone.setPadding(dpToPx(0), dpToPx(0), dpToPx(0), dpToPx(0));
				phone.setTypeface(null, Typeface.NORMAL);
			}

			if(!Sdescription.equals("")) {
				descriptionLayout.setVisibility(VISIBLE);
			} else {
				descriptionLayout.setVisibility(GONE);
			}

			// The reset at the top left these rows GONE, so isShown() is false and each row that
			// has data becomes VISIBLE.
			if(!Shours.equals(""))
				hoursL.setVisibility(hoursL.isShown() ? GONE : VISIBLE);

			if(!Sprice.equals(""))
				priceL.setVisibility(priceL.isShown() ? GONE : VISIBLE);

			if(!Sphone.equals(""))
				phoneL.setVisibility(phoneL.isShown() ? GONE : VISIBLE);

			if(!Swebsite.equals("")) {
			buttonSite.setVisibility(buttonSite.isShown() ? GONE : VISIBLE);
			}

			if(!Semail.equals(""))
			buttonMail.setVisibility(buttonMail.isShown() ? GONE : VISIBLE);

		}

		// Its background must be a GradientDrawable, which is recoloured below with the station's
		// colour.
		buttonPlugs = FragmentView.findViewById(R.id.LayoutButtonPlugs);
		GradientDrawable drawable = (GradientDrawable) buttonPlugs.getBackground();

		// color stays null until a station with a "color" value is loaded; parseColor expects
		// forms such as "#RRGGBB".
		if(color !=null) {
			drawable.setColor(Color.parseColor(color));
		}

		// The navigation list has three entries, or four when one more navigation app is
		// installed, and the handler tells the two layouts apart by the array length. With three
		// entries index 2 is exit; with four, index 2 opens that app and 3 is exit.
		final RelativeLayout buttonDirection = FragmentView.findViewById(R.id.LayoutButtonDirections);
		buttonDirection.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				CharSequence choose [];

				if(isPackageInstalled("com.teslamotors.tesla")){
					choose = new CharSequence[]{"Google Maps", "WAZE", "Tesla", getString(R.string.exit)};
				}else {
					choose = new CharSequence[]{"Google Maps", "WAZE", getString(R.string.exit)};
				}

				MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());

				final CharSequence [] finalChoose = choose;
				builder.setItems(choose,
					new DialogInterface.OnClickListener() {
						// The int parameter named item shadows the static map; here it is the
						// tapped index, and handlers that need the map name it
						// StationDetailFragment.item, as the reservation dialog does.
						public void onClick(DialogInterface dialog, int item) {
							if (item == 0) {
								// setPackage restricts the navigation URI to the maps app, so no
								// other app answers it.
								Uri gmmIntentUri = Uri.parse("google.navigation:q="+lat+","+lng);
								Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
								mapIntent.setPackage("com.google.android.apps.maps");
								startActivity(mapIntent);

							} else if (item == 1) {
								// A web link carrying the station coordinates; the system hands it
								// to whichever app or browser claims it.
								String url = "https://waze.com/ul?ll="+lat+","+lng+"&z=10&navigate=yes";
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								startActivity(intent);

							} else if (item == 2 && finalChoose.length == 3) {
								dialog.cancel();

							} else if (item == 2 && finalChoose.length > 3) {

								Uri gmmIntentUri = Uri.parse("geo:"+lat+","+lng+"");
								Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
								mapIntent.setPackage("com.teslamotors.tesla");
								startActivity(mapIntent);
							}else if (item == 3 && finalChoose.length > 3) {
								dialog.cancel();
							}
						}

					});


				builder.show();

			}

		});

		// USERDATA is a JSON string with user.status and user.data.nickname. If it is absent or
		// lacks "user", the static statusUser and nickname keep their previous values; a JSON
		// error is only printed.
		try {
			if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("USERDATA", null) != null) {
				JSONObject json = new JSONObject(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("USERDATA", null));

				if (json.has("user")) {
					JSONObject jsonUser = json.getJSONObject("user");
					statusUser = jsonUser.getString("status");
					JSONObject userData = jsonUser.getJSONObject("data");
					nickname = userData.getString("nickname");
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}

		// reviews is a JSON array whose element 0 is the list of reviews, the shape SendReview
		// stores. Each dataTime is parsed as yyyy-MM-dd HH:mm:ss in the default zone and shown
		// short in the device locale. An entry that fails, including one whose date does not
		// parse, stops the loop silently, and earlier entries stay in reviewList.
		try {
			JSONArray jsonArray = new JSONArray(reviews).getJSONArray(0);

			if( jsonArray != null ) {

				for (int i=0; i < jsonArray.length(); i++) {

					JSONObject jsonObject = jsonArray.getJSONObject(i);

					HashMap<String, Object> map = new HashMap<>();
					map.put("name",jsonObject.getString("name"));
					map.put("review",jsonObject.getString("review"));
					map.put("rating",jsonObject.getString("rating"));

					String date = jsonObject.getString("dataTime");
					SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date myDate = null;

					try {
						myDate = formatter.parse(date);
					} catch (ParseException e) {
						e.printStackTrace();
					}

					map.put("dataTime", DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(myDate));

					reviewList.add(map);
				}
			}

		}
		catch(Throwable ignored) {}

		// urls is rebuilt before the loop. If photos does not parse at all, urls and photodate
		// keep the previous station's arrays. Each URL is the station photo path held in uri
		// plus the file name.
		try {
			JSONArray jsonarray = new JSONArray(photos);
			urls = new String[jsonarray.length()];
			photodate = new String[jsonarray.length()];
			for (int i=0; i < jsonarray.length(); i++)
			{

				JSONObject jsonobject = jsonarray.getJSONObject(i);
				String filename= jsonobject.getString("filename");
				urls[i] = uri+filename;
				String dateTime = jsonobject.getString("dataTime");
				photodate[i] = dateTime;
		}}
		catch(Throwable ignored) {}

		if(color !=null) {
			lblAvailability.setTextColor(Color.parseColor(color));
    }
    	lblLocation.setText(location);


		// "full" hides both distance and duration; otherwise distance is shown and both texts are
		// set from item.
		if(duration.equals("full")){
			lblDistance.setVisibility(View.GONE);
			lblDuration = FragmentView.findViewById(R.id.duration);
			lblDuration.setVisibility(View.GONE);
		}
		else{
			lblDistance.setVisibility(View.VISIBLE);
			lblDistance.setText(distance);

			lblDuration = FragmentView.findViewById(R.id.duration);
			lblDuration.setText(duration);
		}

        Log.i("textDuration",duration);

		// The badge shows how many connector objects the array holds, so a three-object array
		// shows "3"; "[]", an unparsable string or an empty array hides it.
		if (!connectors.equals("[]")) {
			int layoutCounter = 0;

			try {
				layoutCounter = new JSONArray(connectors).length();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (layoutCounter != 0) {
				textConnectors.setText(String.valueOf(layoutCounter));
				textConnectors.setVisibility(VISIBLE);
			} else {
				textConnectors.setVisibility(GONE);
			}
		} else {
			textConnectors.setVisibility(GONE);
			textConnectors.setText(null);
		}

		// features is matched by substring. chargeNow marks the station as startable; the charge
		// button appears only when the CHARGE preference exists, and inCharging is true only for
		// its value "1".
		if(!features.equals("")) {


			if (features.contains("chargeNow")) {
				startExist = true;

				if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("CHARGE", null) != null) {
					String charge = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("CHARGE", null);
					buttonCharge.setVisibility(VISIBLE);
					buttonCharge.setBackgroundResource(R.drawable.button_green);

					if (charge.equals("1")) {
						inCharging = true;
					} else {
						inCharging = false;
					}
				}
			}
			// Either reservation feature shows the book button. With chargeNow the charge button
			// takes the left-rounded background; without it the charge button is hidden and book
			// takes the blue background.
			if (features.contains("reservationStartToStop") || features.contains("reservationToStop")) {

				buttonBook.setVisibility(VISIBLE);
				buttonCharge.setBackgroundResource(R.drawable.button_green_left);

				if (!features.contains("chargeNow")) {
					buttonCharge.setVisibility(GONE);
					buttonBook.setBackgroundResource(R.drawable.button_blue);
				}
			}
		} else {
			buttonBook.setVisibility(GONE);
			buttonCharge.setVisibility(GONE);
		}

		if (favorite) {
			buttonFavorite.setImageResource(R.drawable.favorite_full);
		}else{
			buttonFavorite.setImageResource(R.drawable.button_favorite_add);
		}

		// The server decides whether to add or remove, so the tap only sends the station id;
		// without a connection a centred toast is shown instead.
		buttonFavorite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				if (!CheckNetwork.isInternetAvailable(getActivity())) {
					Toast toast=Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}else {
					new StationDetailFragment.UpdateFavorite().execute();
				}
			}

		});

		buttonSite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent webIntent = new Intent(Intent.ACTION_VIEW);
				webIntent.setData(Uri.parse("http://".concat(Swebsite)));
				startActivity(webIntent);
			}

		});


		// Prepares a mail about the station to the station's own address. The uppercased userId
		// goes into the subject only when that address equals one fixed address; subject and body
		// both carry the station's map link in the app language. If no app handles mailto, a
		// dialog shows the fixed address and a toast follows.
		buttonMail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				String id = null;
				if(Semail.trim().equals("support@voltspot.example")) {
					id = userId.toUpperCase();
				}

				String language = getString(R.string.language);
				String stationLink =  "https://voltspot.example/map?lang="+language+"&station="+stationId;
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append("VoltSpot info -");
					if (id != null) {
						stringBuilder.append(" "+id+" -");
					}
				stringBuilder.append(" "+stationLink);
				String subject = stringBuilder.toString();

				StringBuilder stringBuilder2 = new StringBuilder();
					stringBuilder2.append("Reference: ");
					stringBuilder2.append(stationLink);

				String textMessage = stringBuilder2.append("\n" +"\n").toString();


				Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
				emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this

				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{Semail});
				emailIntent.putExtra(Intent.EXTRA_SUBJECT,subject);
				emailIntent.putExtra(Intent.EXTRA_TEXT, textMessage);

				PackageManager packageManager=getActivity().getPackageManager();
				List<ResolveInfo> activities=packageManager.queryIntentActivities(emailIntent, 0);

				// Starts the chooser only when at least one activity answers the mailto intent;
				// otherwise the fallback dialog below is used.
				boolean isIntentSafe= activities.size()>0;

				if (isIntentSafe) {
					startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
				}
				else{
					MaterialAlertDialogBuilder mail_builder = new MaterialAlertDialogBuilder(getActivity());
					mail_builder.setCancelable(false);
					mail_builder.setTitle(getString(R.string.send_email));
					mail_builder.setMessage("support@voltspot.example");
					mail_builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					mail_builder.show();

					Toast toast= Toast.makeText(getActivity(), "APP to manage the intent it's not present", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}

		});

		// Disabled on tap so a second tap cannot start ChargeNow twice; onResume enables it again
		// when the user comes back.
		buttonCharge.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				buttonCharge.setEnabled(false);
				Intent mainIntent = new Intent(getActivity(), ChargeNow.class);
				// The whole station map goes as a Serializable extra, which a HashMap is.
				mainIntent.putExtra("hashmap",item);
				mainIntent.putExtra("type","chargenow");
				startActivity(mainIntent);
			}
		});

		// Automatic flow for the uid taken from item: a chargeNow station goes straight to
		// ChargeNow with the uid and the autostart flag, otherwise the connector popup opens 1000
		// ms later through a Handler on this thread's looper.
		if (uidConnectorAutoStart != 0) {

			if (features.contains("chargeNow")){
				Intent mainIntent = new Intent(getActivity(), ChargeNow.class);
				mainIntent.putExtra("hashmap",item);
				mainIntent.putExtra("type","chargenow");
				mainIntent.putExtra("uidConnectorAutoStart", uidConnectorAutoStart);
				mainIntent.putExtra("autostart", autostart);
				startActivity(mainIntent);
			}else {

				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						PopupSelectConnector();
					}
				}, 1000);
			}
		}

		// Booking needs status "LOGGED"; anyone else gets a sign-up prompt. With both reservation
		// features a three-item dialog offers the reservation_arrive_in entry, the calendar or
		// exit; reservationStartToStop alone opens the calendar; reservationToStop alone offers
		// the reservation_arrive_in entry or exit.
		buttonBook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View the_view) {

				if (!statusUser.equals("LOGGED")) {
					MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
					builder.setCancelable(false);
					builder.setTitle(getString(R.string.alert_registration_required));
					builder.setMessage(getString(R.string.alert_book_registration));
					builder.setPositiveButton(getString(R.string.alert_subscribe), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							// Hides the activity overlay before leaving for registration.
							blur_layout.setVisibility(View.INVISIBLE);

							Intent mainIntent = new Intent(getActivity().getBaseContext(), Registration.class);
							mainIntent.putExtra("mode", "signup");
							startActivity(mainIntent);

						}
					});
					builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					builder.show();

				} else if (features.contains("reservationStartToStop") && features.contains("reservationToStop")) {

					// 15 is passed as the format argument of the reservation_arrive_in string.
					CharSequence choose[] = new CharSequence[]{getString(R.string.reservation_arrive_in, 15), getString(R.string.reservation_plan), getString(R.string.exit)};
					MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
					builder.setTitle(getString(R.string.book_now));

					builder.setItems(choose,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									if (item == 0) {
										Intent mainIntent = new Intent(getActivity(), ChargeNow.class);
										mainIntent.putExtra("hashmap", StationDetailFragment.item);
										mainIntent.putExtra("type", "reservation");
										startActivity(mainIntent);
									} else if (item == 1) {
										Intent i = new Intent(getActivity(), MyCalendarActivity.class);
										i.putExtra("hashmap", StationDetailFragment.item);
										startActivity(i);
									} else if (item == 2) {
										dialog.cancel();
									}
								}
							});
					builder.show();

				}else if (features.contains("reservationStartToStop")) {

					Intent i = new Intent(getActivity(), MyCalendarActivity.class);
					i.putExtra("hashmap",item);
					startActivity(i);

				}else if (features.contains("reservationToStop")) {

					CharSequence choose [] = new CharSequence[] {getString(R.string.reservation_arrive_in, 15), getString(R.string.exit)};
					MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
					builder.setTitle(getString(R.string.book_now));

					builder.setItems(choose,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									if (item == 0) {

										Intent mainIntent = new Intent(getActivity(), ChargeNow.class);
										mainIntent.putExtra("hashmap", StationDetailFragment.item);
										mainIntent.putExtra("type", "reservation");
										startActivity(mainIntent);

									}
									else if (item == 1) {
										dialog.cancel();
									}
								}

							});
					builder.show();
				}

			}

		});

		// Stations with connectors and no chargeNow open the connector popup; chargeNow stations
		// go to ChargeNow instead; a station with neither does nothing on tap.
		buttonPlugs.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View the_view) {

				if (!connectors.equals("[]") && !startExist) {

					PopupSelectConnector();

				}else if (startExist){

					buttonCharge.setEnabled(false);
					Intent mainIntent = new Intent(getActivity(), ChargeNow.class);
					mainIntent.putExtra("hashmap",item);
					mainIntent.putExtra("type","chargenow");
					startActivity(mainIntent);
				}

			}

		});


	if(availability.equals("")){
		lblAvailability.setVisibility(GONE);
	}
	else{
		lblAvailability.setVisibility(VISIBLE);
		lblAvailability.setText(availability);
	}

	// The counts are shown from item's own values; a count of 0 clears and hides its badge.
	if (numberPhoto != 0) {
		textPhoto.setText(item.get("number_photos").toString());
		textPhoto.setVisibility(VISIBLE);
	}else{
		textPhoto.setText("");
		textPhoto.setVisibility(GONE);
	}

	if (numberReviews != 0) {
		textReview.setText(item.get("number_reviews").toString());
		textReview.setVisibility(VISIBLE);
	} else {
		textReview.setText("");
		textReview.setVisibility(GONE);
	}

	// Without a camera and with no photos there is nothing to show or add, so the button is
	// disabled; any other station enables it again.
	if(!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) && numberPhoto == 0){
		buttonPhoto.setEnabled(false);
	}else{
		buttonPhoto.setEnabled(true);
	}

	// With no photos the user is asked to add the first one: taking a photo is offered to
	// everyone, picking from the library only to a logged-in user. With photos the button is
	// disabled until the gallery popup closes.
	buttonPhoto.setOnClickListener(new OnClickListener() {

		@Override
		public void onClick(View the_view) {


			if(numberPhoto == 0){

				MaterialAlertDialogBuilder builder = new  MaterialAlertDialogBuilder(getActivity());
				builder.setTitle(R.string.no_photos);
				builder.setMessage(R.string.no_photos_first);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
						builder.setTitle(getString(R.string.add_photo));
						builder.setPositiveButton(getString(R.string.take_photo), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								Intent mainIntent = new Intent(getActivity(), CameraCapture.class);
								// The choice travels inside the shared map: "method" is "1" for
								// taking a photo and "0" for the library, and it stays in item
								// afterwards.
								item.put("method", "1");
								mainIntent.putExtra("item", item);

								startActivity(mainIntent);
							}
						});
						if (statusUser.equals("LOGGED")) {
							builder.setNegativeButton(getString(R.string.choose_from_library), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									Intent mainIntent = new Intent(getActivity(), CameraCapture.class);
									item.put("method", "0");
									mainIntent.putExtra("item", item);
									startActivity(mainIntent);
								}
							});
						}else {
							builder.setNegativeButton(getString(R.string.choose_from_library_login), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
									builder.setCancelable(false);
									builder.setTitle(getString(R.string.alert_registration_required));
									builder.setPositiveButton(getString(R.string.alert_subscribe), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
											blur_layout.setVisibility(View.INVISIBLE);

											Intent mainIntent = new Intent(getActivity().getBaseContext(), Registration.class);
											mainIntent.putExtra("mode", "signup");
											startActivity(mainIntent);
										}
									});
									builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}
									});
									builder.show();
								}
							});
						}
						builder.show();
					}
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						}
				});
				builder.show();

			}else {
				// Stays disabled until the gallery popup is dismissed or closed.
				buttonPhoto.setEnabled(false);
				PopupGetPhoto();
			}
		}
	});

		// With no reviews the user is offered the review form; otherwise the review list opens.
		// The button stays disabled while the list is open, and the popups enable it again.
		buttonReview.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View the_view) {

				if(numberReviews == 0){

					final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
					builder.setTitle(R.string.no_reviews);
					builder.setMessage(R.string.no_reviews_first);
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Disabled while the form opens; PopupSendReview enables it again
							// right away.
							buttonReview.setEnabled(false);
							PopupSendReview();
						}
				});
					builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
				});
					builder.show();

				} else {
					buttonReview.setEnabled(false);
					PopupReview();
				}
			}
		});

		buttonModify.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View the_view) {

				PopupModifyStation();

			}

		});

		// A different icon is used when relatedFacilityLinks holds data.
		if (SrelatedFacilityLinks.equals("")){
			buttonTripAdvisor.setBackgroundResource(R.drawable.button_tripadvisor);
		}else{
			buttonTripAdvisor.setBackgroundResource(R.drawable.button_coffee);
		}

		// Offers hotels, restaurants or things to do near the station. If relatedFacilityLinks is
		// a JSON object with the matching key ("hotel", "restaurant", "thingsToDo"), that link
		// plus a lang parameter is opened; a missing key or bad JSON leaves url empty, and
		// getTripadvisorURL supplies a nearby search instead.
		buttonTripAdvisor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View the_view) {

				CharSequence choose[] = new CharSequence[]{
						getString(R.string.tripadvisor_hotels),
						getString(R.string.tripadvisor_restaurants),
						getString(R.string.tripadvisor_todo),
						getString(R.string.exit)
				};

				MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
				builder.setTitle(getString(R.string.tripadvisor_title));
				builder.setItems(choose,
						new DialogInterface.OnClickListener() {
							// item is the tapped index here, shadowing the static map; index 3 is
							// exit.
							public void onClick(DialogInterface dialog, int item) {
								Intent tripadvisor = new Intent(Intent.ACTION_VIEW);
								if (item == 0) {
									String url = "";
									if (!SrelatedFacilityLinks.equals("")) {
										try {
											JSONObject json = new JSONObject(SrelatedFacilityLinks);
											url = json.getString("hotel") + "?lang=" + getString(R.string.language);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										if (url.equals("")) {
											String deepLink = getTripadvisorURL(getActivity(), "hotels");
											tripadvisor.setData(Uri.parse(deepLink));
										} else {
											tripadvisor.setData(Uri.parse(url));
										}
									}else {
										String deepLink = getTripadvisorURL(getActivity(), "hotels");
										tripadvisor.setData(Uri.parse(deepLink));
									}
									startActivity(tripadvisor);
								} else if (item == 1) {
									String url = "";
									if (!SrelatedFacilityLinks.equals("")) {
										try {
											JSONObject json = new JSONObject(SrelatedFacilityLinks);
											url = json.getString("restaurant") + "?lang=" + getString(R.string.language);
										} catch (JSONException e) {
											e.printStackTrace();
										}

										if (url.equals("")) {
											String deepLink = getTripadvisorURL(getActivity(), "restaurants");
											tripadvisor.setData(Uri.parse(deepLink));
										} else {
											tripadvisor.setData(Uri.parse(url));
										}
									} else {
										String deepLink = getTripadvisorURL(getActivity(), "restaurants");
										tripadvisor.setData(Uri.parse(deepLink));
									}
									startActivity(tripadvisor);

								} else if (item == 2) {
									String url = "";
									if (!SrelatedFacilityLinks.equals("")) {
										try {
											JSONObject json = new JSONObject(SrelatedFacilityLinks);
											url = json.getString("thingsToDo") + "?lang=" + getString(R.string.language);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										if (url.equals("")) {
											String deepLink = getTripadvisorURL(getActivity(), "todo");
											tripadvisor.setData(Uri.parse(deepLink));
										} else {
											tripadvisor.setData(Uri.parse(url));
										}
									} else {
										String deepLink = getTripadvisorURL(getActivity(), "todo");
										tripadvisor.setData(Uri.parse(deepLink));
									}
									startActivity(tripadvisor);
								} else if (item == 3) {
									dialog.cancel();
								}
							}

						});


				builder.show();
			}

		});

		// Builds a chooser around a plain-text share of the station's map link. Apps whose package
		// name contains one of three words get an extra entry carrying a geo: URI of the station,
		// and Waze gets its navigation link; these go into EXTRA_INITIAL_INTENTS, which the
		// chooser lists alongside the normal targets.
		buttonShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent share = new Intent();
				share.setAction(Intent.ACTION_SEND);
				String language = getString(R.string.language);
				String stationLink =  "https://voltspot.example/map?lang="+language+"&station="+stationId;
				share.putExtra(Intent.EXTRA_TEXT, stationLink);
				share.setType("text/plain");
				PackageManager pm = getActivity().getPackageManager();
				Intent dummyIntent = new Intent(Intent.ACTION_SEND);
				dummyIntent.setType("text/plain");

				Intent chooser = Intent.createChooser(share, null);

				// dummyIntent has the same action and type as share, so this lists the apps the
				// chooser would offer.
				List<ResolveInfo> resInfo = pm.queryIntentActivities(dummyIntent, 0);

				List<LabeledIntent> intentList = new ArrayList<>();
				for (int i = 0; i < resInfo.size(); i++) {
					// Navigation apps get the coordinates, Waze gets its own link
					ResolveInfo ri = resInfo.get(i);
					String packageName = ri.activityInfo.packageName;
					if(packageName.contains("tesla") || packageName.contains("maps") || packageName.contains("mercedes")){
						Intent intent = new Intent();
						intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
						intent.setAction(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, "geo:"+lat+","+lng);
						// LabeledIntent keeps the app's own label and icon on the extra entry.
						intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
					}else if(packageName.contains("waze")){
						Intent intent = new Intent();
						intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
						intent.setAction(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, "https://waze.com/ul?ll="+lat+","+lng+"&z=10&navigate=yes");
						intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
					}else{
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_SEND);
						language = getString(R.string.language);
						stationLink =  "https://voltspot.example/map?lang="+language+"&station="+stationId;
						intent.putExtra(android.content.Intent.EXTRA_TEXT, stationLink);
						intent.setType("text/plain");
					}

				}

				// convert intentList to array
				LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[ intentList.size() ]);

				chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
				startActivity(chooser);

			}
		});

		// Up to four plug slots exist, found by name through getIdentifier: cornice1..4,
		// imagePlug1..4 and textPlug1..4. i runs from 1 and reads plug_image[i-1], so with six
		// plug types only slots 1 to 4 are filled. Two types swap icons by time zone, and
		// unmatched names get the unknown icon.
		if (plug_image!=null) {
			for (int i = 1; i < plug_image.length+1; i++) {

				if (i < 5) {

					int plug_cornice = getResources().getIdentifier("cornice" + i, "id", getActivity().getPackageName());
					RelativeLayout cornice = FragmentView.findViewById(plug_cornice);
					cornice.setVisibility(VISIBLE);

						if (plug_image[i-1].equals("type_1")) {
							int plugImageId = getResources().getIdentifier("imagePlug" + i, "id", getActivity().getPackageName());
							ImageView plugImageView = getView().findViewById(plugImageId);
							plugImageView.setImageResource(R.drawable.plug_type_1);
						}else if (plug_image[i-1].equals("type_2")) {
							int plugImageId = getResources().getIdentifier("imagePlug" + i, "id", getActivity().getPackageName());
							ImageView plugImageView = getView().findViewById(plugImageId);
							plugImageView.setImageResource(R.drawable.plug_type_2);

						}else if (plug_image[i-1].equals("type_3a")) {
							int plugImageId = getResources().getIdentifier("imagePlug" + i, "id", getActivity().getPackageName());
							ImageView plugImageView = getView().findViewById(plugImageId);
							plugImageView.setImageResource(R.drawable.plug_type_3a);

						}else if (plug_image[i-1].equals("type_3c")) {
							int plugImageId = getResources().getIdentifier("imagePlug" + i, "id", getActivity().getPackageName());
							ImageView plugImageView = getView().findViewById(plugImageId);
							plugImageView.setImageResource(R.drawable.plug_type_3c);

						}else if (plug_image[i-1].equals("type_chademo")) {
							int plugImageId = getResources().getIdentifier("imagePlug" + i, "id", getActivity().getPackageName());
							ImageView plugImageView = getView().findViewById(plugImageId);
							plugImageView.setImageResource(R.drawable.plug_type_chademo);

						}else if (plug_image[i-1].equals("type_schuko")) {
							int plugImageId = getResources().getIdentifier("imagePlug" + i, "id", getActivity().getPackageName());
							ImageView plugImageView = getView().findViewById(plugImageId);
							plugImageView.setImageResource(R.drawable.plug_type_schuko);

						}else if (plug_image[i-1].equals("type_au_dom")) {
							int plugImageId = getResources().getIdentifier("imagePlug" + i, "id", getActivity().getPackageName());
							ImageView plugImageView = getView().findViewById(plugImageId);
							plugImageView.setImageResource(R.drawable.plug_type_au_dom);

						}else if (plug_image[i-1].equals("type_uk_dom")) {
							int plugImageId = getResources().getIdentifier("imagePlug" + i, "id", getActivity().getPackageName());
							ImageView plugImageView = getView().findViewById(plugImageId);
							plugImageView.setImageResource(R.drawable.plug_type_uk_dom);

						}else if (plug_image[i-1].equals("type_ind_monophase")) {
							int plugImageId = getResources().getIdentifier("imagePlug" + i, "id", getActivity().getPackageName());
							ImageView plugImageView = getView().findViewById(plugImageId);
							plugImageView.setImageResource(R.drawable.plug_type_ind_monophase);

						}else if (plug_image[i-1].equals("type_ind_threephase")) {
							int plugImageId = getResources().getIdentifier("imagePlug" + i, "id", getActivity().getPackageName());
							ImageView plugImageView = getView().findViewById(plugImageId);

							// Time zone IDs containing Australia or Pacific get the regional
							// three-phase icon.
							if (TimeZone.getDefault().getID().contains("Australia") || TimeZone.getDefault().getID().contains("Pacific")) {
								plugImageView.setImageResource(R.drawable.plug_type_ind_threephase_au);
							} else {
								plugImageView.setImageResource(R.drawable.plug_type_ind_threephase);
							}

						}else if (plug_image[i-1].equals("type_nema_14_50")) {
							int plugImageId = getResources().getIdentifier("imagePlug" + i, "id", getActivity().getPackageName());
							ImageView plugImageView = getView().findViewById(plugImageId);
							plugImageView.setImageResource(R.drawable.plug_type_nema_14_50);

						}else if (plug_image[i-1].equals("type_nema_5_15")) {
							int plugImageId = getResources().getIdentifier("imagePlug" + i, "id", getActivity().getPackageName());
							ImageView plugImageView = getView().findViewById(plugImageId);
							plugImageView.setImageResource(R.drawable.plug_type_nema_5_15);

						}else if (plug_image[i-1].equals("type_tesla_hpwc_r")) {
							int plugImageId = getResources().getIdentifier("imagePlug" + i, "id", getActivity().getPackageName());
							ImageView plugImageView = getView().findViewById(plugImageId);
							plugImageView.setImageResource(R.drawable.plug_type_tesla_hpwc_r);

						}else if (plug_image[i-1].equals("type_tesla_hpwc_s")) {
							int plugImageId = getResources().getIdentifier("imagePlug" + i, "id", getActivity().getPackageName());
							ImageView plugImageView = getView().findViewById(plugImageId);

							// In European zones this type is drawn with the type 2 icon;
							// PopupSelectConnector makes the same swap.
							if (TimeZone.getDefault().getID().contains("Europe")) {
								plugImageView.setImageResource(R.drawable.plug_type_2);
							}else {
								plugImageView.setImageResource(R.drawable.plug_type_tesla_hpwc_s);
							}

						}else if (plug_image[i-1].equals("type_combo_1")) {
							int plugImageId = getResources().getIdentifier("imagePlug" + i, "id", getActivity().getPackageName());
							ImageView plugImageView = getView().findViewById(plugImageId);
							plugImageView.setImageResource(R.drawable.plug_type_combo_1);

						}else if (plug_image[i-1].equals("type_combo_2")) {
							int plugImageId = getResources().getIdentifier("imagePlug" + i, "id", getActivity().getPackageName());
							ImageView plugImageView = getView().findViewById(plugImageId);
							plugImageView.setImageResource(R.drawable.plug_type_combo_2);

						}else if (plug_image[i-1].equals("type_combo_2_chademo")) {
							int plugImageId = getResources().getIdentifier("imagePlug" + i, "id", getActivity().getPackageName());
							ImageView plugImageView = getView().findViewById(plugImageId);
							plugImageView.setImageResource(R.drawable.plug_type_combo_2_chademo);

						}else if (plug_image[i-1].equals("type_combo_1_chademo")) {
							int plugImageId = getResources().getIdentifier("imagePlug" + i, "id", getActivity().getPackageName());
							ImageView plugImageView = getView().findViewById(plugImageId);
							plugImageView.setImageResource(R.drawable.plug_type_combo_1_chademo);

						} else {
							int plugImageId = getResources().getIdentifier("imagePlug" + i, "id", getActivity().getPackageName());
							ImageView plugImageView = getView().findViewById(plugImageId);
							plugImageView.setImageResource(R.drawable.plug_type_unknown);
							// Overwrites the entry, so later readers of plug_image see
							// "type_unknown" rather than the unmatched name.
							this.plug_image[i-1] = "type_unknown";
						}

						int plug_text = getResources().getIdentifier("textPlug" + i, "id", getActivity().getPackageName());
						TextView text = getView().findViewById(plug_text);

						// Labels come from item keys plug_text1 to plug_text4; a missing key
						// clears the label.
						if (item.get("plug_text" + i) != null) {
							text.setText(item.get("plug_text" + i).toString());
						} else {
							text.setText("");
						}
					}
				}

		}

		// A provider logo replaces the provider name, and INVISIBLE keeps the hidden view's space.
		// NetworkPolicy.NO_CACHE makes Picasso skip its disk cache and load through the network.
		if (!provider_logo.equals("")) {
			lblProvider.setVisibility(INVISIBLE);
			LogoImage.setVisibility(VISIBLE);

			Picasso.with(getActivity())
					.load(GlobalConst.gesGetProviderPhoto.concat(provider_logo))
					.networkPolicy(NetworkPolicy.NO_CACHE)
					.placeholder(R.drawable.camera_loading_logo)
					.into(LogoImage);
		}else {
			LogoImage.setVisibility(INVISIBLE);
			lblProvider.setVisibility(VISIBLE);
			lblProvider.setText(Sprovider);
			// Lets a long provider name scroll inside its label.
			lblProvider.setMovementMethod(new ScrollingMovementMethod());

		}

	}

	/**
	 * Re-enables the charge button that its click handler disabled before starting ChargeNow.
	 */
	@Override
	public void onResume(){
		super.onResume();

		buttonCharge.setEnabled(true);
	}
	
	/**
	 * Looks up a string resource id by name in the app package; getIdentifier returns 0 when there
	 * is no such resource.
	 */
	public int getText(String s) {
        return getResources().getIdentifier(s, "string", getActivity().getPackageName());
    }

	/**
	 * Shows reviewList in a bottom popup over both overlays, with the favourite button hidden.
	 * Tapping the activity overlay, the close button or any other dismissal restores them and
	 * re-enables the review button. The send button swaps this popup for the review form.
	 */
	private void PopupReview(){

		try {
			blur_layout.setVisibility(View.VISIBLE);
			blur_layout_fragment.setVisibility(View.VISIBLE);
			buttonFavorite.setVisibility(View.INVISIBLE);

			// Tapping the activity overlay works as a close button for this popup.
			blur_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					buttonReview.setEnabled(true);
					blur_layout.setVisibility(View.GONE);
					blur_layout_fragment.setVisibility(View.GONE);
					buttonFavorite.setVisibility(View.VISIBLE);
					if(pwindo!=null)
						pwindo.dismiss();
				}
			});

			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout2 = inflater.inflate(R.layout.popup_review,
					(ViewGroup) getView().findViewById(R.id.popup_element_review));

			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int width = metrics.widthPixels;
			int height = metrics.heightPixels - dpToPx(110);

			myList = layout2.findViewById(R.id.list);

			adapter= new LazyAdapterReview(getActivity(), reviewList);
			myList.setAdapter(adapter);

			// Measures every row up front, since the list has not been laid out yet.
			int h = StationDetailFragment.getListViewHeight(myList);

			// The popup starts at screen height minus 110 dp and shrinks to list height plus 220
			// dp when that is smaller. At density 2 on a 2000 px screen the start is 1780 px: a
			// 600 px list gives 600 + 440 = 1040 px, while a 1500 px list keeps 1780 px.
			if (height - dpToPx(220) < h) {
				height = height;
			}else{
				height = h + dpToPx(220);
			}

			// Initialize a new instance of popup window
			pwindo = new PopupWindow(
					layout2,
					width,
					height,
					true
			);

			pwindo.setAnimationStyle(R.style.Animation_Design_BottomSheetDialog);
			pwindo.setOutsideTouchable(false);
			pwindo.setFocusable(true);

			pwindo.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					buttonReview.setEnabled(true);
					blur_layout.setVisibility(View.INVISIBLE);
					blur_layout_fragment.setVisibility(View.INVISIBLE);
					buttonFavorite.setVisibility(View.VISIBLE);
				}
			});

			pwindo.showAtLocation(layout2, Gravity.BOTTOM, 0, 0);

			RelativeLayout btn_send_popup = layout2.findViewById(R.id.btn_send_popup);
			btn_send_popup.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismissing first runs the dismiss listener, which restores the screen;
					// PopupSendReview then brings the overlays back and replaces pwindo.
					if (pwindo != null)
						pwindo.dismiss();
							PopupSendReview();
					}
			});


			ImageButton btn_close_popup = layout2.findViewById(R.id.btn_close_popup);
			btn_close_popup.setOnClickListener(cancel_button_click_listener);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Converts with the current display density and truncates: 10 dp at density 2.625 is 26.25 and
	 * becomes 26 px.
	 */
	public int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	/**
	 * Uses the system density and truncates: 100 px at density 2.625 gives 38.
	 */
	public static int pxToDp(final int px) {
		return (int) (px / Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * Shows the review form as a bottom popup. Logged-in users post under their nickname and find
	 * their earlier review, if any, filled in; others see a sign-up button and post under a fixed
	 * name. The send button checks text and rating and then starts SendReview.
	 */
	private void PopupSendReview(){

		try {
			blur_layout.setVisibility(View.VISIBLE);
			blur_layout_fragment.setVisibility(View.VISIBLE);
			buttonFavorite.setVisibility(View.INVISIBLE);
			// Enabled again at once; the form has its own close paths.
			buttonReview.setEnabled(true);

			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout2 = inflater.inflate(R.layout.popup_review_send,
					(ViewGroup) getView().findViewById(R.id.popup_element_send_review));

			final TextView nickName = layout2.findViewById(R.id.textNickname);
			final EditText reviewEdt = layout2.findViewById(R.id.editReview);
			final Button nickButton = layout2.findViewById(R.id.buttonNickname);
			final RatingBar ratingBarr = layout2.findViewById(R.id.ratingBar);

			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int width = metrics.widthPixels;
			int height;

			// At density 2 on a 1400 px screen, 350 dp is 700 px and 1400 − 700 ≥ 700, so the form
			// is 700 px tall.
			if ((metrics.heightPixels - dpToPx(350)) >= dpToPx(350)) {
				height = dpToPx(350);
			}else if ((metrics.heightPixels / 2) >= dpToPx(350)) {
				height = metrics.heightPixels / 2;
			}else {
				height = dpToPx(350);
			}

			// Initialize a new instance of popup window
			pwindo = new PopupWindow(
					layout2,
					width,
					height,
					true
			);
			pwindo.setAnimationStyle(R.style.bt_activity_slide_animation);
			pwindo.setOutsideTouchable(true);
			pwindo.setFocusable(true);

			pwindo.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					blur_layout_fragment.setVisibility(View.GONE);
					blur_layout.setVisibility(View.GONE);
					buttonFavorite.setVisibility(View.VISIBLE);
				}
			});

			final Rect r = new Rect();
			getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
			final int screenHeight = getActivity().getWindow().getDecorView().getHeight();

			// Each form starts without a rating, unless the user's own review fills it below.
			rate = "";
			if (statusUser.equals("LOGGED")){
				nickButton.setVisibility(View.INVISIBLE);
				nickName.setText(nickname);

				// Uses the first review whose name equals the nickname. The rating is stored as
				// text, so it is parsed to a float for the bar and copied into rate as it is.
				for (HashMap<String, Object> entry : reviewList) {
					if(entry.get("name").equals(nickname)) {
						reviewEdt.append(entry.get("review").toString());
						ratingBarr.setRating(Float.parseFloat(String.valueOf(entry.get("rating"))));
						rate = String.valueOf(entry.get("rating"));
						break;
					}
				}

			}else {
				nickName.setVisibility(View.INVISIBLE);
			}

			pwindo.showAtLocation(layout2, Gravity.BOTTOM, 0, 0);

			ratingBarr.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
				@Override
				public void onRatingChanged(RatingBar ratingBarr, float rating, boolean fromUser) {

					// Values arrive as floats, so rate holds text such as "4.0" or "3.5".
					rate = String.valueOf(rating);

				}
			});

			// Closes the form and restores the screen before opening sign-up.
			nickButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					blur_layout.setVisibility(View.INVISIBLE);
					Intent mainIntent = new Intent(getActivity().getBaseContext(), Registration.class);
					mainIntent.putExtra("mode", "signup");
					if(pwindo!=null) {
						blur_layout_fragment.setVisibility(View.GONE);
						blur_layout.setVisibility(View.GONE);
						buttonFavorite.setVisibility(View.VISIBLE);
						pwindo.dismiss();
					}
					startActivity(mainIntent);
				}
			});


			RelativeLayout btn_send_popup = layout2.findViewById(R.id.btn_send_popup);
			btn_send_popup.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// The name is chosen at send time from the current login state.
					if (statusUser.equals("LOGGED")){
						name = nickname;
					}else{
						name = "evDriver";
					}
					rev = reviewEdt.getText().toString().trim();

					int value = 0;

					try {
						if (rate != null) {
							// An empty or non-numeric rate leaves value at 0. The cast truncates, so 0.5 gives
							// 0 and is rejected.
							value = (int) Float.parseFloat(rate);
						}
					} catch (NumberFormatException nfe) {
						System.out.println("Could not parse " + nfe);
					}

					// Needs at least 5 characters after trimming and a rating of at least one
					// whole star: "3.5" is cut to 3 and passes.
					if (rev.length()>=5 && rate != null && value != 0) {
						new SendReview().execute();
					} else {

						MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
						builder.setTitle(R.string.generic_error);
						builder.setMessage(R.string.alert_review);
						builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						builder.show();
					}
				}
			});

			ImageButton btn_close_popup = layout2.findViewById(R.id.btn_close_popup);
			btn_close_popup.setOnClickListener(cancel_button_click_listener);


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared close handler for every popup. It cannot tell which popup is open, so it re-enables
	 * all four buttons that a popup may have disabled and restores both overlays before
	 * dismissing.
	 */
	private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
		public void onClick(View v) {
			buttonPhoto.setEnabled(true);
			buttonReview.setEnabled(true);
			buttonPlugs.setEnabled(true);
			buttonModify.setEnabled(true);
			blur_layout.setVisibility(View.GONE);
			blur_layout_fragment.setVisibility(View.GONE);
			buttonFavorite.setVisibility(View.VISIBLE);
			if(pwindo!=null)
			pwindo.dismiss();
		}
	};

	/**
	 * Shows the station photos in a bottom popup: one photo alone with its date, several in a
	 * grid. It reads urls and photodate as updateView built them; the single view uses index 0. A
	 * tap on a photo opens ZoomImage at that index and closes the popup.
	 */
	private void PopupGetPhoto(){
		try {

			blur_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					buttonPhoto.setEnabled(true);
					blur_layout.setVisibility(View.INVISIBLE);
					blur_layout_fragment.setVisibility(View.INVISIBLE);
					buttonFavorite.setVisibility(View.VISIBLE);
					if(pwindo != null)
					pwindo.dismiss();
				}
			});

			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout2 = inflater.inflate(R.layout.popup_get_image,
					(ViewGroup) getView().findViewById(R.id.popup_element_review));
			layout2.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.popup_in));

			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int width = metrics.widthPixels;

			int height = metrics.heightPixels - dpToPx(110);

			// A single photo is shown alone, with its date; a date that does not parse is shown as
			// it is.
			if (numberPhoto == 1){
				height = metrics.heightPixels - dpToPx(110);
				ImageView img = layout2.findViewById(R.id.singleImageStation);
				TextView photoD = layout2.findViewById(R.id.textPhoto);
				photoD.setBackgroundResource(R.drawable.backgroundbox);
				SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date myDate = null;

				try {
					myDate = formatter.parse(photodate[0]);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				photoD.setText(myDate != null ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(myDate) : photodate[0]);

				Picasso.with(getActivity())
						.load(urls[0])
						.networkPolicy(NetworkPolicy.NO_CACHE)
						.placeholder(R.drawable.camera_loading)
						.into(img);

				img.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {

						HashMap<String, Object> map = new HashMap<>();
						map.put("urls", urls);
						map.put("position", 0);
						map.put("photodate", photodate);

						Intent mainIntent = new Intent(getActivity(), ZoomImage.class);
						mainIntent.putExtra("hashmap", map);
						startActivity(mainIntent);

						if(pwindo!=null)
						pwindo.dismiss();
					}
				});

			}else{

				// The grid gets 240 dp per photo, capped at screen height minus 110 dp: at density
				// 2 on a 2000 px screen, two photos need 960 px and fit under the 1780 px cap,
				// while ten need 4800 px and get 1780.
				int gridsize = numberPhoto * dpToPx(240);

				if (gridsize < height) {
					height = gridsize;
				}

				GridView gridview = layout2.findViewById(R.id.gridview);
				// ImageAdapter receives the same urls and photodate arrays, so grid positions
				// match the indexes sent to ZoomImage.
				gridview.setAdapter(new ImageAdapter(getActivity().getBaseContext(), getActivity(), urls, photodate));

				gridview.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

						HashMap<String, Object> map = new HashMap<>();
						map.put("urls", urls);
						map.put("position", position);
						map.put("photodate", photodate);

						Intent mainIntent = new Intent(getActivity(), ZoomImage.class);

						mainIntent.putExtra("hashmap", map);
						startActivity(mainIntent);

						if(pwindo!=null)
						pwindo.dismiss();

					}
				});
			}
			pwindo = new PopupWindow(
					layout2,
					width,
					height,
					true
			);
  			pwindo.setAnimationStyle(R.style.bt_activity_slide_animation);
			pwindo.setOutsideTouchable(false);
			pwindo.setFocusable(true);
			pwindo.showAtLocation(layout2, Gravity.BOTTOM, 0, 0);

			pwindo.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					buttonPhoto.setEnabled(true);
					blur_layout.setVisibility(View.INVISIBLE);
					blur_layout_fragment.setVisibility(View.INVISIBLE);
					buttonFavorite.setVisibility(View.VISIBLE);
				}
			});

			blur_layout.setVisibility(View.VISIBLE);
			blur_layout_fragment.setVisibility(View.VISIBLE);
			buttonFavorite.setVisibility(View.INVISIBLE);



			RelativeLayout btn_send_popup = layout2.findViewById(R.id.btn_send_popup);

			// Without a camera the add-photo button inside the popup is disabled.
			if(!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
				btn_send_popup.setEnabled(false);

			}

			// Closes the gallery and asks how to add a photo. Unlike the no-photo path in
			// updateView, both choices here need a logged-in user, and a guest gets the sign-up
			// prompt from either.
			btn_send_popup.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					if(pwindo!=null) {
						pwindo.dismiss();
					}
					blur_layout.setVisibility(View.GONE);

					blur_layout_fragment.setVisibility(View.GONE);
					buttonFavorite.setVisibility(View.VISIBLE);
					buttonPhoto.setEnabled(true);

					MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
					builder.setTitle(getString(R.string.add_photo));

					if(statusUser.equals("LOGGED")) {

						builder.setPositiveButton(getString(R.string.take_photo), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								Intent mainIntent = new Intent(getActivity(), CameraCapture.class);
								item.put("method", "1");
								mainIntent.putExtra("item", item);
								startActivity(mainIntent);
							}
						});


						builder.setNegativeButton(getString(R.string.choose_from_library), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								Intent mainIntent = new Intent(getActivity(), CameraCapture.class);
								item.put("method", "0");
								mainIntent.putExtra("item", item);
								startActivity(mainIntent);
							}
						});

					}else {

						builder.setPositiveButton(getString(R.string.take_photo), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
								builder.setCancelable(false);
								builder.setTitle(getString(R.string.alert_registration_required));
								builder.setPositiveButton(getString(R.string.alert_subscribe), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
										blur_layout.setVisibility(View.INVISIBLE);

										Intent mainIntent = new Intent(getActivity().getBaseContext(), Registration.class);
										mainIntent.putExtra("mode", "signup");
										startActivity(mainIntent);
									}
								});
								builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								});
								builder.show();
							}
						});

						builder.setNegativeButton(getString(R.string.choose_from_library), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
								builder.setCancelable(false);
								builder.setTitle(getString(R.string.alert_registration_required));
								builder.setPositiveButton(getString(R.string.alert_subscribe), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
										blur_layout.setVisibility(View.INVISIBLE);

										Intent mainIntent = new Intent(getActivity().getBaseContext(), Registration.class);
										mainIntent.putExtra("mode", "signup");
										startActivity(mainIntent);
									}
								});
								builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								});
								builder.show();
							}
						});
					}

					builder.show();
				}
			});

			ImageButton btn_close_popup = layout2.findViewById(R.id.btn_close_popup);
			btn_close_popup.setOnClickListener(cancel_button_click_listener);


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the connector popup from the connectors JSON. Each connector becomes a row map with
	 * plug name and icon, status label and colour, whether it can be tapped and its tariff fields;
	 * the popup height is summed per row and then capped to the screen. Parking fees decide
	 * whether a cost section is shown. Any failure, such as a standard without a matching string
	 * resource, is printed and no popup appears.
	 */
	private void PopupSelectConnector(){
		try {
			blur_layout.setVisibility(View.VISIBLE);
			blur_layout_fragment.setVisibility(View.VISIBLE);
			buttonFavorite.setVisibility(View.INVISIBLE);

			blur_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					buttonPlugs.setEnabled(true);
					blur_layout.setVisibility(View.GONE);
					blur_layout_fragment.setVisibility(View.GONE);
					buttonFavorite.setVisibility(View.VISIBLE);
					if(pwindo != null)
					pwindo.dismiss();
				}
			});

			// In this popup a tap on either overlay closes it and re-enables buttonPlugs.
			blur_layout_fragment.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					buttonPlugs.setEnabled(true);
					blur_layout.setVisibility(View.GONE);
					blur_layout_fragment.setVisibility(View.GONE);
					buttonFavorite.setVisibility(View.VISIBLE);
					if(pwindo != null)
					pwindo.dismiss();
				}
			});

			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout2 = inflater.inflate(R.layout.popup_connector,
					(ViewGroup) getView().findViewById(R.id.popup_element_review));

			int width = dpToPx(300);
			int height = 0;

			// The connector layout's action area stays hidden here; the popup only shows status
			// and costs.
			final RelativeLayout layoutAction = layout2.findViewById(R.id.LayoutButtonAction);
			layoutAction.setVisibility(GONE);

			final TextView title = layout2.findViewById(R.id.titleConnector);
			title.setText(R.string.status_connectors);

			final ListView myListConn = layout2.findViewById(R.id.list);
			ArrayList<HashMap<String, Object>> connectorsList = new ArrayList<>();

			// fixAmount is the last nonzero parking price seen, checkAmount counts how often it
			// changed and countNull counts tariffs whose parking price is 0. Parking prices 0.1,
			// 0.1 and 0.2 leave checkAmount at 2.
			Double fixAmount = 0.0;
			int checkAmount = 0;
			int counter = 0;
			int countNull = 0;
			JSONArray arr = new JSONArray(connectors);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				HashMap <String, Object> map = new HashMap<>();

			// With uidConnectorAutoStart at 0 every connector is kept; otherwise only the one
			// whose nonzero uidConnector equals it.
			if ((obj.optLong("uidConnector") != 0 && obj.optLong("uidConnector") == uidConnectorAutoStart) || uidConnectorAutoStart == 0) {
				// "status" and "standard" are read with getString, so a connector without either
				// stops the whole popup.
				String status = obj.getString("status");
				map.put("powerMax", obj.optDouble("powerMax", 0.0));
				map.put("current", obj.optString("current",""));
				String standard = obj.getString("standard");
				// The connector standard is also the name of a string resource and, with "plug_"
				// in front, of a drawable; both are looked up by name in the app package.
				int plugNameId = getResources().getIdentifier(standard, "string", "com.zalmevik.nextcharge");
				map.put("plug", getString(plugNameId));
				map.put("idConnector", obj.optString("idConnector",""));
				map.put("connectorName", obj.optString("physicalReference",""));

				// Known statuses get a label and a colour. Only "planning" and unrecognised codes
				// are marked not tappable; "unknown" gets no label but stays tappable.
				if (status.equals("available")) {
					map.put("status", getString(R.string.available));
					map.put("color", "#0EB553");
					map.put("click", true);
				} else if (status.equals("occupied")) {
					map.put("status", getString(R.string.occupied));
					map.put("color", "#FF7F00");
					map.put("click", true);
				} else if (status.equals("maintenance")) {
					map.put("status", getString(R.string.maintenance));
					map.put("color", "#663300");
					map.put("click", true);
				} else if (status.equals("planning")) {
					map.put("status", getString(R.string.planning));
					map.put("color", "#970097");
					map.put("click", false);
				}else if (status.equals("unknown")) {
					map.put("status", "");
					map.put("color", "#007FFF");
					map.put("click", true);
				}else if (status.equals("unavailable")) {
					map.put("status", getString(R.string.unavailable));
					map.put("color", "#FF0000");
					map.put("click", true);
				}else if (status.equals("reserved")) {
					map.put("status", getString(R.string.reserved));
					map.put("color", "#001D8E");
					map.put("click", true);
				} else {
					map.put("status", "");
					map.put("color", "#007FFF");
					map.put("click", false);
				}

				String plugImage = "plug_" + standard;

				// The same regional icon swaps as the plug slots in updateView.
				if ((plugImage.equals("plug_type_ind_threephase") && (TimeZone.getDefault().getID().contains("Australia") || TimeZone.getDefault().getID().contains("Pacific")))) {
					plugImage = "plug_type_ind_threephase_au";
				}

				if ((plugImage.equals("plug_type_tesla_hpwc_s") && (TimeZone.getDefault().getID().contains("Europe")))) {
					plugImage = "plug_type_2";
				}

				int resPlugImg = getResources().getIdentifier(plugImage, "drawable", "com.zalmevik.nextcharge");
				map.put("plug_image", resPlugImg);

				map.put("trigger","");
				map.put("chargePriceParking",0.0);
				// A tariff must contain a "charge" object with "prices" for the nested reads
				// below; absent prices count as 0.0.
				if (obj.has("tariff")) {

					JSONObject jsonTariff = obj.optJSONObject("tariff");

					// Only the code EUR is turned into a symbol further down; any other code is
					// shown as received.
					String currency = jsonTariff.optString("currency");
					JSONObject jsonCharge = jsonTariff.optJSONObject("charge");
					JSONObject jsonPrices = jsonCharge.optJSONObject("prices");
					double session = jsonPrices.optDouble("session", 0.0);
					double time = jsonPrices.optDouble("time", 0.0);
					double energy = jsonPrices.optDouble("energy", 0.0);
					double parking = jsonPrices.optDouble("parking", 0.0);

					map.put("chargePriceParking", parking);

					int authPreAuth = jsonCharge.optInt("preAuth", 0);

					if (parking != 0.0) {
						// fixAmount is a Double, so != unboxes it and compares values, not
						// references.
						if (fixAmount != parking) {
							checkAmount++;
						}
						fixAmount = parking;
					}

					if (jsonCharge.has("restrictions")) {

						JSONObject jsonRestrictions = jsonCharge.optJSONObject("restrictions");

						if (jsonRestrictions.has("parking")) {

							JSONObject jsonRestrictionsParking = jsonRestrictions.optJSONObject("parking");

							// Any non-empty trigger makes the row show the cost section on tap;
							// "onAfterTime" also stores afterTime, which is handed to
							// secondsToTime.
							String parkingTrigger = jsonRestrictionsParking.optString("trigger", "");

							map.put("trigger", parkingTrigger);

							if (parkingTrigger.equals("onAfterTime")) {
								map.put("afterTime", jsonRestrictionsParking.optInt("afterTime", 0));
							}
						}
					}
					if (parking == 0.0) {
						countNull++;
					}

					// A tariff with any nonzero price gets paymentSchemes "1" and formatted fees.
					// Otherwise the row gets "0" on network stations and "-1" elsewhere, each with
					// a fixed 104 dp height, as do connectors without a tariff.
					if (session != 0.0 || time != 0.0 || energy != 0.00 || parking != 0.0) {

						map.put("paymentSchemes", "1");

						// Format amounts without the currency symbol
						NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
						DecimalFormatSymbols symbols = ((DecimalFormat) numberFormat).getDecimalFormatSymbols();
						symbols.setCurrencySymbol("");
						((DecimalFormat) numberFormat).setDecimalFormatSymbols(symbols);

						int priceNumber = 0;
						String feeSession = "";
						String feeEnergy = "";
						String feeTime = "";

						// Priced rows are 84 dp, plus 20 dp per nonzero fee, plus 18 dp per fee
						// beyond the first. Session and energy fees give 84 + 40 + 18 = 142 dp; a
						// tariff with only a parking price gives 84 − 18 = 66 dp and feeSession
						// "payment_free".
						height += dpToPx(84);

						if (session > 0.0) {
							priceNumber = 1;
							feeSession = numberFormat.format(session);

							height += dpToPx(20);
						}

						// Whitespace matched by \s is removed from each formatted fee after the
						// currency symbol was blanked.
						feeSession = feeSession.replaceAll("\\s+", "");

						if (energy > 0.0) {
							priceNumber++;
							feeEnergy = numberFormat.format(energy);

							height += dpToPx(20);
						}
						feeEnergy = feeEnergy.replaceAll("\\s+", "");

						if (time > 0.0) {
							priceNumber++;
							feeTime = numberFormat.format(time);

							height += dpToPx(20);
						}

						height += dpToPx((priceNumber - 1) * 18);

						feeTime = feeTime.replaceAll("\\s+", "");

						if (session == 0.0 && energy == 0.0 && time == 0.0) {
							feeSession = "payment_free";
						}

						map.put("feeSession", feeSession);
						map.put("feeEnergy", feeEnergy);
						map.put("feeTime", feeTime);
						map.put("currency", (currency.equals("EUR") ? "€" : currency));

					}else if(nextchargeNetwork == 1){
						map.put("paymentSchemes", "0");

						height += dpToPx(104);
					}else {
						map.put("paymentSchemes", "-1");

						height += dpToPx(104);
					}
				}else if(nextchargeNetwork == 1){
					map.put("paymentSchemes", "0");

					height += dpToPx(104);
				}else{
					map.put("paymentSchemes", "-1");

					height += dpToPx(104);
				}

					connectorsList.add(map);
				}
			}

			// Clearing the uid after one use makes later openings from buttonPlugs list every
			// connector; the overlay is shown again.
			if (uidConnectorAutoStart != 0){
				uidConnectorAutoStart = 0;
				blur_layout.setVisibility(View.VISIBLE);
			}

			// A fixed 50 dp is added on top of the rows.
			height += dpToPx(50);
			myListConn.setAdapter(new LazyAdapterConnector(getActivity(), connectorsList));

				// A tapped row with a parking trigger shows the cost section, with the per-minute
				// fee from chargePriceParking and that connector's currency; any other row hides
				// it.
				myListConn.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

						if (!connectorsList.get(position).get("trigger").equals("")) {
							layout2.findViewById(R.id.LayoutAdditionalCosts).setVisibility(View.VISIBLE);
							TextView title = layout2.findViewById(R.id.SubTitleAdditionalCosts);
							TextView value = layout2.findViewById(R.id.ValueAdditionalCosts);

							if (connectorsList.get(position).get("trigger").equals("onNoEnergyDelivery")) {
								title.setText(R.string.warning_parking_body);
							} else if (connectorsList.get(position).get("trigger").equals("onAfterTime")) {

								// afterTime was stored with optInt, so this cast unboxes an
								// Integer.
								int afterTime = (int) connectorsList.get(position).get("afterTime");
								title.setText(getResources().getString(R.string.warning_parking_afterTime_body, GlobalFunctions.secondsToTime(getActivity(), afterTime)));
							}

							title.setVisibility(VISIBLE);

							// Format amounts without the currency symbol
							NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
							DecimalFormatSymbols symbols = ((DecimalFormat) numberFormat).getDecimalFormatSymbols();
							symbols.setCurrencySymbol("");
							((DecimalFormat) numberFormat).setDecimalFormatSymbols(symbols);

							value.setText(getResources().getString(R.string.cost_per_minute, numberFormat.format(((double) connectorsList.get(position).get("chargePriceParking"))).trim(), connectorsList.get(position).get("currency")));
							value.setVisibility(VISIBLE);

						} else {
							layout2.findViewById(R.id.LayoutAdditionalCosts).setVisibility(View.GONE);
						}
					}
				});

				// Guests at a chargeNow station get this listener instead of the cost one: any row
				// tap asks for registration.
				if (!statusUser.equals("LOGGED") && startExist) {

					myListConn.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

							MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
							builder.setCancelable(false);
							builder.setTitle(getString(R.string.alert_registration_required));
							builder.setMessage(getString(R.string.alert_charge_registration));
							builder.setPositiveButton(getString(R.string.alert_subscribe), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									blur_layout.setVisibility(View.INVISIBLE);

									Intent mainIntent = new Intent(getActivity().getBaseContext(), Registration.class);
									mainIntent.putExtra("mode", "signup");
									startActivity(mainIntent);

								}
							});
							builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
							builder.show();
						}
					});
				}
			// With exactly one connector the row is clicked in code, so its listener runs at once,
			// and the list is then locked. The title shows a fixed label in autostart mode and is
			// hidden otherwise.
			if (arr.length() ==  1){

				if (autostart) {
					title.setText("Park & Charge");
					title.setVisibility(VISIBLE);
				}else {
					title.setVisibility(GONE);
				}

				myListConn.performItemClick(myListConn.getChildAt(0), 0, myListConn.getAdapter().getItemId(0));
				myListConn.setEnabled(false);

			}

			// checkAmount > 0 means some connector has a nonzero parking price. With a single
			// connector, or when every tariff has the same nonzero parking price, the first row's
			// cost is shown outright and the highlight removed; otherwise the user is asked to
			// pick a connector and the list allows one choice.
			if (checkAmount > 0) {
				layout2.findViewById(R.id.LayoutAdditionalCosts).setVisibility(View.VISIBLE);
				final TextView subTitle = layout2.findViewById(R.id.SubTitleAdditionalCosts);
				final TextView value = layout2.findViewById(R.id.ValueAdditionalCosts);

				if ((arr.length() == 1 || (checkAmount == 1 && countNull == 0))) {
					height += dpToPx(105);
						if (connectorsList.get(0).get("trigger").equals("onNoEnergyDelivery")) {
							subTitle.setText(R.string.warning_parking_body);
					  	} else if (connectorsList.get(0).get("trigger").equals("onAfterTime")){

							int afterTime = (int) connectorsList.get(0).get("afterTime");
							subTitle.setText(getResources().getString(R.string.warning_parking_afterTime_body, GlobalFunctions.secondsToTime(getActivity().getBaseContext(), afterTime)));
						}

					subTitle.setVisibility(VISIBLE);

					// Format amounts without the currency symbol
					NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
					DecimalFormatSymbols symbols = ((DecimalFormat) numberFormat).getDecimalFormatSymbols();
					symbols.setCurrencySymbol("");
					((DecimalFormat) numberFormat).setDecimalFormatSymbols(symbols);

					value.setText(getResources().getString(R.string.cost_per_minute, numberFormat.format(((double)connectorsList.get(0).get("chargePriceParking"))).trim(), connectorsList.get(0).get("currency")));

					value.setVisibility(VISIBLE);

					// An empty StateListDrawable as selector removes the pressed and selected
					// highlight.
					myListConn.setSelector(new StateListDrawable());
				} else {
					height += dpToPx(50);

					subTitle.setText(R.string.select_connector);
					subTitle.setVisibility(VISIBLE);
					value.setVisibility(GONE);

					myListConn.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					myListConn.setEnabled(true);
					myListConn.setClickable(true);

				}
			}else{
				myListConn.setSelector(new StateListDrawable());
			}

			ImageButton btn_close_popup = layout2.findViewById(R.id.btn_close_popup);
			btn_close_popup.setOnClickListener(cancel_button_click_listener);

			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// The popup is at most screen height minus 200 dp tall and the screen's width wide.
			int realHeight = metrics.heightPixels - dpToPx(200);
			int realWidth = metrics.widthPixels;


			if (height > realHeight){
				height = realHeight;
			}

			if (width > realWidth){
				width = realWidth;
			}

			// Initialize a new instance of popup window
			pwindo = new PopupWindow(
					layout2,
					width,
					height,
					true
			);
			pwindo.setAnimationStyle(R.style.bt_activity_slide_animation);
			pwindo.setOutsideTouchable(false);
			pwindo.setFocusable(true);

            // Restores the overlays and the favourite button however the popup closes.
            pwindo.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					buttonPhoto.setEnabled(true);
					blur_layout.setVisibility(View.INVISIBLE);
					blur_layout_fragment.setVisibility(View.INVISIBLE);
					buttonFavorite.setVisibility(View.VISIBLE);
				}
			});
			pwindo.showAtLocation(layout2, Gravity.CENTER, 0, 0);


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Centred popup with two actions: edit opens InsertStation with the station map, delete
	 * prepares a mail asking for the station to be removed. Both close the popup, restore the
	 * overlays and re-enable buttonModify.
	 */
	private void PopupModifyStation(){
		try {

			blur_layout.setVisibility(View.VISIBLE);
			blur_layout_fragment.setVisibility(View.VISIBLE);
			buttonFavorite.setVisibility(View.INVISIBLE);

			blur_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					buttonModify.setEnabled(true);
					blur_layout.setVisibility(View.GONE);
					blur_layout_fragment.setVisibility(View.GONE);
					buttonFavorite.setVisibility(View.VISIBLE);
					if(pwindo!=null)
					pwindo.dismiss();
				}
			});

			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout2 = inflater.inflate(R.layout.popup_modify_station,
					(ViewGroup) getView().findViewById(R.id.popup_element_review));

			int width = dpToPx(300);
			int height = dpToPx(280);

			final RelativeLayout buttonUpdate = layout2.findViewById(R.id.LayoutButtonUpdate);
			final RelativeLayout buttonDelete = layout2.findViewById(R.id.LayoutButtonDelete);

			ImageButton btn_close_popup = layout2.findViewById(R.id.btn_close_popup);
			btn_close_popup.setOnClickListener(cancel_button_click_listener);

			buttonUpdate.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// InsertStation receives the whole station map.
					Intent mainIntent = new Intent(getActivity(), InsertStation.class);
					mainIntent.putExtra("hashmap",item);
					startActivity(mainIntent);
					blur_layout.setVisibility(View.GONE);
					blur_layout_fragment.setVisibility(View.GONE);
					buttonFavorite.setVisibility(View.VISIBLE);
					if(pwindo!=null)
						pwindo.dismiss();

					buttonModify.setEnabled(true);
				}
			});

			buttonDelete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					String stationLink = "";
					// The link language follows the device locale, while the mail body follows the
					// app's language string, so the two can differ.
					if(Locale.getDefault().getLanguage().equals("it")){
						stationLink = "https://voltspot.example/map?lang=it&station="+stationId;
					}else {
						stationLink = "https://voltspot.example/map?lang=en&station="+stationId;
					}
					String language = getString(R.string.language);
					String id = userId.toUpperCase();
					StringBuilder subject = new StringBuilder();
					subject.append("VoltSpot delete station -");
					if (id != null) {
						subject.append(" "+id+" -");
					}

					subject.append(" "+stationLink);
					String subjectSTR = subject.toString();

					String textMessage;
					if(language.equals("it")){
						textMessage = "Perchè ritieni che questa stazione debba essere cancellata?";
					}else{
						textMessage  = "Why would you like to delete this station?";
					}

					// The same mailto flow and fallback dialog as the station mail button.
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
					emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@voltspot.example"});
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectSTR);
					emailIntent.putExtra(Intent.EXTRA_TEXT, textMessage);

					PackageManager packageManager = getActivity().getPackageManager();
					List<ResolveInfo> activities = packageManager.queryIntentActivities(emailIntent, 0);

					boolean isIntentSafe = activities.size() > 0;

					if (isIntentSafe) {
						startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
					} else {

						MaterialAlertDialogBuilder mail_builder = new MaterialAlertDialogBuilder(getActivity());
						mail_builder.setCancelable(false);
						mail_builder.setTitle(getString(R.string.send_email));
						mail_builder.setMessage("support@voltspot.example");
						mail_builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						mail_builder.show();

						Toast toast = Toast.makeText(getActivity(), "APP to manage the intent it's not present", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					blur_layout.setVisibility(View.GONE);
					blur_layout_fragment.setVisibility(View.GONE);
					buttonFavorite.setVisibility(View.VISIBLE);
					if (pwindo != null)
					pwindo.dismiss();

					buttonModify.setEnabled(true);
				}
			});



			pwindo = new PopupWindow(
					layout2,
					width,
					height,
					true
			);
			pwindo.setAnimationStyle(R.style.bt_activity_slide_animation);
			pwindo.setOutsideTouchable(false);
			pwindo.setFocusable(true);
            pwindo.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					buttonModify.setEnabled(true);
					blur_layout.setVisibility(View.INVISIBLE);
					blur_layout_fragment.setVisibility(View.INVISIBLE);
					buttonFavorite.setVisibility(View.VISIBLE);
				}
			});

            pwindo.showAtLocation(layout2, Gravity.CENTER, 0, 0);


		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@SuppressLint("InlinedApi")
	public String getTripadvisorURL(Context ctx, String type) {
		PackageManager pm = ctx.getPackageManager();

		try {
			pm.getPackageInfo("com.tripadvisor.tripadvisor", PackageManager.GET_ACTIVITIES);

			if(type.equals("hotels")){
				return "tripadvisor://tripadvisor.com/MobileNearbyHotels?j=distLow&latitude="+lat+"&longitude="+lng;
			}else if(type.equals("restaurants")){
				return "tripadvisor://tripadvisor.com/MobileNearbyRestaurants?j=distLow&latitude="+lat+"&longitude="+lng;
			}else if(type.equals("todo")){
				return "tripadvisor://tripadvisor.com/MobileNearbyAttractions?j=distLow&latitude="+lat+"&longitude="+lng;
			}

		} catch (PackageManager.NameNotFoundException e) {

			if(type.equals("hotels")){

				if(getString(R.string.language).equals("it")){
					return "https://www.tripadvisor.it/MobileNearbyHotels?j=distLow&latitude="+lat+"&longitude="+lng;
				}else if(getString(R.string.language).equals("fr")){
					return "https://www.tripadvisor.fr/MobileNearbyHotels?j=distLow&latitude="+lat+"&longitude="+lng;
				}else if(getString(R.string.language).equals("de")){
					return "https://www.tripadvisor.de/MobileNearbyHotels?j=distLow&latitude="+lat+"&longitude="+lng;
				}else if(getString(R.string.language).equals("es")){
					return "https://www.tripadvisor.es/MobileNearbyHotels?j=distLow&latitude="+lat+"&longitude="+lng;
				}else{
					return "https://www.tripadvisor.com/MobileNearbyHotels?j=distLow&latitude="+lat+"&longitude="+lng;
				}

			}else if(type.equals("restaurants")){

				if(getString(R.string.language).equals("it")){
					return "https://www.tripadvisor.it/MobileNearbyRestaurants?j=distLow&latitude="+lat+"&longitude="+lng;
				}else if(getString(R.string.language).equals("fr")){
					return "https://www.tripadvisor.fr/MobileNearbyRestaurants?j=distLow&latitude="+lat+"&longitude="+lng;
				}else if(getString(R.string.language).equals("de")){
					return "https://www.tripadvisor.de/MobileNearbyRestaurants?j=distLow&latitude="+lat+"&longitude="+lng;
				}else if(getString(R.string.language).equals("es")){
					return "https://www.tripadvisor.es/MobileNearbyRestaurants?j=distLow&latitude="+lat+"&longitude="+lng;
				}else{
					return "https://www.tripadvisor.com/MobileNearbyRestaurants?j=distLow&latitude="+lat+"&longitude="+lng;
				}

			}else if(type.equals("todo")){
				if(getString(R.string.language).equals("it")){
					return "https://www.tripadvisor.it/MobileNearbyAttractions?j=distLow&latitude="+lat+"&longitude="+lng;
				}else if(getString(R.string.language).equals("fr")){
					return "https://www.tripadvisor.fr/MobileNearbyAttractions?j=distLow&latitude="+lat+"&longitude="+lng;
				}else if(getString(R.string.language).equals("de")){
					return "https://www.tripadvisor.de/MobileNearbyAttractions?j=distLow&latitude="+lat+"&longitude="+lng;
				}else if(getString(R.string.language).equals("es")){
					return "https://www.tripadvisor.es/MobileNearbyAttractions?j=distLow&latitude="+lat+"&longitude="+lng;
				}else{
					return "https://www.tripadvisor.com/MobileNearbyAttractions?j=distLow&latitude="+lat+"&longitude="+lng;
				}
			}
		}
		return null;
	}

	/**
	 * Picasso transformation that makes a bitmap round: crop the centred square, then paint it
	 * through a shader with a corner radius of half the side. A 300 × 200 source gives size 200
	 * with offsets x 50 and y 0. key() names the result in Picasso's cache.
	 */
	public class CircleTransform implements Transformation {
		@Override public Bitmap transform(Bitmap source) {
			int size = Math.min(source.getWidth(), source.getHeight());

			int x = (source.getWidth() - size) / 2;
			int y = (source.getHeight() - size) / 2;

			Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
			// createBitmap can return the source itself when the crop covers all of it; recycling
			// only a different bitmap keeps the one still in use intact.
			if (squaredBitmap != source) {
				source.recycle();
			}

			Bitmap bitmap = Bitmap.createBitmap(size, size, squaredBitmap.getConfig());

			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			BitmapShader shader = new BitmapShader(squaredBitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
			paint.setShader(shader);
			paint.setAntiAlias(true);

			float r = size / 2f;
			canvas.drawRoundRect(new RectF(0, 0, size, size), r, r, paint);

			// The shader has finished drawing into bitmap, so the square copy is freed before the
			// round one is returned.
			squaredBitmap.recycle();
			return bitmap;
		}

		@Override public String key() {
			return "circle";
		}
	}

	/**
	 * Toggles the favourite state on the server. doInBackground sends only the station id; the
	 * reply status "ADDED" or "REMOVED" sets the flag, icon and item entry, and any other result
	 * shows a generic error.
	 */
	private class UpdateFavorite extends AsyncTask<Context, Void, Void > {

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(VISIBLE);
		}

		protected Void doInBackground(Context... params) {

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("idStation",stationId);

			// With no response, statusFavorite stays "NG" and a generic error is shown.
			statusFavorite = "NG";
			// Runs off the main thread; the request carries only idStation.
			JSONObject json = GlobalFunctions.serviceApi(getActivity(),"updateStationFavorite",map);
			if(json!=null) {
				try {

					// A reply without a status string turns into "error".
					statusFavorite = json.getString("status");

				} catch (JSONException e) {

					statusFavorite = "error";
				}
			}

			return null;
		}

		protected void onPostExecute(Void result){

			progressBar.setVisibility(INVISIBLE);
			// Sets the refresh flag on the application object and records the new state in item,
			// so the next updateView draws the same icon.
			if (statusFavorite.equals("ADDED")){
				((GlobalVar) getActivity().getApplication()).setRefresh(true);
				favorite= true;
				item.put("favorite", favorite);
				buttonFavorite.setImageResource(R.drawable.favorite_full);
				Toast toast= Toast.makeText(getActivity(), R.string.station_added_in_favorites, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

			} else if (statusFavorite.equals("REMOVED")) {
				((GlobalVar) getActivity().getApplication()).setRefresh(true);
				favorite = false;
				item.put("favorite", favorite);
				buttonFavorite.setImageResource(R.drawable.button_favorite_add);
				Toast toast= Toast.makeText(getActivity(), R.string.station_removed_from_favorites , Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else{
				Toast toast= Toast.makeText(getActivity(), R.string.generic_error, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}

	/**
	 * Posts the review form fields name, rev and rate for the station. On success the reply's
	 * reviews array, shaped as a review list followed by an average object, replaces the review
	 * data in item; onPostExecute then redraws and hands item to MainActivity.
	 */
	private class SendReview extends AsyncTask<Context, Void, Void > {

		@Override
		protected void onPreExecute()  {
			progressBar.setVisibility(VISIBLE);
		}
		protected Void doInBackground(Context... params) {
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("name",name);
			hashMap.put("review",rev);
			hashMap.put("idStation",stationId);
			hashMap.put("rating",rate);

			status = "";
			JSONObject jsonObj = GlobalFunctions.serviceApi(getActivity(),"addReview",hashMap);

			if (jsonObj!= null) {
				try {

					status = jsonObj.getString("status");
					String reviews = jsonObj.getJSONArray("reviews").toString();

					JSONArray jsonArray = new JSONArray(reviews);

					JSONObject averageObject = jsonArray.getJSONObject(1);
					JSONArray reviewArray = jsonArray.getJSONArray(0);

					// Stored as an Integer because updateView casts number_reviews with (Integer).
					item.put("number_reviews",reviewArray.length());
					item.put("average", averageObject.getString("average"));
					item.put("reviews", reviews);


				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		/**
		 * A failure only shows a toast and leaves the form open.
		 */
		protected void onPostExecute(Void result){

			progressBar.setVisibility(INVISIBLE);
			// A request with no response leaves status empty and counts as a failure.
			if (!status.equals("ADDED")){
				Toast toast=Toast.makeText(getActivity(), R.string.toast_fault , Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}

			if (status.equals("ADDED")){
				Toast toast= Toast.makeText(getActivity(), R.string.review_added, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				if(pwindo!=null)
				pwindo.dismiss();

				// Redraws from item, which now holds the new count, average and review list.
				updateView();
				MainActivity.updateHashmapReview(item);

			}
		}
	}

	/**
	 * Entry point for new station data: replaces the static map and redraws. Must run after
	 * onCreateView, which empties item.
	 */
	void updateData(HashMap<String, Object> map){
		item = map;

		updateView();
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, which
	 * becomes false.
	 */
	private boolean isPackageInstalled(String packagename ) {
		PackageManager pm = getActivity().getPackageManager();
		try {
			pm.getPackageInfo(packagename, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Adds up the natural height of every row and of the dividers between rows, to size a popup
	 * before layout. Three 60 px rows with 2 px dividers give 180 + 4 = 184 px. Without an adapter
	 * it returns 0.
	 */
	public static int getListViewHeight(ListView list) {
		ListAdapter adapter = list.getAdapter();
		if (adapter == null) {
			return 0;
		}

		int totalHeight = 0;
		int count = adapter.getCount();

		for (int i = 0; i < count; i++) {
			View listItem = adapter.getView(i, null, list);
			// measure(0, 0) passes UNSPECIFIED specs, so each row reports the size of its content.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();

		}

		totalHeight += list.getDividerHeight() * (adapter.getCount() - 1);

		return totalHeight;
	}
}
