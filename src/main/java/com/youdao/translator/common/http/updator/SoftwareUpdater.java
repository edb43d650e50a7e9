/*
 * Checks a remote update endpoint for a newer app version and asks the user whether to open the
 * download link. tryToUpdate records the calling activity, handler and whether the user started
 * the check, then queries the endpoint on a new thread and posts the outcome back through the
 * given handler. There, the installed version name is compared with the server's version, a "needs
 * update" flag is saved to shared preferences, and a confirmation dialog or toast is shown. The
 * wait overlay, dialog and toasts all use the activity stored by the most recent tryToUpdate call,
 * so that call must come first.
 */
package com.youdao.translator.common.http.updator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.youdao.translator.common.env.Env;
import com.youdao.translator.common.http.HttpRequester;
import com.youdao.translator.common.utils.Stats;
import com.youdao.translator.common.utils.Toaster;
import com.youdao.translator.data.UpdateInfo;
import com.youdao.translator.utils.StringUtils;
import com.youdao.translator.view.ParrotRefreshView;
import com.youdao.ydmaterial.YDMaterialDialog;

public class SoftwareUpdater {
	private static final String TAG = "SoftwareUpdater";
	/**
	 * Base endpoint; buildSoftwareUpdateUrl appends the common query string and the userOP flag to
	 * it.
	 */
	public static String CHECK_SOFTWARE_UPDATE_URL = "http://fanyi.youdao.com/appapi/download?method=check&edition=android";
	/**
	 * Static and overwritten by each check that returns a download URL; the dialog's positive
	 * button opens whatever value it holds when clicked.
	 */
	private static String downloadUrl = "";
	
	private SyncUpdator updator;
	private static SoftwareUpdater instance = null;
	
	private Activity mActivityContext;
	private Handler mHandler = null;
	private ParrotRefreshView refreshView = null;
	/**
	 * True when the user started the check; it decides whether the wait overlay and "already
	 * latest" toasts appear and which statistics event names are sent.
	 */
	private boolean isUserOption;
	
	private Context context;
	
	/**
	 * Starts the SyncUpdator looper thread at construction so its handler exists before any
	 * message is posted to it.
	 */
	public SoftwareUpdater(Context ctx) {
		context = ctx;
		updator = new SyncUpdator(ctx);
		updator.start();
	}
	
	/**
	 * Lazily created once per process from the application context, guarded by the class lock.
	 */
	public synchronized static SoftwareUpdater getInstance() {
		if (instance == null) {
			instance = new SoftwareUpdater(Env.context());
		}
		return instance;
	}
	
	/**
	 * Overlays the view on the stored activity's decor view; nothing is added if the decor view is
	 * not a ViewGroup.
	 */
	public void addViewInWindowTop(View view) {
	    View decorView = mActivityContext.getWindow().getDecorView();
	    if (decorView instanceof ViewGroup) {
	        ((ViewGroup) decorView).addView(view);
	    }
	}
	
	private void popAskWindow(UpdateInfo info) {
		// The message holds the latest version and, when the change log is non-empty, the log on a
		// new line.
		String message = "发现新版本" + info.getLatestVersion()+ ",是否更新？";
		if (!StringUtils.isEmpty(info.getChangeLog())) 
			message += "\n"+info.getChangeLog();
		YDMaterialDialog.createDefaultDialog(mActivityContext, 
    			"发现新版本", message, null, null, new YDMaterialDialog.OnMaterialDialogListener() {
    				
    				@Override
    				public void onPositiveBtnClick() {
    					if (isUserOption) {
    						Stats.doEventStatistics(Stats.StatsType.click, "update_setting_update");
    					}  else {
    						Stats.doEventStatistics(Stats.StatsType.click, "update_auto_update");
    					}
    		            
    		            // Hands the download URL to any activity that handles ACTION_VIEW,
    		            // typically a browser.
    		            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
        				mActivityContext.startActivity(intent);
    				}
    				
    				@Override
    				public void onNegativeBtnClick() {
    					if (isUserOption) {
    						Stats.doEventStatistics(Stats.StatsType.click, "update_setting_cancel");
    					}  else {
    						Stats.doEventStatistics(Stats.StatsType.click, "update_auto_cancel");
    					}
    				}
    			});
	}
    
	/**
	 * Creates the overlay only once and attaches it to the activity current at that time, starting
	 * hidden so the first show() makes it visible.
	 */
	private void initParrotWaitView() {
		if (refreshView == null) {
			refreshView = new ParrotRefreshView(mActivityContext);
		    addViewInWindowTop(refreshView);
		    refreshView.setVisibility(View.GONE);
		}
	}
	
	private void showParrotWaitView() {
		initParrotWaitView();
		if (refreshView != null) {
			refreshView.show();
		}
	}
	
	/**
	 * Calls init first, so hiding before any show still creates the (hidden) overlay.
	 */
	private void hideParrotWaitView() {
		initParrotWaitView();
		if (refreshView != null) {
			refreshView.dismiss();
		}
	}
	
	public void tryToUpdate(Activity activity, Handler handler, boolean isUserOption) {
		mActivityContext = activity;
		mHandler = handler;
		this.isUserOption = isUserOption;
		
		// The URL is built on the calling thread before the worker starts; userOP tells the server
		// whether this was a manual check.
		final String URL = buildSoftwareUpdateUrl(Env.agent().getCommonInfo(), isUserOption);
		if (isUserOption) {
			showParrotWaitView();
		}
		
		new Thread(new Runnable() {			
			@Override
			public void run() {
				try {
					UpdateInfo info = HttpRequester.queryUpdateInfo(URL); 

					// A missing response or a response without a download URL counts as "no
					// update", and the flag is cleared.
					if (info == null || info.getDownloadUrl() == null) {
						updatePreference(mActivityContext, false);
						if (mHandler != null) {
							mHandler.post(new Runnable(){
								
								@Override
								public void run() {
									if (isUserOption) {
										hideParrotWaitView();
										Toaster.toast(mActivityContext, "当前已是最新版本");
									}
									
								}													
							});
						}
						return;
					}
					
					// Stored before posting so the dialog opened by the posted runnable sees this
					// URL.
					downloadUrl = info.getDownloadUrl();
					if (mHandler != null) {
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								if (isUserOption) {
									hideParrotWaitView();
								}
								// Runs on the handler's thread; the dialog is shown for both
								// manual and automatic checks, and only the statistics events
								// differ.
								if (isNeedUpdate(getVersionName(), info.getLatestVersion())) {
									updatePreference(mActivityContext, true);
									if (isUserOption) {
										popAskWindow(info);
									} else {
										popAskWindow(info);											
									}
								} else {
									updatePreference(mActivityContext, false);
									if (isUserOption) {
										Toaster.toast(mActivityContext, "当前已是最新版本");
									}
								}
							}
							
						});
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}).start();
		
	}
	
	/**
	 * Mode 0 is MODE_PRIVATE; commit() writes synchronously, so the flag is on disk when this
	 * returns.
	 */
	private void updatePreference(Context ctx, boolean value) {
		Log.d("SoftwareUpdater", "updatePreference");
		SharedPreferences pref = ctx.getSharedPreferences("appUpdateInfo", 0);
		pref.edit().putBoolean("isNeedUpdate", value).commit();
	}
	
	/**
	 * commonMessage must be non-null because its length is read to presize the builder.
	 */
	public static String buildSoftwareUpdateUrl(String commonMessage, boolean isUserOption) {
		String userOption = null;
		if (isUserOption) {
			userOption = "&userOP=true";
		} else {
			userOption = "&userOP=false";
		}
		StringBuilder builder = new StringBuilder(CHECK_SOFTWARE_UPDATE_URL.length()+commonMessage.length()+userOption.length());
		builder.append(CHECK_SOFTWARE_UPDATE_URL).append(commonMessage).append(userOption);
		return builder.toString();
	}
	
	/**
	 * Cuts the version name at the first '(' and trims, e.g. "2.3.1 (beta)" becomes "2.3.1".
	 */
	public String getApplicationVersion() {
		String ret = getVersionName();
		int index = ret.indexOf('(');
		if (index != -1) {
			ret = ret.substring(0, index);
		}
		return ret.trim();
	}

	/**
	 * Falls back to "1.0.0" only when the package manager cannot find this package.
	 */
	public String getVersionName() {
        String versionName = "1.0.0";
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException nfe) { }
        return versionName;
    }

	/**
	 * 检测当前版本是否需要更新
	 * @param curVersion - 当前的版本
	 * @param newVersion - 最新的版本
	 */
	private static boolean isNeedUpdate(String curVersion, String newVersion) {
		boolean result = false;
		
		if (StringUtils.isEmpty(curVersion) || StringUtils.isEmpty(newVersion))
			return result;
		
		int cur = 0, latest = 0;
		// A version without a dot gives an empty array, so the loop never runs, cur and latest
		// stay 0 and the result is false.
		String[] curArray = curVersion.contains(".") ? curVersion.split("\\.") : new String[0];
		String[] newArray = newVersion.contains(".") ? newVersion.split("\\.") : new String[0];
		// Segments are compared left to right, a missing segment counts as 0, and the loop stops
		// at the first difference; a non-numeric segment makes Integer.parseInt throw
		// NumberFormatException.
		for (int i = 0; i < Math.max(curArray.length, newArray.length); i++) {
			cur = i < curArray.length ? Integer.parseInt(curArray[i]) : 0;
			latest = i < newArray.length ? Integer.parseInt(newArray[i]) : 0;
			if (cur != latest) {
				break;
			}
		}
				
		// Only the first differing pair decides: "3.1" vs "3.2.1" stops at 1 vs 2 and returns
		// true, while "3.2" vs "3.2.0" never differs and returns false.
		if (cur < latest) {
			result = true;
		}
		
		return result;
	}
}
