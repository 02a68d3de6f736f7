/*
 * Holds one message posted to a drop bowl. It is either made locally from text, time and bowl id,
 * or parsed from a server JSON object. A locally made message keeps id 0 and isActive false until
 * setters change them. The JSON constructor fills every field and reads the time from postedDate.
 */
package com.belrinia.model;

import org.json.JSONObject;

public class RPDropBowlMessage {
    private String message;
    /**
     * The long value comes straight from postedDate or from the caller; no unit conversion happens
     * here.
     */
    private long date;
    private int dropBowlMessageId;
    private boolean isActive;
    private int dropBowlId;

    public RPDropBowlMessage(String message, long date, int dropBowlId) {
        this.message = message;
        this.date = date;
        this.dropBowlId = dropBowlId;
    }

    public RPDropBowlMessage(JSONObject jsonObject) {
        setMessage(jsonObject.optString("message"));
        setDate(jsonObject.optLong("postedDate"));
        setDropBowlMessageId(jsonObject.optInt("dropBowlMessageId"));
        setDropBowlId(jsonObject.optInt("dropBowlId"));
        setActive(jsonObject.optBoolean("active"));
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setDropBowlMessageId(int dropBowlMessageId) {
        this.dropBowlMessageId = dropBowlMessageId;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public int getDropBowlId() {
        return dropBowlId;
    }

    public void setDropBowlId(int dropBowlId) {
        this.dropBowlId = dropBowlId;
    }

    public int getDropBowlMessageId() {
        return dropBowlMessageId;
    }
}
