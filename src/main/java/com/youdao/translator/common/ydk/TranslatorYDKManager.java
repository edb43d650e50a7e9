/*
 * Connects the app's WebView pages to the YDK JavaScript bridge. The constructor passes the
 * context, native object and WebView to YDKManager, adds a suffix to the WebView's user agent and
 * keeps the WebView. Each response method turns a result into a JsonObject and hands it to the
 * inherited response together with the Message of the page request it answers; most do this by
 * serializing an ImageInfo, ShareInfo or UserInfo through gson(). The on-prefixed methods and
 * renderData start a call into the page through callHandler under a fixed handler name, with null
 * as the last argument.
 */
package com.youdao.translator.common.ydk;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.youdao.jssdk.YDKManager;
import com.youdao.jssdk.common.util.JsonUtils;
import com.youdao.jssdk.common.util.YDKUtils;
import com.youdao.jssdk.jsbridge.entity.Message;
import com.youdao.jssdk.model.ImageInfo;
import com.youdao.jssdk.model.ShareInfo;
import com.youdao.jssdk.model.UserInfo;
import com.youdao.translator.common.constant.HttpConsts;

import java.util.ArrayList;

public class TranslatorYDKManager extends YDKManager {

	/**
	 * super runs first, so the user agent is changed only after the base manager is built;
	 * mWebview comes from the same argument, and a null WebView leaves the user agent alone and
	 * makes getWebView return null.
	 */
	public TranslatorYDKManager(Context context, Object jsNative,
			WebView webView) {
		super(context, jsNative, webView);
		setupUserAgent(webView);
		this.mWebview = webView;
	}

	/**
	 * Adds HttpConsts.DEFAULT_USER_AGENT after the user agent the WebView already reports, so the
	 * existing string is kept as its prefix.
	 */
	private void setupUserAgent(WebView webView) {
		if (webView != null) {
			WebSettings settings = webView.getSettings();
			String userAgent = settings.getUserAgentString();
			settings.setUserAgentString(userAgent
					+ HttpConsts.DEFAULT_USER_AGENT);
		}
	}

	protected WebView mWebview;

	public WebView getWebView() {
		return mWebview;
	}

	/**
	 * Puts the local paths into an ImageInfo; the JsonObject overload below sends an object the
	 * caller built, unchanged.
	 */
	public void responseChooseImage(Message respMsg,
			ArrayList<String> localPaths) {
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.addLocalIds(localPaths);
		JsonObject respData = gson().toJsonTree(imageInfo).getAsJsonObject();
		this.response(respMsg, respData);
	}

	public void responseChooseImage(Message respMsg, JsonObject jsonObject) {
		this.response(respMsg, jsonObject);
	}

	public void responseUploadImage(Message respMsg, String serverId) {
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.setServerId(serverId);
		JsonObject respData = gson().toJsonTree(imageInfo).getAsJsonObject();
		this.response(respMsg, respData);
	}

	/**
	 * A null or empty localId gives code 1002 and a failure message; any other value gives code
	 * 1000, and the value is treated as a path and converted with YDKUtils.getLocalIdByPath.
	 */
	public void responseDownloadImage(Message repsMsg, String localId) {
		ImageInfo imageInfo = new ImageInfo();
		if (TextUtils.isEmpty(localId)) {
			imageInfo.setCode(1002);
			imageInfo.setErrMsg("Download fail...");
		} else {
			imageInfo.setCode(1000);
			imageInfo.setErrMsg("Download success...");
			imageInfo.setLocalId(YDKUtils.getLocalIdByPath(localId));
		}
		JsonObject respData = gson().toJsonTree(imageInfo).getAsJsonObject();
		this.response(repsMsg, respData);
	}

	public void responseShare(Message respMsg, String type) {
		ShareInfo shareInfo = new ShareInfo();
		shareInfo.setType(type);
		JsonObject respData = gson().toJsonTree(shareInfo).getAsJsonObject();
		this.response(respMsg, respData);
	}

	public void responseLogin(Message respMsg, UserInfo userInfo) {
		JsonObject respData = gson().toJsonTree(userInfo).getAsJsonObject();
		this.response(respMsg, respData);
	}

	public static final String ON_PAGE_VISIBILITY_CHANGE = "onPageVisibilityChange";

	public void onPageVisibilityChange(boolean hidden) {
		JsonObject dataObject = JsonUtils.makeOkJsonObject();
		dataObject.addProperty("hidden", hidden);
		this.callHandler(ON_PAGE_VISIBILITY_CHANGE, dataObject, null);
	}

	public static final String ON_VOICE_PAUSE = "onVoicePause";

	public void onVoicePause(String localId) {
		JsonObject dataObject = JsonUtils.makeOkJsonObject();
		dataObject.addProperty("localId", localId);
		this.callHandler(ON_VOICE_PAUSE, dataObject, null);
	}

	public static final String RENDER_DATA = "renderData";

	/**
	 * data must parse as a JSON object string, which is nested under "data" in an ok object; on a
	 * JsonSyntaxException only the stack trace is printed and the page gets no renderData call.
	 */
	public void renderData(String data) {
		try {
			JsonObject resp = JsonUtils.makeOkJsonObject();
			JsonObject dataObject = gson().fromJson(data, JsonObject.class);
			resp.add("data", dataObject);
			this.callHandler(RENDER_DATA, resp, null);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
	}
}
