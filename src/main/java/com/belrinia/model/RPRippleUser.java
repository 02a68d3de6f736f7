package com.belrinia.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A user's card. It is built from the server's user object, from a UserInfo or ContactInfo row, or
 * from a phone-book entry, and travels in a Parcel. A phone-book entry has no rippleUserId (null);
 * the database code uses that null to tell local contacts from ripple users.
 * The email, phone and skill lists are never null.
 */
public class RPRippleUser implements Parcelable {

    private String rippleUserId;
    private String userID;
    private String objectID;
    private String userName;
    private String firstName;
    private String lastName;
    private String company;
    private String job;
    private String status;
    private String skills;
    private String portfolioLink;
    private String website;
    private String profilePicUrl;
    private String thumbnail;
    private String profilePicLocalUrl;
    private String thumbnailPicLocalUrl;
    private String lastUpdated;
    private int isSynced;

    private ArrayList<RPEmail> contactEmails = new ArrayList<RPEmail>();
    private ArrayList<RPPhone> contactNumbers = new ArrayList<RPPhone>();
    private ArrayList<RPSkill> userSkills = new ArrayList<RPSkill>();

    private boolean isImageSet;
    private boolean isFlipped;
    private boolean isSelected;
    private boolean isContactPresent;
    private boolean isContactPresentLocally;
    private boolean isReceivedCardExchangeRequest;
    private boolean isSentCardExchangeRequest;

    public RPRippleUser() {
    }

    /**
     * A phone-book entry: the display name goes into firstName and the contact id becomes the
     * objectID that its Email (eId) and PhoneNumber (pId) rows are keyed by.
     */
    public RPRippleUser(String name, int contactId) {
        setFirstName(name);
        objectID = String.valueOf(contactId);
    }

    /**
     * Reads a UserInfo or ContactInfo row. UserInfo lacks the local picture paths and IsSynced, so
     * a column that is missing or NULL leaves the field at its default. A NULL rippleId keeps
     * rippleUserId null (a local contact).
     */
    public RPRippleUser(Cursor cursor) {
        setRippleUserId(getString(cursor, "rippleId"));
        userID = getRippleUserId();
        objectID = getString(cursor, "objectID");
        setFirstName(getString(cursor, "firstName"));
        setLastName(getString(cursor, "lastName"));
        userName = getString(cursor, "userName");
        setCompany(getString(cursor, "company"));
        setJob(getString(cursor, "job"));
        setStatus(getString(cursor, "status"));
        skills = getString(cursor, "skills");
        setPortfolioLink(getString(cursor, "portfolioLink"));
        setWebsite(getString(cursor, "website"));
        setProfilePicUrl(getString(cursor, "picture"));
        setThumbnail(getString(cursor, "thumbnail"));
        setProfilePicLocalUrl(getString(cursor, "pictureLinkLocal"));
        setThumbnailPicLocalUrl(getString(cursor, "thumbnailLinkLocal"));
        setLastUpdated(getString(cursor, "lastUpdated"));
        int syncedIndex = cursor.getColumnIndex("IsSynced");
        if (syncedIndex >= 0 && !cursor.isNull(syncedIndex)) {
            setSynced(cursor.getInt(syncedIndex));
        }
    }

    /**
     * Reads the server's user object. Missing string keys come back empty, as optString gives
     * them. The id is "rippleUserId" ("userId" when that is absent); the job is "job" or, as the
     * requests name it, "myJob"; the pictures are "profilePictureURL" and "thumbnailUrl". "skills"
     * is the free skills text, or the skill list when the server sends an array; "userSkills" is
     * the skill list too. A null object throws NullPointerException.
     */
    public RPRippleUser(JSONObject jsonObject) {
        if (jsonObject.has("rippleUserId")) {
            setRippleUserId(jsonObject.optString("rippleUserId"));
        } else if (jsonObject.has("userId")) {
            setRippleUserId(jsonObject.optString("userId"));
        }
        userID = jsonObject.has("userId") ? jsonObject.optString("userId") : getRippleUserId();
        userName = jsonObject.optString("userName");
        setFirstName(jsonObject.optString("firstName"));
        setLastName(jsonObject.optString("lastName"));
        setCompany(jsonObject.optString("company"));
        setJob(jsonObject.has("job") ? jsonObject.optString("job") : jsonObject.optString("myJob"));
        setStatus(jsonObject.optString("status"));
        setPortfolioLink(jsonObject.optString("portfolioLink"));
        setWebsite(jsonObject.optString("website"));
        setProfilePicUrl(jsonObject.optString("profilePictureURL"));
        setThumbnail(jsonObject.optString("thumbnailUrl"));
        setLastUpdated(jsonObject.optString("lastUpdated"));

        setIsContactPresent(jsonObject.optBoolean("isContactPresent"));
        setIsReceivedCardExchangeRequest(jsonObject.optBoolean("isReceivedCardExchangeRequest"));
        setIsSentCardExchangeRequest(jsonObject.optBoolean("isSentCardExchangeRequest"));

        Object skillsValue = jsonObject.opt("skills");
        if (skillsValue instanceof JSONArray) {
            skills = "";
            addSkills((JSONArray) skillsValue);
        } else {
            skills = jsonObject.optString("skills");
        }
        addSkills(jsonObject.optJSONArray("userSkills"));

        // An entry that fails to parse is logged and skipped; the others are still added.
        JSONArray emails = jsonObject.optJSONArray("emailIds");
        if (emails != null) {
            for (int i = 0; i < emails.length(); i++) {
                try {
                    addEmail(new RPEmail(emails.getJSONObject(i)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        JSONArray phones = jsonObject.optJSONArray("phoneNumbers");
        if (phones != null) {
            for (int i = 0; i < phones.length(); i++) {
                try {
                    addPhoneNumber(new RPPhone(phones.getJSONObject(i)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void addSkills(JSONArray skillsArray) {
        if (skillsArray != null) {
            for (int i = 0; i < skillsArray.length(); i++) {
                JSONObject skill = skillsArray.optJSONObject(i);
                if (skill != null) {
                    userSkills.add(new RPSkill(skill));
                }
            }
        }
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index)) {
            return null;
        }
        return cursor.getString(index);
    }

    /**
     * Reads in writeToParcel order.
     */
    public RPRippleUser(Parcel in) {
        setRippleUserId(in.readString());
        userID = in.readString();
        objectID = in.readString();
        userName = in.readString();
        setFirstName(in.readString());
        setLastName(in.readString());
        setCompany(in.readString());
        setJob(in.readString());
        setStatus(in.readString());
        skills = in.readString();
        setPortfolioLink(in.readString());
        setWebsite(in.readString());
        setProfilePicUrl(in.readString());
        setThumbnail(in.readString());
        setProfilePicLocalUrl(in.readString());
        setThumbnailPicLocalUrl(in.readString());
        setLastUpdated(in.readString());
        setSynced(in.readInt());
        in.readTypedList(contactEmails, RPEmail.CREATOR);
        in.readTypedList(contactNumbers, RPPhone.CREATOR);
        in.readTypedList(userSkills, RPSkill.CREATOR);
        setIsImageSet(in.readInt() == 1);
        setIsFlipped(in.readInt() == 1);
        setIsSelected(in.readInt() == 1);
        setIsContactPresent(in.readInt() == 1);
        setIsContactPresentLocally(in.readInt() == 1);
        setIsReceivedCardExchangeRequest(in.readInt() == 1);
        setIsSentCardExchangeRequest(in.readInt() == 1);
    }

    public static final Parcelable.Creator<RPRippleUser> CREATOR = new Parcelable.Creator<RPRippleUser>() {
        public RPRippleUser createFromParcel(Parcel in) {
            return new RPRippleUser(in);
        }

        public RPRippleUser[] newArray(int size) {
            return new RPRippleUser[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match RPRippleUser(Parcel) exactly, or every later field is read shifted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getRippleUserId());
        dest.writeString(getUserID());
        dest.writeString(getObjectID());
        dest.writeString(getUserName());
        dest.writeString(getFirstName());
        dest.writeString(getLastName());
        dest.writeString(getCompany());
        dest.writeString(getJob());
        dest.writeString(getStatus());
        dest.writeString(getSkills());
        dest.writeString(getPortfolioLink());
        dest.writeString(getWebsite());
        dest.writeString(getProfilePicUrl());
        dest.writeString(getThumbnail());
        dest.writeString(getProfilePicLocalUrl());
        dest.writeString(getThumbnailPicLocalUrl());
        dest.writeString(getLastUpdated());
        dest.writeInt(isSynced());
        dest.writeTypedList(contactEmails);
        dest.writeTypedList(contactNumbers);
        dest.writeTypedList(userSkills);
        dest.writeInt(getIsImageSet() ? 1 : 0);
        dest.writeInt(getIsFlipped() ? 1 : 0);
        dest.writeInt(getIsSelected() ? 1 : 0);
        dest.writeInt(getIsContactPresent() ? 1 : 0);
        dest.writeInt(isContactPresentLocally() ? 1 : 0);
        dest.writeInt(getIsReceivedCardExchangeRequest() ? 1 : 0);
        dest.writeInt(getIsSentCardExchangeRequest() ? 1 : 0);
    }

    /**
     * The text the contact search matches (ContactInfo.SearchableData): names, company, job,
     * status, skills, emails and numbers, in lower case, since the search lowers its key.
     */
    public String getMetadata() {
        StringBuilder builder = new StringBuilder();
        append(builder, firstName);
        append(builder, lastName);
        append(builder, company);
        append(builder, job);
        append(builder, status);
        append(builder, skills);
        for (RPSkill skill : userSkills) {
            append(builder, skill.getDisplayText());
        }
        for (RPEmail email : contactEmails) {
            append(builder, email.getEmail());
        }
        for (RPPhone phone : contactNumbers) {
            append(builder, phone.getPhoneNumber());
        }
        return builder.toString().toLowerCase();
    }

    private static void append(StringBuilder builder, String value) {
        if (value != null && value.trim().length() > 0) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(value.trim());
        }
    }

    public void addEmail(RPEmail email) {
        contactEmails.add(email);
    }

    public void addPhoneNumber(RPPhone phone) {
        contactNumbers.add(phone);
    }

    public String getRippleUserId() {
        return rippleUserId;
    }

    public void setRippleUserId(String rippleUserId) {
        this.rippleUserId = rippleUserId;
    }

    public String getUserID() {
        return userID;
    }

    public String getObjectID() {
        return objectID;
    }

    public String getUserName() {
        return userName;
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

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSkills() {
        return skills;
    }

    public String getPortfolioLink() {
        return portfolioLink;
    }

    public void setPortfolioLink(String portfolioLink) {
        this.portfolioLink = portfolioLink;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getProfilePicLocalUrl() {
        return profilePicLocalUrl;
    }

    public void setProfilePicLocalUrl(String profilePicLocalUrl) {
        this.profilePicLocalUrl = profilePicLocalUrl;
    }

    public String getThumbnailPicLocalUrl() {
        return thumbnailPicLocalUrl;
    }

    public void setThumbnailPicLocalUrl(String thumbnailPicLocalUrl) {
        this.thumbnailPicLocalUrl = thumbnailPicLocalUrl;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public int isSynced() {
        return isSynced;
    }

    public void setSynced(int isSynced) {
        this.isSynced = isSynced;
    }

    public ArrayList<RPEmail> getContactEmails() {
        return contactEmails;
    }

    public ArrayList<RPPhone> getContactNumbers() {
        return contactNumbers;
    }

    /**
     * Returns the live list, so callers that add to it change this user. The database code fills
     * it this way.
     */
    public ArrayList<RPSkill> getUserSkills() {
        return userSkills;
    }

    /**
     * A null list is kept as an empty one, since the database code iterates it.
     */
    public void setUserSkills(ArrayList<RPSkill> userSkills) {
        this.userSkills = userSkills != null ? userSkills : new ArrayList<RPSkill>();
    }

    public boolean getIsImageSet() {
        return isImageSet;
    }

    public void setIsImageSet(boolean isImageSet) {
        this.isImageSet = isImageSet;
    }

    public boolean getIsFlipped() {
        return isFlipped;
    }

    public void setIsFlipped(boolean isFlipped) {
        this.isFlipped = isFlipped;
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public boolean getIsContactPresent() {
        return isContactPresent;
    }

    public void setIsContactPresent(boolean isContactPresent) {
        this.isContactPresent = isContactPresent;
    }

    public boolean isContactPresentLocally() {
        return isContactPresentLocally;
    }

    public void setIsContactPresentLocally(boolean isContactPresentLocally) {
        this.isContactPresentLocally = isContactPresentLocally;
    }

    public boolean getIsReceivedCardExchangeRequest() {
        return isReceivedCardExchangeRequest;
    }

    public void setIsReceivedCardExchangeRequest(boolean isReceivedCardExchangeRequest) {
        this.isReceivedCardExchangeRequest = isReceivedCardExchangeRequest;
    }

    public boolean getIsSentCardExchangeRequest() {
        return isSentCardExchangeRequest;
    }

    public void setIsSentCardExchangeRequest(boolean isSentCardExchangeRequest) {
        this.isSentCardExchangeRequest = isSentCardExchangeRequest;
    }
}
