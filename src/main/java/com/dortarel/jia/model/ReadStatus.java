/*
 * build checks the JSON's shape and keeps the object as given; toJson writes it back with Gson,
 * which is all the class exposes of it.
 */
package com.dortarel.jia.model;

import com.dortarel.jia.shadow.com.google.gson.Gson;
import com.dortarel.jia.shadow.com.google.gson.JsonElement;
import com.dortarel.jia.shadow.com.google.gson.JsonObject;

/**
 * A member's read time in a channel, as the READ frame gives it.
 */
public class ReadStatus {
	private JsonObject jsonObj;
	
	/*******************
	 * Initialization methods *
	 *******************/
	protected ReadStatus() { }
	
	/**
	 * "user" (an object) and "ts" are required. Any parse failure is caught, and this returns
	 * null.
	 */
	public static ReadStatus build(JsonElement el) {
		ReadStatus readStatus = new ReadStatus();
		try {
			JsonObject readStatusJson = el.getAsJsonObject();
			// These reads only check the shape: a missing "user", or one that is not an object,
			// throws, and the catch turns that into null.
			readStatusJson.get("user").getAsJsonObject();
			// A missing or non-numeric "ts" throws the same way.
			readStatusJson.get("ts").getAsLong();
			readStatus.jsonObj = readStatusJson;
		} catch (Exception e) {
			e.printStackTrace();
			readStatus = null;
		}
		
		return readStatus;
	}
	

	/*******************
	 * Build methods *
	 *******************/
	public String toJson() {
		return new Gson().toJson(jsonObj);
	}
}
