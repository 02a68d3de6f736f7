/*
 * Represents one request to share a card by message to a phone number. It can be built from a
 * server JSON object, from a database Cursor row or from a Parcel. requestStatus holds one of the
 * QUEUED, SENDING, SENT or ERROR strings. A request built from JSON always starts as QUEUED, while
 * Cursor and Parcel restore whatever status was stored. toJSON writes out only the id, phone
 * number, country code and message.
 */
package com.belrinia.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class RPCardShareRequest implements Parcelable {
    public static final String REQUEST_STATUS_QUEUED = "QUEUED";
    public static final String REQUEST_STATUS_SENDING = "SENDING";
    public static final String REQUEST_STATUS_SENT = "SENT";
    public static final String REQUEST_STATUS_ERROR = "ERROR";

    private Integer requestId;
    private String message;
    private String phoneNumber;
    private String countryCode;
    private String shareLink;
    private String requestStatus;

    public RPCardShareRequest() {
    }

    /**
     * The JSON keys differ from the field names: inviteMessage fills message and link fills
     * shareLink. requestId is not read here and stays null.
     */
    public RPCardShareRequest(JSONObject jsonObject) {
        message = jsonObject.optString("inviteMessage");
        phoneNumber = jsonObject.optString("phoneNumber");
        countryCode = jsonObject.optString("countryCode");
        shareLink = jsonObject.optString("link");
        requestStatus = REQUEST_STATUS_QUEUED;
    }

    /**
     * Reads one int and then five strings, in the same order writeToParcel writes them.
     */
    public RPCardShareRequest(Parcel source) {
        requestId = source.readInt();
        message = source.readString();
        phoneNumber = source.readString();
        countryCode = source.readString();
        shareLink = source.readString();
        requestStatus = source.readString();
    }

    /**
     * Expects the cursor to be already placed on a row. The country code is read from the column
     * named phoneCode, not countryCode.
     */
    public RPCardShareRequest(Cursor cursor) {
        requestId = cursor.getInt(cursor.getColumnIndex("requestId"));
        message = cursor.getString(cursor.getColumnIndex("message"));
        phoneNumber = cursor.getString(cursor.getColumnIndex("phoneNumber"));
        countryCode = cursor.getString(cursor.getColumnIndex("phoneCode"));
        shareLink = cursor.getString(cursor.getColumnIndex("shareLink"));
        requestStatus = cursor.getString(cursor.getColumnIndex("requestStatus"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(requestId);
        dest.writeString(message);
        dest.writeString(phoneNumber);
        dest.writeString(countryCode);
        dest.writeString(shareLink);
        dest.writeString(requestStatus);
    }

    /**
     * Any exception from put is printed and the partly filled object is returned. With org.json,
     * putting a null value removes the key. For example, a request built from JSON has a null
     * requestId, so its output has no requestId key.
     */
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("requestId", requestId);
            jsonObject.put("phoneNumber", phoneNumber);
            jsonObject.put("countryCode", countryCode);
            jsonObject.put("message", message);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public Integer getRequestId() {
        return requestId;
    }

    public void setRequestId(Integer requestId) {
        this.requestId = requestId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getShareLink() {
        return shareLink;
    }

    public void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }

    public String getRequestStatus() {
        return requestStatus;
    }

    public void setRequestStatus(String requestStatus) {
        this.requestStatus = requestStatus;
    }

    public static final Creator<RPCardShareRequest> CREATOR = new Creator<RPCardShareRequest>() {
        @Override
        public RPCardShareRequest createFromParcel(Parcel source) {
            return new RPCardShareRequest(source);
        }

        @Override
        public RPCardShareRequest[] newArray(int size) {
            return new RPCardShareRequest[size];
        }
    };
}
