/*
 * Builds the JSON body that registers a device. Callers set the token and the device type id, then
 * call getDeviceJsonObject.
 */
package com.belrinia.model;

import org.json.JSONException;
import org.json.JSONObject;

public class RPRegisterDevice {
	
	private String deviceToken;
	private String deviceName;
	private int  deviceTypeId;
	private String deviceVersion;
	private String development;
	private String appVersion;
	
	
	/**
	 * Only deviceToken and deviceTypeId come from fields, and the other four keys are written with
	 * fixed values. A JSONException is printed and the object built so far is returned.
	 */
	public JSONObject getDeviceJsonObject(){
		
		JSONObject deviceObject = new JSONObject();
        try {
			deviceObject.put("deviceToken", deviceToken);
			deviceObject.put("deviceName", "");
			deviceObject.put("deviceTypeId", deviceTypeId);
			deviceObject.put("deviceVersion", "");
			deviceObject.put("development", "");
			deviceObject.put("appVersion", "1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return deviceObject;
	}

	public void setDeviceTypeId(int deviceTypeId) {
		this.deviceTypeId = deviceTypeId;
	}

	public void setDeviceToken(String token) {
		this.deviceToken = token;
		
	}
	
}
