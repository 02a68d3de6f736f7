package com.belrinia.model;

/**
 * Profile details taken from a Google sign-in, handed to the card design screen. base64 and
 * thumbBase64 hold the downloaded photo and its thumbnail as Base64 text.
 */
public class RPGoogleUserInfoModel {

	private String firstname;
	private String lastname;
	private String emailId;
	private String base64;
	private String thumbBase64;

	public RPGoogleUserInfoModel() {
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getBase64() {
		return base64;
	}

	public void setBase64(String base64) {
		this.base64 = base64;
	}

	public String getThumbBase64() {
		return thumbBase64;
	}

	public void setThumbBase64(String thumbBase64) {
		this.thumbBase64 = thumbBase64;
	}
}
