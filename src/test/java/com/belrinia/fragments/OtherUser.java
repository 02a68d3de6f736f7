package com.belrinia.fragments;

import com.belrinia.TestUser;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Another person using the app on their own phone: signs up against the stand-in server the way
 * the app does (code by SMS, verify, register, token) and then calls the service as that user.
 */
public final class OtherUser {

    private static final String SERVER = "https://www.cardservice.example/";

    public final String number;
    public final String id;
    /** The card as the server sends it. */
    public final JSONObject card;
    private final String token;

    private OtherUser(String number, JSONObject card, String token) throws Exception {
        this.number = number;
        this.id = card.getString("rippleUserId");
        this.card = card;
        this.token = token;
    }

    public static OtherUser register(String firstName, String lastName) throws Exception {
        String number = TestUser.newNumber();
        JSONObject sent = post("registration/sendVerificationCode", null,
                new JSONObject().put("phoneNumber", number).put("countryCode", "1").put("overWrite", true));
        String hash = sent.getJSONObject("model").getString("hash");
        JSONObject verified = post("registration/verifyCode", null,
                new JSONObject().put("hash", hash).put("otpCode", TestUser.smsCode(number)));
        String key = verified.getJSONObject("model").getString("keyString");
        JSONObject registered = post("registration/registerUser", null, new JSONObject().put("userName", hash)
                .put("password", key).put("firstName", firstName).put("lastName", lastName)
                .put("myJob", "Designer").put("company", "Globex"));
        JSONObject user = registered.getJSONObject("model").getJSONObject("rippleUser");
        JSONObject token = post("oauth/token", null, new JSONObject().put("grant_type", "password")
                .put("username", hash).put("password", key));
        return new OtherUser(number, user, token.getString("tokenType") + " " + token.getString("value"));
    }

    /** Both save each other's card, as after an exchange. */
    public OtherUser exchangeWith(String userId) throws Exception {
        call("accountservice/exchangecard", new JSONObject().put("senderUserId", userId));
        return this;
    }

    /** Stores a picture on the (stand-in) picture host, as the app's S3 upload does. */
    public static void upload(String url, byte[] jpeg) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "image/jpeg");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(jpeg);
        }
        if (connection.getResponseCode() != 200) {
            throw new AssertionError("upload of " + url + " answered " + connection.getResponseCode());
        }
    }

    /** Calls the service as this user; the reply's envelope. */
    public JSONObject call(String service, JSONObject body) throws Exception {
        return post("services/" + service, token, body);
    }

    private static JSONObject post(String path, String authorization, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        in.transferTo(data);
        String text = data.toString(StandardCharsets.UTF_8.name());
        JSONObject reply = status == 200 ? new JSONObject(text) : null;
        if (reply == null || reply.optBoolean("hasError")) {
            throw new AssertionError(path + " answered " + status + ": " + text);
        }
        return reply;
    }
}
