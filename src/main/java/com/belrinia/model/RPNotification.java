/*
 * Models a notification built either from a server JSON object or from a push Bundle, together
 * with a list of key/value NotificationParameters. The JSON constructor fills every wire field,
 * while the Bundle constructor fills only a few and marks the notification read. writeToParcel and
 * the private Parcel constructor share a fixed order of seventeen values. dropBowlPicUrl,
 * notificationPicUrl and loadingShown are not parcelled, so they return to null or false after a
 * round trip. resetMessageCount and getSharedRippleUserId scan the parameter list by key.
 */
package com.belrinia.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RPNotification implements Parcelable {

	private int rippleNotificationId;
	private int rippleId;
	private int rippleTypeId;
	private int deviceId;
	private String message;
	private String delivery;
	private String status;
	private long created;
	private long modified;
	private int noOfTries;
	private String isRead;
	private String dropBowlId;
	private String canExchangeCard;
	private String targetUserPresentInDropBowl;
	private String initiatorUserId;
	private RippleUserId rippleUserId;
	private String dropBowlPicUrl;
	private String notificationPicUrl;
	/**
	 * A local flag that is not serialized and is false on every new or unparcelled instance.
	 */
	private boolean loadingShown = false;
	public ArrayList<NotificationParameters> getNotificationParameters() {
		return notificationParameters;
	}

	/**
	 * Initialized at declaration so that the Parcel and Bundle constructors also have a non-null
	 * list. readTypedList needs one to fill, and the helper loops find it empty rather than null.
	 */
	private ArrayList<NotificationParameters> notificationParameters = new ArrayList<NotificationParameters>();

	public RPNotification(JSONObject jsonObject) {
		setRippleNotificationId(jsonObject.optInt("rippleNotificationId"));
		setRippleId(jsonObject.optInt("rippleId"));
		setRippleTypeId(jsonObject.optInt("rippleTypeId"));
		setDeviceId(jsonObject.optInt("deviceId"));
		setMessage(jsonObject.optString("message"));
		setDelivery(jsonObject.optString("delivery"));
		setStatus(jsonObject.optString("status"));
		setCreated(jsonObject.optLong("created"));
		setModified(jsonObject.optLong("modified"));
		setNoOfTries(jsonObject.optInt("noOfTries"));
		// The server key "read" maps to isRead, which stays a string.
		setIsRead(jsonObject.optString("read"));
		setCanExchangeCard(jsonObject.optString("canExchangeCard"));
		setInitiatorUserId(jsonObject.optString("initiatorUserId"));
		setTargetUserPresentInDropBowl(jsonObject.optString("targetUserPresentInDropBowl"));
		setDropBowlId(jsonObject.optString("dropBowlId"));
		// The "rippleDevice" object becomes the RippleUserId. When it is absent the field stays
		// null, and the parcel carries that null.
		JSONObject rRippleUser = jsonObject.optJSONObject("rippleDevice");
		if(rRippleUser != null) {
			setRippleUserId(new RippleUserId(rRippleUser));
		}
		notificationParameters = new ArrayList<NotificationParameters>();
		// The JSON must carry a "notificationParameters" array. Otherwise optJSONArray gives null
		// and the length() call throws NullPointerException.
		JSONArray pArr = jsonObject.optJSONArray("notificationParameters");
		for(int i=0;i<pArr.length();i++) {
			NotificationParameters param = new NotificationParameters(pArr.optJSONObject(i));
			getNotificationParameters().add(param);
		}
	}

	public int getRippleNotificationId() {
		return rippleNotificationId;
	}

	public void setRippleNotificationId(int rippleNotificationId) {
		this.rippleNotificationId = rippleNotificationId;
	}

	public String getIsRead() {
		return isRead;
	}

	public void setIsRead(String isRead) {
		this.isRead = isRead;
	}

	public void setRippleId(int rippleId) {
		this.rippleId = rippleId;
	}

	public int getRippleTypeId() {
		return rippleTypeId;
	}

	public void setRippleTypeId(int rippleTypeId) {
		this.rippleTypeId = rippleTypeId;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setDelivery(String delivery) {
		this.delivery = delivery;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public void setModified(long modified) {
		this.modified = modified;
	}

	public void setNoOfTries(int noOfTries) {
		this.noOfTries = noOfTries;
	}

	public String getCanExchangeCard() {
		return canExchangeCard;
	}

	public void setCanExchangeCard(String canExchangeCard) {
		this.canExchangeCard = canExchangeCard;
	}

	public String getDropBowlId() {
		return dropBowlId;
	}

	public void setDropBowlId(String dropBowlId) {
		this.dropBowlId = dropBowlId;
	}

	public String getTargetUserPresentInDropBowl() {
		return targetUserPresentInDropBowl;
	}

	public void setTargetUserPresentInDropBowl(String targetUserPresentInDropBowl) {
		this.targetUserPresentInDropBowl = targetUserPresentInDropBowl;
	}

	public RippleUserId getRippleUserId() {
		return rippleUserId;
	}

	public void setRippleUserId(RippleUserId rippleUserId) {
		this.rippleUserId = rippleUserId;
	}

	public String getInitiatorUserId() {
		return initiatorUserId;
	}

	public void setInitiatorUserId(String initiatorUserId) {
		this.initiatorUserId = initiatorUserId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor field for field, with the parcelable
		// user id and then the typed list last.
		dest.writeInt(rippleNotificationId);
		dest.writeInt(rippleId);
		dest.writeInt(rippleTypeId);
		dest.writeInt(deviceId);
		dest.writeString(message);
		dest.writeString(delivery);
		dest.writeString(status);
		dest.writeLong(created);
		dest.writeLong(modified);
		dest.writeInt(noOfTries);
		dest.writeString(isRead);
		dest.writeString(canExchangeCard);
		dest.writeString(initiatorUserId);
		dest.writeString(targetUserPresentInDropBowl);
		dest.writeString(dropBowlId);
		dest.writeParcelable(rippleUserId, 0);
		dest.writeTypedList(notificationParameters);
	}

	private RPNotification(Parcel p) {
		rippleNotificationId = p.readInt();
		rippleId = p.readInt();
		rippleTypeId = p.readInt();
		deviceId = p.readInt();
		message = p.readString();
		delivery = p.readString();
		status = p.readString();
		created = p.readLong();
		modified = p.readLong();
		noOfTries = p.readInt();
		isRead = p.readString();
		canExchangeCard = p.readString();
		initiatorUserId = p.readString();
		targetUserPresentInDropBowl = p.readString();
		dropBowlId = p.readString();
		rippleUserId = p.readParcelable(RippleUserId.class.getClassLoader());
		// Fills the list created at the field declaration.
		p.readTypedList(notificationParameters, NotificationParameters.CREATOR);
	}

	public static final Creator<RPNotification> CREATOR = new Creator<RPNotification>() {
		public RPNotification createFromParcel(Parcel p) {
			return new RPNotification(p);
		}

		public RPNotification[] newArray(int size) {
			return new RPNotification[size];
		}
	};

	/**
	 * A null bundle leaves every field at its default, including isRead as null. The id is taken
	 * from "notifictionId" first and otherwise from "notificationId", and Integer.valueOf throws
	 * NumberFormatException on a non-numeric string. "notificationTypeId" is read with getInt, so
	 * a value stored as a string gives 0.
	 */
	public RPNotification(Bundle data) {
		if (data != null) {
			if (data.containsKey("userId"))
				setInitiatorUserId(data.getString("userId"));

			if (data.containsKey("message"))
				setMessage(data.getString("message"));

			if (data.containsKey("notifictionId"))
				setRippleNotificationId(Integer.valueOf(data.getString("notifictionId")));
			else if (data.containsKey("notificationId"))
				setRippleNotificationId(Integer.valueOf(data.getString("notificationId")));

			if (data.containsKey("dropBowlId"))
				setDropBowlId(data.getString("dropBowlId"));

			if (data.containsKey("notificationTypeId"))
				setRippleTypeId(data.getInt("notificationTypeId"));
			// This is set only for a non-null bundle.
			setIsRead("true");
		}
	}

	public String getDropBowlPicUrl() {
		return dropBowlPicUrl;
	}

	public void setDropBowlPicUrl(String dropBowlPicUrl) {
		this.dropBowlPicUrl = dropBowlPicUrl;
	}

	public String getNotificationPicUrl() {
		return notificationPicUrl;
	}

	public void setNotificationPicUrl(String notificationPicUrl) {
		this.notificationPicUrl = notificationPicUrl;
	}

	public boolean isLoadingShown() {
		return loadingShown;
	}

	public void setLoadingShown(boolean loadingShown) {
		this.loadingShown = loadingShown;
	}

	/**
	 * Sets every parameter keyed "count" to "0". If any exception occurs, such as a parameter with
	 * a null key, it is printed and any parameters already changed stay changed.
	 */
	public void resetMessageCount() {
		try {
			for (NotificationParameters keyData : getNotificationParameters()) {
				if (keyData.getParameterKey().equals("count")) {
					keyData.setParameterValue("0");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the value of the last parameter keyed "rippleUserId", or "" if none exists. For
	 * example, [count=3, rippleUserId=42] gives "42". On an exception, the value found so far is
	 * returned.
	 */
	public String getSharedRippleUserId() {
		String rippleUserId = "";
		try {
			for (NotificationParameters keyData : getNotificationParameters()) {
				if (keyData.getParameterKey().equals("rippleUserId")) {
					rippleUserId = keyData.getParameterValue();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rippleUserId;
	}
}
