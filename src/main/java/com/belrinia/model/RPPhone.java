/*
 * Holds one phone number of a user. It can be built from an Android contacts cursor, a local table
 * cursor, a server JSON object or a Parcel. The active, primary and verified flags are kept as
 * ints, 1 for true and 0 for false, and the FromBool setters convert the booleans that come from
 * JSON. writeToParcel and the Parcel constructor must list the fields in the same order.
 * getJSONArray turns a list back into JSON that carries only the number and the label.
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

public class RPPhone implements Parcelable{

	
	private int active;
	private String phoneNumber;
	private String label;
	private int phoneNoId;
	private int primary;
	private int toppleUserId;
	private int verified;
	/**
	 * Sync flag kept as an int. It starts at 0 and is otherwise set only through setSynced or the
	 * Parcel constructor.
	 */
	private int isSynced = 0;

	
	
	public RPPhone(String phoneNumber,String label, int phoneid, int uid) {
		this.phoneNumber = phoneNumber;
		this.label = label;
		this.phoneNoId = phoneid;
		this.toppleUserId = uid;
	}
	
	/**
	 * Reads the current row of a contacts phone cursor, so the caller must already have moved the
	 * cursor to a row. The TYPE column is read as text and parsed, so a non-numeric value throws
	 * NumberFormatException, while a null type falls back to the label "mobile".
	 */
	public RPPhone(String number2, Cursor pCur) {
		
		phoneNumber = number2;
		
		if(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))!=null){
			setLabel(RPUtility.getContactNumberType(Integer.parseInt(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)))));
		}
		else {
			setLabel("mobile");
		}
		
		setPhoneNoId(pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)));
	
	}
	
	/**
	 * Missing keys fall back to optBoolean false, optInt 0 and optString's empty string. For
	 * example, {"verified":true} alone yields verified 1, active 0, primary 0 and ids of 0. The
	 * server key rippleUserId fills toppleUserId.
	 */
	public RPPhone(JSONObject rpJsonObject) throws JSONException {
		
		setActiveFromBool(rpJsonObject.optBoolean("active"));
		setPhoneNumber(rpJsonObject.optString("phoneNumber")); 
		setLabel(rpJsonObject.optString("label"));				  
		setPhoneNoId(rpJsonObject.optInt("phoneNumberId"));  	
		setPrimaryFromBool(rpJsonObject.optBoolean("primary"));				   	
		setToppleUserId(rpJsonObject.optInt("rippleUserId"));  	 
		setVerifiedFromBool(rpJsonObject.optBoolean("verified"));    
	
	}
	
	
	
	public RPPhone(String phoneNumber2, int pInteger) {
		phoneNumber = phoneNumber2;
		phoneNoId = pInteger;
	}
	
	/**
	 * Reads a row of a local table whose columns are named phoneNumber, label and phoneId. The
	 * flags and the user id keep their default of 0.
	 */
	public RPPhone(Cursor cPhoneNumber) {
		setPhoneNumber(cPhoneNumber.getString(cPhoneNumber.getColumnIndex("phoneNumber")));
		setLabel(cPhoneNumber.getString(cPhoneNumber.getColumnIndex("label")));
		setPhoneNoId(cPhoneNumber.getInt(cPhoneNumber.getColumnIndex("phoneId")));
	}
	
	public int getActive() {
		return active;
	}
	public void setActive(int active) {
		this.active = active;
	}
	
	/**
	 * Maps true to 1 and false to 0. The primary and verified setters below follow the same rule.
	 */
	public void setActiveFromBool(boolean active) {
		if(active==true)
			this.active = 1;
		else
			this.active = 0;
	}
	
	
	public String getPhoneNumber() {
		return phoneNumber;
	}
	
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public int getPhoneNoId() {
		return phoneNoId;
	}
	
	public void setPhoneNoId(int phoneNoId) {
		this.phoneNoId = phoneNoId;
	}
	
	public int getPrimary() {
		return primary;
	}
	
	public void setPrimary(int primary) {
		this.primary = primary;
	}
	
	public void setPrimaryFromBool(boolean primary) {
		if(primary==true)
			this.primary = 1;
		else
			this.primary = 0;
	}
	
	public int getToppleUserId() {
		return toppleUserId;
	}
	
	public void setToppleUserId(int toppleUserId) {
		this.toppleUserId = toppleUserId;
	}
	
	public int getVerified() {
		return verified;
	}
	
	public void setVerified(int verified) {
		this.verified = verified;
	}
	
	public void setVerifiedFromBool(boolean verified) {
		if(verified==true)
			this.verified = 1;
		else
			this.verified = 0;
	}
	
	public static final Parcelable.Creator<RPPhone> CREATOR = new Parcelable.Creator<RPPhone>() {
        public RPPhone createFromParcel(Parcel in) {
            return new RPPhone(in);
        }

        public RPPhone[] newArray(int size) {
            return new RPPhone[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(getActive());
		dest.writeString(getPhoneNumber());
		dest.writeString(getLabel());
		dest.writeInt(getPhoneNoId());
		dest.writeInt(getPrimary());
		dest.writeInt(getToppleUserId());
		dest.writeInt(getVerified());
		dest.writeInt(isSynced());
	}
	
	public RPPhone(Parcel in) {
		setActive(in.readInt());
		setPhoneNumber(in.readString());
		setLabel(in.readString());
		setPhoneNoId(in.readInt());
		setPrimary(in.readInt());
		setToppleUserId(in.readInt());
		setVerified(in.readInt());
		setSynced(in.readInt());
	}
	
	/**
	 * Each phone becomes an object with only phoneNumber and label. A JSONException is printed and
	 * the object, possibly incomplete, is still appended, so the array has one entry per phone. An
	 * empty list gives an empty array.
	 */
	public static JSONArray getJSONArray(ArrayList<RPPhone> phoneList){
		
		JSONArray array = new JSONArray();
		for(RPPhone phone : phoneList){
			JSONObject obj = new JSONObject();
			
			try {
				obj.put("phoneNumber", phone.getPhoneNumber());
				obj.put("label", phone.getLabel());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			array.put(obj);
		}
		
		return array;
	}

	public int isSynced() {
		return isSynced;
	}

	public void setSynced(int isSynced) {
		this.isSynced = isSynced;
	}
	
}
