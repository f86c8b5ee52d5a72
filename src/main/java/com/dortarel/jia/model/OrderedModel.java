/*
 * Gives message models a present/past flag that starts as true until setPresent changes it, and
 * isPast is simply its negation.
 */
package com.dortarel.jia.model;

public abstract class OrderedModel {
	protected boolean present = true;
	
	/*******************
	 * Getters, setters  *
	 *******************/
	public void setPresent(boolean present) {
		this.present = present;
	}
	
	public boolean isPast() {
		return !present;
	}
	
	public boolean isPresent() {
		return present;
	}
}
