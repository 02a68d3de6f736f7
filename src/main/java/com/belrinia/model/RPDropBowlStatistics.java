/*
 * Holds view and share counts for one drop bowl, read from a JSON object whose dropBowl entry
 * becomes a nested RPDropBowl.
 */
package com.belrinia.model;

import org.json.JSONException;
import org.json.JSONObject;

public class RPDropBowlStatistics {
    private int cardViewedCount;
    private int cardSharedCount;
    private RPDropBowl dropBowl;

    /**
     * Counts are read with optInt, so a missing count becomes 0.
     */
    public RPDropBowlStatistics(JSONObject jsonObject) throws JSONException {
        setCardViewedCount(jsonObject.optInt("cardViewedCount"));
        setCardSharedCount(jsonObject.optInt("cardSharedCount"));

        setDropBowl(new RPDropBowl(jsonObject.optJSONObject("dropBowl")));
    }

    public int getCardViewedCount() {
        return cardViewedCount;
    }

    public void setCardViewedCount(int cardViewedCount) {
        this.cardViewedCount = cardViewedCount;
    }

    public void setCardSharedCount(int cardSharedCount) {
        this.cardSharedCount = cardSharedCount;
    }

    public RPDropBowl getDropBowl() {
        return dropBowl;
    }

    public void setDropBowl(RPDropBowl dropBowl) {
        this.dropBowl = dropBowl;
    }
}
