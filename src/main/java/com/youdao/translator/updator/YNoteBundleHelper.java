/*
 * Gets an extra APK installed from one of three sources: a completed earlier download, a copy
 * bundled in assets, or a fresh DownloadManager download. getYNoteBundleInstallInfo fetches a
 * remote JSON vendor list on an AsyncTask and waits at most two seconds for it, falling back to
 * default info. Download state lives in default SharedPreferences under four keys: the id and file
 * path of the pending request, and the path and flag of the last completed one. The receiver that
 * is registered when a download is enqueued moves the pending path to completed, launches the
 * installer and clears the pending entries.
 */
package com.youdao.translator.updator;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.youdao.translator.R;
import com.youdao.translator.common.env.Env;
import com.youdao.translator.common.utils.Toaster;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YNoteBundleHelper {
	/**
	 * API level 9 is the level at which the platform DownloadManager became available.
	 */
	public static final int DOWNLOAD_MANAGER_REQUIRED_MIN_VERSION = 9;
	/**
	 * Compared against SDK_INT in getYNoteBundleInstallInfo, so it acts as an API level gate.
	 */
	public static final int YNOTE_MIN_VERSION = 8;
	
	private static final String YNOTE_PATH = "bundle/ynote_322_lite.png";
	private static final String YNOTE_BUNDLE_INFO_URL = "http://m.appvendor.example/config/android.json";

	/**
	 * Preference keys; stored data is looked up by these exact strings, so changing any spelling
	 * would orphan existing entries.
	 */
	private static final String LASTEST_YNOTE_DOWNLOAD_FILEPATH = "latest_yonte_download_filepath";
	private static final String COMPLETE_YNOTE_DOWNLOAD_FILEPATH = "complete_ynote_download_filepath";
	private static final String LASTEST_YNOTE_DOWNLOAD_ID = "latest_yonte_download_id";
	private static final String IS_YNOTE_DOWNLOAD_COMPLETE = "is_ynote_download_complete";
	private Context context;
	private SharedPreferences mPerferences;
	
	/**
	 * Gets completion broadcasts for every download, so it acts only when the id matches the
	 * stored pending id and DownloadManager reports success. Failed or unrelated downloads leave
	 * the stored state untouched.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, android.content.Intent intent) {
			String action = intent.getAction();
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				long downloadId = intent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				if (downloadId != -1
						&& downloadId == YNoteBundleHelper.this
								.getLatestYNoteDownloadId()
						&& isDownloadSuccessful(context, downloadId)) {
					// The path is read before the pending keys are cleared. The completed path and
					// flag are saved before the installer launches, so a later
					// installBundledApps(String, String) can reuse the file.
					String filePath = YNoteBundleHelper.this.getLatestYNoteDownloadFilePath();
					YNoteBundleHelper.this.updateCompleteYnoteDownloadFilePath(filePath);
					YNoteBundleHelper.this.updateIsYNoteDownloadComplete(true);
					installBundledApps(new File(filePath));
					updateLatestYNoteDownloadFilePath(null);
					// Resetting the id to -1 makes a repeated broadcast for the same download fail
					// the id check.
					updateLatestYNoteDownloadId(-1);
				}
			}
		}
	};

	/**
	 * Looks up the single row for downloadId. A null cursor, no row, or any status other than
	 * STATUS_SUCCESSFUL counts as failure, and the cursor is closed on every path that gets one.
	 */
	private boolean isDownloadSuccessful(Context context, long downloadId) {
		DownloadManager downloadManager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor cursor = downloadManager.query(new DownloadManager.Query()
				.setFilterById(downloadId));
		if (cursor == null) {
			return false;
		}
		try {
			return cursor.moveToFirst()
					&& cursor.getInt(cursor
							.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Each call builds a new helper. Instances share download state only through
	 * SharedPreferences.
	 */
	public static YNoteBundleHelper getInstance(Context context) {
		return new YNoteBundleHelper(context);
	}

	private YNoteBundleHelper(Context context) {
		this.context = context;
		// Preferences come from Env's context rather than the passed one, so every instance reads
		// and writes the same store.
		mPerferences = PreferenceManager.getDefaultSharedPreferences(Env
				.context());
	}

	/**
	 * Returns default info (showCheckBox false, no URL) when SDK_INT is below YNOTE_MIN_VERSION,
	 * when the package is already installed, or when the remote lookup fails or takes longer than
	 * two seconds.
	 */
	public YNoteBundleInfo getYNoteBundleInstallInfo() {
		boolean isSystemVersionAllowSilentInstall = Build.VERSION.SDK_INT >= YNoteBundleHelper.YNOTE_MIN_VERSION;

		YNoteBundleInfo bundleInfo = new YNoteBundleInfo();

		if (isSystemVersionAllowSilentInstall && !isYNoteInstalled()) {
			DownloadVendorListTask downloadVendorListTask = new DownloadVendorListTask();
			try {
				// get blocks the calling thread for up to two seconds. On a timeout the AsyncTask
				// is not cancelled, but its result is dropped.
				bundleInfo = downloadVendorListTask
						.execute(YNOTE_BUNDLE_INFO_URL).get(2,
								TimeUnit.SECONDS); // 2秒后超时使用默认配置
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
			} catch (TimeoutException e) {
			}
		}
		return bundleInfo;
	}

	/**
	 * Any installed package whose name contains the substring counts, so longer package names that
	 * include it also match.
	 */
	public boolean isYNoteInstalled() {
		PackageManager pm = context.getPackageManager();
		final List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

		if (packages != null) {
			for (final ApplicationInfo applicationInfo : packages) {
				String packageName = applicationInfo.packageName;
				if (packageName.contains("com.youdao.note")) {
					return true;
				}
			}
		}

		return false;
	}

	public void updateLatestYNoteDownloadFilePath(String filePath) {
		// Passing null removes the key, so the getter then returns its null default. commit writes
		// synchronously before returning.
		mPerferences.edit()
				.putString(LASTEST_YNOTE_DOWNLOAD_FILEPATH, filePath).commit();
	}

	public String getLatestYNoteDownloadFilePath() {
		return mPerferences.getString(LASTEST_YNOTE_DOWNLOAD_FILEPATH, null);
	}

	public void updateLatestYNoteDownloadId(long downloadId) {
		mPerferences.edit().putLong(LASTEST_YNOTE_DOWNLOAD_ID, downloadId)
				.commit();
	}

	/**
	 * -1 is the sentinel for no pending download; both the receiver and
	 * downloadWithDownloadManager rely on it.
	 */
	public long getLatestYNoteDownloadId() {
		return mPerferences.getLong(LASTEST_YNOTE_DOWNLOAD_ID, -1);
	}

	public void updateCompleteYnoteDownloadFilePath(String filePath) {
		mPerferences.edit()
				.putString(COMPLETE_YNOTE_DOWNLOAD_FILEPATH, filePath).commit();
	}

	public String getCompleteYnoteDownloadFilePath() {
		return mPerferences.getString(COMPLETE_YNOTE_DOWNLOAD_FILEPATH, null);
	}

	public void updateIsYNoteDownloadComplete(boolean isYNoteDownloadComplete) {
		mPerferences.edit()
				.putBoolean(IS_YNOTE_DOWNLOAD_COMPLETE, isYNoteDownloadComplete)
				.commit();
	}

	public boolean getIsYNoteDownloadComplete() {
		return mPerferences.getBoolean(IS_YNOTE_DOWNLOAD_COMPLETE, false);
	}

	/**
	 * True when the asset at YNOTE_PATH opens without an IOException; the stream is never read.
	 */
	private boolean isBundleYNoteExist() {
		boolean isBundleYNoteExist = false;

		try {
			InputStream inputStream = context.getAssets().open(YNOTE_PATH);
			if (inputStream != null) {
				isBundleYNoteExist = true;
			}
		} catch (IOException e) {
		}

		return isBundleYNoteExist;
	}

	/**
	 * A completed download counts only if the flag is set, a path is stored and the file still
	 * exists. If the APK was deleted, installBundledApps falls back to another source.
	 */
	private boolean isDownloadYNoteExist() {
		return getIsYNoteDownloadComplete()
				&& getCompleteYnoteDownloadFilePath() != null
				&& new File(getCompleteYnoteDownloadFilePath()).exists();
	}

	/**
	 * Removes any earlier pending download before enqueuing a new one, so at most one request is
	 * tracked at a time. Below DOWNLOAD_MANAGER_REQUIRED_MIN_VERSION it only shows a toast.
	 */
	private void downloadWithDownloadManager(Context context,
			String ynoteDownloadUrl) {
		boolean isEightAndAbove = Build.VERSION.SDK_INT >= 8;
		boolean isNineAndAbove = Build.VERSION.SDK_INT >= DOWNLOAD_MANAGER_REQUIRED_MIN_VERSION;

		if (isEightAndAbove && isNineAndAbove) {

			DownloadManager downloadManager;
			downloadManager = (DownloadManager) context
					.getSystemService(Context.DOWNLOAD_SERVICE);
			long downId = -1;

			// remove the old download task and its file
			if (getLatestYNoteDownloadId() != -1) {
				downloadManager.remove(getLatestYNoteDownloadId());

				// update the ynote download id
				updateLatestYNoteDownloadId(-1);
				updateLatestYNoteDownloadFilePath(null);
			}

			// One timestamp names both the request's destination and the stored path, so both
			// point at the same file, for example ynote_lite_12345.apk in the public Downloads
			// directory.
			long currentTime = System.currentTimeMillis();

			Uri uri = Uri.parse(ynoteDownloadUrl);
			DownloadManager.Request request = new DownloadManager.Request(uri);
			// 设置允许使用的网络类型，这里是移动网络和wifi都可以
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
					| DownloadManager.Request.NETWORK_WIFI);

			request.setDestinationInExternalPublicDir(
					Environment.DIRECTORY_DOWNLOADS, "ynote_lite_"
							+ currentTime + ".apk");

			request.setTitle(context.getResources().getString(
					R.string.download_ynote));
			// The id is stored right after enqueue so the receiver can match the completion
			// broadcast.
			downId = downloadManager.enqueue(request);

			// update the new download id
			updateLatestYNoteDownloadId(downId);

			File downloadFile = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			String newlyDownloadFilePath = downloadFile.getAbsolutePath()
					+ File.separator + "ynote_lite_" + currentTime + ".apk";
			updateLatestYNoteDownloadFilePath(newlyDownloadFilePath);

			context.registerReceiver(receiver, new IntentFilter(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		} else {
			Toast.makeText(
					context,
					context.getResources().getString(
							R.string.download_ynote_requirement),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Launches the system package installer for the given APK. FLAG_ACTIVITY_NEW_TASK is needed
	 * because the context may not be an Activity.
	 */
	public void installBundledApps(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@SuppressLint("NewApi")
	public void installBundledApps(String path, String ynoteDownloadUrl) {
		if (isBundleYNoteExist() || isDownloadYNoteExist()) {
			if (isDownloadYNoteExist()) {
				File file = new File(getCompleteYnoteDownloadFilePath());
				installBundledApps(file);
			} else {
				AssetManager assetManager = context.getAssets();

				InputStream in = null;
				OutputStream out = null;

				File newFile;

				File downloadFile = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				// Falls back to the external storage root when the public Downloads directory does
				// not exist.
				if (!downloadFile.exists()) {
					downloadFile = Environment.getExternalStorageDirectory();
				}

				String storagePath = downloadFile.getAbsolutePath();
				long currentTime = System.currentTimeMillis();
				String newFilePath = storagePath + File.separator
						+ "ynote_lite_" + currentTime + ".apk";
				newFile = new File(newFilePath);

				// Any failure, such as a missing asset or unwritable storage, shows a storage
				// error toast and skips the install. Both streams are closed in finally.
				try {
					in = assetManager.open(path);
					out = new FileOutputStream(newFile);

					byte[] buffer = new byte[1024];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
					out.flush();

					installBundledApps(newFile);
				} catch (Exception e) {
					Toaster.toast(context, R.string.storage_error);
					e.printStackTrace();
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} else {

			downloadWithDownloadManager(context, ynoteDownloadUrl);
		}
	}

	/**
	 * Expects a JSON array whose first object holds a ynote-vendors array, and the first entry
	 * whose vendor equals this build's vendor or YNOTE_BUNDLE_ALL_VENDORS wins. Example: for
	 * vendor abc with entries x then YNOTE_BUNDLE_ALL_VENDORS, the second entry is chosen. With no
	 * match, the default info is returned.
	 */
	private YNoteBundleInfo getResultFromJSON(String result)
			throws JSONException {
		String currentVendor = Env.agent().vendor();
		YNoteBundleInfo bundleInfo = new YNoteBundleInfo();
		JSONArray jsonArray = new JSONArray(result);

		JSONObject langsObject = jsonArray.getJSONObject(0);
		// A missing key throws a JSONException, which doInBackground catches and turns into
		// default info.
		JSONArray vendorListArray = langsObject.getJSONArray("ynote-vendors");

		if (vendorListArray != null) {
			for (int i = 0; i < vendorListArray.length(); i++) {
				JSONObject oneVendorObject = vendorListArray.getJSONObject(i);
				String vendor = oneVendorObject.optString("vendor");
				if (vendor != null
						&& (vendor.equals(currentVendor) || vendor
								.equals("YNOTE_BUNDLE_ALL_VENDORS"))) {
					// optString gives an empty string when dict-direct-url is absent, so a match
					// can have showCheckBox true with an empty URL.
					bundleInfo.yDictURL = oneVendorObject
							.optString("dict-direct-url");
					bundleInfo.showCheckBox = true;
					return bundleInfo;
				}
			}
		}
		return bundleInfo;
	}

	/**
	 * An inner, non-static task, so it can call getResultFromJSON on the owning helper.
	 */
	class DownloadVendorListTask extends
			AsyncTask<String, String, YNoteBundleInfo> {

		@Override
		protected YNoteBundleInfo doInBackground(String... params) {

			InputStream inputStream = null;
			BufferedReader reader = null;
			HttpURLConnection connection = null;

			YNoteBundleInfo bundleInfo = new YNoteBundleInfo();

			try {
				// Set up the initial connection
				URL url = new URL(params[0]);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setDoOutput(true);
				connection.connect();

				inputStream = connection.getInputStream();
				reader = new BufferedReader(new InputStreamReader(inputStream));

				String result = reader.readLine();

				StringBuilder builder = new StringBuilder();

				while (result != null) {
					builder.append(result);
					result = reader.readLine();
				}

				String resultString = builder.toString();

				bundleInfo = getResultFromJSON(resultString);

			} catch (Exception e) {
				e.printStackTrace();
				return bundleInfo;
			} finally {
				// release the connection and close the streams
				if (connection != null) {
					connection.disconnect();
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException ioe) {

					}
				}
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException ioe) {

					}
				}
			}

			return bundleInfo;
		}

	}

	/**
	 * Writes this build's vendor into another app's content provider under the key ydict_vendor.
	 * The selection is a literal string with no arguments.
	 */
	public static void writeYNoteSubVendor() {
		String vendor = Env.agent().vendor();
		ContentResolver cr = Env.context().getContentResolver();
		ContentValues cv = new ContentValues();
		Uri uri = Uri
				.parse("content://com.youdao.note.openapi.plugin.share/sharedpreference");
		cv.put("key", "ydict_vendor");
		cv.put("value", vendor);
		cr.update(uri, cv, "key=ydict_vendor", null);
	}

	/**
	 * With the defaults, the checkbox is hidden and there is no URL; getResultFromJSON fills both
	 * only on a vendor match.
	 */
	public class YNoteBundleInfo {
		public boolean showCheckBox = false;
		public String yDictURL;
	}
}
