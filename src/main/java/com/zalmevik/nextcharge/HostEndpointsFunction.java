/*
 * Applies server-supplied host overrides to the URL fields of GlobalConst. For each key present in
 * the given JSON, it rebuilds the matching field as the new host, then GlobalConst.apiVersion,
 * then the endpoint path. The routing key replaces its URL whole, and the multimedia and terms
 * keys skip the version. Absent keys leave their field unchanged, so a partial JSON overrides only
 * some endpoints. Strings read from GlobalConst before this call keep the old host.
 */
package com.zalmevik.nextcharge;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class HostEndpointsFunction {

    /**
     * jsonHost must be non-null, since only JSONException is caught. All updates share one try, so
     * if a getString throws partway, the fields already set keep their new values and the
     * remaining ones are skipped.
     */
    public void hostEndpointsFunction(JSONObject jsonHost) {
        try {
            // The routing URL is stored exactly as given, with nothing appended.
            if (jsonHost.has("hostAPIAndroidTomTom")) {
                GlobalConst.hostAPIAndroidTomTom = jsonHost.getString("hostAPIAndroidTomTom");
                Log.i("HostEndPoint2", GlobalConst.hostAPIAndroidTomTom);
            }
            // Example: a value H gives H + apiVersion + "/getUserToken?". Each versioned key below
            // follows the same pattern with its own path.
            if (jsonHost.has("hostAPIgetUserToken"))
                GlobalConst.gesGetUserToken = jsonHost.getString("hostAPIgetUserToken") + GlobalConst.apiVersion + "/getUserToken?";
            if (jsonHost.has("hostAPIgetUserData"))
                GlobalConst.gesGetUserData = jsonHost.getString("hostAPIgetUserData") + GlobalConst.apiVersion + "/getUserData?";
            if (jsonHost.has("hostAPIsaveSettings"))
                GlobalConst.gesSaveSettings = jsonHost.getString("hostAPIsaveSettings") + GlobalConst.apiVersion + "/saveSettings?";
            if (jsonHost.has("hostAPIsavePushNotificationToken"))
                GlobalConst.gesPostPushNotificationToken = jsonHost.getString("hostAPIsavePushNotificationToken") + GlobalConst.apiVersion + "/savePushNotificationToken";
            if (jsonHost.has("hostAPIsaveBillingDetails"))
                GlobalConst.gesSaveBillingDetails = jsonHost.getString("hostAPIsaveBillingDetails") + GlobalConst.apiVersion + "/saveBillingDetails";
            if (jsonHost.has("hostAPIupdateUserLocation"))
                GlobalConst.gesupdateUserLocation = jsonHost.getString("hostAPIupdateUserLocation") + GlobalConst.apiVersion + "/updateUserLocation";
            if (jsonHost.has("hostAPIlogin"))
                GlobalConst.gesPostLogin = jsonHost.getString("hostAPIlogin") + GlobalConst.apiVersion + "/postLogin";
            if (jsonHost.has("hostAPIstatusVerifyEmail"))
                GlobalConst.gesGetVerifyEmail = jsonHost.getString("hostAPIstatusVerifyEmail") + GlobalConst.apiVersion + "/statusVerifyEmail?";
            if (jsonHost.has("hostAPIgetUserChargeHistory"))
                GlobalConst.gesGetUserChargeHistory = jsonHost.getString("hostAPIgetUserChargeHistory") + GlobalConst.apiVersion + "/getUserChargeHistory?";
            if (jsonHost.has("hostAPIgetUserBillingDetails"))
                GlobalConst.gesGetUserBillingDetails = jsonHost.getString("hostAPIgetUserBillingDetails") + GlobalConst.apiVersion + "/getUserBillingDetails";
            // Only the non-sandbox token URL has a key here.
            if (jsonHost.has("hostAPIgetBraintreeToken"))
                GlobalConst.braintreeApiGetClientToken = jsonHost.getString("hostAPIgetBraintreeToken") + GlobalConst.apiVersion + "/getBraintreeToken";
            if (jsonHost.has("hostAPIgetBookingStartDate"))
                GlobalConst.gesApiGetDateStartReservation = jsonHost.getString("hostAPIgetBookingStartDate") + GlobalConst.apiVersion + "/getBookingStartDate?";
            if (jsonHost.has("hostAPIgetBookingPlans"))
                GlobalConst.gesApiGetBooks = jsonHost.getString("hostAPIgetBookingPlans") + GlobalConst.apiVersion + "/getBookingPlans?";
            if (jsonHost.has("hostAPIcreatePlanToRecharge"))
                GlobalConst.gesApiCreatePlanToRecharge = jsonHost.getString("hostAPIcreatePlanToRecharge") + GlobalConst.apiVersion + "/createPlanToRecharge";
            if (jsonHost.has("hostAPIremoteStop"))
                GlobalConst.gesApiRemoteStop = jsonHost.getString("hostAPIremoteStop") + GlobalConst.apiVersion + "/remoteStop?";
            if (jsonHost.has("hostAPIstopSession"))
                GlobalConst.gesApiStopSession = jsonHost.getString("hostAPIstopSession") + GlobalConst.apiVersion + "/stopSession?";
            if (jsonHost.has("hostAPIchargeNowStatus"))
                GlobalConst.gesApichargeNowStatus = jsonHost.getString("hostAPIchargeNowStatus") + GlobalConst.apiVersion + "/chargeNowStatus?";
            if (jsonHost.has("hostAPIgetMyStation"))
                GlobalConst.gesApiMyStation = jsonHost.getString("hostAPIgetMyStation") + GlobalConst.apiVersion + "/getMyStation?";
            if (jsonHost.has("hostAPIaddCredit"))
                GlobalConst.gesApiAddCredit = jsonHost.getString("hostAPIaddCredit") + GlobalConst.apiVersion + "/addCredit";
            if (jsonHost.has("hostAPIaddReview"))
                GlobalConst.gesApiAddReview = jsonHost.getString("hostAPIaddReview") + GlobalConst.apiVersion + "/addreview?";
            if (jsonHost.has("hostAPIaddStation"))
                GlobalConst.gesAddStation = jsonHost.getString("hostAPIaddStation") + GlobalConst.apiVersion + "/addStation";
            if (jsonHost.has("hostAPIaddPhoto"))
                GlobalConst.gesAddPhoto = jsonHost.getString("hostAPIaddPhoto") + GlobalConst.apiVersion + "/addPhoto";
            if (jsonHost.has("hostAPIupdateStation"))
                GlobalConst.gesUpdateStation = jsonHost.getString("hostAPIupdateStation") + GlobalConst.apiVersion + "/updateStation";
            if (jsonHost.has("hostAPIupdateStationsFavorite"))
                GlobalConst.gesUpdateStationsFavorite = jsonHost.getString("hostAPIupdateStationsFavorite") + GlobalConst.apiVersion + "/updateStationsFavorite";
            // One key sets both media prefixes, each without apiVersion.
            if (jsonHost.has("hostAPImultimedia")) {
                GlobalConst.gesGetPhotos = jsonHost.getString("hostAPImultimedia") + "/station-photos/";
                GlobalConst.gesGetProviderPhoto = jsonHost.getString("hostAPImultimedia") + "/station-info/providers-logos/";
            }
            if (jsonHost.has("hostAPIgetStations"))
                GlobalConst.gesApiGetStations = jsonHost.getString("hostAPIgetStations") + GlobalConst.apiVersion + "/getstations?";
            if (jsonHost.has("hostAPIgetStation"))
                GlobalConst.gesApiGetStation = jsonHost.getString("hostAPIgetStation") + GlobalConst.apiVersion + "/getstation?";
            if (jsonHost.has("hostAPIgetFullStations"))
                GlobalConst.gesApiGetFullStations = jsonHost.getString("hostAPIgetFullStations") + GlobalConst.apiVersion + "/getfullstations?";
            //TERMS INFO HELP

            if (jsonHost.has("hostTermsInfoHelp"))
                GlobalConst.urlGuide = jsonHost.getString("hostTermsInfoHelp") + "/guide/v1_03_android/guide_android_";
            // Guide and terms hosts skip apiVersion, like the media ones. hostTermsFull and
            // hostTermsFullMin are separate keys, so the two terms prefixes can point to different
            // hosts.
            if (jsonHost.has("hostTermsFull"))
                GlobalConst.urlTerms = jsonHost.getString("hostTermsFull") + "/terms/terms_";
            if (jsonHost.has("hostTermsFullMin"))
                GlobalConst.urlTermsMin = jsonHost.getString("hostTermsFullMin") + "/terms/terms_min_";
            // Terms acceptance, unlike the terms pages above it, does use apiVersion.
            if (jsonHost.has("hostAPItermsAccepted"))
                GlobalConst.gesAPItermsAccepted = jsonHost.getString("hostAPItermsAccepted") + GlobalConst.apiVersion + "/termsAccepted";

        } catch (JSONException e) {
            // The error is only printed: the method returns normally and callers get no signal
            // that updates stopped.
            e.printStackTrace();
        }
    }
}
