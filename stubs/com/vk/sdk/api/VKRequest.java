// Stands in for the VK Android SDK request: the signed-in local user answers it on the device and nothing is sent.
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.model.VKWallPostResult;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKRequest {
	public static abstract class VKRequestListener {
		public void onComplete(VKResponse response) {
		}

		public void onError(VKError error) {
		}
	}

	private static final Set<String> joinedGroups = new HashSet<String>();
	private static int lastId = 0;

	public int attempts;
	private final String methodName;
	private final VKParameters parameters;
	private Class<?> modelClass;

	public VKRequest(String methodName, VKParameters parameters) {
		this.methodName = methodName;
		this.parameters = parameters == null ? new VKParameters() : parameters;
	}

	public void setModelClass(Class<?> modelClass) {
		this.modelClass = modelClass;
	}

	public void executeWithListener(final VKRequestListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				executeSyncWithListener(listener);
			}
		});
	}

	public void executeSyncWithListener(VKRequestListener listener) {
		VKAccessToken token = VKAccessToken.currentToken();
		if (token == null) {
			listener.onError(new VKError(5, "User authorization failed: no access_token passed."));
			return;
		}
		try {
			VKResponse response = new VKResponse();
			response.json = new JSONObject();
			response.parsedModel = answer(token.userId, response.json);
			if (response.parsedModel == null && !response.json.has("response")) {
				// Only the names handled in answer are known; any other method gets error 3 here
				// even where VK has it.
				listener.onError(new VKError(3, "Unknown method passed: " + methodName));
				return;
			}
			response.responseString = response.json.toString();
			listener.onComplete(response);
		} catch (JSONException e) {
			listener.onError(new VKError(-1, e.getMessage()));
		}
	}

	/** Puts the answer under "response" in json and returns its model, if the method has one. */
	private Object answer(String userId, JSONObject json) throws JSONException {
		int ownId = Integer.parseInt(userId);
		if (methodName.equals("wall.post")) {
			VKWallPostResult result = new VKWallPostResult();
			// Posts, app requests and photos share one counter from 1, so ids restart with each
			// process.
			result.post_id = ++lastId;
			json.put("response", new JSONObject().put("post_id", result.post_id));
			return modelClass == VKWallPostResult.class ? result : null;
		} else if (methodName.equals("groups.join")) {
			// Joins live only in this process's memory, shared by every user, and no group id is
			// checked.
			joinedGroups.add(String.valueOf(parameters.get("group_id")));
			json.put("response", 1);
		} else if (methodName.equals("groups.isMember")) {
			json.put("response", joinedGroups.contains(String.valueOf(parameters.get("group_id"))) ? 1 : 0);
		} else if (methodName.equals("users.get")) {
			VKApiUserFull me = new VKApiUserFull();
			me.id = ownId;
			// The name is fixed and any fields asked for are ignored.
			me.first_name = "Local";
			me.last_name = "Player";
			me.nickname = "";
			json.put("response", new JSONArray().put(new JSONObject().put("id", me.id).put("first_name", me.first_name).put("last_name", me.last_name)));
			VKList<VKApiUserFull> users = new VKList<VKApiUserFull>();
			users.add(me);
			return users;
		} else if (methodName.equals("friends.get")) {
			// The friend list is always empty.
			json.put("response", new JSONObject().put("count", 0).put("items", new JSONArray()));
			return new VKList<VKApiUserFull>();
		} else if (methodName.equals("friends.getAppUsers")) {
			json.put("response", new JSONArray());
		} else if (methodName.equals("apps.sendRequest")) {
			json.put("response", ++lastId);
		} else if (methodName.equals("photos.saveWallPhoto")) {
			VKApiPhoto photo = new VKApiPhoto();
			photo.id = ++lastId;
			photo.owner_id = ownId;
			json.put("response", new JSONArray().put(new JSONObject().put("id", photo.id).put("owner_id", photo.owner_id)));
			VKPhotoArray photos = new VKPhotoArray();
			photos.add(photo);
			return photos;
		}
		return null;
	}
}
