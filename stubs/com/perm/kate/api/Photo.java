// Stands in for the Kate VK API library's photo.
package com.perm.kate.api;

public class Photo {
	public long pid;
	public long owner_id;
}
