/*
 * Builds paths and `File` objects under the external storage root for the translator's data, temp,
 * output and photo files. Every path starts from `toSdcardPath`, except the photo directory, which
 * comes from `Constant.PHOTO_PATH`. The file factories create the parent directory if needed; a
 * failed `mkdirs` is only logged. The returned `File` itself is not created on disk.
 */
package com.youdao.translator.common.utils;

import android.os.Environment;

import com.youdao.common.Utils;

import com.youdao.translator.common.constant.Constant;

import java.io.File;

public class PathUtils {
	public static final String dataPath() {
		return PathUtils.toSdcardPath("Youdao/Translator/");
	}

	/**
	 * `path` is appended unchanged after the formatted storage root, so callers pass a relative
	 * path such as "Youdao/Translator/".
	 */
	public static final String toSdcardPath(String path) {
		return Utils.formatPath(Environment.getExternalStorageDirectory().getAbsolutePath()) + path;
	}

	public static final String transDataPath() {
		return dataPath() + "transdata/data/";
	}

	/**
	 * Only the existence of the transdata/data directory is checked, not its contents.
	 */
	public static final boolean transDataReady() {
		File data = new File(transDataPath());
		return data.exists();
	}

	/**
	 * The directory is resolved fresh on each call, so a deleted directory is recreated the next
	 * time.
	 */
	public static final File photoFile(String prefix, String suffix) {
		File dir = new File(Constant.PHOTO_PATH);
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				YLog.e("Can't make dir: " + dir.getAbsolutePath());
			}
		}
		// The name is plain concatenation: prefix "img_" and suffix "1.jpg" give "img_1.jpg".
		File f = new File(dir, prefix + suffix);
		YLog.v("Create photo file: " + f.getAbsolutePath());
		return f;
	}

	public static final File tmpFile(String prefix, String suffix) {
		// Same steps as `photoFile` but under the tmp subdirectory of the data path.
		File dir = new File(toSdcardPath("Youdao/Translator/tmp/"));
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				YLog.e("Can't make dir: " + dir.getAbsolutePath());
			}
		}
		File f = new File(dir, prefix + suffix);
		YLog.v("Create tmp file: " + f.getAbsolutePath());
		return f;
	}

	public static final File outFile(String prefix, String suffix) {
		// Same steps again, under the output subdirectory.
		File dir = new File(toSdcardPath("Youdao/Translator/output/"));
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				YLog.e("Can't make dir: " + dir.getAbsolutePath());
			}
		}
		File f = new File(dir, prefix + suffix);
		YLog.v("Create output file: " + f.getAbsolutePath());
		return f;
	}

}
