/*
 * Holds one key and value pair attached to a notification. It is built from a JSON object and
 * passed between Android components as a Parcelable. The JSON constructor uses opt lookups, so a
 * missing key gives 0 for the two ints and an empty string for the key and the value, instead of
 * throwing. writeToParcel and the private Parcel constructor must keep the same field order: int,
 * string, string, int.
 */
package com.belrinia.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class NotificationParameters implements Parcelable {
    /**
     * No method here reads this field or parameterType back out; they are set from JSON and
     * carried only through the parcel round trip.
     */
    private int rippleNotificationId;
    private String parameterKey;
    private String parameterValue;
    private int parameterType;

    public NotificationParameters(JSONObject jsonObject) {
        setRippleNotificationId(jsonObject.optInt("rippleNotificationId"));
        setParameterKey(jsonObject.optString("parameterKey"));
        setParameterValue(jsonObject.optString("parameterValue"));
        setParameterType(jsonObject.optInt("parameterType"));
    }

    public void setRippleNotificationId(int rippleNotificationId) {
        this.rippleNotificationId = rippleNotificationId;
    }

    public String getParameterKey() {
        return parameterKey;
    }

    public void setParameterKey(String parameterKey) {
        this.parameterKey = parameterKey;
    }

    public String getParameterValue() {
        return parameterValue;
    }

    public void setParameterValue(String parameterValue) {
        this.parameterValue = parameterValue;
    }

    public void setParameterType(int parameterType) {
        this.parameterType = parameterType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.rippleNotificationId);
        dest.writeString(this.parameterKey);
        dest.writeString(this.parameterValue);
        dest.writeInt(this.parameterType);
    }

    /**
     * Reached only through CREATOR. It reads fields in exactly the order writeToParcel wrote them,
     * so any added field must be written and read at the same position.
     */
    private NotificationParameters(Parcel in) {
        this.rippleNotificationId = in.readInt();
        this.parameterKey = in.readString();
        this.parameterValue = in.readString();
        this.parameterType = in.readInt();
    }

    public static final Creator<NotificationParameters> CREATOR = new Creator<NotificationParameters>() {
        @Override
        public NotificationParameters createFromParcel(Parcel source) {
            return new NotificationParameters(source);
        }

        @Override
        public NotificationParameters[] newArray(int size) {
            return new NotificationParameters[size];
        }
    };
}
