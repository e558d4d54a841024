/*
 * Pairs an image path with a description text; both fields are public.
 */
package com.elravo.mmandroid.components;

public class ItemLevelUp {
	public String imagepath;
	public String description;
	
	public ItemLevelUp(String imagepath, String description) {
		this.imagepath = imagepath;
		this.description = description;
	}
	
}
