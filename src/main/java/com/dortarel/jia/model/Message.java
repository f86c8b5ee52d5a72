/*
 * Parses a chat message into its text, an optional data payload, sender, operator and guest flags,
 * and timestamp. build returns null when a required key is absent or has the wrong type, and a bad
 * "user" object fails the whole message because Sender rethrows. hasSameSender and mergeWith let a
 * caller fold messages from one author into a single text. Merging changes only the message field,
 * not the stored JSON.
 */
package com.dortarel.jia.model;

import com.dortarel.jia.shadow.com.google.gson.Gson;
import com.dortarel.jia.shadow.com.google.gson.JsonElement;
import com.dortarel.jia.shadow.com.google.gson.JsonObject;

public class Message extends OrderedModel {
	private String message = "";
	private String data = "";
	private Sender sender;
	private boolean isOpMessage;
	private boolean isGuestMessage;
	private long timestamp;
	
	private JsonObject jsonObj;
	
	/*******************
	 * Initialization methods *
	 *******************/
	protected Message() { }
	
	/**
	 * Required keys are message, is_op_msg, is_guest_msg, user and ts. "data" is optional and
	 * defaults to the empty string.
	 */
	public static Message build(JsonElement el, boolean present) {
		Message message = new Message();
		try {
			message.setPresent(present);
			
			JsonObject messageJson = el.getAsJsonObject();
			message.jsonObj = messageJson;
			message.message = messageJson.get("message").getAsString();
			message.isOpMessage = messageJson.get("is_op_msg").getAsBoolean();
			message.isGuestMessage = messageJson.get("is_guest_msg").getAsBoolean();
			message.sender = Sender.build(messageJson.get("user"));
			message.timestamp = messageJson.get("ts").getAsLong();
			message.data = messageJson.has("data") ? messageJson.get("data").getAsString() : "";
		} catch (Exception e) {
			e.printStackTrace();
			message = null;
		}
		
		return message;
	}
	

	/*******************
	 * Build methods *
	 *******************/
	public String toJson() {
		// Serializes the stored input JSON, so text added by mergeWith does not appear in the
		// output.
		return new Gson().toJson(jsonObj);
	}

	public JsonElement toJsonElement() {
		return jsonObj;
	}
	

	/**
	 * Compares numeric sender ids, not guest ids. Both messages need a non-null sender, which
	 * every message returned by build has.
	 */
	public boolean hasSameSender(Message message) {
		return this.sender.getId() == message.sender.getId();
	}
	
	public void mergeWith(Message message) {
		// Joins the texts with a newline, so merging "hi" with "there" gives "hi\nthere". The
		// timestamp and sender stay those of this message.
		this.message = this.message + "\n" + message.getMessage();
	}
	
	/*******************
	 * Getters & setters *
	 *******************/
	public String getMessage() {
		return message;
	}
	
	public String getData() {
		return data;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public String getSenderName() {
		return sender == null ? "" : sender.getName();
	}
	
	public String getSenderId() {
		// Returns the guest id, which is empty when the user JSON had no guest_id.
		return sender == null ? "" : sender.getGuestId();
	}
	
	public boolean isOpMessage() {
		return isOpMessage;
	}

	/**
	 * Same shape as the FileLink sender: id, name and image are required, guest_id is optional,
	 * and failures are rethrown to the outer build.
	 */
	private static class Sender {		
		private long id = -1;
		private String name = "";
		private String imageUrl = "";
		private String guestId = "";
		
		protected Sender() { }
		
		public static Sender build(JsonElement el) throws Exception {
			Sender user = new Sender();
			try {			
				JsonObject userJson = el.getAsJsonObject();
				
				user.id = userJson.get("id").getAsLong();
				user.name = userJson.get("name").getAsString();
				user.imageUrl = userJson.get("image").getAsString();
				
				user.guestId = userJson.has("guest_id") ? userJson.get("guest_id").getAsString() : "";
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}

			return user;
		}
		
		public long getId() {
			return id;
		}
		
		public String getName() {
			return name;
		}
		
		public String getImageUrl() {
			return imageUrl;
		}

		public String getGuestId() {
			return guestId;
		}
	}
}
