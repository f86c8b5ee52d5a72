/*
 * Parses a private channel record into the nested channel, its member list, each member's
 * last-read value and an unread message count. build returns null as a whole when the channel, any
 * member, or the member and read-status arrays cannot be read. Read status is keyed by member
 * guest id. Most getters delegate to the wrapped Channel, while name and member count are decided
 * here.
 */
package com.dortarel.jia.model;

import com.dortarel.jia.shadow.com.google.gson.Gson;
import com.dortarel.jia.shadow.com.google.gson.JsonArray;
import com.dortarel.jia.shadow.com.google.gson.JsonElement;
import com.dortarel.jia.shadow.com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class MessagingChannel {
	private Channel channel;
	private ArrayList<Member> members;
	/**
	 * Maps a member's guest id to the matching read_status value. Members sharing an id, such as
	 * several with an empty guest id, overwrite each other, so the last one wins.
	 */
	private Hashtable<String, Long> readStatus;
	private int unreadMessageCount;
	
	private JsonObject jsonObj;
	
	/*******************
	 * Initialization methods *
	 *******************/
	protected MessagingChannel() { }	
	
	public static MessagingChannel build(JsonElement el) {
		MessagingChannel messagingChannel = new MessagingChannel();

		try {
			JsonObject messagingChannelJson = el.getAsJsonObject();
			messagingChannel.jsonObj = messagingChannelJson;
			messagingChannel.channel = Channel.build(messagingChannelJson.get("channel"));
			// A channel that fails to build makes the whole build fail, as a bad member does.
			if (messagingChannel.channel == null) {
				return null;
			}
			messagingChannel.members = new ArrayList<MessagingChannel.Member>();
			messagingChannel.readStatus = new Hashtable<String, Long>();
			// unread_message_count is optional and defaults to 0.
			messagingChannel.unreadMessageCount = messagingChannelJson.has("unread_message_count") ? messagingChannelJson.get("unread_message_count").getAsInt() : 0;
			
			// read_status entries line up with members by index
			JsonArray readStatusArray = messagingChannelJson.get("read_status").getAsJsonArray();
			// The loop follows the members array, so read_status must have at least as many
			// entries or get(i) throws and the build returns null. Extra read_status entries are
			// ignored.
			JsonArray membersArray = messagingChannelJson.get("members").getAsJsonArray();
			for (int i = 0; i < membersArray.size(); i++) {
				// A member that fails to build comes back null. Calling getId on it then throws,
				// which sends the whole build to null.
				Member member = Member.build(membersArray.get(i));
				messagingChannel.members.add(member);
				messagingChannel.readStatus.put(member.getId(), readStatusArray.get(i).getAsLong());
			}
		} catch (Exception e) {
			e.printStackTrace();
			messagingChannel = null;
		}
		return messagingChannel;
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
	public List<Member> getMembers() {
		return members;
	}
	
	public long getLastReadMillis(String userId) {
		// Ids with no entry give 0 rather than null.
		return readStatus.containsKey(userId) ? readStatus.get(userId) : 0;
	}

	public long getId() {
		return channel.getId();
	}

	public String getUrl() {
		return channel.getUrl();
	}
	
	/**
	 * Same rule as in Channel: returns the second dot-separated segment of the URL, so "app.room"
	 * gives "room".
	 */
	public String getUrlWithoutAppPrefix() {
		String url = this.getUrl();
		if (url.contains(".") && url.split("\\.").length > 1) {
			url = url.split("\\.")[1];
		}
		return url;
	}

	public String getName() {
		// Returns a fixed label; the wrapped channel's name is not used.
		return "Private Channel";
	}
	
	public String getCoverUrl() {
		return channel.getCoverUrl();
	}
	
	public int getMemberCount() {
		// Counts the parsed members, not the channel's member_count field.
		return members.size();
	}
	
	public int getUnreadMessageCount() {
		return unreadMessageCount;
	}

	public static class Member {		
		private long id = -1;
		private String name = "";
		private String imageUrl = "";
		private String guestId = "";
		private long lastReadMillis = 0;
		
		private JsonObject jsonObj;
		
		/*******************
		 * Initialization methods *
		 *******************/
		protected Member() { }
		
		/**
		 * Unlike the message Sender classes, a failure here returns null instead of rethrowing.
		 */
		public static Member build(JsonElement el) {
			Member m = new Member();
			
			try {			
				JsonObject memberJson = el.getAsJsonObject();
				m.jsonObj = memberJson;
				
				m.id = memberJson.get("id").getAsLong();
				m.name = memberJson.get("name").getAsString();
				m.imageUrl = memberJson.get("image").getAsString();
				m.guestId = memberJson.has("guest_id") ? memberJson.get("guest_id").getAsString() : "";
			} catch (Exception e) {
				e.printStackTrace();
				m = null;
			}

			return m;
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
		public String getId() {
			// Returns the guest id, the same key used in readStatus; the numeric id is not
			// exposed.
			return guestId;
		}
		
		public String getName() {
			return name;
		}
	}
}
