/*
 * Models a drop bowl as the app receives it from the server and passes it between components. It
 * holds text, image URLs, location, dates, counters, an owner and a list of admin users. The JSON
 * constructor fills fields one by one with opt lookups, so absent keys become empty strings, 0 or
 * 0L instead of errors, and nested owner and admin objects become RPRippleUser instances. The
 * Parcel constructor and writeToParcel mirror each other field for field, including the nested
 * owner and the typed admin list, so the two must change together.
 */
package com.belrinia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RPDropBowl implements Parcelable {
    /**
     * Known values for dropBowlTypeId. They are kept as strings because the JSON constructor reads
     * the type id with optString.
     */
    public static final String DROP_BOWL_TYPE_PUBLIC = "2";
    public static final String DROP_BOWL_TYPE_EVENT = "4";

    private Long creationDate;
    private int active;
    private String dropBowlDescription;
    private String dropBowlId;
    private String dropBowlImage;
    private String dropBowlImageURL;
    private String dropBowlThumbnailURL;
    private String dropBowlName;
    private String dropBowlTypeId;
    private Long expiryDate;
    private String latitude;
    private String location;
    private String longitude;
    private String ownerUserId;
    private RPRippleUser owner;
    private String isEditable;
    /**
     * These start at 0, so a bowl made with the no-argument constructor has counts before any
     * setter runs.
     */
    private Integer duration = 0;
    private Integer userCount = 0;

    /**
     * Starts empty, and both the JSON and the Parcel constructors fill it in place. setAdmins
     * replaces the list object itself, so later reads see the caller's list.
     */
    private List<RPRippleUser> admins = new ArrayList<>();

    public RPDropBowl() {
    }

    /**
     * Reads fields in the exact order writeToParcel writes them: active, creation date, seven
     * strings, duration, user count, expiry date, four strings, owner, editable, admins. If one
     * side is reordered, every field after the change is read wrongly.
     */
    public RPDropBowl(Parcel source) {
        setActive(source.readInt());
        setCreationDate(source.readLong());
        setDropBowlDescription(source.readString());
        setDropBowlId(source.readString());
        setDropBowlImage(source.readString());
        setDropBowlImageURL(source.readString());
        setDropBowlThumbnailURL(source.readString());
        setDropBowlName(source.readString());
        setDropBowlTypeId(source.readString());
        setDuration(source.readInt());
        setUserCount(source.readInt());

        setExpiryDate(source.readLong());
        setLatitude(source.readString());
        setLocation(source.readString());
        setLongitude(source.readString());
        setOwnerUserId(source.readString());

        // Passing RPRippleUser's class loader lets the nested parcelable be rebuilt. If
        // writeParcelable wrote a null owner, this returns null.
        owner = source.readParcelable(RPRippleUser.class.getClassLoader());
        setEditable(source.readString());

        // Appends to the admins list, which is still empty at this point, and matches
        // writeTypedList on the write side.
        source.readTypedList(admins, RPRippleUser.CREATOR);
    }

    /**
     * Some JSON key names differ from the field names: dropBowlImageUrl, dropBowlThumbnailUrl and
     * editable.
     */
    public RPDropBowl(JSONObject jsonObject) {
        setActive(jsonObject.optInt("active"));
        setCreationDate(jsonObject.optLong("creationDate"));
        setExpiryDate(jsonObject.optLong("expiryDate"));
        setDropBowlDescription(jsonObject.optString("dropBowlDescription"));
        setDropBowlId(jsonObject.optString("dropBowlId"));
        setDropBowlImage(jsonObject.optString("dropBowlImage"));
        setDropBowlImageURL(jsonObject.optString("dropBowlImageUrl"));
        setDropBowlThumbnailURL(jsonObject.optString("dropBowlThumbnailUrl"));
        setDropBowlName(jsonObject.optString("dropBowlName"));
        setDropBowlTypeId(jsonObject.optString("dropBowlTypeId"));
        setLatitude(jsonObject.optString("latitude"));

        setLocation(jsonObject.optString("location"));
        setLongitude(jsonObject.optString("longitude"));
        setOwnerUserId(jsonObject.optString("ownerUserId"));

        setDuration(jsonObject.optInt("duration"));
        setUserCount(jsonObject.optInt("userCount"));

        // Only elements that wrap a rippleUser object become admins. Each element is parsed in its
        // own try, so a bad element is logged and skipped and the rest are kept. For example,
        // [{rippleUser:{...}}, {}, {rippleUser:{...}}] gives two admins. If admins is missing or
        // is not an array, the list stays empty.
        if (jsonObject.has("admins")) {
            JSONArray jsonArray = jsonObject.optJSONArray("admins");

            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject adminJsonObject = jsonArray.getJSONObject(i);
                        RPRippleUser admin = new RPRippleUser(adminJsonObject.getJSONObject("rippleUser"));

                        getAdmins().add(admin);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // optJSONObject returns null when owner is absent or is not an object. If the RPRippleUser
        // constructor throws on that input, the trace is printed and owner stays null.
        try {
            setOwner(new RPRippleUser(jsonObject.optJSONObject("owner")));
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        setEditable(jsonObject.optString("editable"));

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getActive());
        dest.writeLong(getCreationDate());
        dest.writeString(getDropBowlDescription());
        dest.writeString(getDropBowlId());
        dest.writeString(getDropBowlImage());
        dest.writeString(getDropBowlImageURL());
        dest.writeString(getDropBowlThumbnailURL());

        dest.writeString(getDropBowlName());
        dest.writeString(getDropBowlTypeId());
        dest.writeInt(getDuration());
        dest.writeInt(getUserCount());

        dest.writeLong(getExpiryDate());
        dest.writeString(getLatitude());
        dest.writeString(getLocation());
        dest.writeString(getLongitude());
        dest.writeString(getOwnerUserId());

        // The owner is written with the same flags, so RPRippleUser's own writeToParcel handles
        // the nested data.
        dest.writeParcelable(getOwner(), flags);
        dest.writeString(getEditable());

        dest.writeTypedList(getAdmins());
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public Long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Long creationDate) {
        this.creationDate = creationDate;
    }

    public String getDropBowlDescription() {
        return dropBowlDescription;
    }

    public void setDropBowlDescription(String dropBowlDescription) {
        this.dropBowlDescription = dropBowlDescription;
    }

    public String getDropBowlId() {
        return dropBowlId;
    }

    public void setDropBowlId(String dropBowlId) {
        this.dropBowlId = dropBowlId;
    }

    public String getDropBowlImage() {
        return dropBowlImage;
    }

    public void setDropBowlImage(String dropBowlImage) {
        this.dropBowlImage = dropBowlImage;
    }

    public String getDropBowlName() {
        return dropBowlName;
    }

    public void setDropBowlName(String dropBowlName) {
        this.dropBowlName = dropBowlName;
    }

    public String getDropBowlTypeId() {
        return dropBowlTypeId;
    }

    public void setDropBowlTypeId(String dropBowlTypeId) {
        this.dropBowlTypeId = dropBowlTypeId;
    }

    public Long getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Long expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getOwnerUserId() {
        return ownerUserId;
    }

    public void setOwnerUserId(String ownerUserId) {
        this.ownerUserId = ownerUserId;
    }

    public RPRippleUser getOwner() {
        return owner;
    }

    public void setOwner(RPRippleUser owner) {
        this.owner = owner;
    }

    /**
     * Returns text, not a boolean: the raw value of the editable key, or an empty string when that
     * key was absent from the JSON.
     */
    public String getEditable() {
        return isEditable;
    }

    public void setEditable(String isEditable) {
        this.isEditable = isEditable;
    }

    public String getDropBowlImageURL() {
        return dropBowlImageURL;
    }

    public void setDropBowlImageURL(String dropBowlImageURL) {
        this.dropBowlImageURL = dropBowlImageURL;
    }

    public String getDropBowlThumbnailURL() {
        return dropBowlThumbnailURL;
    }

    public void setDropBowlThumbnailURL(String dropBowlThumbnailURL) {
        this.dropBowlThumbnailURL = dropBowlThumbnailURL;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public List<RPRippleUser> getAdmins() {
        return admins;
    }

    public void setAdmins(List<RPRippleUser> admins) {
        this.admins = admins;
    }

    public Integer getUserCount() {
        return userCount;
    }

    public void setUserCount(Integer userCount) {
        this.userCount = userCount;
    }

    public static final Creator<RPDropBowl> CREATOR = new Creator<RPDropBowl>() {
        @Override
        public RPDropBowl createFromParcel(Parcel source) {
            return new RPDropBowl(source);
        }

        @Override
        public RPDropBowl[] newArray(int size) {
            return new RPDropBowl[size];
        }
    };
}
