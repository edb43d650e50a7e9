/*
 * Extracts the entries of a zip archive under a target folder and reports progress through an
 * optional observer. The observer first gets the total entry count; then, for each file entry, it
 * is told the name before writing and the number left after writing. Entries whose resolved path
 * falls outside the folder are logged and skipped, and a failure on one entry is logged without
 * stopping the rest. The result is false only when the archive cannot be opened.
 */
package com.youdao.common;

import com.youdao.translator.common.utils.YLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

	/**
	 * Callbacks run synchronously on the thread calling unzipFile.
	 */
	public interface UnzipObserver {
		public void unzipFilesNum(int fileNum);

		public void unzipFile(String filename);

		public void unzipFileDone(int fileLeft);
	}

	public static boolean unzipFile(String file, String toPath,
			boolean deleteFile, UnzipObserver observer) {

		ZipFile zfile = null;
		try {
			zfile = new ZipFile(file);
		} catch (IOException e) {
			YLog.exception(e, "cannot open file " + file, 0);
			return false;
		}
		// The total includes directory entries. count rises only for created-or-attempted
		// directories and for successfully written files, so skipped or failed entries keep "left"
		// above zero. For example, with 5 entries and a directory first, the first written file
		// reports 3 left.
		int fileNum = zfile.size();
		long beginTime = System.currentTimeMillis();
		YLog.v(String.format("zip files num: %d", fileNum));
		if (observer != null) {
			observer.unzipFilesNum(fileNum);
		}

		Enumeration<? extends ZipEntry> zList = zfile.entries();
		ZipEntry ze = null;
		int count = 0;
		// Normalising to a trailing slash lets path + entry name form the child path.
		String path = Utils.formatPath(toPath);
		byte[] buf = new byte[1024];
		
		YLog.d("unzip '" + file + "' begin");
		while (zList.hasMoreElements()) {
			ze = zList.nextElement();
			if (!isInsideFolder(path, ze.getName())) {
				YLog.e("[zip file]entry outside target folder: " + ze.getName());
				continue;
			}
			if (ze.isDirectory()) {
				YLog.v("[zip file]Directory: " + ze.getName());
				File f = new File(path + ze.getName());
				// mkdirs also returns false when the folder already exists; the result is only
				// logged.
				if (!f.mkdirs()) {
					YLog.v("cannot create folder: " + f.getAbsolutePath());
				} else {
					YLog.v("create folder...done"); 
				}
				
				count += 1;
				continue;
			} else {
				YLog.v("[zip file]File: " + ze.getName());
				if (observer != null) {
					observer.unzipFile(ze.getName());
				}
				try {
					// Parent folders are not created here, so a file whose folder does not exist
					// yet fails with FileNotFoundException and is skipped.
					OutputStream os = new BufferedOutputStream(
							new FileOutputStream(path + ze.getName()));
					InputStream is = new BufferedInputStream(
							zfile.getInputStream(ze));
					int readLen = 0;
					while ((readLen = is.read(buf, 0, 1024)) != -1) {
						os.write(buf, 0, readLen);
					}
					is.close();
					os.close();

					count += 1;
					YLog.v(String.format("unzip file...done. %d left", fileNum
							- count));
					if (observer != null) {
						observer.unzipFileDone(fileNum - count);
					}
				} catch (FileNotFoundException e) {
					YLog.exception(e, ze.getName() + " not found",
							0);
				} catch (IOException e) {
					YLog.exception(e, "can not read zip file " + ze.getName(),
							0);
				}
			}
		}
		
		try {
			zfile.close();
		} catch (IOException e) {
			YLog.exception(e, "cannot close file " + file, 0);
		}

		long endTime = System.currentTimeMillis();
		YLog.d(String.format("unzip...done.(use %d ms)", endTime - beginTime));
		
		// Deletion happens even if some entries failed, and the method still returns true.
		if (deleteFile) {
			File f = new File(file);
			if (f.delete()) {
				YLog.v("delete zip file: " + file);
			} else {
				YLog.e("cannot delete zip file: " + file);
			}
		}

		return true;
	}

	/**
	 * Both paths are made canonical, which resolves ".." and symbolic links. The name counts as
	 * inside when the target starts with the base plus a separator, or when it is the base folder
	 * itself. With base "/data/out/", "a/b.txt" passes, while "../x" resolves to "/data/x" and
	 * fails. A resolution error also counts as outside.
	 */
	private static boolean isInsideFolder(String path, String name) {
		try {
			String base = new File(path == null ? "." : path).getCanonicalPath();
			String target = new File(path + name).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return target.startsWith(base) || (target + File.separator).equals(base);
		} catch (IOException e) {
			return false;
		}
	}
}
