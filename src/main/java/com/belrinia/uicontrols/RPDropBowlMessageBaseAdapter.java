package com.belrinia.uicontrols;

import com.belrinia.model.RPDropBowlMessage;

import java.util.ArrayList;

/**
 * Message list adapter for the broadcast message screen; the rows are those of
 * RPDropBowlMessageAdapter.
 */
public class RPDropBowlMessageBaseAdapter extends RPDropBowlMessageAdapter {

    public RPDropBowlMessageBaseAdapter(ArrayList<RPDropBowlMessage> messageList) {
        super(messageList);
    }
}
