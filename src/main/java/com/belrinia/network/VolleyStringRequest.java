package com.belrinia.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

/**
 * Request whose result is the raw NetworkResponse, so the listener can read the status code as
 * well as the body. The header form sends the given map as request headers; the JSON form sends
 * the object's text as the request body.
 */
public class VolleyStringRequest extends Request<NetworkResponse> {

    private static final String PROTOCOL_CHARSET = "utf-8";

    private final Response.Listener<NetworkResponse> listener;
    private Map<String, String> headers;
    private String requestBody;

    public VolleyStringRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                               Response.ErrorListener errorListener, Map<String, String> headers) {
        super(method, url, errorListener);
        this.listener = listener;
        this.headers = headers;
    }

    public VolleyStringRequest(int method, String url, JSONObject jsonObject,
                               Response.Listener<NetworkResponse> listener,
                               Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.requestBody = jsonObject == null ? null : jsonObject.toString();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        if (headers == null) {
            return Collections.emptyMap();
        }
        return headers;
    }

    @Override
    public String getBodyContentType() {
        if (requestBody == null) {
            return super.getBodyContentType();
        }
        return "application/json; charset=" + PROTOCOL_CHARSET;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (requestBody == null) {
            return super.getBody();
        }
        try {
            return requestBody.getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException e) {
            return requestBody.getBytes();
        }
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
