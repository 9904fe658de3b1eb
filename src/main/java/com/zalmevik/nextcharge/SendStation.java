/*
 * Collects the details of an electric-vehicle charging station in a form and posts them to the
 * server, either as a new station or as an update to an existing one. The "data" string array in
 * the launching intent fills the address, coordinates and update flag, and in update mode it also
 * fills the other fields. The connector checkboxes and an optional camera or gallery photo change
 * shared static state. The send click reads that state, checks the required fields and starts
 * AsyncPostStation. That task decodes, rotates and resizes the photo, calls
 * GlobalFunctions.serviceApi with addStation or updateStation, and treats a "status_station" of
 * "SET" as success.
 */
package com.zalmevik.nextcharge;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.zalmevik.nextcharge.app.GlobalFunctions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form state is held in static fields that the click handlers, the result callbacks and the
 * background task all read. Fields that onCreate does not reassign, such as access, evType and
 * idStation, keep the values from an earlier instance until they are set again.
 */
public class SendStation extends Activity {

	private static EditText editProvider;
	private static EditText editStreet;
	private static EditText editCity;
	private static EditText editHours;
	private static EditText editCost;
	private static EditText editDescription;
	private static EditText editPhone;
	private static EditText editEmail;
	private static EditText editWeb;

	private static Button buttonPhoto;
	private static ImageButton buttonSend;

	/**
	 * Set only in update mode, from data[18]. It is posted as "idStation" with the updateStation
	 * method.
	 */
	private static String idStation;
	private static String street = "";
	private static String city = "";
	private static String country = "";
	private static String provider = ""; 
	private static String hoursAvailability = "";
	private static String description = "";
	private static String price = ""; 
	private static String phone = "";
	private static String email = "";
	private static String website = "";
	/**
	 * Comma-prefixed list of connector tokens, for example ",type_2,type_chademo". It is built by
	 * the update prefill and by onCheckboxConnectorClicked, and the send click reads its length
	 * and comma count.
	 */
	private static String connectors = "";
	/**
	 * One of "public", "private" or "plug_share", taken from the access radio group when the send
	 * button is clicked.
	 */
	private static String access = "";
	private static String path = "";
	private static String latitude = "";
	private static String longitude = "";
	private static String evType = "";

	/**
	 * JSON text built in onCreate from data[5] to data[8]. The values are concatenated into quotes
	 * as they arrive.
	 */
	private static  String locationOnRequest;

	/**
	 * Absolute path of station.jpg, recorded by createImageFile. The camera branch of the upload
	 * decodes the photo from this path.
	 */
	private static String mCurrentPhotoPath = "";

	/**
	 * Number of required fields that pass their length checks. The station is only posted when
	 * this reaches 7, and update mode forces it to 7.
	 */
	private static int checkData;
	/**
	 * Becomes true only after a camera or gallery result with RESULT_OK. The upload builds a
	 * bitmap only when it is set.
	 */
	private static boolean checkPhoto;
	private static boolean checkFree;

	private static String myLat;
	private static String myLng;

	private static String myAddress;
	private static String update;

	private static String myCity;

	/**
	 * The station.jpg file that the camera writes to and that the camera preview loads. Each new
	 * photo overwrites it because the name is fixed.
	 */
	private static File photoFile;

	private static String statusUser;

	private static int serverResponseCode = 0;

	private static int res;

	/**
	 * Request code for the gallery chooser. It differs from REQUEST_IMAGE_CAPTURE (1), so
	 * onActivityResult can tell the two results apart.
	 */
	static final int REQUEST_IMAGE_GALLERY = 0;
	/**
	 * Set to 1 after a camera result and 0 after a gallery result. It selects the decode path in
	 * doInBackground.
	 */
	private int request;
	private Uri selectedImageUri;
	/**
	 * File path of the gallery pick, or "" when the Uri could not be mapped to a path.
	 */
	private static String realPath;

	/**
	 * Set to true when the camera option is chosen and false for the gallery option. The 222
	 * permission result reads it to decide which picker to start.
	 */
	private static boolean isphoto;

	/**
	 * The stored "UID" preference, or "generate" when none is stored.
	 */
	private static String userId = "";


	private ProgressBar progressBar;

	/** Called when the activity is first created. */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Sets up the form. It reads the user status, fills the fields from the intent extras and
		// wires the photo and send buttons. It must run before any click, because the send handler
		// reads the statics assigned here.
		super.onCreate(savedInstanceState);

		getWindow().setStatusBarColor(Color.parseColor("#FFFFFF"));
		setContentView(R.layout.send_station);
		// A boolean resource decides whether to lock portrait, so it can differ per device
		// configuration.
		if(getResources().getBoolean(R.bool.portrait_only)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		isphoto = true;

		progressBar=findViewById(R.id.spinner);



		// Keeps the soft keyboard closed when the form opens, even though it starts with edit
		// texts.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// A default time zone ID such as "Europe/Rome" swaps icon 6 to the type 2 plug image. An
		// ID such as "Australia/Sydney" or "Pacific/Auckland" swaps icon 16 to the Australian
		// three-phase image.
		if(TimeZone.getDefault().getID().contains("Europe")){
			ImageView image6=findViewById(R.id.item_icon6);
			image6.setImageResource(R.drawable.plug_type_2);
		}
		if(TimeZone.getDefault().getID().contains("Australia") || TimeZone.getDefault().getID().contains("Pacific") ){
			ImageView icon16=findViewById(R.id.item_icon16);
			icon16.setImageResource(R.drawable.plug_type_ind_threephase_au);
		}

		// The status stays "" unless USERDATA holds a "user" object with a "status" field. JSON
		// errors and a missing USERDATA also leave it "".
		statusUser = "";

		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			JSONObject jObject = new JSONObject(prefs.getString("USERDATA", "{}"));
			JSONObject datauser = null;
			if(jObject.has("user")){
				datauser = jObject.getJSONObject("user");
				statusUser = datauser.getString("status");
			}

		} catch (JSONException e1) {
			statusUser = ""; 
			e1.printStackTrace();
		}

		// These are statics, so the photo flag, the free flag and the connector list are cleared
		// on every creation. Clearing connectors also stops the update prefill below from
		// appending to tokens left over from an earlier form.
		checkPhoto=false;
		checkFree=false;
		connectors = "";

		editStreet = findViewById(R.id.editTextStreet);
		editCity = findViewById(R.id.editTextCity);
		editProvider = findViewById(R.id.editTextProvider);
		editHours = findViewById(R.id.editTextHours);
		editDescription = findViewById(R.id.editTextDescription);
		editCost = findViewById(R.id.editTextCost);
		editPhone = findViewById(R.id.editTextPhone);
		editEmail = findViewById(R.id.editTextEmail);
		editWeb = findViewById(R.id.editTextWeb);
		buttonPhoto = findViewById(R.id.buttonPhoto);
		buttonSend = findViewById(R.id.buttonSend);

		Intent intent = getIntent();
		// Requires the "data" extra with at least 10 entries, and 21 when data[9] is "1". A
		// shorter array throws ArrayIndexOutOfBoundsException, and a missing extra throws
		// NullPointerException on the first index.
		String data[] = intent.getStringArrayExtra("data");

		street = data[0];
		city = data[1];
		country = data[2];
		latitude = data[3];
		longitude = data[4];
		myLat = data[5];
		myLng = data[6];
		this.myAddress = data[7];
		this.myCity = data[8];
		this.update = data[9];

		// Update mode prefills the fields from data[10] to data[20], retitles the screen and hides
		// the photo section. The other mode instead appends "*" to the labels of the required
		// fields.
		if(this.update.equals("1")){
			// These locals shadow the static fields with the same names, so the statics provider,
			// phone, email, access and evType are not changed here. The send click fills them from
			// the form.
			String provider = data[10];
			String hours = data[11];
			String desc = data[12];
			String cost = data[13];
			String phone = data[14];
			String email = data[15];
			String web = data[16];
			String access = data[17];
			this.idStation = data[18];
			String connector = data[19];
			String evType = data[20];

			editProvider.setText(provider);
			editDescription.setText(desc);
			editHours.setText(hours);
			CheckBox checkbox = findViewById(R.id.checkBoxCost);

			// A stored cost of "free" ticks the cost checkbox and locks the field to the localized
			// free label. The send click then posts "free" because the box is checked, not the
			// label text.
			if(cost.equals("free")) {
				editCost.setText(R.string.free);
				editCost.setEnabled(false);
				editCost.setClickable(false);
				checkbox.setChecked(true);
			} else {
				editCost.setText(cost);
				editCost.setEnabled(true);
				editCost.setClickable(true);
				checkbox.setChecked(false);
			}

			editPhone.setText(phone);
			editEmail.setText(email);
			editWeb.setText(web);

			// Any value other than "public" or "private", including "plug_share" or an empty
			// string, selects the third radio button.
			if(access.equals("public")) {
				((RadioButton) findViewById(R.id.radio_pubblic)).setChecked(true);
			} else if(access.equals("private")) {
				((RadioButton) findViewById(R.id.radio_private)).setChecked(true);
			} else {
				((RadioButton) findViewById(R.id.radio_plugshare)).setChecked(true);
			}

			// An evType other than "car" or "bike" leaves the radio group at its layout default.
			if(evType.equals("car")) {
				((RadioButton) findViewById(R.id.radio_cars)).setChecked(true);
			} else if(evType.equals("bike")) {
				((RadioButton) findViewById(R.id.radio_bike)).setChecked(true);
			}

			// Each known token ticks its checkbox and is appended with a leading comma. Unknown
			// tokens are ignored. The uppercase Tesla spellings are stored in lowercase so that
			// unchecking can remove them, for example "type_2,type_tesla_HPWC_s" becomes
			// ",type_2,type_tesla_hpwc_s". A repeated token is appended twice and counts twice
			// toward the four-connector limit.
			String[] tokens = connector.split(",");
			for (int i = 0; i < tokens.length; i++) {
				if(tokens[i].equals("type_1")) { 
					((CheckBox) findViewById(R.id.checkBox1)).setChecked(true);
					connectors = connectors + ",type_1";
				} else if(tokens[i].equals("type_2")) { 
					((CheckBox) findViewById(R.id.checkBox2)).setChecked(true);
					connectors = connectors + ",type_2";
				} else if(tokens[i].equals("type_3a")) {
					((CheckBox) findViewById(R.id.checkBox3)).setChecked(true);
					connectors = connectors + ",type_3a";
				} else if(tokens[i].equals("type_3c")) {
					((CheckBox) findViewById(R.id.checkBox4)).setChecked(true);
					connectors = connectors + ",type_3c";
				} else if(tokens[i].equals("type_tesla_hpwc_r") || tokens[i].equals("type_tesla_HPWC_r")) {
					((CheckBox) findViewById(R.id.checkBox5)).setChecked(true);
					connectors = connectors + ",type_tesla_hpwc_r";
				} else if(tokens[i].equals("type_tesla_hpwc_s") || tokens[i].equals("type_tesla_HPWC_s")) {
					((CheckBox) findViewById(R.id.checkBox6)).setChecked(true);
					connectors = connectors + ",type_tesla_hpwc_s";
				} else if(tokens[i].equals("type_chademo")) {
					((CheckBox) findViewById(R.id.checkBox7)).setChecked(true);
					connectors = connectors + ",type_chademo";
				} else if(tokens[i].equals("type_combo_1")) {
					((CheckBox) findViewById(R.id.checkBox8)).setChecked(true);
					connectors = connectors + ",type_combo_1";
				} else if(tokens[i].equals("type_combo_2")) {
					((CheckBox) findViewById(R.id.checkBox9)).setChecked(true);
					connectors = connectors + ",type_combo_2";
				} else if(tokens[i].equals("type_schuko")) {
					((CheckBox) findViewById(R.id.checkBox10)).setChecked(true);
					connectors = connectors + ",type_schuko";
				} else if(tokens[i].equals("type_nema_5_15")) {
					((CheckBox) findViewById(R.id.checkBox11)).setChecked(true);
					connectors = connectors + ",type_nema_5_15";
				} else if(tokens[i].equals("type_nema_14_50")) {
					((CheckBox) findViewById(R.id.checkBox12)).setChecked(true);
					connectors = connectors + ",type_nema_14_50";
				} else if(tokens[i].equals("type_uk_dom")) {
					((CheckBox) findViewById(R.id.checkBox13)).setChecked(true);
					connectors = connectors + ",type_uk_dom";
				} else if(tokens[i].equals("type_au_dom")) {
					((CheckBox) findViewById(R.id.checkBox14)).setChecked(true);
					connectors = connectors + ",type_au_dom";
				} else if(tokens[i].equals("type_ind_monophase")) {
					((CheckBox) findViewById(R.id.checkBox15)).setChecked(true);
					connectors = connectors + ",type_ind_monophase";
				} else if(tokens[i].equals("type_ind_threephase")) {
					((CheckBox) findViewById(R.id.checkBox16)).setChecked(true);
					connectors = connectors + ",type_ind_threephase";
				}
			}

			((TextView) findViewById(R.id.title)).setText(R.string.update_station);

			((TextView) findViewById(R.id.textViewPhoto)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.layoutPhoto)).setVisibility(View.GONE);

			buttonSend.setBackgroundResource(R.drawable.button_checkstation);

		} else {
			((TextView) findViewById(R.id.textView1)).append("*");
			((TextView) findViewById(R.id.textView2)).append("*");
			((TextView) findViewById(R.id.textView3)).append("*");
			((TextView) findViewById(R.id.textView4)).append("*");
			((TextView) findViewById(R.id.textView5)).append("*");
			((TextView) findViewById(R.id.textView10)).append("*");
			((TextView) findViewById(R.id.textView11)).append("*");
			((TextView) findViewById(R.id.textView13)).append("*");

		}

		editStreet.setText(street);
		editCity.setText(city);

		// The string is built once, from values fixed at creation.
		this.locationOnRequest =  "{\"address\" : \"" + myAddress + "\", \"city\" : \"" + myCity + "\", \"lat\" : \"" + myLat + "\", \"lng\" : \"" + myLng + "\"}";

		PackageManager pm = getPackageManager();

		// Devices with no camera feature get a disabled photo button.
		if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			buttonPhoto.setEnabled(false);
		}

		// Reads the preference twice, once for the null check and once for the value.
		if(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("UID",null) != null) {
			this.userId = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("UID",null);
		} else {
			this.userId = "generate";

		}

		// Shows a dialog with a take-photo choice and a gallery choice. Taking a photo asks for
		// the CAMERA permission with request code 111 when it is missing. The gallery choice works
		// only when statusUser is "LOGGED". Other users get a prompt that opens Registration with
		// mode "signup".
		buttonPhoto.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				buttonPhoto.setEnabled(true);
				MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(SendStation.this);
				builder.setTitle(getString(R.string.add_photo));
				builder.setPositiveButton(getString(R.string.take_photo), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						isphoto = true;
						if (ContextCompat.checkSelfPermission(SendStation.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
							dispatchTakePictureIntent();
						} else {
							ActivityCompat.requestPermissions(SendStation.this, new String[] {  Manifest.permission.CAMERA }, 111);
						}
					}
				});
				if (SendStation.this.statusUser.equals("LOGGED")) {
					builder.setNegativeButton(getString(R.string.choose_from_library), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							isphoto = false;
							try {
								photoFile = createImageFile();
							} catch (IOException e) {
								Toast.makeText(SendStation.this, R.string.generic_error, Toast.LENGTH_SHORT).show();
							}
							if (photoFile != null) {
								Intent intent = new Intent();
								intent.setType("image/*");
								intent.setAction(Intent.ACTION_GET_CONTENT);
								// The chosen picture comes back to onActivityResult under
								// REQUEST_IMAGE_GALLERY.
								startActivityForResult(Intent.createChooser(intent, "Select File"), REQUEST_IMAGE_GALLERY);
							}
						}
					});
				} else {
					isphoto = false;
					builder.setNegativeButton(getString(R.string.choose_from_library_login), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(SendStation.this);
							builder.setCancelable(false);
							builder.setTitle(getString(R.string.alert_registration_required));
							builder.setPositiveButton(getString(R.string.alert_subscribe), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									Intent intent = new Intent(SendStation.this, Registration.class);
									intent.putExtra("mode", "signup");
									startActivity(intent);
								}
							});
							builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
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

		// Copies the radios, the trimmed texts and the cost choice into the statics. It then
		// applies the connector limit and the required-field checks before it starts the upload.
		buttonSend.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				RadioGroup accessGroup=findViewById(R.id.radioGroupAccess);
				RadioGroup evTypeGroup=findViewById(R.id.radioGroupEvtype);
				// When no radio button matches, access and evType keep their previous values and
				// are posted as they are.
				switch (accessGroup.getCheckedRadioButtonId()) {
					case R.id.radio_pubblic:
						access = "public";
						break;
					case R.id.radio_private:
						access = "private";
						break;
					case R.id.radio_plugshare:
						access = "plug_share";
						break;
				}

				switch (evTypeGroup.getCheckedRadioButtonId()) {
					case R.id.radio_cars:
						evType = "car";
						break;
					case R.id.radio_bike:
						evType = "bike";
						break;
				}

				street = editStreet.getText().toString().trim();
				city = editCity.getText().toString().trim();

				provider = editProvider.getText().toString().trim(); 
				hoursAvailability = editHours.getText().toString().trim();
				description = editDescription.getText().toString().trim();
				// A ticked cost box always gives "free". Otherwise the typed text is used, and
				// empty text fails the price check below.
				if(!((CheckBox) findViewById(R.id.checkBoxCost)).isChecked()){
					price = editCost.getText().toString().trim();
				} else {
					price = "free";
				}
				phone = editPhone.getText().toString().trim();
				email = editEmail.getText().toString().trim();
				website = editWeb.getText().toString().trim();

				// Each token was added with a leading comma, so the comma count is the connector
				// count. For example, ",type_1,type_2,type_chademo,type_combo_1,type_schuko" has 5
				// commas and is rejected, so at most four connectors can be sent.
				int count = 0;
				for(int i = 0; i < connectors.length(); i++)
				{
					if (connectors.charAt(i) == ',') count++;
				}

				// More than four connectors shows an alert and sends nothing.
				if(count > 4) {
					MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(SendStation.this);
					builder.setTitle(R.string.alert_send_station_title);
					builder.setMessage(R.string.alert_send_station_connector);
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					builder.show();
				} else {

					// Thresholds, trimmed: street above 2 characters, city, provider and hours
					// above 1, description above 3, and a non-empty price. For example, a street
					// "Via" (3 characters) passes and "Vi" fails.
					checkData = 0;

					if(street.length() > 2) {
						checkData++;
					}
					if(city.length() > 1) {
						checkData++;
					}
					if(provider.length() > 1) {
						checkData++;
					}
					// The shortest token, ",type_1", has 7 characters, so this passes exactly when
					// at least one connector is set.
					if(connectors.length() > 5) {
						checkData++;
					}
					if(hoursAvailability.length() > 1) {
						checkData++;
					}
					if(description.length() > 3) {
						checkData++;
					}
					if(!price.equals("")) {
						checkData++;
					}


					// In update mode every check is overridden, so even empty fields are posted.
					if(update.equals("1")) {
						checkData = 7;
					}

					// Each tap that passes starts a new task. onPreExecute disables the button
					// until the result arrives.
					if(checkData == 7) {
						new AsyncPostStation().execute();
					} else {
						MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(SendStation.this);
						builder.setTitle(R.string.alert_send_station_title);
						builder.setMessage(R.string.alert_send_station_body);
						builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						builder.show();
					}
				}

			}
		});
	}


	/**
	 * Finishes without a result, so any unsent input is dropped.
	 */
	@Override
	public void onBackPressed() {

		finish();
	}

	/*
	 * Getting the permission if request is approved or not.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 111 comes from the take-photo choice, and only a grant starts the camera, so a
		// denial shows nothing. Code 222 starts the camera or the gallery chooser according to
		// isphoto, and a denial shows a toast.
		switch (requestCode) {
			case 111: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					dispatchTakePictureIntent();
				}
				break;
			}
			case 222: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if(isphoto){
						dispatchTakePictureIntent();
					} else {
						try {
							photoFile = createImageFile();
						} catch (IOException e) {
							Toast.makeText(SendStation.this, R.string.generic_error, Toast.LENGTH_SHORT).show();
						}
						if (photoFile != null) {
							Intent intent = new Intent();
							intent.setType("image/*");
							intent.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(Intent.createChooser(intent, "Select File"), REQUEST_IMAGE_GALLERY);
						}
					}
				} else {
					Toast.makeText(this, getString(R.string.alert_permission_photo), Toast.LENGTH_LONG).show();
				}
				break;
			}

		}
	}


	/**
	 * Unchecking clears the text but leaves price at "free". That does not matter, because the
	 * send click derives price from the checkbox state again.
	 */
	public void onCheckboxCostClicked(View view) {
		// Is the view now checked?
		boolean checked = ((CheckBox) view).isChecked();
		// Check which checkbox was clicked
		switch(view.getId()) {
			case R.id.checkBoxCost:
				if (checked) {
					editCost.setText(R.string.free);
					editCost.setEnabled(false);
					editCost.setClickable(false);
					price = "free";
					checkFree=true;
				} else {
					editCost.setText("");
					editCost.setEnabled(true);
					editCost.setClickable(true);
					checkFree=false;
				}
				break;
		}
	}

	/**
	 * Checking appends the token and unchecking removes every copy with replace. For example,
	 * unchecking type 2 in ",type_1,type_2" leaves ",type_1". No token is a prefix of another, so
	 * removing one leaves the rest intact.
	 */
	public void onCheckboxConnectorClicked(View view) {
		// Is the view now checked?
		boolean checked = ((CheckBox) view).isChecked();
		// Check which checkbox was clicked
		switch(view.getId()) {
			case R.id.checkBox1:
				if (checked) {
					connectors = connectors + ",type_1";
				} else {
					connectors = connectors.replace(",type_1","");
				}
				break;
			case R.id.checkBox2:
				if (checked) {
					connectors = connectors + ",type_2";
				} else {
					connectors = connectors.replace(",type_2","");
				}
				break;
			case R.id.checkBox3:
				if (checked) {
					connectors = connectors + ",type_3a";
				} else {
					connectors = connectors.replace(",type_3a","");
				}
				break;
			case R.id.checkBox4:
				if (checked) {
					connectors = connectors + ",type_3c";
				} else {
					connectors = connectors.replace(",type_3c","");
				}
				break;
			case R.id.checkBox5:
				if (checked) {
					connectors = connectors + ",type_tesla_hpwc_r";
				} else {
					connectors = connectors.replace(",type_tesla_hpwc_r","");
				}
				break;
			case R.id.checkBox6:
				if (checked) {
					connectors = connectors + ",type_tesla_hpwc_s";
				} else {
					connectors = connectors.replace(",type_tesla_hpwc_s","");
				}
				break;
			case R.id.checkBox7:
				if (checked) {
					connectors = connectors + ",type_chademo";
				} else {
					connectors = connectors.replace(",type_chademo","");
				}
				break;
			case R.id.checkBox8:
				if (checked) {
					connectors = connectors + ",type_combo_1";
				} else {
					connectors = connectors.replace(",type_combo_1","");
				}
				break;
			case R.id.checkBox9:
				if (checked) {
					connectors = connectors + ",type_combo_2";
				} else {
					connectors = connectors.replace(",type_combo_2","");
				}
				break;
			case R.id.checkBox10:
				if (checked) {
					connectors = connectors + ",type_schuko";
				} else {
					connectors = connectors.replace(",type_schuko","");
				}
				break;
			case R.id.checkBox11:
				if (checked) {
					connectors = connectors + ",type_nema_5_15";
				} else {
					connectors = connectors.replace(",type_nema_5_15","");
				}
				break;
			case R.id.checkBox12:
				if (checked) {
					connectors = connectors + ",type_nema_14_50";
				} else {
					connectors = connectors.replace(",type_nema_14_50","");
				}
				break;
			case R.id.checkBox13:
				if (checked) {
					connectors = connectors + ",type_uk_dom";
				} else {
					connectors = connectors.replace(",type_uk_dom","");
				}
				break;
			case R.id.checkBox14:
				if (checked) {
					connectors = connectors + ",type_au_dom";
				} else {
					connectors = connectors.replace(",type_au_dom","");
				}
				break;
			case R.id.checkBox15:
				if (checked) {
					connectors = connectors + ",type_ind_monophase";
				} else {
					connectors = connectors.replace(",type_ind_monophase","");
				}
				break;
			case R.id.checkBox16:
				if (checked) {
					connectors = connectors + ",type_ind_threephase";
				} else {
					connectors = connectors.replace(",type_ind_threephase","");
				}
				break;
		}
	}

	/**
	 * Distinct from REQUEST_IMAGE_GALLERY (0), so onActivityResult can tell a camera result from a
	 * gallery pick.
	 */
	private static final int REQUEST_IMAGE_CAPTURE = 1;

	/**
	 * Does nothing when no app handles ACTION_IMAGE_CAPTURE. Otherwise it points station.jpg at
	 * the camera through a FileProvider Uri with the authority "<package>.provider" and waits for
	 * REQUEST_IMAGE_CAPTURE in onActivityResult. The read and write grants are issued to every
	 * matching camera package.
	 */
	private void dispatchTakePictureIntent() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

			try {
				photoFile = createImageFile();
			} catch (IOException e) {
				Toast.makeText(SendStation.this, R.string.generic_error, Toast.LENGTH_SHORT).show();
			}
			if (photoFile != null) {
				// Let every camera app write to the output file
				List<ResolveInfo> resInfoList = getApplicationContext().getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
				for (ResolveInfo resolveInfo : resInfoList) {
					String packageName = resolveInfo.activityInfo.packageName;
					getApplicationContext().grantUriPermission(packageName, Uri.fromFile(photoFile), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", photoFile));
				startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
			}
		}

	}

	/**
	 * Records which source filled the photo and shows a preview. Any other result, including a
	 * cancelled picker, shows a failure toast and leaves the previous photo state as it was.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The camera wrote straight to photoFile, so the preview loads that file and the upload
		// later decodes it through mCurrentPhotoPath.
		if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
			request = 1;
			checkPhoto=true;
			ImageView myImage = findViewById(R.id.imagePhoto);
			Picasso.with(this).load(photoFile).placeholder(R.drawable.camera_loading).into(myImage);
			buttonPhoto.setText(getString(R.string.edit_photo_button));
		} else if(requestCode == REQUEST_IMAGE_GALLERY && resultCode == RESULT_OK) {
			// request 0 sends the upload down the gallery branch, which decodes from realPath or
			// from selectedImageUri.
			request = 0;
			this.realPath = null;
			// An empty string stands for a gallery Uri that could not be mapped to a file path.
			// The preview and upload then get no EXIF-based rotation from a file, and the upload
			// reads the picture through the Uri.
			realPath = RealPathUtil.getRealPath(this, data.getData());
			// Stores "" so that later isEmpty checks never meet null.
			if (realPath == null) {
				realPath = "";
			}

			selectedImageUri = data.getData();
			checkPhoto=true;
			ImageView myImage = findViewById(R.id.imagePhoto);
			// The preview is rotated by the EXIF angle. getImageOrientation gives 0, so no
			// rotation, when the path cannot be read.
			Picasso.with(this).load(selectedImageUri).fit().centerInside().rotate(SendStation.getImageOrientation(realPath)).placeholder(R.drawable.camera_loading).into(myImage);
			buttonPhoto.setText(getString(R.string.edit_photo_button));
		}  else {
			Toast.makeText(this, "Request Image failed", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Always returns the same station.jpg in the app's external files directory, so each new
	 * capture overwrites the last. It stores the absolute path in mCurrentPhotoPath.
	 */
	private File createImageFile() throws IOException {
		File photoFile = new File(this.getExternalFilesDir(null), "station.jpg");
		mCurrentPhotoPath = photoFile.getAbsolutePath();
		return photoFile;
	}


	/**
	 * Writes a rotated copy, at most 1280 pixels on its longer side, as JPEG quality 75 into
	 * image.jpg and returns that path. If anything fails before the path is set, it returns the
	 * given path. The path is set before writing, so a failed write still returns the image.jpg
	 * path.
	 */
	private String decodeFile(String path, Uri uri, int request) {
		String pathImage = null;

		try {
			FileOutputStream out = null;

			Bitmap nextFile = null;

			// A camera photo is read through the file Uri of photoFile. A gallery pick is read
			// through its content Uri, with the EXIF orientation taken from the given path.
			if(request  == 1) {
				nextFile = getResizedBitmap(rotateImageIfRequired(MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(photoFile)), Uri.fromFile(photoFile).getPath()), 1280);
			} else {
				nextFile = getResizedBitmap(rotateImageIfRequired(MediaStore.Images.Media.getBitmap(getContentResolver(), uri), path), 1280);

			}


			File output = new File(this.getExternalFilesDir(null), "image.jpg");

			pathImage = output.getAbsolutePath();

			try {
				out = new FileOutputStream(output,false);
				nextFile.compress(Bitmap.CompressFormat.JPEG, 75, out);
				out.flush();
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			nextFile.recycle();


		} catch (Throwable e) {
		}

		if (pathImage == null) {
			return path;
		} else {
			return pathImage;
		}
	}


	/**
	 * Rotate an image if required.
	 * @param img bitmap to rotate
	 * @param url path of the image file holding the EXIF orientation
	 * @return the rotated bitmap, or img unchanged
	 */
	private static Bitmap rotateImageIfRequired(Bitmap img, String url) throws IOException {

		// Throws IOException when the path cannot be opened. Orientations other than 90, 180 and
		// 270, such as the mirrored ones, return img unchanged.
		ExifInterface ei = new ExifInterface(url);
		int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return rotateImage(img, 90);
			case ExifInterface.ORIENTATION_ROTATE_180:
				return rotateImage(img, 180);
			case ExifInterface.ORIENTATION_ROTATE_270:
				return rotateImage(img, 270);
			default:
				return img;
		}
	}

	/**
	 * Recycles the source bitmap, so callers must use only the returned one. The callers in this
	 * class pass only 90, 180 or 270.
	 */
	private static Bitmap rotateImage(Bitmap img, int degree) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
		img.recycle();
		return rotatedImg;
	}


	/**
	 * Scales the longer side to exactly maxSize and keeps the aspect ratio, so smaller images are
	 * enlarged too. For example, 2000x1500 has a ratio of 1.333 and becomes 1280x960, 1500x2000
	 * becomes 960x1280, and a square goes through the else branch to 1280x1280. The input bitmap
	 * is not recycled.
	 */
	public Bitmap getResizedBitmap(Bitmap bitmap, int maxSize) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		float ratioBitmap = (float) width / (float) height;
		int finalWidth = maxSize;
		int finalHeight = maxSize;
		if (ratioBitmap > 1) {
			finalHeight = (int) ((float)finalWidth / ratioBitmap);
		}
		else {
			finalWidth = (int) ((float)finalHeight * ratioBitmap);
		}

		return Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, true);

	}


	/**
	 * Returns a power-of-two decode divisor that keeps both halved dimensions just under reqSize.
	 * For 4000x3000 with 1280, the halves are 2000x1500. A divisor of 1 leaves 2000 ≥ 1280, and 2
	 * gives 1000x750, so it returns 2 and the decode is 2000x1500.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqSize) {
		// Raw height and width of image
		final int height = options.outHeight;
		// The dimensions come from a decode with inJustDecodeBounds set. An image already within
		// reqSize on both sides keeps a divisor of 1.
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqSize || width > reqSize) {
			// Double inSampleSize until both halved dimensions fall below the requested size.
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqSize
					|| (halfWidth / inSampleSize) >= reqSize) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * Decodes the gallery pick from its file, or through its Uri when it has no file path
	 * (realPath "").
	 */
	private Bitmap decodePicked(BitmapFactory.Options options) throws IOException {
		// When inJustDecodeBounds is set, both decoders return null and only fill the size fields
		// of options. doInBackground relies on this for its first pass.
		if(!realPath.isEmpty()) {
			return BitmapFactory.decodeFile(realPath, options);
		}
		try (InputStream in = getContentResolver().openInputStream(selectedImageUri)) {
			return BitmapFactory.decodeStream(in, null, options);
		}
	}

	/**
	 * Returns the clockwise angle, 0, 90, 180 or 270, for Picasso's rotate. An unreadable file
	 * logs the IOException and returns 0.
	 */
	public static int getImageOrientation(String imagePath){
		int rotate = 0;
		try {
			ExifInterface ei = new ExifInterface(imagePath);
			Log.d("exifOrientation", String.valueOf(ei.getAttribute(ExifInterface.TAG_ORIENTATION)));
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return rotate;
	}


	/**
	 * Runs the upload off the main thread, using the statics that the send click has just filled.
	 */
	private class AsyncPostStation extends AsyncTask<Void, String, String> {

		/**
		 * The spinner shows until onPostExecute hides it and turns the send button back on.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
			// One post at a time: a second tap while this one runs would send the station again.
			buttonSend.setEnabled(false);

		}

		/**
		 * Builds the form parameters, adds the photo bitmap if there is one, and calls serviceApi.
		 * It returns "NG" unless the response carries a "status_station" string.
		 */
		@Override
		protected String doInBackground(Void... params) {

			String status = "NG";

			HashMap<String, String> postParams = new HashMap<String, String>();
			postParams.put("street", street);
			postParams.put("city", city);
			postParams.put("country", country);
			postParams.put("provider", provider);
			postParams.put("hoursAvailability", hoursAvailability);
			postParams.put("description", description);
			postParams.put("price", price);
			postParams.put("phone", phone);
			postParams.put("email", email);
			postParams.put("website", website);
			// Sent without the leading comma of the first token.
			postParams.put("connectors", connectors.replaceFirst("^,", ""));
			postParams.put("access", access);
			postParams.put("evType", evType);

			postParams.put("latitude", latitude);
			postParams.put("longitude", longitude);

			JSONObject jsonResponse = null;

			String method = "addStation";

			// Update mode adds the station ID and switches the API method. The other parameters
			// are the same in both modes.
			if(update.equals("1")) {
				postParams.put("idStation", idStation);
				method = "updateStation";
			}

			Bitmap finalPhoto = null;

			BitmapFactory.Options options = null;
			// Two-pass decode: a bounds-only pass sizes a power-of-two divisor for 1280, then a
			// full decode, an EXIF rotation and a resize to 1280. A 4000x3000 camera photo is
			// decoded at 2000x1500 and posted at 1280x960.
			if(checkPhoto) {
				try {
					if(request == 1) {
						options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(mCurrentPhotoPath, options);
						options.inSampleSize = calculateInSampleSize(options, 1280);
						options.inJustDecodeBounds = false;
						finalPhoto = BitmapFactory.decodeFile(mCurrentPhotoPath, options);
						if(finalPhoto != null) {
							finalPhoto = rotateImageIfRequired(finalPhoto, Uri.fromFile(photoFile).getPath());
							finalPhoto = getResizedBitmap(finalPhoto, 1280);
						}

					} else {

						options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						decodePicked(options);
						options.inSampleSize = calculateInSampleSize(options, 1280);
						options.inJustDecodeBounds = false;
						finalPhoto = decodePicked(options);
						if(finalPhoto != null) {
							// A picture read through its Uri has no file to give its EXIF orientation.
							if(!realPath.isEmpty()) {
								finalPhoto = rotateImageIfRequired(finalPhoto, realPath);
							}
							finalPhoto = getResizedBitmap(finalPhoto, 1280);
						}
					}
				} catch(Throwable e) {
					e.printStackTrace();
				}


			}

			// finalPhoto is null when no photo was chosen or when decoding failed.
			jsonResponse = GlobalFunctions.serviceApi(SendStation.this, method, postParams, finalPhoto);


			if (jsonResponse != null) {
				try {
					status = jsonResponse.getString("status_station");
				} catch (JSONException e) {
				}
			}
			return status;

		}


		@Override
		protected void onPostExecute(final String status) {
			super.onPostExecute(status);
			progressBar.setVisibility(View.INVISIBLE);
			buttonSend.setEnabled(true);

			// Only "SET" counts as success. Any other value, including the default "NG", shows the
			// error toast and keeps the form open for another try.
			if (status.equals("SET")) {

				MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(SendStation.this);

				if(update.equals("1")) {
					builder.setTitle(R.string.updatestation_title);
					builder.setMessage(R.string.station_update);
				} else {
					builder.setTitle(R.string.newstation_title);
					builder.setMessage(R.string.station_sent);

				}
				builder.setIcon(R.drawable.ic_launcher);
				builder.setCancelable(false);
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

					// Before closing the form, it sets the refresh flag on the application object.
					public void onClick(DialogInterface dialog, int id) {
						((GlobalVar) getApplication()).setRefresh(true);
						dialog.cancel();
						finish();
					}
				});
				builder.show();
			} else {
				Toast.makeText(SendStation.this, "Error, station not uploaded!", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
