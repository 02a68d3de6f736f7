/*
 * Parses the same profile as the parent but accepts both camelCase and hyphenated keys, preferring
 * camelCase when present, and also extracts a profile picture URL. It declares its own fields with
 * the parent's names and overrides every accessor for them. Because the implicit super() is the
 * parent's no-arg constructor, the parent's copies stay null, and all values live here. Position
 * parsing, the 150-character limits and the headline fallback follow the parent's rules.
 */
package com.belrinia.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RPLinkedInUserInfoMobile extends RPLinkedInUserInfo {

	private String firstName;

	private String lastName;

	private String job;

	private String company;

	private String profileURL;

	private String emailId;

	private String skills;

	private String status;

	private String profilePictureUrl;

	/**
	 * For each of first name, last name, profile URL and email, has() decides which key is read. A
	 * missing key gives "".
	 */
	public RPLinkedInUserInfoMobile(JSONObject jsonObject) throws JSONException {
		if (jsonObject.has("firstName")) {
			setFirstName(jsonObject.optString("firstName"));
		} else {
			setFirstName(jsonObject.optString("first-name"));
		}
		if (jsonObject.has("lastName")) {
			setLastName(jsonObject.optString("lastName"));
		} else {
			setLastName(jsonObject.optString("last-name"));
		}
		if (jsonObject.has("publicProfileUrl")) {
			profileURL = jsonObject.optString("publicProfileUrl");
		} else {
			profileURL = jsonObject.optString("public-profile-url");
		}
		if (jsonObject.has("emailAddress")) {
			emailId = jsonObject.optString("emailAddress");
		} else {
			emailId = jsonObject.optString("email-address");
		}
		int SKILLS_LIMIT = 150;
		int STATUS_LIMIT = 150;
		String specialities = jsonObject.optString("specialties");
		String summary = jsonObject.optString("summary");
		JSONObject positions = jsonObject.optJSONObject("positions");
		if (positions != null) {
			int total;
			// "_total" is preferred over "total". getInt throws JSONException if neither is
			// present.
			if (positions.has("_total")) {
				total = positions.getInt("_total");
			} else {
				total = positions.getInt("total");
			}
			if (total > 0) {
				// With the camelCase "values" array, every position is visited and each current
				// one overwrites job and company. For values [A current, B current], the result is
				// B's title and company. An element that is not a JSON object throws
				// ClassCastException.
				if (positions.has("values")) {
					JSONArray jsonArray = positions.optJSONArray("values");
					if (jsonArray != null) {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject position = (JSONObject) jsonArray.get(i);
							if (position.optBoolean("isCurrent")) {
								job = position.optString("title");
								JSONObject company = position.optJSONObject("company");
								this.company = company.optString("name");
							}
						}
					}
				} else {
					// The hyphenated form reads one "position" object. getJSONObject and getString
					// throw JSONException when a key is missing, unlike the opt calls used
					// elsewhere.
					JSONObject position = positions.getJSONObject("position");
					if (position.optBoolean("is-current")) {
						job = position.getString("title");
						JSONObject company = position.getJSONObject("company");
						this.company = company.optString("name");
					}
				}
			}
		}
		// The loop keeps only the last URL. For values ["u1", "u2"], profilePictureUrl becomes
		// "u2", and an element that is not a string throws ClassCastException.
		if (jsonObject.has("pictureUrls")) {
			JSONObject pictureUrls = jsonObject.optJSONObject("pictureUrls");
			if (pictureUrls != null && pictureUrls.has("_total")) {
				int total = pictureUrls.getInt("_total");
				if (total > 0) {
					JSONArray jsonArray = pictureUrls.optJSONArray("values");
					if (jsonArray != null) {
						for (int i = 0; i < jsonArray.length(); i++) {
							profilePictureUrl = (String) jsonArray.get(i);
						}
					}
				}
			}
		} else {
			// Without "pictureUrls", the picture is read from "content" of the nested
			// "picture-urls" and its "picture-url"; a member with no picture has neither.
			JSONObject pictureObject = jsonObject.optJSONObject("picture-urls");
			JSONObject pictureUrlObject = pictureObject == null ? null : pictureObject.optJSONObject("picture-url");
			// getString throws JSONException if "picture-url" exists but has no "content".
			String pictureUrl = pictureUrlObject == null ? null : pictureUrlObject.getString("content");
			profilePictureUrl = pictureUrl;
		}

		String headline = jsonObject.optString("headline");
		String[] splits = headline.split(" at ");

		if (specialities != null && specialities.length() <= SKILLS_LIMIT)
			skills = specialities;
		if (summary != null && summary.length() <= STATUS_LIMIT)
			status = summary;
		if (status == null || status.equals(""))
			status = jsonObject.optString("headline");
		// setJob and setCompany resolve to this class's overrides, so the headline fallback fills
		// this class's fields.
		if (job == null || (job != null && job.equals(""))) {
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
		return job;
	}

	public void setJob(String job) {
		this.job = job;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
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
}
