// Stands in for the Kate VK API library: wall posts are taken for a signed-in user without being sent; there is no upload server.
package com.perm.kate.api;

import java.util.ArrayList;
import java.util.Collection;

public class Api {
	private final String accessToken;
	private long lastId = 0;

	public Api(String access_token, String api_id) {
		this.accessToken = access_token;
	}

	public long createWallPost(long owner_id, String text, Collection<String> attachments, String export, boolean services,
			boolean from_group, boolean signed, String lat, String lon, Long publish_date, Long post_id) throws KException {
		checkToken();
		return ++lastId;
	}

	public String photosGetWallUploadServer(Long user_id, Long group_id) throws KException {
		checkToken();
		throw new KException(10, "Internal server error: no upload server");
	}

	/**
	 * Server, photo and hash are ignored, though the library sends them to save an uploaded photo;
	 * ids share the wall-post counter.
	 */
	public ArrayList<Photo> saveWallPhoto(String server, String photo, String hash, Long user_id, Long group_id) throws KException {
		checkToken();
		Photo saved = new Photo();
		saved.pid = ++lastId;
		saved.owner_id = user_id == null ? 0 : user_id;
		ArrayList<Photo> photos = new ArrayList<Photo>();
		photos.add(saved);
		return photos;
	}

	private void checkToken() throws KException {
		if (accessToken == null || accessToken.length() == 0) {
			throw new KException(5, "User authorization failed: no access_token passed.");
		}
	}
}
