/*
 * Keeps the backend informed of this device's Firebase messaging token. Whenever the instance ID
 * service reports a refreshed token, the token is first stored locally through RPUtility and then
 * posted as JSON to the device-update endpoint. The post runs synchronously inside the callback,
 * with a 60-second connection timeout, the saved Authorization header and a device type id of 2.
 * Any failure is only printed, and once the HTTP client has been created it is shut down in every
 * case.
 */
package com.belrinia.notifications.service;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.belrinia.model.RPRegisterDevice;
import com.belrinia.utility.RPUtility;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;

public  class RippleCardInstanceIDService extends FirebaseInstanceIdService {

    /**
     * Sent as the device type id in each registration request built below.
     */
    private int ANDROID_DEVICE_TYPE_ID = 2;

    @Override
    public void onTokenRefresh()
    {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(RippleCardInstanceIDService.class.getSimpleName(), "Refreshed token: " + refreshedToken);
        // Saving comes before the network call, so the local copy holds the newest token even when
        // the post below fails or throws.
        RPUtility.saveDeviceToken(getApplicationContext(), refreshedToken);
        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Builds the body from an RPRegisterDevice and authenticates it with the Authorization entry
     * from RPUtility.getHeader. It sends the request on the calling thread; success is only logged
     * and nothing is returned to the caller.
     */
    private void sendRegistrationToServer(String regid){

        HttpClient httpClient = null;
        try
        {
            RPRegisterDevice registerDevice = new RPRegisterDevice();
            registerDevice.setDeviceToken(regid);
            registerDevice.setDeviceTypeId(ANDROID_DEVICE_TYPE_ID);
            Map<String, String> headers = RPUtility.getHeader(getApplicationContext());
            String requestURL = "https://www.appservice.example/services/userservice/updatedevice";
            httpClient = new DefaultHttpClient();
            // Only the connection phase is limited to 60000 ms; no read timeout is set here.
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 60000);
            HttpPost httpPost = new HttpPost(requestURL);

            StringEntity se = new StringEntity(registerDevice.getDeviceJsonObject().toString());
            se.setContentType(new BasicHeader("Content-Type","application/json"));

            httpPost.setEntity(se);

            httpPost.addHeader("Authorization", headers.get("Authorization"));
            HttpResponse response = httpClient.execute(httpPost);
            // Only status 200 is logged as registered; any other code falls through without a
            // message.
            if(response != null && response.getStatusLine().getStatusCode() == 200)
            {
                RPUtility.CCDisplayLogError("Device Registered");
            }
            if (response != null && response.getEntity() != null)
            {
                // The response body is drained before the finally block shuts the connection
                // manager down.
                response.getEntity().consumeContent();
            }
        }
        catch (Exception anyException)
        {
            anyException.printStackTrace();
        }
        finally
        {
            // httpClient is still null when an exception is thrown before the client is created,
            // for example while building the JSON body or reading headers.
            if (httpClient != null)
            {
                httpClient.getConnectionManager().shutdown();
            }
        }

    }
}
