/*
 * Shares to QZone through a single shared instance that wraps the Tencent SDK. getInstance rebinds
 * that instance to the Activity it is given on every call, and init builds a new Tencent object
 * only when that Activity changes. The field-based shareToQZone packs title, summary, target url
 * and image urls into a Bundle and passes it to the Bundle-based overload. That overload shows a
 * toast on success or error and ignores cancel.
 */
package com.youdao.sharesdk.platform.qq;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.youdao.YDAccountShareConfig;
import com.youdao.sharesdk.listener.OnShareExecuteListener;
import com.youdao.translator.common.utils.Toaster;
import com.youdao.ydaccountshare.R;

import java.util.ArrayList;

public class QZoneClient {

	private Activity mContext = null;
	private Tencent tencent = null;
	/**
	 * Shared by all callers, so it holds whichever Activity was passed to getInstance most
	 * recently.
	 */
	private static QZoneClient client = null;

	private QZoneClient() {

	}

	public static QZoneClient getInstance(Activity context) {
		if (client == null) {
			client = new QZoneClient();
		}

		client.init(context);

		return client;
	}

	private void init(Activity context) {
		// This is a reference comparison: passing the same Activity again reuses the existing
		// Tencent object, while a different one creates a new object with the configured QQ app
		// id.
		if (mContext != context) {
			mContext = context;
			tencent = Tencent.createInstance(YDAccountShareConfig.getInstance()
					.getQqAppId(), mContext);
		}

	}

	public void shareToQZone(String title, String summary, String targetUrl,
			ArrayList<String> imageUrls, OnShareExecuteListener listener) {
		Bundle params = new Bundle();
		// The keys follow the Tencent SDK's QZone share parameters; imageUrls may hold several
		// urls.
		params.putInt("req_type", 1);

		params.putString("title", title);
		params.putString("summary", summary);
		params.putString("targetUrl", targetUrl);
		params.putStringArrayList("imageUrl", imageUrls);

		shareToQZone(params);
	}

	public void shareToQZone(Bundle bundle) {
		// Needs getInstance to have run first so that tencent and mContext are set; the toasts
		// also use mContext.
		tencent.shareToQzone(mContext, bundle, new IUiListener() {
			@Override
			public void onCancel() {
			}

			@Override
			public void onComplete(Object response) {
				Toaster.toast(mContext, R.string.share_success);
			}

			@Override
			public void onError(UiError e) {
				Toaster.toast(mContext, R.string.share_fail);
			}
		});
	}

}
