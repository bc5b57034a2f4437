/*
 * Connects plugin commands to the Facebook SDK for login, logout, the friends list, link or photo
 * sharing and app-event logging. sendCommand serves one request at a time: it stores the caller's
 * code in curRequestCode and the kind of request in curRequestType. Every later callback reports
 * to that code through PluginUtils.onPluginResultAsync and sets it back to -1. Login and share
 * both pass through loginToFacebook, which continues at doAfterRequest at once when the current
 * token already holds the needed permissions, or after the SDK login succeeds. callbackManager is
 * created only on the Create lifecycle event, and the login and share callbacks are registered
 * with it and fed by onActivityResult, so that event has to come before any command.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.velverel.lib.AlphaProgressDialog;
import com.velverel.plugin.helper.MoYuLog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginFacebook implements InterfacePlugin {
	private static final String LOG_TAG = "SocialFacebook";
	private static final String TAG_FACEBOOK = "PluginFacebook";
	protected static boolean bDebug = false;

	/**
	 * Login and share callbacks are registered against this manager, and onActivityResult passes
	 * every activity result to it.
	 */
	private CallbackManager callbackManager;
	/**
	 * Makes the LoginManager callback registration happen only on the first loginToFacebook run of
	 * this instance.
	 */
	private boolean m_loginInited = false;
	/**
	 * Activity request code taken for the latest share dialog; onActivityResult compares against
	 * it to spot a share that came back without data.
	 */
	private int lastRequestCode;

	// Result codes: 0 success, 2 cancel, 4 fail
	private DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			PluginUtils.onPluginResultAsync(curRequestCode,
					2, null);
			curRequestCode = -1;
			// A share waiting on its /me answer is dropped too, so its dialog never opens.
			curRequestType = 0;
			requestInfos = null;
			mSpinner = null;
		}
	};

	/**
	 * -1 means idle; any value of 0 or more is the pending caller's code, and while it is set
	 * sendCommand turns new commands away.
	 */
	private int curRequestCode = -1;
	/**
	 * Read from PluginUtils when the plugin object is built, so the main activity must exist by
	 * then; every dialog and UI-thread task uses it.
	 */
	private Activity mContext = PluginUtils.getInstance().getMainActivity();
	private ProgressDialog mSpinner = null;
	/**
	 * User id from the last successful /me answer; cleared on logout and on a login cancel or
	 * error.
	 */
	private String lastUid = null;
	/**
	 * What the login step leads to: 0 plain login, 2 friends list, 3 share.
	 */
	private int curRequestType = 0;
	/**
	 * Share parameters under the keys link, picture and backLink, filled in by sendCommand.
	 */
	private Bundle requestInfos = null;
	/**
	 * Set through changeConfigs; null is treated like "web" when the share dialog is shown.
	 */
	private String defaultMode=null;

	@Override
	public void setDebugMode(boolean debugMode) {
		bDebug = debugMode;
	}

	/**
	 * Builds the share content on the UI thread and shows the dialog. A link takes priority: the
	 * picture path is decoded into a photo share only when requestInfos has no link. If the dialog
	 * cannot show that content, a backLink, when given, replaces it with a link share. The
	 * callback registered here reports 0, 2 or 4 and clears the request.
	 */
	private void shareToFacebook() {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The request may have been cancelled through the spinner between the /me answer
				// and the moment this runnable runs.
				if (requestInfos == null)
					return;
				ShareContent content = null;

				if (requestInfos.getString("link") != null) {
					ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
					builder.setContentUrl(Uri.parse(requestInfos
							.getString("link")));
					content = builder.build();
				} else {
					Bitmap image = BitmapFactory.decodeFile(requestInfos
							.getString("picture"));
					SharePhotoContent.Builder builder = new SharePhotoContent.Builder();
					builder.addPhoto(new SharePhoto.Builder().setBitmap(image)
							.build());
					content = builder.build();
				}

				ShareDialog shareDialog = new ShareDialog(mContext);
				if (!shareDialog.canShow(content)) {
					if (requestInfos.getString("backLink") != null) {
						ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
						builder.setContentUrl(Uri.parse(requestInfos
								.getString("backLink")));
						content = builder.build();
					}
				}
				// A new activity request code is taken for each share and passed to
				// registerCallback alongside the manager; onActivityResult matches results against
				// it.
				lastRequestCode = PluginUtils.getInstance()
						.registerRequestCode(PluginFacebook.this,
								3001);
				shareDialog.registerCallback(callbackManager,
						new FacebookCallback<Sharer.Result>() {
							@Override
							public void onSuccess(Sharer.Result result) {
								MoYuLog.i("onSuccess" + result.getPostId());
								PluginUtils.onPluginResultAsync(curRequestCode,
										0, null);
								curRequestCode = -1;
								curRequestType = 0;
								requestInfos = null;
							}

							@Override
							public void onCancel() {
								MoYuLog.i("onCancel");
								PluginUtils.onPluginResultAsync(curRequestCode,
										2, null);
								curRequestCode = -1;
								curRequestType = 0;
								requestInfos = null;
							}

							@Override
							public void onError(final FacebookException error) {
								MoYuLog.e("onError" + error.toString(), error);
								PluginUtils.onPluginResultAsync(curRequestCode,
										4, error.toString());
								curRequestCode = -1;
								curRequestType = 0;
								requestInfos = null;
							}
						}, lastRequestCode);

				// "auto" lets the SDK pick the mode, null or "web" forces the web dialog, and
				// "native" and "feed" force those modes; any other value matches no branch and
				// shows no dialog.
				if("auto".equals(defaultMode)){
					shareDialog.show(content);
				}
				else if (defaultMode == null || "web".equals(defaultMode)) {
					shareDialog.show(content, ShareDialog.Mode.WEB);
				} else if ("native".equals(defaultMode)) {
					shareDialog.show(content, ShareDialog.Mode.NATIVE);
				}
				else if ("feed".equals(defaultMode)) {
					shareDialog.show(content, ShareDialog.Mode.FEED);
				}
			}
		});
	}

	/**
	 * Shows the cancelable spinner only when none is up, so nested calls do not stack dialogs; a
	 * cancel goes to mCancelListener.
	 */
	private void showLoading() {
		if (mSpinner == null) {
			mSpinner = new AlphaProgressDialog(mContext);
			mSpinner.show();
			mSpinner.setOnCancelListener(mCancelListener);

			mSpinner.setCancelable(true);
		}
	}

	/**
	 * Does nothing when no spinner is shown or when the cancel listener has already dropped it.
	 */
	private void closeLoading() {
		if (mSpinner != null) {
			mSpinner.dismiss();
			mSpinner = null;
		}
	}

	/**
	 * Continues after the login step, choosing by curRequestType. For 2 it fetches the friends
	 * list. For 3 it fetches /me for the user id and then opens the share dialog, or reports a
	 * fail. For any other type it fetches /me and returns the profile JSON.
	 */
	private void doAfterRequest() {
		if (curRequestType == 2) {
			PluginFacebookGetFriends();
			return;
		} else if (curRequestType == 3) {
			showLoading();
			GraphRequest.GraphJSONObjectCallback callback = new GraphRequest.GraphJSONObjectCallback() {
				@Override
				public void onCompleted(JSONObject object, GraphResponse response) {
					if (response.getError() != null) {
						PluginUtils.onPluginResultAsync(curRequestCode,
								4, response.getError()
										.toString());
						curRequestCode = -1;
						curRequestType = 0;
						requestInfos = null;
					} else {
						// closeLoading right after this call does not wait for the dialog, because
						// shareToFacebook only queues UI work.
						lastUid = object.optString("id");
						shareToFacebook();
					}
					closeLoading();
				}

			};
			GraphRequest myRequest = GraphRequest.newMeRequest(
					AccessToken.getCurrentAccessToken(), callback);
			Bundle parameters = myRequest.getParameters();
			parameters.putString("fields", "id,name,email,picture");
			myRequest.executeAsync();
			return;
		} else {
			// With an id cached from earlier, it is reported at once as {"id":"<uid>"} and the
			// code cleared; the code then falls through to the same /me request below.
			if (lastUid != null) {
				PluginUtils
						.onPluginResultAsync(curRequestCode,
								0, String.format(
										"{\"id\":\"%s\"}", lastUid));
				curRequestCode = -1;
			}
		}
		showLoading();
		GraphRequest.GraphJSONObjectCallback callback = new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject object, GraphResponse response) {
				if (response.getError() != null) {
					MoYuLog.i("loginToFacebook getError");
					PluginUtils.onPluginResultAsync(curRequestCode,
							4, response.getError().toString());
				} else {
					MoYuLog.i("loginToFacebook" + object.toString());
					lastUid = object.optString("id");
					PluginUtils.onPluginResultAsync(curRequestCode,
							0, object.toString());
				}
				curRequestCode = -1;
				closeLoading();
			}
		};
		GraphRequest myRequest = GraphRequest.newMeRequest(
				AccessToken.getCurrentAccessToken(), callback);
		Bundle parameters = myRequest.getParameters();
		parameters.putString("fields", "id,name,email,picture");
		myRequest.executeAsync();
	}

	/**
	 * A share (type 3) asks only for public_profile, while any other request also asks for
	 * user_friends and email. If the current token holds every permission in that set, the request
	 * goes straight to doAfterRequest; otherwise the SDK login starts. For example, a token
	 * granted only public_profile is enough for a share but starts a new login for a plain login.
	 */
	private void loginToFacebook() {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				List<String> permissionNeeds = new ArrayList<String>();
				permissionNeeds.add("public_profile");
				if (curRequestType != 3) {
					permissionNeeds.add("user_friends");
					permissionNeeds.add("email");
				}
				Set<String> permissions = Collections
						.unmodifiableSet(new HashSet<String>(permissionNeeds));

				final AccessToken accessToken = AccessToken
						.getCurrentAccessToken();

				MoYuLog.i("loginToFacebook()");
				if (!m_loginInited) {
					m_loginInited = true;
				
					// On success the login resumes at doAfterRequest; a cancel or an error forgets
					// the cached id, reports 2 or 4 and clears the request.
					LoginManager.getInstance().registerCallback(callbackManager,
							new FacebookCallback<LoginResult>() {
								@Override
								public void onSuccess(final LoginResult loginResult) {
									doAfterRequest();
								}

								@Override
								public void onCancel() {
									lastUid = null;
									PluginUtils
											.onPluginResultAsync(
													curRequestCode,
													2,
													null);
									curRequestCode = -1;
									curRequestType = 0;
									requestInfos = null;
								}

								@Override
								public void onError(final FacebookException exception) {
									MoYuLog.e(exception.toString(), exception);
									lastUid = null;
									PluginUtils.onPluginResultAsync(
											curRequestCode,
											4,
											exception.toString());
									curRequestCode = -1;
									curRequestType = 0;
									requestInfos = null;
								}
							});
				
				}
				if (accessToken != null
						&& accessToken.getPermissions().containsAll(permissions)) {
					doAfterRequest();
				} else {
					MoYuLog.i("logInWithReadPermissions(mContext, permissions)");
					LoginManager.getInstance().logInWithReadPermissions(
							mContext, permissions);
				}
			}
		});
	}

	/**
	 * Forgets the cached id and logs out only when a token exists; either way the request ends
	 * with 0.
	 */
	private void logoutFacebook() {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				lastUid = null;
				if (AccessToken.getCurrentAccessToken() != null) {
					LoginManager.getInstance().logOut();
				}
				PluginUtils.onPluginResultAsync(curRequestCode,
						0, null);
				curRequestCode = -1;
			}

		});
	}

	@Override
	public String getPluginInfo() {
		return "Brief:Android Facebook Plugin; PluginVersion:0.1; SDK Version:"
				+ FacebookSdk.getSdkVersion() + "; Platform:Android; Programmer:jdoe";
	}

	@Override
	public void changeConfigs(JSONObject configsMap){
		if(configsMap!=null){
			if(configsMap.has("defaultMode")){
				try {
					defaultMode=configsMap.getString("defaultMode");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	@Override
	public void sendCommand(final int iRequestCode, int cmd, JSONObject oCommand) {
		if (this.curRequestCode >= 0) {
			PluginUtils.onPluginResultAsync(iRequestCode,
					2, null);
			return;
		}
		MoYuLog.i("PluginFacebook sendCommand ");
		curRequestCode = iRequestCode;

		// cmd 1: share, 4: login, 3: app event
		if (cmd == 1) {
			// url becomes link, and image becomes picture; backUrl is kept only together with an
			// image, as the fallback link. A JSON error stops the filling, but the share still
			// starts with whatever was read.
			Bundle params = new Bundle();
			try {
				if(oCommand.has("url"))
				params.putString("link", oCommand.getString("url"));
				if(oCommand.has("image")) {
					params.putString("picture", oCommand.getString("image"));//local image file
					if(oCommand.has("backUrl"))
					params.putString("backLink", oCommand.getString("backUrl"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			curRequestType = 3;
			requestInfos = params;
			loginToFacebook();
		} else if (cmd == 4) {
			curRequestType = 0;
			if (oCommand != null) {
				try {
					// logout wins over getFriends when both are true; with neither key set, or
					// with a null oCommand, the command is a plain login.
					if (oCommand.has("logout")
							&& oCommand.getBoolean("logout")) {
						MoYuLog.i("logoutFacebook()");
						logoutFacebook();
						return;
					} else if (oCommand.has("getFriends")
							&& oCommand.getBoolean("getFriends")) {
						MoYuLog.i("PluginFacebookGetFriends()");
						// With curRequestType left at 0, the friends list is fetched directly;
						// without a token, PluginFacebookGetFriends switches to type 2 and logs in
						// first.
						PluginFacebookGetFriends();
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			loginToFacebook();

		}
		else if(cmd==3) {
			// Known event names map to SDK standard events with their one parameter; any other
			// name is sent as a custom event whose params object is copied key by key.
			try {
				String eventName = oCommand.getString("event");
				int eventIndex=-1;
				AppEventsLogger eventLogger = AppEventsLogger.newLogger(mContext);
				Bundle params = new Bundle();
				switch (eventName) {
					case "PreUserLevel":            //玩家等级~
						eventIndex = 0;
						break;
					case "PrePaymentInfo":        //添加支付信息
						eventIndex = 1;
						break;
					case "PreRegister":            //注册
						eventIndex = 2;
						break;
					case "PreTutorial":            //新手教程
						eventIndex = 3;
						break;
					case "PrePurchase":            //内购
						eventIndex = 4;
						break;
					case "PreAchievement":            //达成目标（成就、徽章等）
						eventIndex = 5;
						break;
					default:
						break;
				}
				switch (eventIndex) {
					case 0:
						params.putString(AppEventsConstants.EVENT_PARAM_LEVEL, oCommand.optString("params"));
						eventLogger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, params);
						break;
					case 1:
						// For this event params must be an integer, and getInt throws for a
						// missing value, which ends the request as a fail.
						params.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, oCommand.getInt("params"));
						eventLogger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_PAYMENT_INFO, params);
						break;
					case 2:
						params.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, oCommand.optString("params"));
						eventLogger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, params);
						break;
					case 3:
						params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, oCommand.optString("params"));
						params.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, 1);
						eventLogger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL, params);
						break;
					case 4:
						// params is an object holding itemId, price and currency. A missing price
						// makes optDouble return NaN, and BigDecimal.valueOf then throws
						// NumberFormatException, an IllegalArgumentException, so the request fails
						// with 4.
						JSONObject object = oCommand.getJSONObject("params");
						params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, object.optString("itemId"));
						// The currency must be a valid ISO 4217 code. Currency.getInstance throws
						// IllegalArgumentException otherwise, and the request then fails.
						eventLogger.logPurchase(BigDecimal.valueOf(object.optDouble("price")), Currency.getInstance(object.optString("currency")), params);
						break;
					case 5:
						params.putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, oCommand.optString("params"));
						eventLogger.logEvent(AppEventsConstants.EVENT_NAME_UNLOCKED_ACHIEVEMENT, params);
						break;
					default:  // other ... event

						// Each value is read with getString and stored as a string extra under its
						// own key.
						JSONObject p= oCommand.getJSONObject("params");
						Iterator<String> it=p.keys();
						while(it.hasNext()) {
							String k=it.next();
							params.putString(k,p.getString(k));
						}
						eventLogger.logEvent(eventName,params);
						break;
				}
			} catch (JSONException | IllegalArgumentException e) {
				// An event that could not be logged ends the request as a fail (4).
				e.printStackTrace();
				PluginUtils.onPluginResultAsync(curRequestCode, 4, e.toString());
				curRequestCode = -1;
				return;
			}
			// Reached only when the event was handed to the logger without an exception.
			PluginUtils.onPluginResultAsync(
					curRequestCode,
					0,
					null);
			curRequestCode = -1;

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		callbackManager.onActivityResult(requestCode, resultCode, data);
		if (requestCode == lastRequestCode && data == null) {

			if (curRequestCode >= 0) {
				PluginUtils.onPluginResultAsync(curRequestCode,
						2, null);
				curRequestCode = -1;
			}
		}
	}

	@Override
	public void onLifeCycle(ActivityLifeCycle acn, Bundle p) {
		switch (acn) {
		case Create:
			PluginFacebookInit();
			break;
		}
	}

	private void PluginFacebookInit() {
		MoYuLog.i("PluginFacebookInit()");
		callbackManager = CallbackManager.Factory.create();
	}

	// GetFriends
	private void PluginFacebookGetFriends() {
		// Without a token the request becomes type 2 and goes through login; doAfterRequest then
		// calls back here once a token exists.
		final AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null) {
			GraphRequest.GraphJSONArrayCallback callback = new GraphRequest.GraphJSONArrayCallback() {
				@Override
				public void onCompleted(JSONArray array, GraphResponse response) {
					// A Graph error ends the request as a fail (4), and the request state is
					// cleared either way.
					if (response.getError() != null) {
						MoYuLog.i("PluginFacebookGetFriends getError");
						PluginUtils.onPluginResultAsync(curRequestCode,
								4, response.getError().toString());
					} else {
						MoYuLog.i("PluginFacebookGetFriends success"
								+ array.toString());

						PluginUtils.onPluginResultAsync(curRequestCode,
								0, array.toString());
					}
					curRequestType = 0;
					curRequestCode = -1;
				}
			};
			GraphRequest myRequest = GraphRequest.newMyFriendsRequest(
					accessToken, callback);
			Bundle parameters = myRequest.getParameters();
			parameters.putString("fields", "id,name,picture");
			myRequest.executeAsync();
		} else {
			curRequestType = 2;
			loginToFacebook();
			return;
		}
	}

	@Override
	public int getPluginFunc() {
		return 26;
	}

}
