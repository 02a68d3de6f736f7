/*
 * Lightweight phone holder with the number, the type text and the contact data row id, filled from
 * a contacts cursor or directly through its constructors.
 */
package com.belrinia.model;

import android.database.Cursor;
import android.provider.ContactsContract;

import com.belrinia.utility.RPUtility;

public class RPPhoneBasic{


	private String phoneNumber;
	private String type;
	private int phoneNoId;



	/**
	 * The cursor's TYPE column must hold a numeric string. It is parsed without a null check, so a
	 * null or non-numeric type throws NumberFormatException.
	 */
	public RPPhoneBasic(String num, Cursor cursor) {
		setPhoneNumber(num);
		setType(RPUtility.getContactNumberType(Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)))));
		setPhoneNoId(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)));
	}


	/**
	 * Leaves type null, so getType returns null for objects built this way.
	 */
	public RPPhoneBasic(String phoneNumber2, int phoneId) {
		phoneNumber = phoneNumber2;
		phoneNoId = phoneId;
	}

	public RPPhoneBasic(String phoneNumber2, String phoneType, int phoneId) {
		phoneNumber = phoneNumber2;
		type = phoneType;
		phoneNoId = phoneId;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getPhoneNoId() {
		return phoneNoId;
	}

	public void setPhoneNoId(int phoneNoId) {
		this.phoneNoId = phoneNoId;
	}
}
