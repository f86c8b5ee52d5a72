/*
 * Maps a channel JSON object onto its id, URL, name, cover image URL and member count. build
 * returns null when any of those five keys is absent or has the wrong type. The parsed object is
 * kept so toJson and toJsonElement can return it.
 */
package com.dortarel.jia.model;

import com.dortarel.jia.shadow.com.google.gson.Gson;
import com.dortarel.jia.shadow.com.google.gson.JsonElement;
import com.dortarel.jia.shadow.com.google.gson.JsonObject;

public class Channel extends OrderedModel {
	private long id;
	private String url;
	private String name;
	private String coverUrl;
	private int memberCount;
	
	private JsonObject jsonObj;
	
	/*******************
	 * Initialization methods *
	 *******************/
	protected Channel() {
	}
	
	/**
	 * Fields are read in the order id, member_count, channel_url, name, cover_img_url. The first
	 * one that fails stops the build, and the caller gets null.
	 */
	public static Channel build(JsonElement el) {
		Channel channel = new Channel();
		try {
			JsonObject channelJson = el.getAsJsonObject();
			channel.jsonObj = channelJson;
			channel.id = channelJson.get("id").getAsLong();
			channel.memberCount = channelJson.get("member_count").getAsInt();
			channel.url = channelJson.get("channel_url").getAsString();
			channel.name = channelJson.get("name").getAsString();
			channel.coverUrl = channelJson.get("cover_img_url").getAsString();			
		} catch (Exception e) {
			e.printStackTrace();
			channel = null;
		}
		
		return channel;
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
	public long getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}
	
	/**
	 * Returns the second dot-separated segment when there is one: "app.room" gives "room" and
	 * "a.b.c" gives "b". A URL with no dot, or one such as "abc." whose split has only one part,
	 * is returned unchanged.
	 */
	public String getUrlWithoutAppPrefix() {
		String url = this.getUrl();
		if (url.contains(".") && url.split("\\.").length > 1) {
			url = url.split("\\.")[1];
		}
		return url;
	}

	public String getName() {
		return name;
	}
	
	public String getCoverUrl() {
		return coverUrl;
	}
	
	public int getMemberCount() {
		return memberCount;
	}
}
