// Stands in for the VK Android SDK method groups; each builds a VKRequest.
package com.vk.sdk.api;

import com.vk.sdk.api.photo.VKUploadImage;

public class VKApi {
	public static Wall wall() {
		return new Wall();
	}

	public static Groups groups() {
		return new Groups();
	}

	public static Users users() {
		return new Users();
	}

	public static Friends friends() {
		return new Friends();
	}

	/** The image stays on the device; the answer names a new photo of the user. */
	public static VKRequest uploadWallPhotoRequest(VKUploadImage image, long userId, int groupId) {
		return new VKRequest("photos.saveWallPhoto", VKParameters.from("user_id", userId, "group_id", groupId));
	}

	public static class Wall {
		public VKRequest post(VKParameters params) {
			return new VKRequest("wall.post", params);
		}
	}

	public static class Groups {
		public VKRequest join(VKParameters params) {
			return new VKRequest("groups.join", params);
		}

		public VKRequest isMember(VKParameters params) {
			return new VKRequest("groups.isMember", params);
		}
	}

	public static class Users {
		public VKRequest get(VKParameters params) {
			return new VKRequest("users.get", params);
		}
	}

	public static class Friends {
		public VKRequest get(VKParameters params) {
			return new VKRequest("friends.get", params);
		}

		public VKRequest getAppUsers(VKParameters params) {
			return new VKRequest("friends.getAppUsers", params);
		}
	}
}
