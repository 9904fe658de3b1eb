/*
 * Static helpers for the app's HTTP calls, a timed charge auto-start check, and time formatting.
 * performPostCall sends a POST either form-encoded or as a multipart body carrying a JPEG, and
 * returns the response text. serviceApi builds on it with two steps: a userAuth POST returns a
 * token, a timestamp and a public key, then a hash of those three goes as a header on a secureAuth
 * POST that carries the caller's params. Shared static state links the parts: mContext is set by
 * constructors, uid is cached from preferences, and requestSecureServiceisComplete marks whether a
 * serviceApi exchange is in progress. checkParkAndCharge matches the device location against
 * connectors to launch ChargeNow, and nextHandler decides whether its periodic handler is
 * scheduled again.
 */
package com.zalmevik.nextcharge.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.zalmevik.nextcharge.ChargeNow;
import com.zalmevik.nextcharge.GlobalConst;
import com.zalmevik.nextcharge.GlobalVar;
import com.zalmevik.nextcharge.MainActivity;
import com.zalmevik.nextcharge.R;
import com.zalmevik.nextcharge.Sha1;
import com.loopj.android.http.AsyncHttpClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalFunctions {
    /**
     * Static, so each GlobalFunctions or postPushNotifiCationToken constructor replaces it for
     * every user; isNetworkConnected and the push-token task read whichever context was stored
     * last.
     */
    static Context mContext;
    /**
     * Filled by serviceApi from the "UID" preference, or "generate" when none is stored, and
     * replaced by any userId returned from userAuth.
     */
    static String uid;
    /**
     * Connectors found to have an active session are added here on each scan, so duplicates can
     * build up; checkParkAndCharge skips any connector listed here in its distance check.
     */
    public static ArrayList<Long> arrayConnectorsAutostartToHide = new ArrayList<>();
    /**
     * Read at the end of checkParkAndCharge; set to false once ChargeNow is launched so the
     * park-and-charge handler is not scheduled again.
     */
    public static boolean nextHandler = true;
    /**
     * True when no serviceApi exchange is running; serviceApi clears it on entry and sets it again
     * once the secureAuth response has been parsed.
     */
    static boolean requestSecureServiceisComplete = true;

    public GlobalFunctions(Context context) {
        mContext = context;
    }

    /**
     * Returns true whenever the system reports any active network info. The constructor must have
     * set mContext first, or this throws.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Passes a null bitmap, so the request always takes the form-encoded path.
     */
    public static String performPostCall(String requestURL, HashMap<String, String> postDataParams, HashMap<String, String> postDataHeaderParams) {

        return performPostCall(requestURL,postDataParams,postDataHeaderParams,null);
    }

    /**
     * Returns the response body only for status 200 or 206. Any other status, or any exception,
     * returns "", so callers cannot tell a server error from a network failure.
     */
    public static String performPostCall(String requestURL, HashMap<String, String> postDataParams, HashMap<String, String> postDataHeaderParams, Bitmap bitmap) {

        URL url;
        String response = "";
        HttpURLConnection conn = null;
        try {
            url = new URL(requestURL);

            conn = (HttpURLConnection) url.openConnection();

            // Header names and values are URL-encoded before they are set, so a value "a b" is
            // sent as "a+b".
            if(postDataHeaderParams != null) {
                for (Map.Entry<String, String> entry : postDataHeaderParams.entrySet()) {

                    conn.setRequestProperty(URLEncoder.encode(entry.getKey(), "UTF-8"), URLEncoder.encode(entry.getValue(), "UTF-8"));

                }
            }

            // A bitmap selects a multipart body with 30 s timeouts instead of the 15 s form path.
            if(bitmap != null) {
                int bytesAvailable;

                conn.setDoInput(true);
                conn.setDoOutput(true);
                // Don't use a cached copy.
                conn.setUseCaches(false);
                // Use a post method.
                conn.setRequestMethod("POST");

                // The boundary is fixed, so no field value may contain the line "--*****" or the
                // multipart body would be misparsed.
                String Boundary = "*****";
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + Boundary);
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("image", "file");


                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                // The image part comes first, always with the field name "file", the file name
                // "name" and the type image/jpeg.
                dos.writeBytes("--" + Boundary + "\r\n");
                dos.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" + "name" + "\"" + "\r\n");
                dos.writeBytes("Content-Type: image/jpeg" + "\r\n");
                dos.writeBytes("\r\n");

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Compressed at JPEG quality 75 into memory, so the whole encoded image is held as
                // one byte array before it is written.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
                byte[] imageFile = bos.toByteArray();
                bytesAvailable = imageFile.length;
                // Upload the whole compressed image
                dos.write(imageFile, 0, bytesAvailable);

                dos.writeBytes("\r\n");


                AsyncHttpClient.log.i("imageFile", String.valueOf(imageFile));
                AsyncHttpClient.log.i("imageFilelengthbmp", String.valueOf(bytesAvailable));

                // postDataParams must be non-null on the image path. Otherwise the exception is
                // caught and "" is returned. The fields are written after the image part, and the
                // close marker after the last field.
                for (Map.Entry<String, String> entry : postDataParams.entrySet()) {

                    dos.writeBytes("--" + Boundary + "\r\n");
                    // The field name is written without quotes, so names with spaces or quotes
                    // would break the part header.
                    dos.writeBytes("Content-Disposition: form-data; name=" + entry.getKey() + "\r\n");
                    dos.writeBytes("\r\n");
                    dos.writeBytes(entry.getValue() + "\r\n");
                }
                dos.writeBytes("--" + Boundary + "--" + "\r\n");


                dos.flush();
                dos.close();
            } else {

                // Without postDataParams no body is written, but the request is still sent as a
                // POST.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                if(postDataParams != null) {
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(getPostDataString(postDataParams));

                    writer.flush();
                    writer.close();
                    os.close();
                }
            }
            // Reading the response code completes the request; the output stream must already be
            // closed at this point.
            int responseCode=conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK|| responseCode == HttpURLConnection.HTTP_PARTIAL) {
                String line;
                BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line=br.readLine()) != null) {
                    // readLine drops line terminators, so a multi-line body is joined with no
                    // separators; a JSON body still parses.
                    response+=line;
                }
                br.close();
            }
        } catch (Exception e) {
            // The failure is only printed, and the method returns what was read so far, usually
            // "".
            e.printStackTrace();
        } finally {
            // Disconnects on both the success and the failure path so the connection is not left
            // open.
            if (conn != null)
                conn.disconnect();
        }

        Log.i("response",response);
        return response;
    }

    /**
     * Builds an application/x-www-form-urlencoded body. Pairs follow HashMap iteration order, not
     * insertion order. Example: {a:"1 2", b:"x&y"} gives "a=1+2&b=x%26y" in some order. An empty
     * map gives "".
     */
    private static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    public static JSONObject serviceApi(Context context, String service, HashMap<String, String> params) {
        // Passes a null bitmap, so secureAuth receives a form-encoded body.
        return serviceApi(context, service, params, null);
    }

    /**
     * Returns the secureAuth response as JSON, or null when either step fails to give a JSON body.
     * It runs blocking network calls, so callers must run it off the main thread, as the
     * push-token task does.
     */
    public static JSONObject serviceApi(final Context context, final String service, final HashMap<String, String> params, Bitmap mBitmap) {
        if (requestSecureServiceisComplete) {
            requestSecureServiceisComplete = false;
            // When no UID is stored, "generate" is sent as the userId, and userAuth may return the
            // real one.
            uid = PreferenceManager.getDefaultSharedPreferences(context).getString("UID", null);
            if (uid == null) {
                uid = "generate";
            }

            // Device model and OS release are sent on every userAuth call.
            String PhoneModel = Uri.decode(Build.MODEL);
            String AndroidVersion = Uri.decode(Build.VERSION.RELEASE);
            String language = Locale.getDefault().getLanguage();

            String serviceApi = "";

            // Map the service name to the identifier sent in the "service-api" header
            if (service.equals("getSessions")) {
                serviceApi = "60c553d0-efcf-11e8-954c-0050568c739e";
            } else if (service.equals("getNewChargeSession")) {
                serviceApi = "7b72c427-f3f6-11e8-954c-0050568c739e";
            } else if (service.equals("stopSession")) {
                serviceApi = "5deab01e-f6e3-11e8-954c-0050568c739e";
            } else if (service.equals("getPaymentGateway")) {
                serviceApi = "72ce829e-16cc-11ec-8878-0050568c739e";
            } else if (service.equals("getStripeTokens")) {
                serviceApi = "5a7b3345-16ca-11ec-8878-0050568c739e";
            } else if (service.equals("getBraintreeToken")) {
                serviceApi = "c8d62a90-f726-11e8-954c-0050568c739e";
            } else if (service.equals("getSatispayTokens")) {
                serviceApi = "f899d549-7470-11ec-97a0-0050568c739e";
            } else if (service.equals("userTransactions")) {
                serviceApi = "9b6d4805-f8e6-11ea-8db4-0050568c739e";
            } else if (service.equals("addCredit")) {
                serviceApi = "0aff04dc-aed3-11e9-804c-0050568c739e";
            } else if (service.equals("autochargeWallet")) {
                serviceApi = "182978a2-3038-11ed-9763-0050568c739e";
            } else if (service.equals("getUserBillingAutocomplete")) {
                serviceApi = "40087432-39c0-11ed-94eb-0050568c739e";
            } else if (service.equals("cardShippingOptions")) {
                serviceApi = "51617362-b9ce-11ea-9d7c-0050568c739e";
            } else if (service.equals("saveSettings")) {
                serviceApi = "8a96e986-b21a-11e9-804c-0050568c739e";
            } else if (service.equals("addStation")) {
                serviceApi = "c6b8fec3-b794-11e9-804c-0050568c739e";
            } else if (service.equals("updateStation")) {
                serviceApi = "69c6515a-b92f-11e9-804c-0050568c739e";
            } else if (service.equals("addReview")) {
                serviceApi = "b14c8571-b917-11e9-804c-0050568c739e";
            } else if (service.equals("addPhoto")) {
                serviceApi = "d13ccb74-b926-11e9-804c-0050568c739e";
            } else if (service.equals("saveStationFavorite")) {
                serviceApi = "533f21e9-b9fa-11e9-804c-0050568c739e";
            } else if (service.equals("getUserData")) {
                serviceApi = "c071d841-29bd-11eb-88e2-0050568c739e";
            } else if (service.equals("updateUserLocation")) {
                serviceApi = "cc646147-2a74-11eb-88e2-0050568c739e";
            } else if (service.equals("statusVerifyEmail")) {
                serviceApi = "9ba38908-2a74-11eb-88e2-0050568c739e";
            } else if (service.equals("updateStationFavorite")) {
                // Uses the same identifier string as saveStationFavorite.
                serviceApi = "533f21e9-b9fa-11e9-804c-0050568c739e";
            } else if (service.equals("postCredentials")) {
                serviceApi = "d843c3b8-2a71-11eb-88e2-0050568c739e";
            } else if (service.equals("getInvoiceInfo")) {
                serviceApi = "2144dba3-2a72-11eb-88e2-0050568c739e";
            } else if (service.equals("saveInvoiceInfo")) {
                serviceApi = "2fca0fe6-2a72-11eb-88e2-0050568c739e";
            } else if (service.equals("getDateStartReservationStartToStop")) {
                serviceApi = "88d7d0a2-2a72-11eb-88e2-0050568c739e";
            } else if (service.equals("getListReservationsStartToStop")) {
                serviceApi = "bea34dde-2a72-11eb-88e2-0050568c739e";
            } else if (service.equals("savePushNotificationToken")) {
                serviceApi = "fd6d06d8-2a72-11eb-88e2-0050568c739e";
            } else if (service.equals("termsAccepted")) {
                serviceApi = "5e50ff29-2a73-11eb-88e2-0050568c739e";
            } else if (service.equals("getStation")) {
                serviceApi = "660cea18-2e75-11eb-88e2-0050568c739e";
            } else if (service.equals("makePaymentRefused")) {
                serviceApi = "6e31970b-f301-11ed-9702-0050568c739e";
            }
            // A service name that matches no branch leaves this "", and the request is still sent
            // with an empty service-api header.
            final String finalServiceApi = serviceApi;

                String JsonServiceResult = "";
                final String finalPUBLIC_KEY;

                // The key as it stood before this handshake is kept in finalPUBLIC_KEY so the
                // UNAUTHORIZED check below can see whether the handshake changed it.
                if (PreferenceManager.getDefaultSharedPreferences(context).getString("PUBLIC_KEY", null) != null) {
                    finalPUBLIC_KEY = PreferenceManager.getDefaultSharedPreferences(context).getString("PUBLIC_KEY", "");
                    Log.d("pubblic", finalPUBLIC_KEY);
                } else {
                    finalPUBLIC_KEY = "";
                }

                // Anonymous HashMap subclass whose initializer fills the userAuth fields; the last
                // three identify the app and the device locale.
                HashMap<String, String> mParamsAuth = new HashMap<String, String>() {
                    {
                        put("userId", uid);
                        put("publicKey", finalPUBLIC_KEY);
                        put("deviceModel", PhoneModel);
                        put("osType", "android");
                        put("osVersion", AndroidVersion);
                        put("appVersion", context.getResources().getString(R.string.version_number));
                        put("lang", language);
                    }
                };

                Log.i("mParamsAuth", String.valueOf(mParamsAuth));
                Log.i("userID1", uid);

                // Sent form-encoded with no custom headers; a failure returns "", which makes the
                // JSON parse below throw.
                String UserDataPostToken = performPostCall(GlobalConst.gesAPI + "userAuth", mParamsAuth, null);

                Log.i("UserDataGetPostToken", UserDataPostToken);


                try {
                    // A missing token, timestamp or publicKey, or a non-JSON reply, throws here.
                    // secureAuth is then never called, and JsonServiceResult stays "".
                    JSONObject mData = new JSONObject(UserDataPostToken);
                    String token = mData.getString("token");
                    String timestamp = mData.getString("timestamp");
                    String publickey = mData.getString("publicKey");

                    // The returned key is written only when it differs from the stored one.
                    if (!PreferenceManager.getDefaultSharedPreferences(context).getString("PUBLIC_KEY", "").equals(publickey)) {
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PUBLIC_KEY", publickey).apply();
                    }

                    // A non-empty userId from the server replaces the cached uid and is saved for
                    // later calls.
                    if (!mData.optString("userId", "").equals("")) {
                        uid = mData.getString("userId");

                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("UID", uid).apply();
                    }

                    Log.i("userID2", uid);

                    // The header token is Sha1.getHash of timestamp, publickey and token joined in
                    // that order; changing the order changes the hash the server receives.
                    final String authorization = Sha1.getHash(timestamp + publickey + token);

                    // Sent as request headers, which performPostCall URL-encodes.
                    HashMap<String, String> mUserDataParamsService = new HashMap<String, String>() {
                        {
                            put("userId", uid);
                            put("service-api", finalServiceApi);
                            put("token", authorization);

                        }
                    };

                    Log.i("mUserDataParamsService", service);
                    Log.i("mUserDataParams", String.valueOf(params));

                    // The caller's params and optional bitmap go to secureAuth, so a null params
                    // with a bitmap makes performPostCall return "".
                    JsonServiceResult = performPostCall(GlobalConst.gesAPI + "secureAuth", params, mUserDataParamsService, mBitmap);
                    Log.i("mUserData", JsonServiceResult);

                } catch (JSONException e) {
                    Log.i("ErrorData", "erroreData");
                    e.printStackTrace();
                }


                JSONObject responsedata = null;
                try {
                    responsedata = new JSONObject(JsonServiceResult);
                } catch (JSONException e) {
                    // The flag is also reset on the line after this block, whether or not parsing
                    // succeeded.
                    requestSecureServiceisComplete = true;
                    e.printStackTrace();
                }
                requestSecureServiceisComplete = true;
                Log.i("requestServiceComplete", String.valueOf(true));

                // An empty or non-JSON body from either call ends up here, because
                // JsonServiceResult stays "". The caller gets null at once. A retry is posted on
                // the main looper after 1000 ms, which runs it on a background thread, and its
                // result is discarded. The flag stays false until then.
                if (responsedata == null) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> serviceApi(context, service, params, mBitmap));
                        }
                    }, 1000);
                    requestSecureServiceisComplete = false;
                    return null;
                } else {
                    if (responsedata.optString("status").equals("UNAUTHORIZED")
                            && !finalPUBLIC_KEY.equals(PreferenceManager.getDefaultSharedPreferences(context).getString("PUBLIC_KEY", ""))) {
                        Log.i("mUserDatarewsponseUna", responsedata.optString("status"));

                        // An UNAUTHORIZED status repeats the whole userAuth handshake at once when
                        // this handshake brought a new public key, so the retry sends that key. With
                        // the same key the status goes to the caller.
                        return serviceApi(context, service, params, mBitmap);
                    } else {
                        Log.i("mUserDataParamsComplete", String.valueOf(responsedata));
                        return responsedata;
                    }
                }
        } else {
            // A call that finds the flag false does not wait. It sets the flag to true and
            // recurses, so the recursive call runs its own full handshake alongside the one in
            // progress.
            requestSecureServiceisComplete = true;
            JSONObject response = serviceApi(context, service, params, mBitmap);
            Log.i("rewsponsenewData", String.valueOf(response));

            return response;
        }

    }

    /**
     * Formats seconds as hours and minutes, and shows seconds only when both are zero. Example:
     * 3725 gives hours 1, rest 125, minutes 2, seconds 5, so "1 hour 2 minutes" using the resource
     * strings. 120 gives " 2 minutes", with a leading space. 45 gives "45 seconds". 0 or a
     * negative value gives "".
     */
    public static String secondsToTime(Context context, int time) {

        String timeReturn = "";
        int hours = (time / 3600);
        int rest = (time % 3600);
        int minutes = (rest / 60);
        int seconds = (rest % 60);

        if (hours == 1) {
            timeReturn = String.valueOf(hours) + " " + context.getResources().getString(R.string.hour);
        } else if (hours > 1) {
            timeReturn = String.valueOf(hours) + " " + context.getResources().getString(R.string.hours);
        }

        // With zero hours the minute text still starts with a space, because it is appended to an
        // empty string.
        if (minutes == 1) {
            timeReturn = timeReturn + " " + String.valueOf(minutes) + " " + context.getResources().getString(R.string.minute);
        } else if (minutes > 1) {
            timeReturn = timeReturn + " " + String.valueOf(minutes) + " " + context.getResources().getString(R.string.minutes);
        }

        if (hours == 0 && minutes == 0) {
            if (seconds == 1) {
                timeReturn = timeReturn + String.valueOf(seconds) + " " + context.getResources().getString(R.string.second);
            } else if (seconds > 1) {
                timeReturn = timeReturn + String.valueOf(seconds) + " " + context.getResources().getString(R.string.seconds);
            }
        }

        return timeReturn;
    }

    /**
     * For each connector with no active session that lies within 40 m of the device, this looks
     * for a station offering chargeNow and starts ChargeNow with auto-start. Nothing happens when
     * networkLocation is null, apart from possibly rescheduling. The return value is always null.
     */
    public static Void checkParkAndCharge(Context context, JSONArray mConnectors) {
        Log.i("Park&Charge","done");
        int index = 0;
        if (MainActivity.networkLocation != null) {
            // Any pending scan is cancelled first; the scan is scheduled again at the end only
            // while nextHandler stays true.
            MainActivity.removeParkAndChargeHandler();
            while (index < mConnectors.length()) {
                try {
                    final long uidConnector = mConnectors.getJSONObject(index).getLong("uidConnector");
                    boolean hasActiveSession = false;
                    try {
                        // Each session on the same connector adds it to the hide list, so the
                        // distance check below will skip it.
                        if (((GlobalVar) context.getApplicationContext()).getSessionsArray() != null) {

                            JSONObject sessionsObject = ((GlobalVar) context.getApplicationContext()).getSessionsArray();
                            JSONArray sessions = sessionsObject.optJSONArray("sessions");
                            int i = 0;
                            while (i < sessions.length()) {
                                if (uidConnector == sessions.getJSONObject(i).optLong("uidConnector", 0L)) {
                                    arrayConnectorsAutostartToHide.add(uidConnector);
                                    hasActiveSession = true;
                                }

                                i++;
                            }
                        }
                    } catch (JSONException | NullPointerException e) {
                        // A missing "sessions" array raises NullPointerException on length(); it
                        // is caught here, and the connector counts as having no active session.
                        e.printStackTrace();
                    }
                    if (!hasActiveSession) {
                        // The provider string is only a label; only latitude and longitude are
                        // used by distanceTo.
                        Location stationLocation = new Location(" uidLocation");
                        stationLocation.setLatitude(mConnectors.getJSONObject(index).optDouble("latitude"));
                        stationLocation.setLongitude(mConnectors.getJSONObject(index).optDouble("longitude"));


                        // distanceTo gives metres, so the device must be within 40 m of the
                        // connector's coordinates.
                        if (MainActivity.networkLocation.distanceTo(stationLocation) <= 40 && !arrayConnectorsAutostartToHide.contains(uidConnector)) {

                            HashMap<String, Object> selectedStation = new HashMap<>();
                            boolean stationFound = false;
                            boolean autostart = true;
                            // Matches only while the bottom sheet is hidden. break leaves only the
                            // connector loop, so a later station with the same connector and
                            // chargeNow replaces selectedStation. A missing
                            // tariffConditionsChanged throws JSONException, and this connector is
                            // skipped.
                            for (HashMap<String, Object> findStation : MainActivity.stationsList) {
                                JSONArray findConnectors = new JSONArray(String.valueOf(findStation.get("connectors")));
                                for (int i = 0; i < findConnectors.length(); i++) {
                                    if (findConnectors.getJSONObject(i).optLong("uidConnector") == uidConnector) {
                                        if (MainActivity.bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                                            if (mConnectors.getJSONObject(index).getBoolean("tariffConditionsChanged")) {
                                                autostart = false;
                                            }
                                            if (findStation.get("features").toString().contains("chargeNow")) {
                                                stationFound = true;
                                                selectedStation = findStation;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            // Falls back to the full station list, with the same matching rules,
                            // when the visible list had no chargeNow station for this connector.
                            if (!stationFound) {
                                for (HashMap<String, Object> findStation : MainActivity.stationsFullList) {
                                    JSONArray findConnectors = new JSONArray(String.valueOf(findStation.get("connectors")));
                                    for (int i = 0; i < findConnectors.length(); i++) {
                                        if (findConnectors.getJSONObject(i).optLong("uidConnector") == uidConnector) {
                                            if (MainActivity.bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                                                if (mConnectors.getJSONObject(index).getBoolean("tariffConditionsChanged")) {
                                                    autostart = false;
                                                }
                                                if (findStation.get("features").toString().contains("chargeNow")) {
                                                    stationFound = true;
                                                    selectedStation = findStation;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            if (stationFound) {
                                // The alert player releases itself when playback completes.
                                MediaPlayer mpalertAutoStart = MediaPlayer.create(context, R.raw.alert_auto_start);
                                mpalertAutoStart.setOnCompletionListener(MediaPlayer::release);
                                mpalertAutoStart.start();
                                Intent intent = new Intent(context, ChargeNow.class);
                                // autostart is false when the tariff conditions changed, so
                                // ChargeNow gets the station but is told not to start on its own.
                                intent.putExtra("hashmap", selectedStation);
                                intent.putExtra("type", "chargenow");
                                intent.putExtra("uidConnectorAutoStart", uidConnector);
                                intent.putExtra("autostart", autostart);
                                // Cleared before launching so the handler is not scheduled again
                                // at the end of this scan.
                                nextHandler = false;
                                context.startActivity(intent);
                            }

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                index++;
            }
        }
        // Schedules the next scan unless a ChargeNow launch cleared the flag.
        if (nextHandler) {
            MainActivity.setParkAndChargeHandler();
        }
        return null;
    }

    /**
     * Sends the push token through serviceApi on a background thread; the constructor replaces the
     * shared static mContext.
     */
    public static class postPushNotifiCationToken extends AsyncTask<postPushNotifiCationTokenParams, Void, Void> {
        public postPushNotifiCationToken(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(postPushNotifiCationTokenParams... postPushNotifiCationToken) {
            // Reads only the pushToken of the first params element.
            String token = postPushNotifiCationToken[0].pushToken;

            HashMap<String, String> mPostPushNotifiCationTokenParams = new HashMap<>();
            mPostPushNotifiCationTokenParams.put("token", token);

            Log.i("pushTokensend", String.valueOf(mContext));

            JSONObject responseStats = GlobalFunctions.serviceApi(mContext, "savePushNotificationToken", mPostPushNotifiCationTokenParams);

            // Only an OK status updates the cached USERDATA JSON at
            // user.data.pushNotificationToken. A missing user or data object throws JSONException,
            // and the stored copy stays unchanged.
            if (responseStats != null) {
                if (responseStats.optString("status").equals("OK")) {
                    if (PreferenceManager.getDefaultSharedPreferences(mContext).getString("USERDATA", null) != null) {
                        try {

                            JSONObject userData = new JSONObject(PreferenceManager.getDefaultSharedPreferences(mContext).getString("USERDATA", null));
                            userData.getJSONObject("user").getJSONObject("data").put("pushNotificationToken", token);

                            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("USERDATA", userData.toString()).apply();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Value holder passed to postPushNotifiCationToken.execute.
     */
    public static class postPushNotifiCationTokenParams {
        String userId;
        String pushToken;

        public postPushNotifiCationTokenParams(String userId, String pushToken) {
            this.userId = userId;
            this.pushToken = pushToken;
        }
    }
}
