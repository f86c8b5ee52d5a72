/*
 * Parses a JSON broadcast into a message text and timestamp, and keeps the parsed object so toJson
 * and toJsonElement return that same data. Objects are created only through the static build
 * method, which returns null when a required field is missing or has the wrong type.
 */
package com.dortarel.jia.model;

import com.dortarel.jia.shadow.com.google.gson.Gson;
import com.dortarel.jia.shadow.com.google.gson.JsonElement;
import com.dortarel.jia.shadow.com.google.gson.JsonObject;

public class BroadcastMessage extends OrderedModel {
	private String message = "";
	private long timestamp;
	
	private JsonObject jsonObj;
	
	/*******************
	 * Initialization methods *
	 *******************/
	protected BroadcastMessage() { }
	
	/**
	 * Both "message" and "ts" are required. A missing key makes get return null and the next call
	 * throw, so the stack trace prints and the caller receives null instead of a half-filled
	 * object.
	 */
	public static BroadcastMessage build(JsonElement el, boolean present) {
		BroadcastMessage broadcastMessage = new BroadcastMessage();
		try {
			broadcastMessage.setPresent(present);
			
			JsonObject broadcastMessageJson = el.getAsJsonObject();
			broadcastMessage.jsonObj = broadcastMessageJson;
			broadcastMessage.message = broadcastMessageJson.get("message").getAsString();
			broadcastMessage.timestamp = broadcastMessageJson.get("ts").getAsLong();
		} catch (Exception e) {
			e.printStackTrace();
			broadcastMessage = null;
		}
		
		return broadcastMessage;
	}
	

	/*******************
	 * Build methods *
	 *******************/
	public String toJson() {
		// Serializes the stored input object, so any keys besides message and ts are kept in the
		// output.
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
