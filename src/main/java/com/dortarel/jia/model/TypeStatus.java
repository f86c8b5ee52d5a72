/*
 * build checks the JSON's shape and keeps the same object; toJson serialises it back with Gson,
 * and nothing else of it is exposed.
 */
package com.dortarel.jia.model;

import com.dortarel.jia.shadow.com.google.gson.Gson;
import com.dortarel.jia.shadow.com.google.gson.JsonElement;
import com.dortarel.jia.shadow.com.google.gson.JsonObject;

/**
 * A member who started or stopped typing, as the TPST and TPEN frames give it.
 */
public class TypeStatus {
	private JsonObject jsonObj;
	
	/*******************
	 * Initialization methods *
	 *******************/
	protected TypeStatus() { }
	
	/**
	 * "user" (an object) and "ts" are required. Any parse failure is caught, and this returns
	 * null.
	 */
	public static TypeStatus build(JsonElement el) {
		TypeStatus typeStatus = new TypeStatus();
		try {
			JsonObject typeStatusJson = el.getAsJsonObject();
			// Only a check: a missing or non-object "user" throws, which the catch below turns
			// into a null result.
			typeStatusJson.get("user").getAsJsonObject();
			// A "ts" that is absent or not a number fails here in the same way.
			typeStatusJson.get("ts").getAsLong();
			typeStatus.jsonObj = typeStatusJson;
		} catch (Exception e) {
			e.printStackTrace();
			typeStatus = null;
		}
		
		return typeStatus;
	}
	

	/*******************
	 * Build methods *
	 *******************/
	public String toJson() {
		return new Gson().toJson(jsonObj);
	}
}
