package com.youdao.dict.updator;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import com.youdao.translator.common.env.Env;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves resource files either from an installed update on the SD card or,
 * when none is present, from the built-in assets.
 */
public class UpdatableAssetsManager {
	
	public static final String SDCARD_ROOT_DIR	= Environment.getExternalStorageDirectory().getAbsolutePath().toString()+"/Youdao/Dict/updatable/";
	public static final String TYPE_BUILT_IN_ASSETS = "built_in_assets";
	public static final String TYPE_UPDATABLE_BASIC_PATCH = "basic_patch";
	public static final String TYPE_UPDATABLE_DICT_ESSENTIALS = "dict_essentials";
	public static final String TYPE_UPDATABLE_OFFLINE_DICT = "offline_dict";
	public static final String TYPE_UPDATABLE_WEBFRONT = "webfront";

	// Root folder of the updatable resources inside the assets
	private static final String ASSETS_ROOT_DIR = "updatable";

	/**
	 * The instance is built when the class is loaded, so Env.context() must already return a
	 * context by then.
	 */
	private static UpdatableAssetsManager instance = new UpdatableAssetsManager();

	private SharedPreferences mPreferences;

	public UpdatableAssetsManager() {
		mPreferences = Env.context().getSharedPreferences("com.youdao.dict.updator.assets", Activity.MODE_PRIVATE);
		// Runs only while the preference is still unset, so the stored update folders are wiped
		// once and later launches keep them.
		if(isFirstTime("FirstTimeStartYoudaoDict_Key")){
			deleteSDCardFolderRecursively(new File(SDCARD_ROOT_DIR+File.separator+"basic_patch"));
			deleteSDCardFolderRecursively(new File(SDCARD_ROOT_DIR+File.separator+"dict_essentials"));
			deleteSDCardFolderRecursively(new File(SDCARD_ROOT_DIR+File.separator+"offline_dict"));
			deleteSDCardFolderRecursively(new File(SDCARD_ROOT_DIR+File.separator+"webfront"));
		}
	}

	public static UpdatableAssetsManager getInstance() {
		if (instance == null) {
			instance = new UpdatableAssetsManager();
		}
		return instance;
	}

	/**
	 * Returns false if an update for the given type is recorded and the file exists on the SD card, otherwise true.
	 * @param pathType resource type
	 * @param filePath path relative to the type folder
	 */
	public boolean needGetFromAssets(String pathType, String filePath) {
		boolean ans = true;
		// Built-in assets are always read from the assets
		if (!TYPE_BUILT_IN_ASSETS.equals(pathType)) {
			// The keys of this JSON object are the types that have an installed update; their
			// values are not read. The default "{}" has no keys, so the assets are used.
			String updateInfo = mPreferences.getString("updates_info", "{}");
			if(!TextUtils.isEmpty(updateInfo)){
				try {
					JSONObject updateInfoObject = new JSONObject(updateInfo);
					// Both the record and the file must be present to use the SD card; malformed
					// JSON also leaves the answer true.
					if(updateInfoObject.length() > 0 && updateInfoObject.has(pathType)){
						File file = new File(getFilePathInSDCard(pathType,filePath));
						if(file.exists()){
							ans = false;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return ans;
	}	
	/**
	 * Tells whether the given key is read for the first time, and marks it as read.
	 * @param key	preference key
	 * @return  If first return true; If Not return false;
	 */
	private boolean isFirstTime(String key) {
		// The value is read before it is overwritten, so only the first call for a key returns
		// true.
		boolean result = mPreferences.getBoolean(key, true);
		mPreferences.edit().putBoolean(key, false).commit();
		return result;
	}

	private String getFilePathInSDCard(String pathType, String filePath) {
		// SDCARD_ROOT_DIR already ends with "/", so no separator goes before the type, e.g.
		// "webfront" and "a.html" give ".../Youdao/Dict/updatable/webfront/a.html".
		return SDCARD_ROOT_DIR + pathType + File.separator + filePath;
	}

	private String getFilePathInAssets(String pathType, String filePath) {
		// Built-in assets keep their path as given; other types live under "updatable/<type>/",
		// e.g. "updatable/webfront/a.html".
		return pathType.equals(TYPE_BUILT_IN_ASSETS) ? filePath : ASSETS_ROOT_DIR + File.separator + pathType + File.separator + filePath;
	}
	
	private void deleteSDCardFolderRecursively(File file){
			if(file.exists()){
				String[] files = file.list();
				for(int i=0;i<files.length;i++){
					File file2 = new File(file,files[i]);
					if(file2.isDirectory()){
						deleteSDCardFolderRecursively(file2);
					}else{
						if(file2.exists()){
							file2.delete();
						}
					}
				}
				// The folder goes last because File.delete removes only empty directories.
				file.delete();
			}
	}

	/**
	 * Copies an assets folder onto the SD card, replacing the target folder.
	 */
	private void copyAssetsIntoSDCardRecursively(String assrtsFilePath,String sdcardFilePath) throws IOException{
		String[] strs = Env.context().getAssets().list(assrtsFilePath);
		
		File sdcardFileDir = new File(sdcardFilePath);
		// The target is emptied first so files no longer in the assets do not survive the copy.
		deleteSDCardFolderRecursively(sdcardFileDir);
		sdcardFileDir.mkdirs();
		for(String str:strs){
			String assetsPath = assrtsFilePath+File.separator+str;
			String sdcardPath = sdcardFilePath+File.separator+str;
			File cur = new File(assetsPath);
			if(cur.isDirectory()){
				copyAssetsIntoSDCardRecursively(assetsPath,sdcardPath);
			}else{
				copyAssetsIntoSDCard(assetsPath, sdcardPath);
			}
		}
		
	}
	
	private void copyAssetsIntoSDCard(String assetsFilePath, String sdcardFilePath) throws IOException {
		InputStream in = new BufferedInputStream(Env.context().getAssets().open(assetsFilePath));
		File sdcardFile = new File(sdcardFilePath);
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(sdcardFile));
		int len = -1;
		byte[] buf = new byte[1024];
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		in.close();
		out.flush();
		out.close();
	}

	/**
	 * Opens a resource, preferring the updated copy on the SD card over the assets.
	 * @param pathType resource type
	 * @param filePath path relative to the type folder
	 * @return
	 * @throws IOException
	 */
	public InputStream open(String pathType, String filePath) throws IOException {
		String path;
		InputStream is = null;
		path = getFilePathInAssets(pathType, filePath);
		if (needGetFromAssets(pathType, filePath)) {
			is = Env.context().getAssets().open(path);
		} else {
			File file = new File(getFilePathInSDCard(pathType, filePath));
			// Checked again because the file may disappear between needGetFromAssets and opening
			// it.
			if (file.exists()) { 
				is = new FileInputStream(file);
			} else { // fall back to the assets
				is = Env.context().getAssets().open(path);
			}
		}
		return is;
	}

	/**
	 * Reads the whole resource as a String.
	 * @param pathType
	 * @param filepath
	 * @return the content, or null on I/O error
	 */
	public String getString(String pathType, String filepath) {
		try {
			String ans = "";
			InputStream in = open(pathType, filepath);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] data = new byte[1024];
			int n;
			while ((n = in.read(data)) != -1) {
				bos.write(data, 0, n);
			}
			in.close();
			// Decodes with the platform default charset.
			ans = new String(bos.toByteArray());
			in = null;
			return ans;
		} catch (IOException ex) {
			ex.printStackTrace();
			// Callers must handle null, which is returned on any read error.
			return null;
		}
	}

}
