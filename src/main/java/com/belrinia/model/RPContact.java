package com.belrinia.model;

import java.util.ArrayList;

/**
 * A phone-book contact row: its display name, the contacts provider id, the number as stored and
 * any email addresses. An empty or null email adds no entry, so getEmails is empty then.
 */
public class RPContact {

	private String displayName;
	private String id;
	private String phone;
	private ArrayList<RPEmail> emails = new ArrayList<RPEmail>();

	public RPContact(String displayName, String id, String phone, String email) {
		this.displayName = displayName;
		this.id = id;
		this.phone = phone;
		if (email != null && email.length() > 0) {
			emails.add(new RPEmail(email, 0));
		}
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getId() {
		return id;
	}

	public String getPhone() {
		return phone;
	}

	public ArrayList<RPEmail> getEmails() {
		return emails;
	}
}
