/*
 * Routes share requests for local images, remote images, web pages and plain text to per-platform
 * clients, chosen by a platform code from ShareConsts. Most entry points show the ShareAlert
 * picker and, on a click, dispatch through a switch on that code. Web pages and remote images
 * first download a bitmap on an AsyncTask, with the activity's loading dialog shown until it
 * arrives. One shared instance is kept, and getInstance rebinds it to the calling activity each
 * time, so every later call uses the activity passed most recently; some platforms are reached
 * through explicit ACTION_SEND intents built from the package and activity constants.
 */
package com.youdao.translator.common.utils;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.youdao.sharesdk.constant.ShareConsts;
import com.youdao.sharesdk.listener.OnSharePlatformListener;
import com.youdao.sharesdk.platform.other.SystemShareClient;
import com.youdao.sharesdk.platform.qq.QQClient;
import com.youdao.sharesdk.platform.qq.QZoneClient;
import com.youdao.sharesdk.platform.weibo.WeiBoClient;
import com.youdao.sharesdk.platform.weixin.WeiXinClient;
import com.youdao.sharesdk.platform.yixin.YiXinClient;
import com.youdao.sharesdk.view.ShareAlert;
import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.data.TranslatorShareInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ShareSDKManager {

	/**
	 * Explicit component targets for shareLocalImageBySpecifiedApp and shareTextBySpecifiedApp;
	 * the first two package constants hold the same package and differ only in the activity each
	 * is paired with.
	 */
	public static final String SHARE_WX_PACKAGE = "com.tencent.mm";
	public static final String SHARE_WXTL_PACKAGE = "com.tencent.mm";
	public static final String SHARE_QQ_PACKAGE = "com.tencent.mobileqq";
	public static final String SHARE_QZONE_PACKAGE = "com.qzone";
	public static final String SHARE_WX_ACTIVITY = "com.tencent.mm.ui.tools.ShareImgUI";
	public static final String SHARE_WXTL_ACTIVITY = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
	public static final String SHARE_QQ_ACTIVITY = "com.tencent.mobileqq.activity.JumpActivity";
	public static final String SHARE_QZONE_ACTIVITY = "com.qzonex.module.operation.ui.QZonePublishMoodActivity";

	/**
	 * Edge length in pixels of the square thumbnail sharePlatformWebPage makes from every web-page
	 * bitmap, whatever the source's aspect ratio.
	 */
	private static final int THUMB_SIZE = 100;

	/**
	 * Created on the first getInstance call and never reset afterwards.
	 */
	private static ShareSDKManager shareSDKManager = null;
	/**
	 * Activity used for every client lookup, toast, loading dialog and startActivity; replaced on
	 * each getInstance call.
	 */
	private BaseActivity context = null;
	private String appName = null;
	private String defaultShareContent = null;
	private String website = null;

	private Dialog loadingDialog = null;

	/**
	 * The three strings are read once, from the first activity passed in; later activities bound
	 * by setContext do not reload them.
	 */
	private ShareSDKManager(BaseActivity context) {
		this.context = context;
		appName = context.getResources().getString(R.string.app_name);
		defaultShareContent = context.getResources().getString(
				R.string.default_share_string);
		website = context.getResources().getString(R.string.default_share_url);
	}

	/**
	 * Lazily creates the instance, then always rebinds it to the given activity, so callers should
	 * fetch it through here before each share rather than keep an old reference.
	 */
	public static ShareSDKManager getInstance(BaseActivity context) {
		if (shareSDKManager == null) {
			shareSDKManager = new ShareSDKManager(context);
		}
		shareSDKManager.setContext(context);
		return shareSDKManager;
	}

	private void setContext(BaseActivity context) {
		this.context = context;
	}

	/**
	 * 分享本地图片
	 */
	public void shareLocalImage(final String path) {
		// The picked code goes to shareImage with the default share string as the caption text.
		ShareAlert.getInstance().showAlert(context,
				new OnSharePlatformListener() {
					@Override
					public void onSharePlatformClick(int platform) {
						shareImage(path, platform, defaultShareContent);
					}
				});
	}

	/**
	 * 分享图片
	 * 
	 * @param path
	 *            本地图片目录
	 * @param shareContent
	 *            图片上显示的内容
	 */
	public void shareImage(String path, int platform, String shareContent) {
		switch (platform) {
		case ShareConsts.PLATFORM_YIXIN:
			Stats.doEventStatistics(null, "share_photo_success", "yixin");
			YiXinClient.getInstance(context).shareImageByPath(false, path);
			break;
		case ShareConsts.PLATFORM_YIXIN_TIMELIME:
			Stats.doEventStatistics(null, "share_photo_success", "yixinfriend");
			YiXinClient.getInstance(context).shareImageByPath(true, path);
			break;
		case ShareConsts.PLATFORM_WEIXIN:
			if (checkWXInstalled()) {
				Stats.doEventStatistics(null, "share_photo_success", "wechat");
				shareLocalImageBySpecifiedApp(
						Uri.parse("file://" + path),
						SHARE_WX_PACKAGE,
						SHARE_WX_ACTIVITY, null);
			}
			break;
		case ShareConsts.PLATFORM_WEIXIN_TIMELIME:
			if (checkWXInstalled()) {
				Stats.doEventStatistics(null, "share_photo_success", "wechatfriend");
				shareLocalImageBySpecifiedApp(
						Uri.parse("file://" + path),
						SHARE_WXTL_PACKAGE,
						SHARE_WXTL_ACTIVITY, null);
			}
			break;
		case ShareConsts.PLATFORM_SINA:
			Stats.doEventStatistics(null, "share_photo_success", "sina");
			WeiBoClient.getInstance(context).shareImageByPath(shareContent, path);
			break;
		case ShareConsts.PLATFORM_QQ:
			Stats.doEventStatistics(null, "share_photo_success", "qq");
			QQClient.getInstance(context).shareToQQByImage(path,
					context.getString(R.string.app_name));
			break;
		case ShareConsts.PLATFORM_QZONE:
			Stats.doEventStatistics(null, "share_photo_success", "qqfriend");
			sharePicToQZone(path);
			break;
		case ShareConsts.PLATFORM_SYSTEM:
			// Unlike the other cases, the system share is logged after the share call rather than
			// before it.
			sharePublic(appName, shareContent, path);
			Stats.doEventStatistics(null, "share_photo_success", "system");
			break;
		default:
			// RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4 and drops alpha; a null
			// decode, as for a missing or unreadable file, ends the share silently.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap shareBmp = BitmapFactory.decodeFile(path, options);
			if (shareBmp != null) {
				sharePlatformImage(platform, shareBmp);
				// The bitmap is recycled as soon as sharePlatformImage returns, so anything that
				// needs its pixels later must copy them before then.
				shareBmp.recycle();
			}
			break;
		}
	}

	/**
	 * Builds the parameter Bundle for QQClient.shareToQQ from the local path and the app name
	 * string.
	 */
	public void sharePicToQZone(String localImageUrl) {
		Bundle params = new Bundle();
		params.putString("imageLocalUrl", localImageUrl);
		params.putString("appName", context.getString(R.string.app_name));
		params.putInt("req_type", 5);
		params.putInt("cflag", 1);
		QQClient.getInstance(context).shareToQQ(params);
	}

	/**
	 * 分享网络图片
	 * @param url 图片地址
	 */
	public void shareWebImage(final String url) {
		ShareAlert.getInstance().showAlert(context,
				new OnSharePlatformListener() {
					@Override
					public void onSharePlatformClick(final int platform) {
						// The download runs off the UI thread, while onPreExecute and
						// onPostExecute run on it and bracket the download with the loading
						// dialog; a null bitmap, for example after a failed download, just
						// dismisses the dialog.
						new AsyncTask<Void, Void, Bitmap>() {
							protected void onPreExecute() {
								super.onPreExecute();
								context.showLoadingDialog();
							};

							@Override
							protected Bitmap doInBackground(Void... params) {
								return YDFileUtils.getBitmapByUrl(url);
							}

							protected void onPostExecute(Bitmap shareBmp) {
								super.onPostExecute(shareBmp);
								context.dismissLoadingDialog();
								if (shareBmp != null) {
									sharePlatformImage(platform, shareBmp);
									shareBmp.recycle();
								}
							};
						}.execute();
					}
				});
	}
	
	/**
	 * 
	 *@param imagePath 图片路径
	 *@param isLocal 是否为本地图片
	 */
	public void shareImage(String imagePath, boolean isLocal){
		if (isLocal)
			shareLocalImage(imagePath);
		else
			shareWebImage(imagePath);
	}

	/**
	 * 弹出分享窗口分享本地图片
	 * 
	 * @param image
	 *            本地图片路径
	 */
	public void shareImage(final String image) {
		shareLocalImage(image);
	}

	/**
	 * 弹窗口分享网页
	 * 
	 * @param shareInfo 分享信息
	 * @param listener 点击事件
	 */
	public void shareWebPage(final TranslatorShareInfo shareInfo,
			final OnSharePlatformListener listener) {
		// A non-null listener replaces the default handling entirely, so shareInfo is then neither
		// updated nor shared.
		ShareAlert.getInstance().showAlert(context,
				new OnSharePlatformListener() {
					@Override
					public void onSharePlatformClick(int platform) {
						if (listener != null) {
							listener.onSharePlatformClick(platform);
						} else {
							shareInfo.setPlatform(platform);
							shareMessage(shareInfo);
						}
					}
				});
	}
	
	/**
	 * 弹窗口分享网页
	 * 
	 * @param shareInfo 分享信息
	 */
	public void shareWebPage(final TranslatorShareInfo shareInfo) {
		ShareAlert.getInstance().showAlert(context,
				new OnSharePlatformListener() {
			@Override
			public void onSharePlatformClick(int platform) {
				// The clicked code is written into shareInfo before shareMessage reads it back.
				shareInfo.setPlatform(platform);
				shareMessage(shareInfo);
			}
		});
	}

	/**
	 * 弹出分享窗口(分享网页)
	 *@param platformListener 点击事件
	 */
	public void shareWebPage(final OnSharePlatformListener platformListener) {
		// The listener receives the raw platform code; nothing is shared here.
		ShareAlert.getInstance().showAlert(context, platformListener);
	}
	
	/**
	 * 有道卡片分享
	 * 
	 * @param platformString 平台标识
	 * @param shareInfo 分享信息
	 */
	public void shareMessageForYDK(String platformString,TranslatorShareInfo shareInfo){
		// A null or empty string does nothing. Known names map to a code and share at once with no
		// picker, for example "wechat_moments" gives PLATFORM_WEIXIN_TIMELIME. Any other name
		// leaves -1 in shareInfo and opens the picker instead, whose click overwrites it.
		if(TextUtils.isEmpty(platformString)== false){
			int platform = -1;
			if("wechat".equals(platformString)){
				platform = ShareConsts.PLATFORM_WEIXIN;
			}else if ("wechat_moments".equals(platformString)){
				platform = ShareConsts.PLATFORM_WEIXIN_TIMELIME;
			}else if ("qq".equals(platformString)){
				platform = ShareConsts.PLATFORM_QQ;
			}else if ("qq_zone".equals(platformString)){
				platform = ShareConsts.PLATFORM_QZONE;
			}else if ("weibo".equals(platformString)){
				platform = ShareConsts.PLATFORM_SINA;
			}else if ("yixin".equals(platformString)){
				platform = ShareConsts.PLATFORM_YIXIN;
			}else if ("yixinquan".equals(platformString)){
				platform = ShareConsts.PLATFORM_YIXIN_TIMELIME;
			}else if ("other".equals(platformString)){
				platform = ShareConsts.PLATFORM_SYSTEM;
			}
			shareInfo.setPlatform(platform);
			if(platform != -1){
				shareMessage(shareInfo);
			}else{
				shareWebPage(shareInfo);
			}
		}
	}
	
	/**
	 * 按分享信息中的平台直接分享网页
	 * 
	 * @param shareInfo 分享信息
	 */
	public void shareMessage(final TranslatorShareInfo shareInfo) {
		// QQ and QZONE receive the image URL itself, with no download; every other code downloads
		// the bitmap first.
		if (shareInfo.getPlatform() == ShareConsts.PLATFORM_QQ) {
			QQClient.getInstance(context).shareToQQByDefault(
					shareInfo.getTitle(), shareInfo.getShareContent(),
					shareInfo.getPageUrl(), shareInfo.getImageUrl(), appName);
		} else if (shareInfo.getPlatform() == ShareConsts.PLATFORM_QZONE) {
			ArrayList<String> imageUrls = new ArrayList<String>();
			
			// An empty or null URL gives an empty list rather than a list holding an empty entry.
			if (!TextUtils.isEmpty(shareInfo.getImageUrl())) {
				imageUrls.add(shareInfo.getImageUrl());
			}
			
			QZoneClient.getInstance(context).shareToQZone(shareInfo.getTitle(),
					shareInfo.getShareContent(), shareInfo.getPageUrl(),
					imageUrls, null);
		} else {
			// 开启一个线程
			new AsyncTask<Void, Void, Bitmap>() {
				protected void onPreExecute() {
					super.onPreExecute();
					context.showLoadingDialog();
				};

				@Override
				protected Bitmap doInBackground(Void... params) {
					return YDFileUtils.getBitmapByUrl(shareInfo.getImageUrl());
				}

				protected void onPostExecute(Bitmap shareBitmap) {
					super.onPostExecute(shareBitmap);
					context.dismissLoadingDialog();

					// 图片为空的话 给一张默认图片
					if (shareBitmap == null) {
						shareBitmap = BitmapFactory.decodeResource(
								context.getResources(), R.drawable.ic_launcher);
					}

					// sharePlatformWebPage scales this bitmap unconditionally, so it must be
					// non-null here; it is recycled as soon as that call returns.
					sharePlatformWebPage(shareInfo, shareBitmap);
					shareBitmap.recycle();
				}
			}.execute();
		}
	}

	/**
	 * 分享纯文本
	 * 
	 * @param title
	 *            分享标题
	 * @param shareText
	 *            分享的文本内容
	 */
	public void shareText(final String title, final String shareText) {
		ShareAlert.getInstance().showAlert(context,
				new OnSharePlatformListener() {
					@Override
					public void onSharePlatformClick(int platform) {
						// Codes not listed here are ignored.
						switch (platform) {
						case ShareConsts.PLATFORM_YIXIN:
							YiXinClient.getInstance(context).shareText(
									shareText, false);
							break;
						case ShareConsts.PLATFORM_YIXIN_TIMELIME:
							YiXinClient.getInstance(context).shareText(
									shareText, true);
							break;
						case ShareConsts.PLATFORM_WEIXIN:
							if (checkWXInstalled())
								WeiXinClient.getInstance(context).shareText(
										shareText, false);
							break;
						case ShareConsts.PLATFORM_WEIXIN_TIMELIME:
							if (checkWXInstalled())
								WeiXinClient.getInstance(context).shareText(
										shareText, true);
							break;
						case ShareConsts.PLATFORM_SINA:
							WeiBoClient.getInstance(context).shareText(
									shareText);
							break;
						case ShareConsts.PLATFORM_QQ:
							// QQ and QZONE text go through explicit intents rather than the client
							// classes; the null app name makes a failure toast use the package's
							// last segment.
							shareTextBySpecifiedApp(title, shareText,
									SHARE_QQ_PACKAGE,
									SHARE_QQ_ACTIVITY, null);
							break;
						case ShareConsts.PLATFORM_QZONE:
							shareTextBySpecifiedApp(title, shareText,
									SHARE_QZONE_PACKAGE,
									SHARE_QZONE_ACTIVITY, null);
							break;
						case ShareConsts.PLATFORM_SYSTEM:
							SystemShareClient.getInstance().sharePublic(
									context, title, shareText, null);
							break;
						}
					}
				});
	}

	/**
	 * 分享图片到所选平台
	 */
	private void sharePlatformImage(int platform, Bitmap shareBmp) {
		// Same per-platform dispatch as shareImage, but from a bitmap. QQ and QZONE first write it
		// to a temporary JPEG through saveSharedImage, and codes not listed do nothing.
		switch (platform) {
		case ShareConsts.PLATFORM_YIXIN:
			YiXinClient.getInstance(context).shareImageByBitmap(false, shareBmp);
			break;
		case ShareConsts.PLATFORM_YIXIN_TIMELIME:
			YiXinClient.getInstance(context).shareImageByBitmap(true, shareBmp);
			break;
		case ShareConsts.PLATFORM_WEIXIN:
			if (checkWXInstalled())
				WeiXinClient.getInstance(context).shareImageByBitmap(false,
						shareBmp);
			break;
		case ShareConsts.PLATFORM_WEIXIN_TIMELIME:
			if (checkWXInstalled())
				WeiXinClient.getInstance(context).shareImageByBitmap(true,
						shareBmp);
			break;
		case ShareConsts.PLATFORM_SINA:
			WeiBoClient.getInstance(context).shareImageByBitmap(
					defaultShareContent, shareBmp);
			break;
		case ShareConsts.PLATFORM_QQ:
			QQClient.getInstance(context).shareToQQByImage(
					saveSharedImage(shareBmp), context.getString(R.string.app_name));
			break;
		case ShareConsts.PLATFORM_QZONE:
			shareLocalImageBySpecifiedApp(
					Uri.parse("file://" + saveSharedImage(shareBmp)),
					SHARE_QZONE_PACKAGE,
					SHARE_QZONE_ACTIVITY, null);
			break;
		case ShareConsts.PLATFORM_SYSTEM:
			sharePublic(appName, defaultShareContent, shareBmp);
			break;
		}
	}

	/**
	 * 分享网页到所选平台
	 * @param shareInfo 分享信息
	 * @param shareBitmap 分享图片
	 */
	private void sharePlatformWebPage(TranslatorShareInfo shareInfo,
			Bitmap shareBitmap) {
		// The thumbnail is made before the switch for every code and recycled at the end; SINA is
		// the one case that receives both the full bitmap and the thumbnail.
		Bitmap thumbBmp = Bitmap.createScaledBitmap(shareBitmap, THUMB_SIZE,
				THUMB_SIZE, true);
		switch (shareInfo.getPlatform()) {
		case ShareConsts.PLATFORM_YIXIN:
			YiXinClient.getInstance(context).shareWebPage(
					shareInfo.getTitle(), shareInfo.getShareContent(), false,
					shareInfo.getPageUrl(), thumbBmp);
			break;
		case ShareConsts.PLATFORM_YIXIN_TIMELIME:
			YiXinClient.getInstance(context).shareWebPage(
					shareInfo.getTitle(), shareInfo.getShareContent(), true,
					shareInfo.getPageUrl(), thumbBmp);
			break;
		case ShareConsts.PLATFORM_WEIXIN:
			if (checkWXInstalled())
				WeiXinClient.getInstance(context).shareWebPage(
						shareInfo.getTitle(), shareInfo.getShareContent(),
						false, shareInfo.getPageUrl(), thumbBmp);
			break;
		case ShareConsts.PLATFORM_WEIXIN_TIMELIME:
			if (checkWXInstalled())
				WeiXinClient.getInstance(context).shareWebPage(
						shareInfo.getTitle(), shareInfo.getShareContent(),
						true, shareInfo.getPageUrl(), thumbBmp);
			break;
		case ShareConsts.PLATFORM_SINA:
			WeiBoClient.getInstance(context).shareWebPage(
					shareInfo.getShareContent(), shareBitmap, appName,
					defaultShareContent, thumbBmp, shareInfo.getPageUrl());
			break;
		case ShareConsts.PLATFORM_QQ:
			QQClient.getInstance(context).shareToQQByDefault(
					shareInfo.getTitle(), shareInfo.getShareContent(),
					shareInfo.getPageUrl(), null,
					context.getString(R.string.app_name));
			break;
		case ShareConsts.PLATFORM_QZONE:
			QZoneClient.getInstance(context).shareToQZone(shareInfo.getTitle(),
					shareInfo.getShareContent(), shareInfo.getPageUrl(),
					new ArrayList<String>(), null);
			break;
		case ShareConsts.PLATFORM_SYSTEM:
			sharePublic(shareInfo.getTitle(), shareInfo.getShareContent(),
					shareBitmap);
			break;
		default:
			break;
		}
		thumbBmp.recycle();
	}

	public void sharePublic(String title, String description,
			Bitmap shareBitmap) {
		// The picture goes where savePngAtTemp writes "share_tmp.png". Each call overwrites the
		// previous file.
		File picture = YDFileUtils.savePngAtTemp(shareBitmap, "share_tmp.png");
		// A null result from savePngAtTemp shares the title and description with no attachment.
		SystemShareClient.getInstance().sharePublic(context, title,
				description, picture == null ? null : Uri.fromFile(picture));
	}

	public void sharePublic(String title, String description, String url) {
		SystemShareClient.getInstance().sharePublic(context, title,
				description, Uri.parse("file://" + url));
	}

	/**
	 * 判断微信平台是否存在
	 */
	private boolean checkWXInstalled() {
		// The toast is shown on every failed check; each caller skips its share when this returns
		// false.
		if (!WeiXinClient.getInstance(context).isWXAppInstalled()) {
			Toaster.toast(context, R.string.weixin_not_install);
			return false;
		}
		return true;
	}

	/**
	 * 通过包名直接分享文本
	 */
	private void shareTextBySpecifiedApp(String title,
			String shareText, String packageName, String fullActivityName,
			String appName) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, shareText);

		intent.setClassName(packageName, fullActivityName);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			if(appName == null){
				// Fallback name for the toast: for a package "a.b.c" the "*" in the not-installed
				// string is replaced with "c".
				appName = packageName.split("\\.")[packageName.split("\\.").length - 1];
			}
			Toast.makeText(
					context,
					context.getString(R.string.app_not_install).replace("*",
							appName), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 通过包名直接分享图片
	 */
	private void shareLocalImageBySpecifiedApp(Uri imageUri,
			String packageName, String fullActivityName, String appName) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		// The URI passes through SystemShareClient.shareable before it is attached, and the
		// read-permission flag lets the receiving activity open the stream.
		intent.putExtra(Intent.EXTRA_STREAM, SystemShareClient.shareable(context, imageUri));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		intent.setClassName(packageName, fullActivityName);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			if(appName == null){
				appName = packageName.split("\\.")[packageName.split("\\.").length - 1];
			}
			Toast.makeText(
					context,
					context.getString(R.string.app_not_install).replace("*",
							appName), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 保存分享的图片(图片名称以时间戳命名，并清理上次分享的图片)
	 * @param bitmap 要保存的图片
	 */
	private String saveSharedImage(Bitmap bitmap) {
		// The file name carries the current millisecond time, giving a form such as
		// "s_tmp<millis>.tmp".
		long time = System.currentTimeMillis();
		File shareFile = PathUtils.tmpFile("s_tmp" + time, ".tmp");
		try {
			// 清理上次分享图片
			File existFiles[] = shareFile.getParentFile().listFiles();
			for (File file : existFiles) {
				if (file.getName().startsWith("s_tmp")) {
					file.delete();
				}
			}
			
			// JPEG at quality 100, the highest setting, whatever the ".tmp" extension suggests.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
					new FileOutputStream(shareFile));
		} catch (Exception e) {
			// 保存失败时仍返回该路径
		} catch (Throwable e) {
			// 保存失败时仍返回该路径
		}
		return shareFile.getAbsolutePath();
	}
}
