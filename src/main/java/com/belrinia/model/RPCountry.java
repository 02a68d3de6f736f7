package com.belrinia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A country with its calling code. name is the platform's display name for the region, nameCode
 * the lower-case ISO 3166 code (e.g. "in") and phoneCode the calling code as digits without "+"
 * (e.g. "91"). The catalogue holds every region libphonenumber supports.
 */
public class RPCountry implements Parcelable {

	private String name;
	private String nameCode;
	private String phoneCode;

	public RPCountry() {
	}

	/**
	 * region is an upper-case ISO code that libphonenumber supports, e.g. "IN".
	 */
	private static RPCountry forRegion(String region) {
		RPCountry country = new RPCountry();
		country.setName(new Locale("", region).getDisplayCountry());
		country.setNameCode(region.toLowerCase(Locale.US));
		country.setPhoneCode(String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(region)));
		return country;
	}

	/**
	 * Reads in writeToParcel order: name, nameCode, phoneCode.
	 */
	public RPCountry(Parcel in) {
		setName(in.readString());
		setNameCode(in.readString());
		setPhoneCode(in.readString());
	}

	/**
	 * Builds a new list on every call, sorted by display name, so callers may filter or change it.
	 */
	public static List<RPCountry> getMasterCountries() {
		List<RPCountry> countries = new ArrayList<RPCountry>();
		for (String region : PhoneNumberUtil.getInstance().getSupportedRegions()) {
			countries.add(forRegion(region));
		}
		Collections.sort(countries, new Comparator<RPCountry>() {
			@Override
			public int compare(RPCountry lhs, RPCountry rhs) {
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});
		return countries;
	}

	/**
	 * The calling code is digits without "+", e.g. "91". A code shared by several regions gives
	 * its main region ("1" gives the United States). Returns null for an unknown code.
	 */
	public static RPCountry getCountryForCountryCode(String countryCode) {
		int code;
		try {
			code = Integer.parseInt(countryCode.trim());
		} catch (Exception e) {
			return null;
		}
		String region = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(code);
		return getCountryForNameCode(region);
	}

	/**
	 * The ISO code is matched ignoring case, so "in" and "IN" both find India. Returns null when
	 * no supported region has that code.
	 */
	public static RPCountry getCountryForNameCode(String nameCode) {
		if (nameCode == null) {
			return null;
		}
		String region = nameCode.trim().toUpperCase(Locale.US);
		if (!PhoneNumberUtil.getInstance().getSupportedRegions().contains(region)) {
			return null;
		}
		return forRegion(region);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNameCode() {
		return nameCode;
	}

	public void setNameCode(String nameCode) {
		this.nameCode = nameCode;
	}

	public String getPhoneCode() {
		return phoneCode;
	}

	public void setPhoneCode(String phoneCode) {
		this.phoneCode = phoneCode;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order must match RPCountry(Parcel).
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getName());
		dest.writeString(getNameCode());
		dest.writeString(getPhoneCode());
	}

	public static final Parcelable.Creator<RPCountry> CREATOR = new Parcelable.Creator<RPCountry>() {
		public RPCountry createFromParcel(Parcel in) {
			return new RPCountry(in);
		}

		public RPCountry[] newArray(int size) {
			return new RPCountry[size];
		}
	};
}
