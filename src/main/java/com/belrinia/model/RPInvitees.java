/*
 * Describes a person to invite as an identifier plus a presence flag. The identifier is the ripple
 * user id when the user has one (flag 1 or true), and otherwise their first contact phone number
 * (flag 0 or false). The constructor fills one invitee, and the two getJSONArray methods build a
 * request array from a list of RPRippleUser without touching instance state. The second method
 * also attaches a filled-in invite message for people who are not present.
 */
package com.belrinia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RPInvitees implements Parcelable {

	private String identifier;
	private int userPresent;
	/**
	 * $1 is replaced by the recipient's first name and $2 by the sharer's, through literal
	 * String.replace, so every occurrence is substituted.
	 */
	private static String inviteMessage = "Hey $1, your friend $2 has joined Ripple and wants to invite you to transform your business card into a Ripple Card." +
			"Your Ripple Card card will transform the way you network with people and businesses around you. Download Now iOS - https://ios link Android - https://android link";

	public RPInvitees(RPRippleUser rippleUser) {
		if (rippleUser.getRippleUserId() != null) {
			this.identifier = rippleUser.getRippleUserId();
			this.userPresent = 1;
		} else {
			// Needs at least one contact number, because an empty list throws
			// IndexOutOfBoundsException here.
			this.identifier = rippleUser.getContactNumbers().get(0).getPhoneNumber();
			this.userPresent = 0;
		}
	}

	public RPInvitees() {
	}

	public RPInvitees(Parcel in) {
		setIdentifier(in.readString());
		setUserPresent(in.readInt());
	}

	public static final Parcelable.Creator<RPInvitees> CREATOR = new Parcelable.Creator<RPInvitees>() {
		@Override
		public RPInvitees createFromParcel(Parcel in) {
			return new RPInvitees(in);
		}

		@Override
		public RPInvitees[] newArray(int size) {
			return new RPInvitees[size];
		}
	};

	/**
	 * Here userPresent is written as a JSON boolean, while the field and parcel use 1 or 0.
	 */
	public JSONArray getJSONArray(ArrayList<RPRippleUser> rpRippleUsers) {
		JSONArray jsonArray = new JSONArray();
		for (RPRippleUser rpRippleUser : rpRippleUsers) {
			JSONObject jsonObject = new JSONObject();
			try {
				if (rpRippleUser.getRippleUserId() != null) {
					jsonObject.put("identifier", rpRippleUser.getRippleUserId());
					jsonObject.put("userPresent", true);
				} else {
					jsonObject.put("identifier", rpRippleUser.getContactNumbers().get(0).getPhoneNumber());
					jsonObject.put("userPresent", false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(jsonObject);
		}
		return jsonArray;
	}

	public JSONArray getJSONArray(ArrayList<RPRippleUser> rpRippleUsers, RPRippleUser sharingRippleUser) {
		JSONArray jsonArray = new JSONArray();
		for (RPRippleUser rpRippleUser : rpRippleUsers) {
			JSONObject jsonObject = new JSONObject();
			try {
				if (rpRippleUser.getRippleUserId() != null) {
					jsonObject.put("identifier", rpRippleUser.getRippleUserId());
					jsonObject.put("userPresent", true);
				} else {
					jsonObject.put("identifier", rpRippleUser.getContactNumbers().get(0).getPhoneNumber());
					// With recipient "Ana" and sharer "Raj", the message starts "Hey Ana, your
					// friend Raj has joined". Without a sharer, $2 becomes empty, giving "your
					// friend  has joined". A null first name makes replace throw
					// NullPointerException, which the JSONException catch does not handle.
					if ( sharingRippleUser != null ) {
						jsonObject.put("inviteMessage",
								inviteMessage.replace("$1", rpRippleUser.getFirstName()).replace("$2", sharingRippleUser.getFirstName()));
					} else {
						jsonObject.put("inviteMessage",
								inviteMessage.replace("$1", rpRippleUser.getFirstName()).replace("$2", ""));
					}
					jsonObject.put("userPresent", false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(jsonObject);
		}
		return jsonArray;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getIdentifier());
		// The parcel order is identifier then userPresent, which matches the Parcel constructor.
		dest.writeInt(getUserPresent());
	}

	public int getUserPresent() {
		return userPresent;
	}

	public void setUserPresent(int userPresent) {
		this.userPresent = userPresent;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
}
