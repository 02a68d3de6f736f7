/*
 * Records one usage event for upload: viewing a card, sharing a card or viewing a drop bowl, told
 * apart by functionalityID. The constructors stamp the event with the current time in milliseconds
 * as a string. They also fill in the target user, drop bowl id and platform that the event kind
 * needs, and a cursor constructor reloads stored events. getJSONArray turns a batch into JSON,
 * choosing the keys per event kind. writeToParcel and the Parcel constructor share one field
 * order.
 */
package com.belrinia.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RPStatistics implements Parcelable {
	/**
	 * Values of functionalityID, which getJSONArray switches on.
	 */
	public static final int CARD_VIEW = 1;
	public static final int CARD_SHARE = 2;
	public static final int DROP_BOWL_VIEW = 3;
	private int functionalityID;
	private String rippleOnDate;
	private String targetUerID;
	private String dropBowlID;
	private String targetPlatform;

	public static final Parcelable.Creator<RPStatistics> CREATOR = new Parcelable.Creator<RPStatistics>() {
		public RPStatistics createFromParcel(Parcel in) {
			return new RPStatistics(in);
		}

		public RPStatistics[] newArray(int size) {
			return new RPStatistics[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(getFunctionalityID());
		dest.writeString(getRippleOnDate());
		dest.writeString(getTargetUerID());
		dest.writeString(getDropBowlID());
		dest.writeString(getTargetPlatform());
	}

	public RPStatistics(Parcel in) {
		setFunctionalityID(in.readInt());
		setRippleOnDate(in.readString());
		setTargetUerID(in.readString());
		setDropBowlID(in.readString());
		setTargetPlatform(in.readString());
	}

	public RPStatistics() {
	}

	/**
	 * Drop bowl view event. The literal 3 equals DROP_BOWL_VIEW, and the target user is the bowl's
	 * owner.
	 */
	public RPStatistics(RPDropBowl user) {
		setDropBowlID(user.getDropBowlId());
		setFunctionalityID(3);
		setTargetUerID(user.getOwner().getRippleUserId());
		setRippleOnDate(String.valueOf(System.currentTimeMillis()));
		setTargetPlatform(null);
	}

	public RPStatistics(RPRippleUser user) {
		setDropBowlID(null);
		setFunctionalityID(RPStatistics.CARD_VIEW);
		setTargetUerID(user.getRippleUserId());
		setRippleOnDate(String.valueOf(System.currentTimeMillis()));
		setTargetPlatform(null);
	}

	/**
	 * Card view seen inside a drop bowl. The kind stays CARD_VIEW but the bowl id is kept, so
	 * getJSONArray adds dropbowlId for it.
	 */
	public RPStatistics(RPRippleUser user, RPDropBowl dropBowl) {
		setDropBowlID(dropBowl.getDropBowlId());
		setFunctionalityID(CARD_VIEW);
		setTargetUerID(user.getRippleUserId());
		setRippleOnDate(String.valueOf(System.currentTimeMillis()));
		setTargetPlatform(null);
	}

	/**
	 * Card share event, with method stored as the target platform.
	 */
	public RPStatistics(RPRippleUser user, String method) {
		setDropBowlID(null);
		setFunctionalityID(RPStatistics.CARD_SHARE);
		setTargetUerID(user.getRippleUserId());
		setRippleOnDate(String.valueOf(System.currentTimeMillis()));
		setTargetPlatform(method);
	}

	/**
	 * Reloads an event from a local table with the columns functionalityId, rippleOnDate,
	 * targetUserId, dropbowlId and targetPlatform.
	 */
	public RPStatistics(Cursor cursor) {
		setFunctionalityID(cursor.getInt(cursor.getColumnIndex("functionalityId")));
		setRippleOnDate(cursor.getString(cursor.getColumnIndex("rippleOnDate")));
		setTargetUerID(cursor.getString(cursor.getColumnIndex("targetUserId")));
		setDropBowlID(cursor.getString(cursor.getColumnIndex("dropbowlId")));
		setTargetPlatform(cursor.getString(cursor.getColumnIndex("targetPlatform")));
	}

	/**
	 * Reads only the list passed in, not this instance's fields. Card views add dropbowlId only
	 * when it is set, shares add targetPlatform, and drop bowl views always add dropbowlId. An
	 * unknown functionalityID, such as 0 from the no-argument constructor, falls to default and
	 * leaves an empty object that is still appended. A partly filled object after a printed
	 * JSONException is appended the same way.
	 */
	public JSONArray getJSONArray(ArrayList<RPStatistics> statisticsList) {
		JSONArray statisticsArray = new JSONArray();
		for (RPStatistics stats : statisticsList) {
			JSONObject object = new JSONObject();
			try {
				switch (stats.getFunctionalityID()) {
				case RPStatistics.CARD_VIEW:
					object.put("functinalityId", stats.getFunctionalityID());
					object.put("rippledOnDateInMilliSeconds",
							stats.getRippleOnDate());
					object.put("targetUserId", stats.getTargetUerID());
					if (stats.getDropBowlID() != null) {
						object.put("dropbowlId", stats.getDropBowlID());
					}
					break;
				case RPStatistics.CARD_SHARE:
					object.put("functinalityId", stats.getFunctionalityID());
					object.put("rippledOnDateInMilliSeconds",
							stats.getRippleOnDate());
					object.put("targetUserId", stats.getTargetUerID());
					// With Android's org.json, putting a null value removes the key, so a share
					// with no platform is sent without targetPlatform.
					object.put("targetPlatform", stats.getTargetPlatform());
					break;
				case RPStatistics.DROP_BOWL_VIEW:
					object.put("functinalityId", stats.getFunctionalityID());
					object.put("rippledOnDateInMilliSeconds",
							stats.getRippleOnDate());
					object.put("targetUserId", stats.getTargetUerID());
					object.put("dropbowlId", stats.getDropBowlID());
					break;

				default:
					break;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			statisticsArray.put(object);
		}
		return statisticsArray;
	}

	public int getFunctionalityID() {
		return functionalityID;
	}

	public void setFunctionalityID(int functionalityID) {
		this.functionalityID = functionalityID;
	}

	public String getRippleOnDate() {
		return rippleOnDate;
	}

	public void setRippleOnDate(String rippleOnDate) {
		this.rippleOnDate = rippleOnDate;
	}

	public String getTargetUerID() {
		return targetUerID;
	}

	public void setTargetUerID(String targetUerID) {
		this.targetUerID = targetUerID;
	}

	public String getDropBowlID() {
		return dropBowlID;
	}

	public void setDropBowlID(String dropBowlID) {
		this.dropBowlID = dropBowlID;
	}

	public String getTargetPlatform() {
		return targetPlatform;
	}

	public void setTargetPlatform(String targetPlatform) {
		this.targetPlatform = targetPlatform;
	}
}
