/*
 * Skill entry with an id, display text, owner user id and visibility type. It is loaded from a
 * local cursor, a server JSON object or a Parcel, and sent back with getJsonObject. The field
 * defaults are id -1, empty text, user -1 and visibility 2, but the cursor and Parcel constructors
 * overwrite all four, as does the JSON constructor when it finishes.
 */
package com.belrinia.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class RPSkill implements Parcelable {

	public static final Parcelable.Creator<RPSkill> CREATOR = new Parcelable.Creator<RPSkill>() {
		public RPSkill createFromParcel(Parcel in) {
			return new RPSkill(in);
		}

		public RPSkill[] newArray(int size) {
			return new RPSkill[size];
		}
	};
	private Integer skillId = -1;
	private String displayText = "";
	private Integer rippleUserId = -1;
	private Integer visbilityType = 2;

	public RPSkill() {
	}

	/**
	 * Expects the columns skillId, displayText, visibilityType and rippleId on the current row.
	 */
	public RPSkill(Cursor cursor) {
		setSkillId(cursor.getInt(cursor.getColumnIndex("skillId")));
		setDisplayText(cursor.getString(cursor.getColumnIndex("displayText")));
		setVisbilityType(cursor.getInt(cursor.getColumnIndex("visibilityType")));
		setRippleUserId(cursor.getInt(cursor.getColumnIndex("rippleId")));
	}

	public RPSkill(Parcel in) {
		setSkillId(in.readInt());
		setDisplayText(in.readString());
		setRippleUserId(in.readInt());
		setVisbilityType(in.readInt());

	}

	/**
	 * Take {"skill":{"skillId":5,"skillDisplayText":"Java"},"rippleUserId":9}. The id and text
	 * come from the nested object, while rippleUserId is always read from the outer object. The
	 * result is 5, "Java", 9 and visibility 0, because optInt returns 0 for a missing key instead
	 * of keeping the default 2.
	 */
	public RPSkill(JSONObject object) {
		try {
			// the skill fields may be nested under "skill" or sit at the top level
			JSONObject skill = object.optJSONObject("skill");
			if (skill == null) {
				skill = object;
			}
			setSkillId(skill.optInt("skillId"));
			setDisplayText(skill.optString("skillDisplayText"));
			setRippleUserId(object.optInt("rippleUserId"));
			setVisbilityType(skill.optInt("visibilityType"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(skillId);
		dest.writeString(displayText);
		dest.writeInt(rippleUserId);
		dest.writeInt(visbilityType);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public Integer getSkillId() {
		return skillId;
	}

	public void setSkillId(Integer skillId) {
		this.skillId = skillId;
	}

	public String getDisplayText() {
		return displayText;
	}

	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}

	public Integer getRippleUserId() {
		return rippleUserId;
	}

	public void setRippleUserId(Integer rippleUserId) {
		this.rippleUserId = rippleUserId;
	}

	public Integer getVisbilityType() {
		return visbilityType;
	}

	public void setVisbilityType(Integer visbilityType) {
		this.visbilityType = visbilityType;
	}

	/**
	 * Sends the id, text and visibility under the same keys the JSON constructor reads.
	 * rippleUserId is not included.
	 */
	public JSONObject getJsonObject() {
		JSONObject object = new JSONObject();
		try {
			object.put("skillId", skillId);
			object.put("skillDisplayText", displayText);
			object.put("visibilityType", visbilityType);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}
}
