/*
 * Wraps one Volley RequestQueue in a process-wide singleton and gives each backend endpoint its
 * own public method. Each method builds a URL and picks GET or POST, then hands off to one of
 * several private asyncTask variants. The variants differ in what they send: a query string only,
 * a caller header map with an optional cancel tag, an object echoed back to APIObserverRequestTag
 * callers, or a JSON body posted to a path joined to the fixed host. Replies come back through
 * small static listeners that hold the observer weakly and call onAPIResponse with a success flag,
 * a body or error message, an HTTP status and the caller's apiIndex. The last StringRequest built
 * is kept in a shared field so unRegisterAPIObserver can cancel it, while tagged requests are
 * cancelled in bulk through cancelVolleyTask.
 */
package com.belrinia.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.belrinia.utility.RPUtility;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

/**
 * Each public endpoint method returns as soon as its request is queued. The apiIndex passed in
 * comes back unchanged in every callback, so one observer can serve many endpoints and tell their
 * replies apart.
 */
public class VolleyHelper implements APIObserveRegister {

    /**
     * Base socket timeout for every request except login. Volley's DefaultRetryPolicy grows the
     * timeout on each retry by current times the backoff multiplier, so with the 2f used here a
     * GET times out at 30 s, then 90 s, 270 s and 810 s over its four attempts.
     */
    public static final int DEFAULT_TIMEOUT_MS = 30 * 1000;

    /**
     * Retries after the first attempt, so a GET is tried at most four times before the error
     * listener fires.
     */
    private static final int DEFAULT_MAX_RETRIES_GET = 3;
    /**
     * Zero retries: a POST that times out or fails is sent once, and the VolleyError goes straight
     * to the observer.
     */
    private static final int DEFAULT_MAX_RETRIES_POST = 0;

    /**
     * Created eagerly when the class loads; its queue and image loader stay null until getInstance
     * runs the two init steps on it.
     */
    private static VolleyHelper singleInstance = new VolleyHelper();

    /**
     * Shared by every request this class sends; created once from the Context given to the first
     * getInstance call and kept in the singleton from then on.
     */
    private RequestQueue requestQueue = null;
    private HeaderImageLoader imageLoader = null;
    /**
     * Holds only the most recently built StringRequest. Each StringRequest-based call overwrites
     * it, so unRegisterAPIObserver can cancel that one request and no earlier one still in flight.
     */
    private Request<String> stringRequest = null;
    /**
     * Overwritten by each JSON-body and asyncTaskGetMethod call; unRegisterAPIObserver leaves it
     * untouched.
     */
    private VolleyStringRequest volleyStringRequest = null;

    private VolleyHelper() {

    }

    /**
     * Synchronized so two threads calling at once cannot both build a queue or image loader. Every
     * call re-runs both init steps, but each checks for null first, so only the first call's
     * Context is ever used and later calls just return the same instance.
     */
    public static synchronized VolleyHelper getInstance(Context context) {

        if (singleInstance == null) {
            singleInstance = new VolleyHelper();
        }

        singleInstance.setVolleyRequestQueue(context);
        // Must come after setVolleyRequestQueue, because the image loader is built with whatever
        // requestQueue holds at that moment.
        singleInstance.initImageLoader();

        return singleInstance;
    }

    /**
     * Creates the queue only on the first call; a Context passed on any later call is ignored.
     */
    private void setVolleyRequestQueue(Context context) {

        if (requestQueue == null) {
            // Volley.newRequestQueue builds a queue with a disk cache and network stack and starts
            // its dispatcher threads, so requests added later begin running without any further
            // start call.
            requestQueue = Volley.newRequestQueue(context);
        }
    }

    private void initImageLoader() {

        if (imageLoader == null) {

            // Built once. The anonymous ImageCache is an in-memory map keyed by the exact URL
            // string passed to getBitmap and putBitmap.
            imageLoader = new HeaderImageLoader(requestQueue, new ImageLoader.ImageCache() {

                // LruCache's default sizeOf counts each entry as 1, so this holds up to 100
                // bitmaps whatever their byte size; storing a 101st evicts the least recently used
                // one.
                private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(100);

                @Override
                public Bitmap getBitmap(String url) {
                    // Returns null on a miss; a hit also marks the entry as most recently used.
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    // Replaces any bitmap already stored under the same URL, and may evict the
                    // least recently used entry to stay at 100.
                    cache.put(url, bitmap);
                }
            });
        }
    }

    /**
     * Maps a Volley method constant to a retry count. GET gives 3, POST gives 0, and any other
     * method stays at the initial 0. The result feeds the DefaultRetryPolicy of every request in
     * this class except login, which passes POST's count directly.
     */
    private int getMaximumRetries(int RequestMethod) {

        int MAX_RETRIES = 0;

        switch (RequestMethod) {

            case Request.Method.GET:
                MAX_RETRIES = DEFAULT_MAX_RETRIES_GET;
                break;

            case Request.Method.POST:
                MAX_RETRIES = DEFAULT_MAX_RETRIES_POST;

        }

        return MAX_RETRIES;

    }

    /**
     * Sends the parameters as a query string on a POST with no body and no extra headers, through
     * the four-argument asyncTask. For example, the single pair phone=5551234 gives the base URL
     * followed by ?phone=5551234.
     */
    public void sendNumber(int apiIndex, List<NameValuePair> params, APIObserver apiObserver) {
        String apiBaseUrl = "https://www.cardservice.example/registration/sendVerificationCode";
        // format joins the pairs as name=value separated by &, form-encoding each part in UTF-8,
        // so a space becomes + and an & inside a value becomes %26.
        String paramString = URLEncodedUtils.format(params, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);
        asyncTask(url, Request.Method.POST, apiIndex, apiObserver);
    }

    /**
     * Relative path: the JSON overload of asyncTask prefixes the fixed host and sends the
     * JSONObject as the body, with no caller header map.
     */
    public void verifyOTPCode(int apiIndex, JSONObject object, APIObserver apiObserver) {
        String apiBaseUrl = "registration/verifyCode";
        asyncTask(apiBaseUrl, Request.Method.POST, apiIndex, object, apiObserver);
    }

    /**
     * Like verifyOTPCode, no header map is passed, so the only header this class sets is the JSON
     * content type from getBodyContentType.
     */
    public void registerUser(int apiIndex, JSONObject object, APIObserver apiObserver) {
        String apiBaseUrl = "registration/registerUser";
        asyncTask(apiBaseUrl, Request.Method.POST, apiIndex, object, apiObserver);
    }


    /**
     * The header map is returned unchanged from getHeaders, so any header the endpoint needs must
     * already be in it; this class adds none.
     */
    public void updateDeviceToken(int apiUpdateDeviceToken,
                                  JSONObject deviceJsonObject,
                                  Map<String, String> header,
                                  APIObserver apiObserver) {

        String api = "services/userservice/updatedevice";

        asyncTask(api, Request.Method.POST, apiUpdateDeviceToken, deviceJsonObject, header, apiObserver);

    }

    /**
     * Builds its own StringRequest rather than going through asyncTask, so the URL is not logged
     * and the timeout differs, as noted below.
     */
    public void login(int apiIndex, List<NameValuePair> params, APIObserver apiObserver) {
        String apiBaseUrl = "https://www.cardservice.example/oauth/token";
        String paramString = URLEncodedUtils.format(params, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);

        // Stored in the shared field, so this login is what unRegisterAPIObserver cancels until
        // another StringRequest replaces it.
        stringRequest = new StringRequest(Request.Method.POST, url,
                new VolleyStringResponseListener(apiObserver, apiIndex),
                new VolleyErrorListener(apiObserver, apiIndex));

        // 5000 ms base timeout and POST's 0 retries: a login that gets no answer within 5 s fails
        // once with a timeout error and status 0.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, getMaximumRetries(Request.Method.POST), 2f));

        requestQueue.add(stringRequest);
    }

    /**
     * The map here is sent as request headers, not query parameters: asyncTaskGetMethod returns it
     * from getHeaders. The reply arrives as a NetworkResponse, so the observer also gets the HTTP
     * status code.
     */
    public void getUserDetails(int apiIndex, Map<String, String> params, APIObserver apiObserver) {
        String url = "https://www.cardservice.example/services/userservice/userdetails";

        asyncTaskGetMethod(url, Request.Method.GET, apiIndex, params, apiObserver);

    }

    public void updateProfilePicture(int apiIndex, JSONObject updateUserProfilePicJson, Map<String, String> updatePicturesHeader, APIObserver apiObserver) {
        String api = "services/userservice/updatepictureurls";
        asyncTask(api, Request.Method.POST, apiIndex, updateUserProfilePicJson, updatePicturesHeader, apiObserver);
    }

    public void getExchangeCardRequestCount(int apiIndexGetExchangeRequests,
                                            JSONObject getExchangeRequestsJson,
                                            Map<String, String> getExchangeRequestsHeader,
                                            APIObserver apiObserver) {

        String apiBaseUrl = "services/accountservice/getexchangerequestscount/";
        asyncTask(apiBaseUrl, Request.Method.GET, apiIndexGetExchangeRequests, getExchangeRequestsJson, getExchangeRequestsHeader, apiObserver);

    }

    public void getExchangeCardRequests(int apiIndexGetExchangeRequests,
                                        JSONObject getExchangeRequestsJson,
                                        Map<String, String> getExchangeRequestsHeader,
                                        APIObserver apiObserver) {

        String apiBaseUrl = "services/accountservice/getexchangerequests/";
        asyncTask(apiBaseUrl, Request.Method.POST, apiIndexGetExchangeRequests, getExchangeRequestsJson, getExchangeRequestsHeader, apiObserver);

    }

    public void updateName(int apiIndex, JSONObject nameJsonObject, Map<String, String> header, APIObserver apiObserver) {
        String api = "services/userservice/updatename";
        asyncTask(api, Request.Method.POST, apiIndex, nameJsonObject, header, apiObserver);
    }

    public void updateJob(int apiIndex, JSONObject jobJsonObject, Map<String, String> header, APIObserver apiObserver) {
        String api = "services/userservice/updatejob";
        asyncTask(api, Request.Method.POST, apiIndex, jobJsonObject, header, apiObserver);
    }

    public void updateStatus(int apiIndex, JSONObject statusJsonObject, Map<String, String> header, APIObserver apiObserver) {
        String api = "services/userservice/updatestatus";
        asyncTask(api, Request.Method.POST, apiIndex, statusJsonObject, header, apiObserver);
    }

    public void updateSkills(int apiIndex, JSONObject skillsObject, Map<String, String> header, APIObserver apiObserver) {
        String api = "services/userservice/updateskills";
        asyncTask(api, Request.Method.POST, apiIndex, skillsObject, header, apiObserver);
    }

    public void updateCompany(int apiIndex, JSONObject object, Map<String, String> header, APIObserver apiObserver) {
        String api = "services/userservice/updatecompany";
        asyncTask(api, Request.Method.POST, apiIndex, object, header, apiObserver);
    }

    public void updatePortfolio(int apiIndex, JSONObject jsonObject, Map<String, String> header, APIObserver apiObserver) {
        String apiBaseUrl = "services/userservice/updateportfolio";
        asyncTask(apiBaseUrl, Request.Method.POST, apiIndex, jsonObject, header, apiObserver);
    }

    public void updateWebsite(int apiIndexUpdateWebsite, JSONObject jsonObject, Map<String, String> header, APIObserver apiObserver) {

        String api = "services/userservice/updatewebsite";
        asyncTask(api, Request.Method.POST, apiIndexUpdateWebsite, jsonObject, header, apiObserver);

    }

    public void updatePhone(int apiIndex, JSONObject jobJsonObject, Map<String, String> header, APIObserver apiObserver) {
        String api = "services/userservice/updatephonenumbers";
        asyncTask(api, Request.Method.POST, apiIndex, jobJsonObject, header, apiObserver);
    }

    public void updateEmail(int apiIndex, JSONObject jobJsonObject, Map<String, String> header, APIObserver apiObserver) {
        String api = "services/userservice/updateemailids";
        asyncTask(api, Request.Method.POST, apiIndex, jobJsonObject, header, apiObserver);
    }

    /**
     * Absolute URL with no query string and no body; only the header map goes out with the POST.
     */
    public void deleteProfile(int apiIndex, Map<String, String> header, APIObserver apiObserver) {
        String api = "https://www.cardservice.example/services/userservice/deleteprofile";
        asyncTask(api, Request.Method.POST, apiIndex, header, apiObserver);
    }

    /**
     * Goes through asyncTaskGetMethod rather than asyncTask, so a successful reply reaches the
     * observer with its real HTTP status rather than 0.
     */
    public void synchronizeData(int apiIndex, List<NameValuePair> paramsSyncaccount,
                                Map<String, String> headerSyncaccount, APIObserver apiObserver) {

        String apiBaseUrl = "https://www.cardservice.example/services/accountservice/syncaccount";
        String paramString = URLEncodedUtils.format(paramsSyncaccount, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);

        asyncTaskGetMethod(url, Request.Method.GET, apiIndex, headerSyncaccount, apiObserver);

    }

    /**
     * cancelTag is set on the request, so a later cancelVolleyTask with the same tag object drops
     * this search, along with any other request sharing that tag, before its listener runs.
     */
    public void getUsersAroundMe(int apiIndex, List<NameValuePair> paramsSyncaccount,
                                 Map<String, String> headerSyncaccount, String getUsersCancelTag, APIObserver apiObserver) {

        String apiBaseUrl = "https://www.cardservice.example/services/locationservice/getusersaroundme";
        String paramString = URLEncodedUtils.format(paramsSyncaccount, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);

        asyncTask(url, Request.Method.POST, apiIndex, headerSyncaccount, getUsersCancelTag, apiObserver);
    }

    public void getUsersAroundMeCount(int apiIndexGetUsersAroundMeCount, List<NameValuePair> paramsSyncaccount,
                                      Map<String, String> headerSyncaccount, String getUsersCancelTag, APIObserver apiObserver) {

        String apiBaseUrl = "https://www.cardservice.example/services/locationservice/getusersaroundmecount";
        String paramString = URLEncodedUtils.format(paramsSyncaccount, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);

        asyncTask(url, Request.Method.POST, apiIndexGetUsersAroundMeCount, headerSyncaccount, getUsersCancelTag, apiObserver);
    }


    public void sendExchangeRequest(int apiIndex, List<NameValuePair> paramsSyncaccount,
                                    Map<String, String> headerSyncaccount, APIObserver apiObserver) {

        String apiBaseUrl = "https://www.cardservice.example/services/accountservice/sendexchangerequest";
        String paramString = URLEncodedUtils.format(paramsSyncaccount, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);

        asyncTask(url, Request.Method.POST, apiIndex, headerSyncaccount, apiObserver);
    }


    public void acceptCard(int apiIndex, List<NameValuePair> paramsSyncaccount,
                           Map<String, String> headerSyncaccount, APIObserver apiObserver) {

        String apiBaseUrl = "https://www.cardservice.example/services/accountservice/acceptcard";
        String paramString = URLEncodedUtils.format(paramsSyncaccount, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);

        // Runs right after the request is queued, so this log line marks the enqueue, not a
        // finished acceptance.
        asyncTask(url, Request.Method.POST, apiIndex, headerSyncaccount, apiObserver);
        RPUtility.CCDisplayLog("ACCEPT_CARD");
    }


    public void dismissExchangeRequest(int apiIndexDismissRequest, List<NameValuePair> paramsSyncaccount,
                                       Map<String, String> headerSyncaccount, APIObserver apiObserver) {

        String apiBaseUrl = "https://www.cardservice.example/services/accountservice/dismissexchangerequest";
        String paramString = URLEncodedUtils.format(paramsSyncaccount, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);

        asyncTask(url, Request.Method.POST, apiIndexDismissRequest, headerSyncaccount, apiObserver);
        RPUtility.CCDisplayLog("DISMISS_EXCHANGE_REQUEST");
    }


    public void acceptCardFromShare(int apiIndex, List<NameValuePair> paramsSyncaccount,
                                    Map<String, String> headerSyncaccount, APIObserver apiObserver) {

        String apiBaseUrl = "https://www.cardservice.example/services/accountservice/addcardtonetwork";
        String paramString = URLEncodedUtils.format(paramsSyncaccount, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);

        asyncTask(url, Request.Method.POST, apiIndex, headerSyncaccount, apiObserver);
        RPUtility.CCDisplayLog("ACCEPT_CARD_FROM_SHARE");
    }

    public void exchangeCard(int apiIndex, List<NameValuePair> paramsSyncaccount,
                             Map<String, String> headerSyncaccount, APIObserver apiObserver) {

        String apiBaseUrl = "https://www.cardservice.example/services/accountservice/exchangecard";
        String paramString = URLEncodedUtils.format(paramsSyncaccount, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);

        asyncTask(url, Request.Method.POST, apiIndex, headerSyncaccount, apiObserver);
    }


    /**
     * POST with no query string and no body; the header map is the only input sent.
     */
    public void getMyShareId(int apiIndex,
                             Map<String, String> headerSyncaccount,
                             APIObserver apiObserver) {
        String apiBaseUrl = "https://www.cardservice.example/services/userservice/getshareid";
        asyncTask(apiBaseUrl, Request.Method.POST, apiIndex, headerSyncaccount, apiObserver);
    }

    public void getOtherShareId(int apiIndex,
                                List<NameValuePair> paramsSyncaccount,
                                Map<String, String> headerSyncaccount,
                                APIObserver apiObserver) {
        String apiBaseUrl = "https://www.cardservice.example/services/userservice/getshareidother";
        String paramString = URLEncodedUtils.format(paramsSyncaccount, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);
        asyncTask(url, Request.Method.POST, apiIndex, headerSyncaccount, apiObserver);
    }

    /**
     * requestTag can be any caller object. Both listeners carry it and pass it back in
     * onAPIResponse, so a caller with several acceptances in flight, say one per list row, can
     * match each reply to its row.
     */
    public void acceptCardWithRequestTag(int apiIndex,
                                         List<NameValuePair> paramsSyncaccount,
                                         Map<String, String> headerSyncaccount,
                                         APIObserverRequestTag apiObserver, Object requestTag) {

        String apiBaseUrl = "https://www.cardservice.example/services/accountservice/acceptcard";
        String paramString = URLEncodedUtils.format(paramsSyncaccount, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);

        asyncTaskWithRequestTag(url, Request.Method.POST, apiIndex,
                headerSyncaccount, apiObserver, requestTag);
    }

    public void exchangeCardWithRequestTag(int apiIndex,
                                           List<NameValuePair> paramsSyncaccount,
                                           Map<String, String> headerSyncaccount,
                                           APIObserverRequestTag apiObserver, Object requestTag) {

        String apiBaseUrl = "https://www.cardservice.example/services/accountservice/exchangecard";
        String paramString = URLEncodedUtils.format(paramsSyncaccount, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);

        asyncTaskWithRequestTag(url, Request.Method.POST, apiIndex,
                headerSyncaccount, apiObserver, requestTag);
    }

    /**
     * Same endpoint as addRemoveCardFromDropBowl further down; this form echoes requestTag, so
     * several toggles can be in flight and matched to their replies.
     */
    public void addRemoveCardFromDropBowlWithRequestTag(int apiIndex,
                                                        List<NameValuePair> paramsSyncaccount,
                                                        Map<String, String> headerSyncaccount,
                                                        APIObserverRequestTag apiObserver, Object requestTag) {

        String apiBaseUrl = "https://www.cardservice.example/services/dropbowlservice/addorremoveripplecard";
        String paramString = URLEncodedUtils.format(paramsSyncaccount, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);

        asyncTaskWithRequestTag(url, Request.Method.POST, apiIndex,
                headerSyncaccount, apiObserver, requestTag);
    }

    /**
     * GET with headers only; the observer gets requestTag back on both success and failure.
     */
    public void getNotificationSummary(int apiIndex,
                                       Map<String, String> header,
                                       APIObserverRequestTag apiObserver,
                                       Object requestTag) {

        String api = "https://www.cardservice.example/services/notificationservice/getnotificationssummary";
        asyncTaskWithRequestTag(api, Request.Method.GET, apiIndex, header, apiObserver, requestTag);
    }

    /**
     * GET with a query string but through the StringRequest overload, so a successful reply
     * reports status 0.
     */
    public void getDropBowlMessageNotificationDetails(int apiIndex,
                                                      List<NameValuePair> paramsSyncaccount,
                                                      Map<String, String> headerSyncaccount,
                                                      APIObserver apiObserver) {

        String apiBaseUrl = "https://www.cardservice.example/services/notificationservice/getdropbowlmessagesnotificationdetail";
        String paramString = URLEncodedUtils.format(paramsSyncaccount, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);

        asyncTask(url, Request.Method.GET, apiIndex, headerSyncaccount, apiObserver);
    }

    /**
     * Overload of the APIObserver version further down. Here the String is a Volley cancel tag set
     * on the request, while requestTag is a separate object echoed to the observer; the two are
     * independent of each other.
     */
    public void getNotificationDetailCount(int apiIndex,
                                           List<NameValuePair> paramsSyncaccount,
                                           Map<String, String> header,
                                           String getNotificationCancelTag,
                                           APIObserverRequestTag apiObserver,
                                           Object requestTag) {

        String apiBaseUrl = "https://www.cardservice.example/services/notificationservice/getnotificationdetailcount";
        String paramString = URLEncodedUtils.format(paramsSyncaccount, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);

        asyncTaskWithRequestTag(url, Request.Method.GET, apiIndex, header, getNotificationCancelTag, apiObserver, requestTag);
    }

    public void getNotificationsByGroup(int apiIndex,
                                        List<NameValuePair> paramsSyncaccount,
                                        Map<String, String> header,
                                        String getNotificationCancelTag,
                                        APIObserverRequestTag apiObserver,
                                        Object requestTag) {

        String apiBaseUrl = "https://www.cardservice.example/services/notificationservice/getnotificationsbygroup";
        String paramString = URLEncodedUtils.format(paramsSyncaccount, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);

        asyncTaskWithRequestTag(url, Request.Method.GET, apiIndex, header, getNotificationCancelTag, apiObserver, requestTag);
    }

    public void getNotificationDetailsWithRequestTag(int apiIndex,
                                                     List<NameValuePair> paramsSyncaccount,
                                                     Map<String, String> header,
                                                     APIObserverRequestTag apiObserver,
                                                     Object requestTag) {

        String apiBaseUrl = "https://www.cardservice.example/services/notificationservice/getnotificationdetails";
        String paramString = URLEncodedUtils.format(paramsSyncaccount, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);

        asyncTaskWithRequestTag(url, Request.Method.GET, apiIndex, header, apiObserver, requestTag);
    }


    /**
     * POST with headers only and no tag; while it is the latest StringRequest, it can be cancelled
     * through unRegisterAPIObserver.
     */
    public void clearUserLocation(int apiIndex, Map<String, String> header, APIObserver apiObserver) {
        String apiBaseUrl = "https://www.cardservice.example/services/locationservice/clearuserlocation";
        asyncTask(apiBaseUrl, Request.Method.POST, apiIndex, header, apiObserver);
    }

    public void createNewDropBowls(int apiIndex,
                                   JSONObject api_create_dropbowl_json,
                                   Map<String, String> Header,
                                   APIObserver apiObserver) {
        String api = "services/dropbowlservice/createdropbowl";
        asyncTask(api, Request.Method.POST, apiIndex, api_create_dropbowl_json, Header, apiObserver);
    }

    public void requestNewDropBowls(int apiIndexRequestDropBowl,
                                    JSONObject jsonObject,
                                    Map<String, String> header,
                                    APIObserver apiObserver) {

        String api = "services/dropbowlservice/requestdropbowl";
        asyncTask(api, Request.Method.POST, apiIndexRequestDropBowl, jsonObject, header, apiObserver);
    }

    public void updateDropBowls(int apiIndex,
                                JSONObject api_update_dropbowl_json,
                                Map<String, String> Header,
                                APIObserver apiObserver) {

        String api = "services/dropbowlservice/updatedropbowl";
        asyncTask(api, Request.Method.POST, apiIndex, api_update_dropbowl_json, Header, apiObserver);
    }

    /**
     * Tagged GET through the StringRequest overload. The dropbowl count and list lookups below
     * follow the same pattern and differ only in endpoint, so each can be dropped with
     * cancelVolleyTask.
     */
    public void countOfDropBowlsAroundMe(int apiIndex,
                                         List<NameValuePair> get_dropboxes_count_param,
                                         Map<String, String> getDropboxesCountHeader,
                                         String getDropboxesCancelTag,
                                         APIObserver apiObserver) {

        String apiBaseUrl = "https://www.cardservice.example/services/dropbowlservice/getdropbowlsaroundmecount";
        String paramString = URLEncodedUtils.format(get_dropboxes_count_param, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);

        asyncTask(url, Request.Method.GET, apiIndex, getDropboxesCountHeader, getDropboxesCancelTag, apiObserver);
    }

    public void getDropBowlsAroundMe(int apiIndex,
                                     List<NameValuePair> paramsSyncaccount,
                                     Map<String, String> headerSyncaccount,
                                     String getDropboxesCancelTag,
                                     APIObserver apiObserver) {

        String apiBaseUrl = "https://www.cardservice.example/services/dropbowlservice/getdropbowlsaroundme";
        String paramString = URLEncodedUtils.format(paramsSyncaccount, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);
        asyncTask(url, Request.Method.GET, apiIndex, headerSyncaccount, getDropboxesCancelTag, apiObserver);
    }

    public void countOfMyDropBowls(int apiIndex,
                                   List<NameValuePair> params,
                                   Map<String, String> header,
                                   String getDropBowlsCancelTag,
                                   APIObserver apiObserver) {

        String apiBaseUrl = "https://www.cardservice.example/services/dropbowlservice/getmydropbowlscount";
        String paramString = URLEncodedUtils.format(params, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);

        asyncTask(url, Request.Method.GET, apiIndex, header, getDropBowlsCancelTag, apiObserver);
    }

    public void getJoinedDropBowlsCount(int apiIndex,
                                        List<NameValuePair> params,
                                        Map<String, String> header,
                                        String CancelTag,
                                        APIObserver apiObserver) {
        String apiBaseUrl = "https://www.cardservice.example/services/dropbowlservice/getjoineddropbowlscount";
        String paramString = URLEncodedUtils.format(params, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);
        asyncTask(url, Request.Method.GET, apiIndex, header, CancelTag, apiObserver);
    }

    public void getUserDropBowlCount(int apiIndex,
                                     List<NameValuePair> params,
                                     Map<String, String> header,
                                     String CancelTag,
                                     APIObserver apiObserver) {
        String apiBaseUrl = "https://www.cardservice.example/services/dropbowlservice/getuserdropbowlcount";
        String paramString = URLEncodedUtils.format(params, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);
        asyncTask(url, Request.Method.GET, apiIndex, header, CancelTag, apiObserver);
    }

    public void getMyDropBowls(int apiIndex,
                               List<NameValuePair> get_dropboxes_param,
                               Map<String, String> getDropboxesHeader,
                               String getDropboxesCancelTag,
                               APIObserver apiObserver) {

        String apiBaseUrl = "https://www.cardservice.example/services/dropbowlservice/getmydropbowls";
        String paramString = URLEncodedUtils.format(get_dropboxes_param, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);

        asyncTask(url, Request.Method.GET, apiIndex, getDropboxesHeader, getDropboxesCancelTag, apiObserver);
    }

    public void getJoinedDropBowls(int apiIndex,
                                   List<NameValuePair> get_joined_dropboxes_param,
                                   Map<String, String> get_dropboxes_header,
                                   String get_dropboxes_cancel_tag,
                                   APIObserver apiObserver) {

        String apiBaseUrl = "https://www.cardservice.example/services/dropbowlservice/getjoineddropbowls";
        String paramString = URLEncodedUtils.format(get_joined_dropboxes_param, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);

        asyncTask(url, Request.Method.GET, apiIndex, get_dropboxes_header, get_dropboxes_cancel_tag, apiObserver);
    }

    public void getUserDropBowls(int apiIndex,
                                 List<NameValuePair> get_dropboxes_param,
                                 Map<String, String> getDropboxesHeader,
                                 String getDropboxesCancelTag,
                                 APIObserver apiObserver) {

        String apiBaseUrl = "https://www.cardservice.example/services/dropbowlservice/getuserdropbowls";
        String paramString = URLEncodedUtils.format(get_dropboxes_param, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);

        asyncTask(url, Request.Method.GET, apiIndex, getDropboxesHeader, getDropboxesCancelTag, apiObserver);
    }

    /**
     * Sent as a POST with its parameters in the query string rather than a body, and tagged like
     * the lookups so it can also be cancelled by tag.
     */
    public void deleteMyDropBowls(int apiIndex,
                                  List<NameValuePair> delete_dropboxes_param,
                                  Map<String, String> delete_dropboxes_header,
                                  String delete_dropboxes_cancel_tag,
                                  APIObserver apiObserver) {

        String apiBaseUrl = "https://www.cardservice.example/services/dropbowlservice/deletedropbowl";
        String paramString = URLEncodedUtils.format(delete_dropboxes_param, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);

        asyncTask(url, Request.Method.POST, apiIndex, delete_dropboxes_header, delete_dropboxes_cancel_tag, apiObserver);
    }

    /**
     * Untagged GET, so it can be cancelled only through unRegisterAPIObserver, and only while it
     * is still the latest StringRequest.
     */
    public void getDropBowlEditDetails(int apiIndex,
                                       List<NameValuePair> paramsSyncaccount,
                                       Map<String, String> headerSyncaccount,
                                       APIObserver apiObserver) {
        String apiBaseUrl = "https://www.cardservice.example/services/dropbowlservice/getdropbowldetailsforupdate";
        String paramString = URLEncodedUtils.format(paramsSyncaccount, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);
        asyncTask(url, Request.Method.GET, apiIndex, headerSyncaccount, apiObserver);
    }

    public void countOfDropBowlUsers(int apiIndex,
                                     List<NameValuePair> get_dropbowls_count_param,
                                     Map<String, String> get_Dropbowls_count_header,
                                     String getDropbowlsCancelTag,
                                     APIObserver apiObserver) {

        String apiBaseUrl = "https://www.cardservice.example/services/dropbowlservice/getdropbowluserscountwithlocation";
        String paramString = URLEncodedUtils.format(get_dropbowls_count_param, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);

        asyncTask(url, Request.Method.GET, apiIndex, get_Dropbowls_count_header, getDropbowlsCancelTag, apiObserver);
    }

    public void getDropBowlUsers(int apiIndex,
                                 List<NameValuePair> paramsSyncaccount,
                                 Map<String, String> headerSyncaccount,
                                 String getDropboxesCancelTag,
                                 APIObserver apiObserver) {

        String apiBaseUrl = "https://www.cardservice.example/services/dropbowlservice/getdropbowlusers";
        String paramString = URLEncodedUtils.format(paramsSyncaccount, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);

        asyncTask(url, Request.Method.GET, apiIndex, headerSyncaccount, getDropboxesCancelTag, apiObserver);
    }

    /**
     * id is appended to the path without encoding, so it must already be URL-safe; a value holding
     * / or ? would change the path or start a query string. The reply comes through
     * asyncTaskGetMethod with its HTTP status.
     */
    public void getUserProfilePicInString(int apiIndex,
                                          String id,
                                          Map<String, String> get_user_profile_header,
                                          String get_user_profile_tag,
                                          APIObserver apiObserver) {

        String url = "https://www.cardservice.example/services/accountservice/getuserpicture/" + id;

        asyncTaskGetMethod(url, Request.Method.GET, apiIndex, get_user_profile_header, get_user_profile_tag, apiObserver);
    }

    public void addRemoveCardFromDropBowl(int apiIndex,
                                          List<NameValuePair> paramsSyncaccount,
                                          Map<String, String> headerSyncaccount,
                                          APIObserver apiObserver) {

        String apiBaseUrl = "https://www.cardservice.example/services/dropbowlservice/addorremoveripplecard";
        String paramString = URLEncodedUtils.format(paramsSyncaccount, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);

        asyncTask(url, Request.Method.POST, apiIndex, headerSyncaccount, apiObserver);
    }

    /**
     * GET with no query string, tagged so it can be cancelled through cancelVolleyTask.
     */
    public void getUserStatistics(int apiIndex,
                                  Map<String, String> get_user_stats_header,
                                  String stats_user_request_tag,
                                  APIObserver apiObserver) {

        String apiBaseUrl = "https://www.cardservice.example/services/statisticservice/getuserstatistics";
        asyncTask(apiBaseUrl, Request.Method.GET, apiIndex, get_user_stats_header, stats_user_request_tag, apiObserver);
    }

    public void getDropBowlStatistics(int apiIndex,
                                      List<NameValuePair> drop_bowl_params,
                                      Map<String, String> drop_bowl_header,
                                      String drop_bowl_request_tag,
                                      APIObserver apiObserver) {

        String apiBaseUrl = "https://www.cardservice.example/services/statisticservice/getdropbowluserstatistics";
        String paramString = URLEncodedUtils.format(drop_bowl_params, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);
        asyncTask(url, Request.Method.GET, apiIndex, drop_bowl_header, drop_bowl_request_tag, apiObserver);
    }

    public void postDropBowlMessages(int apiIndex,
                                     JSONObject postDropboxMessageJson,
                                     Map<String, String> postDropboxMessageHeader,
                                     APIObserver apiObserver) {

        String api = "services/dropbowlservice/postdropbowlmessage";
        asyncTask(api, Request.Method.POST, apiIndex, postDropboxMessageJson, postDropboxMessageHeader, apiObserver);
    }

    public void reportAbuse(int apiIndex,
                            JSONObject report_abuse_json,
                            Map<String, String> report_abuse_header,
                            APIObserver apiObserver) {
        String api = "services/dropbowlservice/reportdropbowl";

        asyncTask(api, Request.Method.POST, apiIndex, report_abuse_json, report_abuse_header, apiObserver);
    }

    public void inviteUsers(int apiIndex,
                            JSONObject invite_user_json,
                            Map<String, String> invite_user_header,
                            APIObserver apiObserver) {
        String api = "services/dropbowlservice/inviteusers";

        asyncTask(api, Request.Method.POST, apiIndex, invite_user_json, invite_user_header, apiObserver);
    }

    public void addDropBowlAdmin(int apiIndexAddDropBowlAdmin,
                                 JSONObject add_as_admin_json,
                                 Map<String, String> add_as_admin_header,
                                 APIObserver apiObserver) {
        String api = "services/dropbowlservice/adddropbowladmins";

        asyncTask(api, Request.Method.POST, apiIndexAddDropBowlAdmin, add_as_admin_json, add_as_admin_header, apiObserver);
    }

    public void removeDropBowlAdmin(int apiIndexRemoveDropBowlAdmin,
                                    JSONObject remove_as_admin_json,
                                    Map<String, String> remove_as_admin_header,
                                    APIObserver apiObserver) {
        String api = "services/dropbowlservice/removedropbowladmins";

        asyncTask(api, Request.Method.POST, apiIndexRemoveDropBowlAdmin, remove_as_admin_json, remove_as_admin_header, apiObserver);
    }

    public void shareOnRipple(int apiIndex,
                              JSONObject jsonObject,
                              Map<String, String> header,
                              APIObserver apiObserver) {
        String api = "services/userservice/sharecardonripple";

        asyncTask(api, Request.Method.POST, apiIndex, jsonObject, header, apiObserver);
    }

    public void sendEmailInvite(int apiIndex,
                                JSONObject jsonObject,
                                Map<String, String> header,
                                APIObserver apiObserver) {

        String api = "services/accountservice/sendemailinvites/";
        asyncTask(api, Request.Method.POST, apiIndex, jsonObject, header, apiObserver);
    }

    public void sendSmsInvite(int apiIndex,
                              JSONObject jsonObject,
                              Map<String, String> header,
                              APIObserver apiObserver) {

        String api = "services/accountservice/sendsmsinvites/";
        asyncTask(api, Request.Method.POST, apiIndex, jsonObject, header, apiObserver);
    }

    public void sendContactInvite(int apiIndex,
                                  JSONObject jsonObject,
                                  Map<String, String> header,
                                  APIObserver apiObserver) {

        String api = "services/accountservice/sendcontactinvite";
        asyncTask(api, Request.Method.POST, apiIndex, jsonObject, header, apiObserver);
    }

    public void sendQueuedCardShareRequests(int apiIndexQueuedShareRequests, JSONObject jsonObject,
                                            Map<String, String> header, APIObserver apiObserver) {

        String api = "services/accountservice/sendqueuedcardsharerequests";
        asyncTask(api, Request.Method.POST, apiIndexQueuedShareRequests, jsonObject, header, apiObserver);
    }

    public void invitePeople(int apiIndex, JSONObject jsonObject, Map<String, String> header, APIObserver apiObserver) {
        String api = "services/accountservice/invitepeople";
        asyncTask(api, Request.Method.POST, apiIndex, jsonObject, header, apiObserver);
    }

    public void getUserDetailFromHash(int apiIndex, JSONObject jsonObject, Map<String, String> header, APIObserver apiObserver) {

        String api = "services/userservice/userdetailsfromidentifier";
        asyncTask(api, Request.Method.POST, apiIndex, jsonObject, header, apiObserver);
    }

    public void getDropBowl(int apiIndex, JSONObject jsonObject, Map<String, String> header, APIObserver apiObserver) {
        String api = "services/dropbowlservice/getdropbowl";
        asyncTask(api, Request.Method.POST, apiIndex, jsonObject, header, apiObserver);
    }

    public void getNonRippleUserShareUrl(int apiIndex, JSONObject jsonObject, Map<String, String> header, APIObserver apiObserver) {
        String api = "/services/userservice/getnonrippleusershareurl";
        asyncTask(api, Request.Method.POST, apiIndex, jsonObject, header, apiObserver);
    }

    public void getImageUrls(int apiIndex, List<NameValuePair> params, Map<String, String> header, APIObserver apiObserver) {

        String apiBaseUrl = "https://www.cardservice.example/services/notificationservice/getnotificationimages/";
        String paramString = URLEncodedUtils.format(params, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);

        asyncTask(url, Request.Method.GET, apiIndex, header, apiObserver);

    }

    /**
     * Same endpoint and cancel tag as the APIObserverRequestTag overload above, but the reply goes
     * to a plain APIObserver with no echoed object. Java picks between the two from the static
     * type of the observer argument and the presence of requestTag.
     */
    public void getNotificationDetailCount(int apiIndex,
                                           List<NameValuePair> paramsSyncaccount,
                                           Map<String, String> header,
                                           String getNotificationCancelTag,
                                           APIObserver apiObserver) {

        String apiBaseUrl = "https://www.cardservice.example/services/notificationservice/getnotificationdetailcount";
        String paramString = URLEncodedUtils.format(paramsSyncaccount, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);

        asyncTask(url, Request.Method.GET, apiIndex, header, getNotificationCancelTag, apiObserver);
    }

    public void getNotificationsByGroup(int apiIndex,
                                        List<NameValuePair> paramsSyncaccount,
                                        Map<String, String> header,
                                        String getNotificationCancelTag,
                                        APIObserver apiObserver) {

        String apiBaseUrl = "https://www.cardservice.example/services/notificationservice/getnotificationsbygroup";
        String paramString = URLEncodedUtils.format(paramsSyncaccount, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);

        asyncTask(url, Request.Method.GET, apiIndex, header, getNotificationCancelTag, apiObserver);
    }

    /**
     * Plain-observer counterpart of getNotificationDetailsWithRequestTag; it sets no cancel tag.
     */
    public void getNotificationDetails(int apiIndex,
                                       List<NameValuePair> paramsSyncaccount,
                                       Map<String, String> header,
                                       APIObserver apiObserver) {

        String apiBaseUrl = "https://www.cardservice.example/services/notificationservice/getnotificationdetails";
        String paramString = URLEncodedUtils.format(paramsSyncaccount, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);

        asyncTask(url, Request.Method.GET, apiIndex, header, apiObserver);
    }

    /**
     * Uses asyncTaskGetMethod, so the observer gets the decoded body plus the status from the
     * NetworkResponse rather than 0.
     */
    public void getDropBowlMessageCount(int apiIndex, List<NameValuePair> params, Map<String, String> header, APIObserver apiObserver) {

        String apiBaseUrl = "https://www.cardservice.example/services/dropbowlservice/getdropbowlmessagescount";
        String paramString = URLEncodedUtils.format(params, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);

        asyncTaskGetMethod(url, Request.Method.GET, apiIndex, header, apiObserver);
    }

    /**
     * Pages are chosen only through whatever paging pairs the caller puts in params; this method
     * just encodes them into the query string.
     */
    public void getDropBowlMessagesPaginated(int apiIndex, List<NameValuePair> params, Map<String, String> header, APIObserver apiObserver) {

        String apiBaseUrl = "https://www.cardservice.example/services/dropbowlservice/getdropbowlmessageswithpagination";
        String paramString = URLEncodedUtils.format(params, "utf-8");
        String url = validateURL(apiBaseUrl, paramString);

        asyncTaskGetMethod(url, Request.Method.GET, apiIndex, header, apiObserver);
    }


    public void updateUser(int apiIndexUpdateUserDetails, JSONObject jsonObject, Map<String, String> header, APIObserver apiObserver) {
        String api = "services/userservice/updateuser";
        asyncTask(api, Request.Method.POST, apiIndexUpdateUserDetails, jsonObject, header, apiObserver);
    }

    public void searchSkills(int apiSearchSkills, JSONObject jsonObject, Map<String, String> header, APIObserver apiObserver) {
        String api = "services/userskillservice/searchskills";
        asyncTask(api, Request.Method.POST, apiSearchSkills, jsonObject, header, apiObserver);
    }

    public void saveSkills(int apiSaveSkills, JSONObject jsonObject, Map<String, String> header, APIObserver apiObserver) {
        String api = "services/userskillservice/saveskills";
        asyncTask(api, Request.Method.POST, apiSaveSkills, jsonObject, header, apiObserver);
    }

    /**
     * Path for query-string requests with no custom headers. Volley's StringRequest decodes the
     * body with the charset named in the response headers and hands the String to
     * VolleyStringResponseListener, or the VolleyError to VolleyErrorListener. The request goes
     * into the shared stringRequest field before queueing, so unRegisterAPIObserver can reach it.
     */
    private void asyncTask(String apiUrl, int requestMethod, int apiIndex, APIObserver apiObserver) {

        RPUtility.CCDisplayLog("Request URL: " + apiUrl);

        stringRequest = new StringRequest(requestMethod, apiUrl,
                new VolleyStringResponseListener(apiObserver, apiIndex),
                new VolleyErrorListener(apiObserver, apiIndex));

        // With backoff 2f each retry multiplies the timeout by three: a GET waits 30 s, 90 s, 270
        // s and 810 s, while a POST makes a single 30 s attempt.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, getMaximumRetries(requestMethod), 2f));

        requestQueue.add(stringRequest);

    }

    /**
     * The anonymous subclass overrides getHeaders so the caller's map becomes the whole header
     * set. The map is captured by reference and read on Volley's network thread when the request
     * is sent, so any change the caller makes to it before then goes out with the request.
     */
    private void asyncTask(String apiUrl, int requestMethod, int apiIndex,
                           final Map<String, String> header,
                           APIObserver apiObserver) {

        RPUtility.CCDisplayLog("Request URL: " + apiUrl);

        stringRequest = new StringRequest(requestMethod, apiUrl,
                new VolleyStringResponseListener(apiObserver, apiIndex),
                new VolleyErrorListener(apiObserver, apiIndex)) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                return header;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, getMaximumRetries(requestMethod), 2f));

        requestQueue.add(stringRequest);

    }

    /**
     * Same as the header overload above, plus setTag so that cancelVolleyTask with this tag can
     * cancel the request while it is queued or in flight.
     */
    private void asyncTask(String apiUrl, int requestMethod, int apiIndex,
                           final Map<String, String> header,
                           String cancelTag,
                           APIObserver apiObserver) {

        RPUtility.CCDisplayLog("Request URL: " + apiUrl);

        stringRequest = new StringRequest(requestMethod, apiUrl,
                new VolleyStringResponseListener(apiObserver, apiIndex),
                new VolleyErrorListener(apiObserver, apiIndex)) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                return header;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, getMaximumRetries(requestMethod), 2f));
        stringRequest.setTag(cancelTag);
        requestQueue.add(stringRequest);

    }

    /**
     * Tag-echo variant: the two RequestTag listeners carry requestTag back to the
     * APIObserverRequestTag. No cancel tag is set, so it can be cancelled only through the shared
     * stringRequest field while it is the latest one.
     */
    private void asyncTaskWithRequestTag(String apiUrl, int requestMethod, int apiIndex,
                                         final Map<String, String> header,
                                         APIObserverRequestTag apiObserver,
                                         Object requestTag) {

        RPUtility.CCDisplayLog("Request URL: " + apiUrl);

        stringRequest = new StringRequest(requestMethod, apiUrl,
                new VolleyRequestTagStringResponseListener(apiObserver, apiIndex, requestTag),
                new VolleyRequestTagErrorListener(apiObserver, apiIndex, requestTag)) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                return header;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, getMaximumRetries(requestMethod), 2f));
        requestQueue.add(stringRequest);

    }

    /**
     * Combines both mechanisms: cancelTag is the Volley tag matched by cancelVolleyTask, and
     * requestTag is the caller's object echoed in callbacks.
     */
    private void asyncTaskWithRequestTag(String apiUrl, int requestMethod, int apiIndex,
                                         final Map<String, String> header,
                                         String cancelTag,
                                         APIObserverRequestTag apiObserver,
                                         Object requestTag) {

        RPUtility.CCDisplayLog("Request URL: " + apiUrl);

        stringRequest = new StringRequest(requestMethod, apiUrl,
                new VolleyRequestTagStringResponseListener(apiObserver, apiIndex, requestTag),
                new VolleyRequestTagErrorListener(apiObserver, apiIndex, requestTag)) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                return header;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, getMaximumRetries(requestMethod), 2f));
        stringRequest.setTag(cancelTag);
        requestQueue.add(stringRequest);

    }

    /**
     * VolleyStringRequest path: header is passed to its constructor and also returned from the
     * getHeaders override. Its success listener takes the raw NetworkResponse, so
     * VolleyNetworkResponseListener decodes the bytes itself and can report the real status. The
     * request is stored in volleyStringRequest, not stringRequest, so unRegisterAPIObserver does
     * not cancel it.
     */
    private void asyncTaskGetMethod(String apiUrl, int RequestMethod, int apiIndex,
                                    final Map<String, String> header,
                                    APIObserver apiObserver) {

        RPUtility.CCDisplayLog("Request URL: " + apiUrl);

        volleyStringRequest = new VolleyStringRequest(RequestMethod,
                apiUrl,
                new VolleyNetworkResponseListener(apiObserver, apiIndex),
                new VolleyErrorListener(apiObserver, apiIndex), header) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                return header;
            }
        };

        volleyStringRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, getMaximumRetries(RequestMethod), 2f));
        requestQueue.add(volleyStringRequest);

    }

    /**
     * Tagged version of the path above; it can be cancelled through cancelVolleyTask with the same
     * tag object.
     */
    private void asyncTaskGetMethod(String apiUrl, int RequestMethod, int apiIndex,
                                    final Map<String, String> header,
                                    String cancelTag,
                                    APIObserver apiObserver) {

        RPUtility.CCDisplayLog("Request URL: " + apiUrl);

        volleyStringRequest = new VolleyStringRequest(RequestMethod,
                apiUrl,
                new VolleyNetworkResponseListener(apiObserver, apiIndex),
                new VolleyErrorListener(apiObserver, apiIndex), header) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                return header;
            }
        };

        volleyStringRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, getMaximumRetries(RequestMethod), 2f));
        volleyStringRequest.setTag(cancelTag);
        requestQueue.add(volleyStringRequest);

    }

    /**
     * JSON-body path without caller headers. apiUrl is a relative path joined to the fixed host
     * after a slash, so registration/verifyCode becomes the host followed by
     * /registration/verifyCode. jsonObject must not be null, because toString is called on it for
     * the log before the request is built.
     */
    private void asyncTask(String apiUrl, int requestMethod, int apiIndex, JSONObject jsonObject, APIObserver apiObserver) {

        String url = "https://www.cardservice.example/" + apiUrl;
        RPUtility.CCDisplayLog("Request URL: " + url);
        RPUtility.CCDisplayLog("Request URL: " + jsonObject.toString());
        volleyStringRequest = new VolleyStringRequest(requestMethod,
                url,
                jsonObject,
                new VolleyNetworkResponseListener(apiObserver, apiIndex),
                new VolleyErrorListener(apiObserver, apiIndex)) {

            // Declares the body as UTF-8 JSON; the value returned here is what Volley sends as the
            // Content-Type.
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        // Reads back the override just defined; it only feeds the log line and changes nothing on
        // the request.
        String header = volleyStringRequest.getBodyContentType();
        RPUtility.CCDisplayLog("Header: " + header);

        volleyStringRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, getMaximumRetries(requestMethod), 2f));
        requestQueue.add(volleyStringRequest);

    }

    /**
     * Main path for the header-carrying JSON calls: same URL joining and body handling as the
     * overload above, plus the caller's header map. Both jsonObject and header must be non-null,
     * since each is read for logging before the request exists. No tag is set and the request goes
     * into volleyStringRequest, so neither unRegisterAPIObserver nor cancelVolleyTask can cancel
     * it.
     */
    private void asyncTask(String apiUrl, int requestMethod, int apiIndex, JSONObject jsonObject,
                           final Map<String, String> header, APIObserver apiObserver) {

        String url = "https://www.cardservice.example/" + apiUrl;
        RPUtility.CCDisplayLog("Request URL: " + url);
        RPUtility.CCDisplayLog("Request: " + jsonObject.toString());
        // Only header names are logged; values may carry access tokens
        RPUtility.CCDisplayLog("Header: " + header.keySet().toString());


        volleyStringRequest = new VolleyStringRequest(requestMethod,
                url,
                jsonObject,
                new VolleyNetworkResponseListener(apiObserver, apiIndex),
                new VolleyErrorListener(apiObserver, apiIndex)) {

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                return header;
            }
        };

        volleyStringRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, getMaximumRetries(requestMethod), 2f));

        requestQueue.add(volleyStringRequest);

    }

    @Override
    public void registerAPIObserver(APIObserver apiObserver) {


    }

    @Override
    public void unRegisterAPIObserver() {

        // Cancels only the request stored in stringRequest. Volley then skips delivering its
        // response or error, so neither of its listeners fires. Requests held in
        // volleyStringRequest, and earlier StringRequests whose slot was overwritten, keep
        // running.
        if (stringRequest != null) {
            stringRequest.cancel();
            // Cleared so a second call does nothing until another StringRequest is built.
            stringRequest = null;
        }
    }

    /**
     * Joins base and encoded params with a question mark. It does not check whether apiName
     * already has a query, and an empty params string gives a URL ending in a bare question mark.
     */
    private String validateURL(String apiName, String params) {
        return apiName + "?" + params;
    }

    /**
     * Non-null for any instance obtained from getInstance, which always runs initImageLoader
     * before returning.
     */
    public HeaderImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * Volley matches tags by reference (==), not equals, so the caller must pass the same String
     * object used when the request was tagged. The same string literal works, because literals are
     * interned, but an equal string built at run time does not match.
     */
    public void cancelVolleyTask(String tag) {
        requestQueue.cancelAll(tag);
    }

    /**
     * Delivers StringRequest results. It holds the observer weakly, so a queued request does not
     * keep the observer alive; if the observer has been collected by the time the reply arrives,
     * the result is dropped without any callback. The status passed is 0, because a String
     * listener has no access to the HTTP status.
     */
    private static class VolleyStringResponseListener implements Response.Listener<String> {

        private int apiIndex = -1;

        private WeakReference<APIObserver> weakReference = null;

        public VolleyStringResponseListener(APIObserver apiObserver, int apiIndex) {

            weakReference = new WeakReference<APIObserver>(apiObserver);
            this.apiIndex = apiIndex;
        }


        @Override
        public void onResponse(String s) {

            if (weakReference.get() != null) {
                if (s != null) {
                    weakReference.get().onAPIResponse(true, s, 0, apiIndex);
                } else {
                    weakReference.get().onAPIResponse(false, s, 0, apiIndex);
                }
            }
        }
    }

    /**
     * Same as VolleyStringResponseListener, but for APIObserverRequestTag callers, with requestTag
     * added to each callback. requestTag is a strong reference, unlike the observer, so whatever
     * it points to lives at least as long as this listener.
     */
    private static class VolleyRequestTagStringResponseListener implements Response.Listener<String> {

        private int apiIndex = -1;
        private WeakReference<APIObserverRequestTag> weakReference = null;
        private Object requestTag;

        public VolleyRequestTagStringResponseListener(APIObserverRequestTag apiObserver, int apiIndex, Object requestTag) {

            weakReference = new WeakReference<APIObserverRequestTag>(apiObserver);
            this.apiIndex = apiIndex;
            this.requestTag = requestTag;
        }


        @Override
        public void onResponse(String s) {

            if (weakReference.get() != null) {
                if (s != null) {
                    weakReference.get().onAPIResponse(true, s, 0, apiIndex, requestTag);
                } else {
                    weakReference.get().onAPIResponse(false, s, 0, apiIndex, requestTag);
                }
            }
        }
    }

    /**
     * Error path for APIObserver calls, whether built on StringRequest or VolleyStringRequest. The
     * success flag is always false, and the message is VolleyError.getMessage(), which can be
     * null, for example on a plain timeout.
     */
    private static class VolleyErrorListener implements Response.ErrorListener {

        private int apiIndex = -1;
        private WeakReference<APIObserver> weakReference = null;

        public VolleyErrorListener(APIObserver apiObserver, int apiIndex) {

            weakReference = new WeakReference<APIObserver>(apiObserver);
            this.apiIndex = apiIndex;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {

            if (weakReference.get() != null) {
                // 0 stands for no HTTP reply at all, such as a timeout or no connection. Otherwise
                // the server's status is passed on, so a 401 reply gives 401 and the observer can
                // tell a refused request from an unreachable server.
                int statusCode = 0;
                if (volleyError.networkResponse != null) {
                    statusCode = volleyError.networkResponse.statusCode;
                }
                weakReference.get().onAPIResponse(false, volleyError.getMessage(), statusCode, apiIndex);
            }
        }
    }


    /**
     * Error path for the request-tag calls; it passes the VolleyError message and the echoed
     * requestTag to the observer.
     */
    private static class VolleyRequestTagErrorListener implements Response.ErrorListener {

        private int apiIndex = -1;
        private WeakReference<APIObserverRequestTag> weakReference = null;
        private Object requestTag;

        public VolleyRequestTagErrorListener(APIObserverRequestTag apiObserver, int apiIndex, Object requestTag) {

            weakReference = new WeakReference<APIObserverRequestTag>(apiObserver);
            this.apiIndex = apiIndex;
            this.requestTag = requestTag;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {

            if (weakReference.get() != null) {
                weakReference.get().onAPIResponse(false, volleyError.getMessage(), 0, apiIndex, requestTag);
            }
        }
    }

    /**
     * Success listener for VolleyStringRequest, which hands over the raw NetworkResponse rather
     * than a decoded String, so this class decodes the bytes itself and can pass the HTTP status
     * on.
     */
    private static class VolleyNetworkResponseListener implements Response.Listener<NetworkResponse> {

        private int apiIndex = -1;

        private WeakReference<APIObserver> weakReference = null;

        public VolleyNetworkResponseListener(APIObserver apiObserver, int apiIndex) {

            weakReference = new WeakReference<APIObserver>(apiObserver);
            this.apiIndex = apiIndex;
        }

        @Override
        public void onResponse(NetworkResponse networkResponse) {

            if (weakReference.get() != null) {
                int responseCode = 0;
                String parsed;
                try {
                    // parseCharset takes the charset from the Content-Type header and falls back
                    // to ISO-8859-1 when none is named; a server sending UTF-8 must declare it, or
                    // non-ASCII text arrives altered.
                    parsed = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));
                    responseCode = networkResponse.statusCode;
                } catch (UnsupportedEncodingException e) {
                    // Reached when the named charset is unknown to the runtime; the bytes are then
                    // decoded with the platform default charset.
                    parsed = new String(networkResponse.data);
                }
                // Reported as success without checking the code, because Volley's network layer
                // already routes status codes outside 200 to 299 to the error listener.
                weakReference.get().onAPIResponse(true, parsed, responseCode, apiIndex);
            }
        }

    }
}
