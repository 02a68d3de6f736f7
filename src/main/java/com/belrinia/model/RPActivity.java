package com.belrinia.model;

import android.database.Cursor;

/**
 * A note logged against a contact, stored in the Activity table. The timestamp is epoch
 * milliseconds held as text; isActive is 1 for a live note.
 */
public class RPActivity {

	private int activityId;
	private int rippleUserId;
	private int activityType;
	private String activityText;
	private String latitude;
	private String longitude;
	private String address;
	private String timeStamp;
	private int isActive;

	public RPActivity() {
	}

	/**
	 * Reads an Activity row. latitude, longitude and timeStamp are read as text whatever affinity
	 * SQLite stored them with.
	 */
	public RPActivity(Cursor cursor) {
		setActivityId(cursor.getInt(cursor.getColumnIndex("activityId")));
		setRippleUserId(cursor.getInt(cursor.getColumnIndex("rippleUserId")));
		setActivityType(cursor.getInt(cursor.getColumnIndex("activityType")));
		setActivityText(cursor.getString(cursor.getColumnIndex("activityText")));
		setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
		setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));
		setAddress(cursor.getString(cursor.getColumnIndex("address")));
		setTimeStamp(cursor.getString(cursor.getColumnIndex("timeStamp")));
		setIsActive(cursor.getInt(cursor.getColumnIndex("isActive")));
	}

	public int getActivityId() {
		return activityId;
	}

	public void setActivityId(int activityId) {
		this.activityId = activityId;
	}

	public int getRippleUserId() {
		return rippleUserId;
	}

	public void setRippleUserId(int rippleUserId) {
		this.rippleUserId = rippleUserId;
	}

	public int getActivityType() {
		return activityType;
	}

	public void setActivityType(int activityType) {
		this.activityType = activityType;
	}

	public String getActivityText() {
		return activityText;
	}

	public void setActivityText(String activityText) {
		this.activityText = activityText;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public int getIsActive() {
		return isActive;
	}

	public void setIsActive(int isActive) {
		this.isActive = isActive;
	}
}
