/*
 * Requests image URLs through VolleyHelper.getImageUrls with this object as the APIObserver. Each
 * response is parsed as JSON, and the raw string goes to the listener unless its hasError flag is
 * true.
 */
package com.belrinia.controllers;

import android.content.Context;

import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.utility.RPUtility;

import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Hands image URL responses from VolleyHelper to one listener; the int given to downloadImage (the
 * notification id) is passed back so the caller can match a response to its request.
 */
public class RPURLDownloader implements APIObserver {
    private int imageType;
    private UrlDownloadCompleteListener urlDownloadCompleteListener = null;

    public void downloadImage(Context context, Map<String, String> header,  List<NameValuePair> nameValuePairs, int position){
        VolleyHelper.getInstance(context).getImageUrls(position, nameValuePairs, header, this);
    }
    public void setUrlDownloadCompleteListener(UrlDownloadCompleteListener imageDownloadCompleteListener) {
        this.urlDownloadCompleteListener = imageDownloadCompleteListener;
    }


    public interface UrlDownloadCompleteListener {
        public void onUrlDownloadCompleteCallback(String response, int position, int imageType);
    }


    @Override
    public void onAPIResponse(boolean success, String response, int responseCode, int position) {
        RPUtility.CCDisplayLog("RPURLDownloader Response: " + response);
        try {
            JSONObject jResponse = new JSONObject(response);
            boolean error = jResponse.optBoolean("hasError");
            if (!error) {
                // With no listener set, a good response is dropped.
                if (urlDownloadCompleteListener != null) {
                    urlDownloadCompleteListener.onUrlDownloadCompleteCallback(response, position, imageType);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
