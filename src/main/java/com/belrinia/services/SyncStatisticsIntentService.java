package com.belrinia.services;

import android.app.IntentService;
import android.content.Intent;

import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.model.RPStatistics;
import com.belrinia.utility.RPUtility;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;

/**
 * Uploads all locally stored statistics as one JSON array and clears them only after a 200 reply.
 */
public class SyncStatisticsIntentService extends IntentService {

    private RPDatabaseHelper databaseHelper;

    public SyncStatisticsIntentService() {
        super("SyncStatisticsIntentService");
    }

    /**
     * The new RPStatistics instance is only used to call getJSONArray on the list.
     */
    private JSONArray getStats(ArrayList<RPStatistics> statsList) {
        RPStatistics stats = new RPStatistics();
        JSONArray array = stats.getJSONArray(statsList);
        return array;
    }

    @Override
    protected void onHandleIntent(Intent arg0) {
        try {
            Map<String, String> header = RPUtility.getHeader(this.getApplicationContext());

            databaseHelper = RPDatabaseHelper.getInstance(this.getApplicationContext());
            ArrayList<RPStatistics> statsList = databaseHelper.getStatistics();
            // Nothing is sent when no statistics are stored.
            if (statsList.size() > 0) {
                String syncURL = "https://api.cardshare.example/services/statisticservice/uploadstatisticinfo";
                HttpResponse response = null;
                HttpClient client = new DefaultHttpClient();
                // Sixty-second limit on connecting only; reading the response has no limit set
                // here.
                HttpConnectionParams.setConnectionTimeout(client.getParams(), 60 * 1000);

                HttpPost post = null;
                try {
                    post = new HttpPost(syncURL);
                    StringEntity se = new StringEntity(getStats(statsList).toString());
                    se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

                    post.setEntity(se);
                    post.addHeader("Authorization", header.get("Authorization"));
                    response = client.execute(post);
                    if (response != null) {
                        HttpEntity httpEntity = response.getEntity();
                        InputStream iStream = httpEntity.getContent();

                        int statusCode = response.getStatusLine().getStatusCode();
                        // Any other status or an exception leaves the stored rows for a later
                        // upload.
                        if (statusCode == 200) {
                            databaseHelper.clearStatistics();
                            RPUtility.CCDisplayLog("Statistics updated");
                        }
                        iStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    client.getConnectionManager().shutdown();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
