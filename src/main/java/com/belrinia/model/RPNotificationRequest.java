/*
 * Pairs a notification id, kept as a string, with an int action. The four ACTION_ constants hold
 * the codes 1 to 4, and nothing here checks that action is one of them.
 */
package com.belrinia.model;

public class RPNotificationRequest {

	public static final int ACTION_ADD  = 1 ;
	public static final int ACTION_EXCHANGE = 2 ;
	public static final int ACTION_ADD_DROP_BOWL = 3 ;
	public static final int ACTION_REMOVE_DROP_BOWL = 4 ;
	
	private int action ; 
	private String notificationId ; 

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public String getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(String notificationId) {
		this.notificationId = notificationId;
	}
	
}
