/*
 * Parses a system notice into its text and timestamp, and keeps the parsed JSON for toJson and
 * toJsonElement. The builder sets the present flag before reading any field.
 */
package com.dortarel.jia.model;

import com.dortarel.jia.shadow.com.google.gson.Gson;
import com.dortarel.jia.shadow.com.google.gson.JsonElement;
import com.dortarel.jia.shadow.com.google.gson.JsonObject;

public class SystemMessage extends OrderedModel {
	private String message = "";
	private long timestamp;
	
	private JsonObject jsonObj;
	
	/*******************
	 * Initialization methods *
	 *******************/
	protected SystemMessage() { }
	
	/**
	 * "message" and "ts" are both required. If either is absent or has the wrong type, the stack
	 * trace prints and null is returned.
	 */
	public static SystemMessage build(JsonElement el, boolean present) {
		SystemMessage systemMessage = new SystemMessage();
		try {
			systemMessage.setPresent(present);
			
			JsonObject systemMessageJson = el.getAsJsonObject();
			systemMessage.jsonObj = systemMessageJson;
			systemMessage.message = systemMessageJson.get("message").getAsString();
			systemMessage.timestamp = systemMessageJson.get("ts").getAsLong();
		} catch (Exception e) {
			e.printStackTrace();
			systemMessage = null;
		}
		
		return systemMessage;
	}
	

	/*******************
	 * Build methods *
	 *******************/
	public String toJson() {
		return new Gson().toJson(jsonObj);
	}

	public JsonElement toJsonElement() {
		return jsonObj;
	}


	/*******************
	 * Getters & setters *
	 *******************/
	public String getMessage() {
		return message;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
}
