// Stands in for the Facebook Android SDK 3 graph request: a local user answers, and posts are taken without being sent.
package com.facebook;

import android.content.Context;
import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nothing reaches the network: executeAsync posts complete() to the main looper, where answer()
 * builds a fixed reply from method and path and hands it to the callback; parameters are ignored.
 */
public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private static final String LOCAL_USER_ID = "100001";
	private static int posts = 0;

	private final Session session;
	private final String graphPath;
	private final HttpMethod httpMethod;
	private Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		this(session, graphPath, parameters, httpMethod, null);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
		this.callback = callback;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public RequestAsyncTask executeAsync() {
		return new RequestAsyncTask(this).execute();
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null) {
					GraphObject object = response.getGraphObject();
					callback.onCompleted(object == null ? null : new GraphUser(object.getInnerJSONObject()), response);
				}
			}
		});
	}

	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		return new Request(session, "me/friends", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null) {
					List<GraphUser> users = null;
					GraphObject object = response.getGraphObject();
					if (object != null) {
						users = new ArrayList<GraphUser>();
						JSONArray data = object.getInnerJSONObject().optJSONArray("data");
						for (int i = 0; data != null && i < data.length(); i++) {
							users.add(new GraphUser(data.optJSONObject(i)));
						}
					}
					callback.onCompleted(users, response);
				}
			}
		});
	}

	public static Request newCustomAudienceThirdPartyIdRequest(Session session, Context context, Callback callback) {
		return new Request(session, "app/custom_audience_third_party_id", null, HttpMethod.GET, callback);
	}

	void complete() {
		Response response = answer();
		if (callback != null) {
			callback.onCompleted(response);
		}
	}

	private Response answer() {
		Session s = session != null ? session : Session.getActiveSession();
		if (s == null || !s.isOpened()) {
			return new Response(null, new FacebookRequestError(FacebookRequestError.Category.CLIENT, "Session provided to a Request in un-opened state."));
		}
		try {
			JSONObject answer = new JSONObject();
			// Any POST succeeds without being sent and takes an id from the shared counter, so the
			// second post in the process gets 100001_2.
			if (httpMethod == HttpMethod.POST) {
				posts++;
				answer.put("id", LOCAL_USER_ID + "_" + posts);
			} else if (graphPath.equals("me")) {
				answer.put("id", LOCAL_USER_ID);
				answer.put("name", "Local Player");
				answer.put("link", "https://www.facebook.com/" + LOCAL_USER_ID);
				answer.put("gender", "female");
				answer.put("location", new JSONObject().put("id", "0").put("name", "Local"));
			} else if (graphPath.equals("me/friends")) {
				answer.put("data", new JSONArray());
			} else if (graphPath.endsWith("/custom_audience_third_party_id")) {
				answer.put("custom_audience_third_party_id", "local-" + LOCAL_USER_ID);
			} else {
				// Any other GET path gets a bad-request error instead of graph data.
				return new Response(null, new FacebookRequestError(FacebookRequestError.Category.BAD_REQUEST, "Unknown path components: /" + graphPath));
			}
			return new Response(new GraphObject(answer), null);
		} catch (JSONException e) {
			return new Response(null, new FacebookRequestError(FacebookRequestError.Category.CLIENT, e.getMessage()));
		}
	}

	@Override
	public String toString() {
		return "{Request: graphPath: " + graphPath + ", httpMethod: " + httpMethod + "}";
	}
}
