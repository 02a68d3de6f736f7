/*
 * Device registration record read from a server JSON object and passed on as a Parcelable.
 * Instances come only from the JSON constructor or from the private Parcel constructor that
 * CREATOR uses. The Parcel path restores all nine fields in the order writeToParcel writes them.
 * created is the only field with a getter.
 */
package com.belrinia.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class RippleUserId implements Parcelable {

	private String deviceToken;
	private String deviceName;
	private int deviceTypeId;
	private String deviceVersion;
	private String appVersion;
	private String development;
	private String created;
	private String badgeNo;
	private String isActive;

	/**
	 * optString gives an empty string for a missing key and optInt gives 0. A sparse object
	 * therefore yields empty text fields and a deviceTypeId of 0 rather than nulls. isActive is
	 * kept as text, not converted to a flag.
	 */
	public RippleUserId(JSONObject jsonObj) {
		setDeviceToken(jsonObj.optString("deviceToken"));
		setDeviceName(jsonObj.optString("deviceName"));
		setDeviceTypeId(jsonObj.optInt("deviceTypeId"));
		setDeviceVersion(jsonObj.optString("deviceVersion"));
		setAppVersion(jsonObj.optString("appVersion"));
		setDevelopment(jsonObj.optString("development"));
		setCreated(jsonObj.optString("created"));
		setBadgeNo(jsonObj.optString("badgeNo"));
		isActive = jsonObj.optString("isActive");

	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setDeviceTypeId(int deviceTypeId) {
		this.deviceTypeId = deviceTypeId;
	}

	public void setDeviceVersion(String deviceVersion) {
		this.deviceVersion = deviceVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;

	}

	public void setDevelopment(String development) {
		this.development = development;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public void setBadgeNo(String badgeNo) {
		this.badgeNo = badgeNo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(deviceToken);
		dest.writeString(deviceName);
		dest.writeInt(deviceTypeId);
		dest.writeString(deviceVersion);
		dest.writeString(appVersion);
		dest.writeString(development);
		dest.writeString(created);
		dest.writeString(badgeNo);
		dest.writeString(isActive);
	}

	public static final Parcelable.Creator<RippleUserId> CREATOR = new Parcelable.Creator<RippleUserId>() {
		public RippleUserId createFromParcel(Parcel in) {
			return new RippleUserId(in);
		}

		public RippleUserId[] newArray(int size) {
			return new RippleUserId[size];
		}
	};

	/**
	 * Reached only through CREATOR, since the constructor is private.
	 */
	private RippleUserId(Parcel in) {
		this.deviceToken = in.readString();
		this.deviceName = in.readString();
		this.deviceTypeId = in.readInt();
		this.deviceVersion = in.readString();
		this.appVersion = in.readString();
		this.development = in.readString();
		this.created = in.readString();
		this.badgeNo = in.readString();
		this.isActive = in.readString();
	}

}
