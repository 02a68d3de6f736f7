/*
 * Reads a profile JSON with hyphenated keys into name, job, company, profile URL, email, skills
 * and status. Job and company come first from a current position, and otherwise from splitting the
 * headline at " at ". Specialties and summary are kept only if they are 150 characters or fewer,
 * and status falls back to the headline. The picture URL and the two base64 strings are set only
 * through setters.
 */
package com.belrinia.model;

import org.json.JSONException;
import org.json.JSONObject;

public class RPLinkedInUserInfo {

	private String firstName;

	private String lastName;

	private String Job;

	private String Company;

	private String profileURL;

	private String emailId;

	private String skills;

	private String status;

	private String thumbnailUrl;

	private String profilePictureUrl;

	private String thumbBase64;
	private String base64 = null;

	public RPLinkedInUserInfo() {
	}

	public RPLinkedInUserInfo(JSONObject jsonObject) throws JSONException {
		setFirstName(jsonObject.optString("first-name"));
		setLastName(jsonObject.optString("last-name"));
		profileURL = jsonObject.optString("public-profile-url");
		emailId = jsonObject.optString("email-address");
		int SKILLS_LIMIT = 150;
		int STATUS_LIMIT = 150;
		String specialities = jsonObject.optString("specialties");
		String summary = jsonObject.optString("summary");
		JSONObject positions = jsonObject.optJSONObject("positions");
		if (positions != null) {
			// getInt throws JSONException when "positions" exists without "total", and the
			// exception leaves the constructor. Only a single "position" object is read.
			int total = positions.getInt("total");
			if (total > 0) {
				JSONObject position = positions.optJSONObject("position");
				if (position.optBoolean("is-current")) {
					Job = position.optString("title");
					JSONObject company = position.optJSONObject("company");
					Company = company.optString("name");
				}
			}
		}
		String headline = jsonObject.optString("headline");
		String[] splits = headline.split(" at ");
		
		// optString yields "" for a missing key, so skills can become "". A 200-character
		// specialties string leaves skills null.
		if (specialities != null && specialities.length() <= SKILLS_LIMIT)
			skills = specialities; 
		if (summary != null && summary.length() <= STATUS_LIMIT)
			status = summary;
		// Status falls back to the headline when the summary is missing, empty or over 150
		// characters.
		if (status == null || status.equals(""))
			status = jsonObject.optString("headline");
		// The headline is used only when no current position supplied a job. "Engineer at Acme"
		// gives job "Engineer" and company "Acme". "A at B at C" gives A and B and drops C.
		// "Engineer" alone sets only the job, and an empty headline splits to [""] and sets job
		// "".
		if ( Job == null || (Job != null &&  Job.equals("") )) {
			if (splits.length > 0) {
				setJob(splits[0]);
			}
			if (splits.length > 1) {
				setCompany(splits[1]);
			}
		}
		
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getJob() {
		return Job;
	}

	public void setJob(String job) {
		Job = job;
	}

	public String getCompany() {
		return Company;
	}

	public void setCompany(String company) {
		Company = company;
	}

	public void setProfileURL(String profileURL) {
		this.profileURL = profileURL;
	}

	public String getProfileURL() {
		return profileURL;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getSkills() {
		return skills;
	}

	public void setSkills(String specialities) {
		this.skills = specialities;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getProfilePictureUrl() {
		return profilePictureUrl;
	}

	public void setProfilePictureUrl(String profilePictureUrl) {
		this.profilePictureUrl = profilePictureUrl;
	}

	public String getThumbBase64() {
		return thumbBase64;
	}

	public void setThumbBase64(String thumbBase64) {
		this.thumbBase64 = thumbBase64;
	}
	public String getBase64() {
		return base64;
	}

	public void setBase64(String base64) {
		this.base64 = base64;
	}
}
