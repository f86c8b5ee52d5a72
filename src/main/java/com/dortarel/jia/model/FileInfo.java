/*
 * Holds the five values of an uploaded file, set only through build and read through getters. With
 * no setters, an instance does not change after build. Command.bFile copies every field of it into
 * a FILE frame.
 */
package com.dortarel.jia.model;

/**
 * An uploaded file: where it is, and what the sender said of it.
 */
public class FileInfo {
	private String url;
	private String name;
	private String type;
	private int size;
	private String customField;
	
	/*******************
	 * Initialization methods *
	 *******************/
	protected FileInfo() { }
	
	public static FileInfo build(String url, String name, String type, int size, String customField) {
		FileInfo fileInfo = new FileInfo();
		fileInfo.url = url;
		fileInfo.name = name;
		fileInfo.type = type;
		fileInfo.size = size;
		fileInfo.customField = customField;
		return fileInfo;
	}
	
	
	/*******************
	 * Getters & setters *
	 *******************/
	public String getUrl() {
		return url;
	}
	
	public String getName() {
		return name;
	}
	
	public String getType() {
		return type;
	}
	
	public int getSize() {
		return size;
	}
	
	public String getCustomField() {
		return customField;
	}
}
