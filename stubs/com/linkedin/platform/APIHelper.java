// Stand-in for the LinkedIn Mobile SDK's com.linkedin.platform.APIHelper (the SDK is not served by any
// registry). Makes the real HTTP request to the URL it is given (JSON in and out) on a worker thread and
// hands the answer to the listener on the main thread: a 2xx answer as ApiResponse, anything else (or a
// connection failure) as LIApiError.
package com.linkedin.platform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class APIHelper {

    private static APIHelper instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private APIHelper() {
    }

    public static synchronized APIHelper getInstance(Context context) {
        if (instance == null) {
            instance = new APIHelper();
        }
        return instance;
    }

    public void getRequest(Context context, String url, ApiListener apiListener) {
        request("GET", url, null, apiListener);
    }

    public void postRequest(Context context, String url, JSONObject body, ApiListener apiListener) {
        request("POST", url, body, apiListener);
    }

    private void request(final String method, final String url, final JSONObject body, final ApiListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiResponse response = null;
                LIApiError error = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    connection.setRequestProperty("x-li-format", "json");
                    connection.setRequestProperty("Accept", "application/json");
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        OutputStream out = connection.getOutputStream();
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                        out.close();
                    }
                    int status = connection.getResponseCode();
                    String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
                    if (status >= 200 && status < 300) {
                        response = new ApiResponse(status, text);
                    } else {
                        error = new LIApiError(status, text, null);
                    }
                } catch (IOException e) {
                    error = new LIApiError(-1, e.toString(), e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                final ApiResponse finalResponse = response;
                final LIApiError finalError = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalError != null) {
                            listener.onApiError(finalError);
                        } else {
                            listener.onApiSuccess(finalResponse);
                        }
                    }
                });
            }
        }).start();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
