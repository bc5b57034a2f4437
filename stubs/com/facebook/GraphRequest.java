package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph requests (Facebook's server is not rebuilt): "/me" is
 * answered from the token's user id, the friends list with the friends the login gave, and both
 * with an error when there is no token or the token has no user. Answers come on the main thread.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray array, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback meCallback;
    private final GraphJSONArrayCallback friendsCallback;
    private final Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback meCallback, GraphJSONArrayCallback friendsCallback) {
        this.token = token;
        this.meCallback = meCallback;
        this.friendsCallback = friendsCallback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken token, GraphJSONArrayCallback callback) {
        return new GraphRequest(token, null, callback);
    }

    /**
     * Never read here; the SDK sends them along.
     */
    public Bundle getParameters() {
        return parameters;
    }

    /**
     * Answers from the token alone; the SDK queries the server and returns a task.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean valid = token != null && token.getUserId() != null;
                GraphResponse response = new GraphResponse(valid ? null : new FacebookException("No valid access token"));
                JSONObject me = null;
                JSONArray friends = null;
                if (valid) {
                    try {
                        me = new JSONObject().put("id", token.getUserId());
                        friends = new JSONArray(token.friends);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
                if (friendsCallback != null) {
                    friendsCallback.onCompleted(friends, response);
                } else {
                    meCallback.onCompleted(me, response);
                }
            }
        });
    }
}
