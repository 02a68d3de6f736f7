/*
 * Holds one email address with its label, an active flag and two ids, and builds it from a device
 * contacts cursor, a local database cursor, a JSON object or a Parcel. Each source fills a
 * different subset of the fields, and the rest stay null or 0. writeToParcel and the Parcel
 * constructor must move the five fields in the same order: active, email, label, rippleEmailId,
 * rippleUserId. getJSONArray turns a list back into JSON, but it sends only the address and label.
 */
package com.belrinia.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;

import com.belrinia.utility.RPUtility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RPEmail implements Parcelable {

	private String email;
	private String label;
	private int active;
	private int rippleEmailId;
	private int rippleUserId;

	public RPEmail() {
	}

	public RPEmail(String email, String label, int rippleEmailId, int userID) {
		super();
		this.email = email;
		this.label = label;
		this.rippleUserId = userID;
		this.rippleEmailId = rippleEmailId;
	}

	public RPEmail(String email, int id) {
		this.email = email;
		this.rippleEmailId = id;
	}

	/**
	 * Reads one row of the contacts provider's email table, and oid becomes rippleUserId. The TYPE
	 * column is read as a string and parsed to an int before RPUtility.getEmailType maps it to a
	 * label. A null type gives "Custom", and a non-numeric type throws NumberFormatException.
	 * rippleEmailId and active stay 0.
	 */
	public RPEmail(int oid, Cursor emailCur) {
		this.rippleUserId = oid;
		if (emailCur
				.getString(emailCur
						.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE)) != null) {
			setLabel(RPUtility.getEmailType(Integer.parseInt(emailCur
					.getString(emailCur
							.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE)))));
		} else {
			setLabel("Custom");
		}
		setEmail(emailCur
				.getString(emailCur
						.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
	}

	/**
	 * Uses the local table's own column names "emailId", "label" and "eId", so active and
	 * rippleUserId stay 0.
	 */
	public RPEmail(Cursor c) {
		setEmail(c.getString(c.getColumnIndex("emailId")));
		setLabel(c.getString(c.getColumnIndex("label")));
		setRippleEmailId(c.getInt(c.getColumnIndex("eId")));
	}

	/**
	 * The opt getters never throw for missing keys: a missing int becomes 0 and a missing string
	 * becomes "".
	 */
	public RPEmail(JSONObject jsonObject) throws JSONException {
		setActive(jsonObject.optInt("active"));
		setEmail(jsonObject.optString("emailId"));
		setLabel(jsonObject.optString("label"));
		setRippleEmailId(jsonObject.optInt("rippleEmailId"));
		setRippleUserId(jsonObject.optInt("rippleUserId"));
	}

	/**
	 * Must read in exactly the order writeToParcel writes, or every later field is shifted.
	 */
	public RPEmail(Parcel in) {
		setActive(in.readInt());
		setEmail(in.readString());
		setLabel(in.readString());
		setRippleEmailId(in.readInt());
		setRippleUserId(in.readInt());
	}

	/**
	 * Each element carries only "emailId" and "label", and the ids and active flag are dropped. If
	 * a put throws, the stack trace is printed and the object is still appended, so the array
	 * always has one entry per input email. An empty list gives an empty array.
	 */
	public static JSONArray getJSONArray(ArrayList<RPEmail> aEmails) {
		JSONArray jsonArray = new JSONArray();
		for (RPEmail rpEmail : aEmails) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("emailId", rpEmail.getEmail());
				jsonObject.put("label", rpEmail.getLabel());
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
		dest.writeInt(getActive());
		dest.writeString(getEmail());
		dest.writeString(getLabel());
		dest.writeInt(getRippleEmailId());
		dest.writeInt(getRippleUserId());
	}

	public static final Parcelable.Creator<RPEmail> CREATOR = new Parcelable.Creator<RPEmail>() {
		public RPEmail createFromParcel(Parcel in) {
			return new RPEmail(in);
		}

		public RPEmail[] newArray(int size) {
			return new RPEmail[size];
		}
	};

	public int getActive() {
		return active;
	}

	public void setActive(int active) {
		this.active = active;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getRippleEmailId() {
		return rippleEmailId;
	}

	public void setRippleEmailId(int rippleEmailId) {
		this.rippleEmailId = rippleEmailId;
	}

	public int getRippleUserId() {
		return rippleUserId;
	}

	public void setRippleUserId(int rippleUserId) {
		this.rippleUserId = rippleUserId;
	}
}
