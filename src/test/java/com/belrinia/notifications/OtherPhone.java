package com.belrinia.notifications;

import android.app.Activity;

import com.belrinia.AppLauncher;
import com.belrinia.TestUser;
import com.belrinia.controllers.RPDatabaseHelper;
import com.belrinia.network.APIObserver;
import com.belrinia.network.VolleyHelper;
import com.belrinia.utility.RPUtility;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Another person's phone. The user signs up through the app (TestUser.register); their sign-in is
 * kept, then the app is closed and its data wiped as on a fresh install, so the next user
 * registered is this device's owner. The other person then acts through the app's own client
 * (VolleyHelper) with the kept sign-in, and the stand-in server makes the notifications.
 */
public final class OtherPhone {

    public final String id;
    private final Map<String, String> header;

    private OtherPhone(String id, Map<String, String> header) {
        this.id = id;
        this.header = header;
    }

    public static OtherPhone register(String firstName, String lastName) throws Exception {
        Activity tabs = TestUser.register(TestUser.newNumber(), firstName, lastName);
        OtherPhone phone = new OtherPhone(RPDatabaseHelper.getInstance(tabs).getCurrentUser().getRippleUserId(),
                RPUtility.getHeader(tabs));
        TestUser.wipe(tabs);
        return phone;
    }

    /** Sends the other user an exchange request from this phone, as the exchange screen does. */
    public JSONObject sendExchangeRequest(String toUserId) throws Exception {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("rippleUserId", toUserId));
        params.add(new BasicNameValuePair("dropBowlId", ""));
        return call((volley, observer) -> volley.sendExchangeRequest(-13, params, header, observer));
    }

    /** Exchanges cards with the other user from this phone. */
    public JSONObject exchangeCards(String withUserId) throws Exception {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("senderUserId", withUserId));
        return call((volley, observer) -> volley.exchangeCard(-15, params, header, observer));
    }

    /** Makes a public drop bowl here and invites the other user to it, as the create and share screens do. */
    public String inviteToNewDropBowl(String name, String userId) throws Exception {
        JSONObject bowl = new JSONObject().put("dropBowlName", name).put("dropBowlDescription", "Cards at the door")
                .put("latitude", 51.5).put("longitude", -0.12).put("dropBowlTypeId", 2).put("canExpire", false);
        JSONObject created = call((volley, observer) -> volley.requestNewDropBowls(79, bowl, header, observer));
        String dropBowlId = created.getJSONObject("model").getJSONObject("dropBowl").getString("dropBowlId");
        JSONObject invite = new JSONObject().put("dropBowlId", dropBowlId).put("invitees",
                new JSONArray().put(new JSONObject().put("identifier", userId).put("userPresent", true)));
        call((volley, observer) -> volley.inviteUsers(46, invite, header, observer));
        return dropBowlId;
    }

    /** Sets this phone's profile picture address, as the profile screen does after an upload. */
    public JSONObject setPicture(String url) throws Exception {
        JSONObject urls = new JSONObject().put("profilePictureURL", url).put("thumbnailUrl", url);
        return call((volley, observer) -> volley.updateProfilePicture(-1, urls, header, observer));
    }

    /** Posts a message to the drop bowl from this phone, as the bowl's messages page does. */
    public JSONObject postMessage(String dropBowlId, String message) throws Exception {
        JSONObject post = new JSONObject().put("message", message).put("dropBowlId", dropBowlId);
        return call((volley, observer) -> volley.postDropBowlMessages(31, post, header, observer));
    }

    private static JSONObject call(BiConsumer<VolleyHelper, APIObserver> request) throws Exception {
        String[] reply = new String[1];
        request.accept(VolleyHelper.getInstance(RuntimeEnvironment.getApplication()),
                (success, response, code, index) -> reply[0] = response);
        AppLauncher.waitUntil(() -> reply[0] != null, 10000, "the service to answer");
        return new JSONObject(reply[0]);
    }
}
