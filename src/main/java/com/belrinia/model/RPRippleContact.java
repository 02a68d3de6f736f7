/*
 * Contact entry that pairs a contact's name and emails with one of its phone numbers, and is
 * passed between components as a Parcelable. Instances come from an RPContact plus RPPhoneBasic
 * pair, from explicit values, or from a Parcel. writeToParcel and the Parcel constructor share one
 * field order.
 */
package com.belrinia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class RPRippleContact implements Parcelable {
	private String firstName = null;
	private String lastName = null;
	private int objectId;
	private String phoneNumber;
	private String contactVersion;
	private int cId;
	private int active;
	private ArrayList<RPEmail> emailIDs;
	private String contactType;
	
	public int getcId() {
		return cId;
	}

	/**
	 * The contact's display name goes whole into firstName, and lastName stays null. objectId
	 * takes the phone's data row id and contactType takes its type text. Whatever list getEmails
	 * returns is stored directly.
	 */
	public RPRippleContact(RPContact contact, RPPhoneBasic phone) {
		setFirstName(contact.getDisplayName());
		setObjectId(phone.getPhoneNoId());
		setPhoneNumber(phone.getPhoneNumber());
		setContactType(phone.getType());
		setEmailIDs(contact.getEmails());
	}

	public RPRippleContact(String fn, String ln, int objId, String phoneNo, String email) {
		setFirstName(fn);
		setLastName(ln);
		setObjectId(objId);
		setPhoneNumber(phoneNo);
	}


	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String fName) {
		this.firstName = fName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lName) {
		this.lastName = lName;
	}

	public int getObjectId() {
		return objectId;
	}

	public void setObjectId(int oId) {
		this.objectId = oId;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String pNumber) {
		this.phoneNumber = pNumber;
	}

	public String getContactVersion() {
		return contactVersion;
	}

	/**
	 * Reads in the order writeToParcel writes: first name, last name, object id, phone number,
	 * email list, contact type. The RPEmail class loader lets readArrayList rebuild the email
	 * elements.
	 */
	public RPRippleContact(Parcel in) {
		setFirstName(in.readString());
		setLastName(in.readString());
		setObjectId(in.readInt());
		setPhoneNumber(in.readString());
		setEmailIDs(in.readArrayList(RPEmail.class.getClassLoader()));
		setContactType(in.readString());
	}

	public static final Parcelable.Creator<RPRippleContact> CREATOR = new Parcelable.Creator<RPRippleContact>() {
		public RPRippleContact createFromParcel(Parcel in) {
			return new RPRippleContact(in);
		}

		public RPRippleContact[] newArray(int size) {
			return new RPRippleContact[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getFirstName());
		dest.writeString(getLastName());
		dest.writeInt(getObjectId());
		dest.writeString(getPhoneNumber());
		dest.writeList(getEmailIDs());
		dest.writeString(getContactType());
	}

	public ArrayList<RPEmail> getEmailIDs() {
		return emailIDs;
	}

	public void setEmailIDs(ArrayList<RPEmail> emailIDs) {
		this.emailIDs = emailIDs;
	}

	public String getContactType() {
		return contactType;
	}

	public void setContactType(String contactType) {
		this.contactType = contactType;
	}
}
