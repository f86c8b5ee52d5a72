/*
 * Parses a file-sharing message into its sender, operator and guest flags, timestamp, and a
 * FileInfo built from the file's url, name, size, type and custom field. build returns null when
 * any required key is absent or has the wrong type, including keys of the nested "user" object,
 * because the nested Sender rethrows its failure. The present flag from OrderedModel is set before
 * parsing, and the raw JSON is kept for toJson and toJsonElement.
 */
package com.dortarel.jia.model;

import com.dortarel.jia.shadow.com.google.gson.Gson;
import com.dortarel.jia.shadow.com.google.gson.JsonElement;
import com.dortarel.jia.shadow.com.google.gson.JsonObject;

public class FileLink extends OrderedModel {
	private Sender sender;
	private boolean isOpMessage;
	private boolean isGuestMessage;
	private long timestamp;
	private FileInfo fileInfo;
	
	private JsonObject jsonObj;
	
	/*******************************
	 * Initialization methods *
	 *******************************/
	protected FileLink() { }
	
	/**
	 * present is set first, but on any failure the partly filled object is dropped and null is
	 * returned.
	 */
	public static FileLink build(JsonElement el, boolean present) {
		FileLink message = new FileLink();
		try {
			message.setPresent(present);
			
			JsonObject messageJson = el.getAsJsonObject();
			message.jsonObj = messageJson;
			message.sender = Sender.build(messageJson.get("user"));
			message.isOpMessage = messageJson.get("is_op_msg").getAsBoolean();
			message.isGuestMessage = messageJson.get("is_guest_msg").getAsBoolean();
			message.timestamp = messageJson.get("ts").getAsLong();
			
			String url = messageJson.get("url").getAsString();
			// "name" is the only optional file key here. When it is absent the name falls back to
			// "File", while url, size, type and custom must all be present.
			String name = messageJson.has("name") ? messageJson.get("name").getAsString() : "File";
			int size = messageJson.get("size").getAsInt();
			String type = messageJson.get("type").getAsString();
			String customField = messageJson.get("custom").getAsString();
			message.fileInfo = FileInfo.build(url, name, type, size, customField);
			
		} catch (Exception e) {
			e.printStackTrace();
			message = null;
		}
		
		return message;
	}
	
	
	/*******************************
	 * Build methods *
	 *******************************/
	public String toJson() {
		return new Gson().toJson(jsonObj);
	}

	public JsonElement toJsonElement() {
		return jsonObj;
	}


	/*******************************
	 * Getters & setters *
	 *******************************/
	public boolean isOpMessage() {
		return isOpMessage;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public String getSenderId() {
		// Returns the sender's guest id, not its numeric id. It is empty when the user JSON
		// carried no guest_id.
		return sender == null ? "" : sender.getGuestId();
	}
	
	public String getSenderName() {
		return sender == null ? "" : sender.getName();
	}
	
	public FileInfo getFileInfo() {
		return fileInfo;
	}

	/**
	 * Holds the author fields from the nested "user" object. Unlike the outer builders, its build
	 * rethrows, so a bad user object makes the whole FileLink build return null.
	 */
	private static class Sender {		
		private long id = -1;
		private String name = "";
		private String imageUrl = "";
		private String guestId = "";
		
		protected Sender() { }
		
		/**
		 * id, name and image are required. guest_id is optional and defaults to the empty string.
		 */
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
