/*
 * Holds the base URLs the app calls, each built once at class load by joining the default API
 * host, the API version segment and an endpoint path; media and terms URLs are joined to their
 * host without the version. The public fields are non-final so HostEndpointsFunction can replace
 * them at runtime from a host JSON. The three package-private finals stay fixed and are reused
 * there to rebuild each URL.
 */
package com.zalmevik.nextcharge;

public class GlobalConst {
    /**
     * Sits between host and path in every versioned URL, here and in HostEndpointsFunction, so
     * changing it moves all of them together.
     */
    final static String apiVersion = "/v1_19";
    final static String hostDefault = "https://api.chargeapp.example";
    final static String hostMultimediaDefault = "https://media.chargeapp.example";
    /**
     * HostEndpointsFunction does not rewrite this one, nor the sandbox and token payment URLs, the
     * transactions, card shipping and payment gateway entries.
     */
    public static String gesAPI = hostDefault + apiVersion + "/";
    /**
     * Unlike the others this is a complete URL with its query included, and HostEndpointsFunction
     * replaces it whole instead of joining a host to a path.
     */
    public static String hostAPIAndroidTomTom = "https://api.tomtom.com/routing/1/batch/json?key=YOUR_TOMTOM_API_KEY";
    /**
     * A trailing "?" is part of the stored string, so anything appended to it starts the query
     * part.
     */
    public static String gesGetUserToken = hostDefault + apiVersion + "/getUserToken?";
    public static String gesGetUserData = hostDefault + apiVersion + "/getUserData?";
    public static String gesPostLogin = hostDefault + apiVersion + "/postLogin";
    public static String gesGetVerifyEmail = hostDefault + apiVersion + "/statusVerifyEmail?";
    public static String gesupdateUserLocation = hostDefault + apiVersion + "/updateUserLocation";
    public static String gesSaveBillingDetails = hostDefault + apiVersion + "/saveBillingDetails";
    public static String gesPostPushNotificationToken = hostDefault + apiVersion + "/savePushNotificationToken";
    public static String gesSaveSettings = hostDefault + apiVersion + "/saveSettings";
    public static String gesGetUserBillingDetails = hostDefault + apiVersion + "/getUserBillingDetails";
    public static String gesGetUserChargeHistory = hostDefault + apiVersion + "/getUserChargeHistory?";
    public static String braintreeApiGetClientToken = hostDefault + apiVersion + "/getBraintreeToken";
    public static String braintreeApiGetClientTokenSandbox = hostDefault + apiVersion + "/getBraintreeTokenSandbox";
    public static String stripeApiGetClientToken = hostDefault + apiVersion + "/getStripeTokens";
    public static String gesApiGetBooks = hostDefault + apiVersion + "/getBookingPlans?";
    public static String gesApiGetDateStartReservation = hostDefault + apiVersion + "/getBookingStartDate?";
    public static String gesApiCreatePlanToRecharge = hostDefault + apiVersion + "/createPlanToRecharge";
    public static String gesApiStopSession = hostDefault + apiVersion + "/stopSession";
    public static String gesApiRemoteStop = hostDefault + apiVersion + "/remoteStop?";
    public static String gesApichargeNowStatus = hostDefault + apiVersion + "/chargeNowStatus?";
    public static String gesApiMyStation = hostDefault + apiVersion + "/getMyStation?";
    public static String gesApiAddCredit = hostDefault + apiVersion + "/addCredit";
    public static String gesApiAddReview = hostDefault + apiVersion + "/addreview?";
    public static String gesApiSessions = hostDefault + apiVersion + "/getSessions?";
    public static String gesAddStation = hostDefault + apiVersion + "/addStation";
    public static String gesAddPhoto = hostDefault + apiVersion + "/addPhoto";
    public static String gesUpdateStation = hostDefault + apiVersion + "/updateStation";
    /**
     * Media URLs end with "/" so a file name can follow directly, and they omit apiVersion.
     */
    public static String gesGetPhotos = hostMultimediaDefault + "/station-photos/";
    public static String gesGetProviderPhoto = hostMultimediaDefault + "/station-info/providers-logos/";
    public static String gesApiGetStations = hostDefault + apiVersion + "/getstations?";
    public static String gesApiGetStation = hostDefault + apiVersion + "/getstation";
    public static String gesApiGetFullStations = hostDefault + apiVersion + "/getfullstations?";
    public static String gesUpdateStationsFavorite = hostDefault + apiVersion + "/updateStationsFavorite";
    public static String gesUserTransactions = hostDefault + apiVersion + "/userTransactions";
    public static String gesApicardShippingOptions = hostDefault + apiVersion + "/cardShippingOptions";
    public static String gesApiGetPaymentGateway = hostDefault + apiVersion + "/getPaymentGateway";
    /**
     * The guide and terms prefixes end in an underscore and omit apiVersion, so whatever is
     * appended follows the underscore directly.
     */
    public static String urlGuide = hostDefault + "/guide/v1_03_android/guide_android_";
    public static String urlTerms = hostDefault + "/terms/terms_";
    public static String urlTermsMin = hostDefault + "/terms/terms_min_";
    public static String gesAPItermsAccepted = hostDefault + apiVersion + "/termsAccepted";
}
