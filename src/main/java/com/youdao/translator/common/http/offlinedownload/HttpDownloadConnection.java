/*
 * Downloads one data archive over HTTP onto external storage, resuming from a saved position when
 * a record exists, then unpacks it. create stores the file name and base URL and queues the job
 * with DownloadQueueManager, which later calls run on a worker thread. Progress and outcome go to
 * the caller's Handler as Messages whose what field is 0 start, 1 progress, 2 download done, 3
 * unpacked, 4 unpack failed, 5 paused and -1 failed, each carrying the file name. Pausing and
 * failure both save a progress record through the application's SQLite DAO so a later job for the
 * same name can resume.
 */
package com.youdao.translator.common.http.offlinedownload;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.youdao.TranslatorApplication;
import com.youdao.common.Utils;
import com.youdao.translator.data.offline.DownloadInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class HttpDownloadConnection implements Runnable {

    /**
     * Selects the download folder and the unpack target; any other value makes run return before
     * any network work.
     */
    public final static int DOWNLOAD_TRANS_DATA = 1;
    public final static int DOWNLOAD_OCR_DATA = 2;
    public final static int DOWNLOAD_OFFLINE_DATA = 3;
    private static final String TAG = "HttpDownloadConnection";

    private String fileName;
    private String url;
    private String data;

    /**
     * Bytes already written to the file, starting from a saved record's completed size when
     * resuming.
     */
    private long DownedFileLength = 0;
    /**
     * End position read from a saved record; when non-zero it overrides the server's content
     * length as the target size.
     */
    private long SavedFileLength = 0;
    /**
     * Target size the read loop runs up to.
     */
    private long FileLength = 0;

    private static final int BUFFER_SIZE = 1024;

    private int dataType = 0;
    /**
     * Set by pause from another thread; the read loop checks it before each chunk.
     */
    private boolean paused = false;

    private Context mContext = null;

    private URLConnection connection = null;
    /**
     * Receives every status Message; run sends without a null check, so it must be non-null.
     */
    private Handler mHandler = null;

    public HttpDownloadConnection(Context context, Handler handler, int dataType) {
        mContext = context;
        mHandler = handler;
        this.dataType = dataType;
    }

    public String getFileName() {
        return fileName;
    }

    public void pause() {
        paused = true;
    }

    /**
     * Queues the job at once; run later requests url + fileName as a plain string join, so the url
     * must end where the name begins.
     */
    public void create(String fileName, String url, String data) {
        this.fileName = fileName;
        this.url = url;
        this.data = data;
        DownloadQueueManager.getInstance().push(this);
    }

    @Override
    public void run() {
        String requestUrl = url + fileName;
        RandomAccessFile randomAccessFile = null;
        // External storage root; every path below joins it with a fixed folder as plain strings.
        File rootFile = Environment.getExternalStorageDirectory();
        String dirPath = null;
        if (dataType == DOWNLOAD_TRANS_DATA) {
            dirPath = "/Youdao/Translator/download/";
        } else if (dataType == DOWNLOAD_OCR_DATA) {
            dirPath = "/Youdao/Translator/tessdown/";
        } else if (dataType == DOWNLOAD_OFFLINE_DATA) {
            dirPath = "/Youdao/Translator/download/";
        } else {
            return;
        }

        // Creates the folder on first use so the RandomAccessFile below can create the file inside
        // it.
        File downPath = new File(rootFile.getAbsoluteFile() + dirPath);
        if (!downPath.exists()) {
            downPath.mkdirs();
        }
        try {
            URL changeUrl = new URL(requestUrl);

            connection = changeUrl.openConnection();

            if (connection.getReadTimeout() == 5) {
                Log.d(TAG, "download failed!");
                Message msg = new Message();
                msg.what = -1;
                msg.obj = fileName;
                mHandler.sendMessage(msg);
            }

            // Mode rwd writes each chunk's content straight to the device, and opening does not
            // truncate, so bytes from an earlier run survive for resuming.
            randomAccessFile = new RandomAccessFile(rootFile.getAbsoluteFile() + dirPath + fileName, "rwd");

            // When no record is saved (hasNoInfo), isDownFirst is true and writing starts at offset
            // 0. Otherwise a Range request resumes from the saved size.
            if (isDownFirst(fileName)) {
                randomAccessFile.seek(0);
            } else {
                List<DownloadInfo> list = TranslatorApplication.getInstance().getSQLiteDao().getInfos(fileName);
                if (list.size() > 0) {
                    DownloadInfo info = list.get(0);
                    // Example: a record with completed size 4096 and end 10000 sends
                    // "bytes=4096-10000", seeks to 4096 and later sets the loop target to 10000.
                    // The header has to be set before getInputStream opens the connection.
                    connection.setRequestProperty("Range", "bytes=" + info.getCompeleteSize() + "-" + info.getEndPos());
                    DownedFileLength = info.getCompeleteSize();
                    SavedFileLength = info.getEndPos();
                    randomAccessFile.seek(DownedFileLength);
                }
            }
            InputStream inputStream = connection.getInputStream();
            byte[] byteBuffer = new byte[1024 * 4];
            int length = 0;
            // A fresh download targets the server's content length; a resumed one uses the saved
            // end position instead, since a ranged reply reports only the remaining bytes.
            FileLength = connection.getContentLength();

            if (SavedFileLength != 0) {
                FileLength = SavedFileLength;
            }

            Message startMsg = new Message();
            startMsg.what = 0;
            startMsg.obj = fileName;
            mHandler.sendMessage(startMsg);

            // The loop ends once the byte count reaches the target; if the length is unknown (-1)
            // or 0 it does not run and the download is reported done.
            while (DownedFileLength < FileLength) {
                if (paused) {
                    Message pauseMsg = new Message();
                    pauseMsg.what = 5;
                    pauseMsg.obj = fileName;
                    mHandler.sendMessage(pauseMsg);

                    // Replaces any older record with one built from the current target and written
                    // count, so the next run resumes at this offset. Returning still runs the
                    // finally block, which closes the file and tells the queue manager.
                    TranslatorApplication.getInstance().getSQLiteDao().delete(fileName);
                    DownloadInfo info = new DownloadInfo(0, FileLength, DownedFileLength, fileName);
                    TranslatorApplication.getInstance().getSQLiteDao().saveInfo(info);

                    return;
                }

                length = inputStream.read(byteBuffer);
                DownedFileLength += length;
                randomAccessFile.write(byteBuffer, 0, length);

                Message downMsg = new Message();
                downMsg.what = 1;
                // Progress tops out at 95, not 100; e.g. 50000 of 100000 bytes sends "name:47"
                // after integer division.
                downMsg.obj = fileName + ":" + DownedFileLength * 95 / FileLength;
                mHandler.sendMessage(downMsg);
            }

            // A finished download drops its record, so a later job for the same name starts from
            // offset 0.
            TranslatorApplication.getInstance().getSQLiteDao().delete(fileName);

            Message downMsg = new Message();
            downMsg.what = 2;
            downMsg.obj = fileName;
            mHandler.sendMessage(downMsg);

            // Runs on this worker thread before finally hands the slot to the next job.
            decompressDownloadZip();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a bad URL or a read error, saves the progress reached so far
            // and reports -1.
            TranslatorApplication.getInstance().getSQLiteDao().delete(fileName);
            DownloadInfo info = new DownloadInfo(0, FileLength, DownedFileLength, fileName);
            TranslatorApplication.getInstance().getSQLiteDao().saveInfo(info);
            Message msg = new Message();
            msg.what = -1;
            msg.obj = fileName;
            mHandler.sendMessage(msg);
        } finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Always reached once the try block starts, so the queue moves on whether the job
            // finished, paused or failed.
            DownloadQueueManager.getInstance().didComplete(this);
        }
    }

    private boolean isDownFirst(String fileName) {
        return TranslatorApplication.getInstance().getSQLiteDao().hasNoInfo(fileName);
    }

    /**
     * Unpacks the downloaded file by data type: DOWNLOAD_TRANS_DATA archives go into
     * transdata/data, DOWNLOAD_OCR_DATA into tessdata, and DOWNLOAD_OFFLINE_DATA in place in
     * download/, after which their contents are copied out and the download folder cleared. Sends
     * 3 on success and 4 if unpacking or copying throws; if the file is missing it sends nothing.
     */
    private void decompressDownloadZip() {
        File rootFile = Environment.getExternalStorageDirectory();

        File compressPath = null;
        if (dataType == DOWNLOAD_TRANS_DATA) {
            compressPath = new File(rootFile.getAbsoluteFile() + "/Youdao/Translator/download/" + fileName);
        } else if (dataType == DOWNLOAD_OCR_DATA) {
            compressPath = new File(rootFile.getAbsoluteFile() + "/Youdao/Translator/tessdown/" + fileName);
        } else if (dataType == DOWNLOAD_OFFLINE_DATA) {
            compressPath = new File(rootFile.getAbsoluteFile() + "/Youdao/Translator/download/" + fileName);
        }
        if (compressPath.exists()) {
            if (dataType == DOWNLOAD_TRANS_DATA) {
                File desPath = new File(rootFile.getAbsoluteFile() + "/Youdao/Translator/transdata/data/");
                try {
                    decompress(compressPath, desPath);
                } catch (IOException e) {
                    e.printStackTrace();
                    sendErrorMsg();
                    return;
                }
            } else if (dataType == DOWNLOAD_OCR_DATA) {
                File desPath = new File(rootFile.getAbsoluteFile() + "/Youdao/Translator/tessdata/");
                try {
                    decompress(compressPath, desPath);
                } catch (IOException e) {
                    e.printStackTrace();
                    sendErrorMsg();
                    return;
                }
            } else if (dataType == DOWNLOAD_OFFLINE_DATA) {
                File desPath = new File(rootFile.getAbsoluteFile() + "/Youdao/Translator/download/");
                try {
                    decompress(compressPath, desPath);
                    copyFile(fileName);
                    clearDownDir(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    sendErrorMsg();
                    return;
                }
            }
            Log.d(TAG, "compress done!");
            Message compressMsg = new Message();
            compressMsg.what = 3;
            compressMsg.obj = fileName;
            mHandler.sendMessage(compressMsg);
        }
    }

    private void sendErrorMsg() {
        Message errMsg = new Message();
        errMsg.what = 4;
        errMsg.obj = fileName;
        mHandler.sendMessage(errMsg);
    }

    @SuppressWarnings("rawtypes")
    private void decompress(File srcPath, File dstPath) throws IOException {
        ZipFile zipFile = new ZipFile(srcPath);
        Enumeration entries = zipFile.entries();

        if (!dstPath.exists()) {
            dstPath.mkdirs();
        }
        String dstCanonicalPath = dstPath.getCanonicalPath();

        while (entries.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            File desFile = new File(dstPath, entry.getName());
            String desCanonicalPath = desFile.getCanonicalPath();
            if (!desCanonicalPath.equals(dstCanonicalPath)
                    && !desCanonicalPath.startsWith(dstCanonicalPath + File.separator)) {
                throw new IOException("Zip entry outside target directory: " + entry.getName());
            }

            // Runs for directory entries too, but only creates the parent, so a directory itself
            // appears once a file inside it is written.
            desFile.getParentFile().mkdirs();
            if (!entry.isDirectory()) {
                BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry));
                int count;
                byte data[] = new byte[BUFFER_SIZE];

                FileOutputStream fos = new FileOutputStream(desFile);
                BufferedOutputStream buffer = new BufferedOutputStream(fos, BUFFER_SIZE);
                while ((count = bis.read(data, 0, BUFFER_SIZE)) != -1) {
                    buffer.write(data, 0, count);
                }
                buffer.flush();
                buffer.close();
                bis.close();
            }
        }
    }

    /**
     * Copies the unpacked offline contents into place: the part of fileName before the last dot
     * picks one of five names, whose two subfolders go into transdata/data and whose traineddata
     * file, when present, goes into tessdata. E.g. "cj.zip" becomes "cj", copying j2c, c2j and
     * jpn.traineddata. Any other name copies nothing.
     */
    private void copyFile(String fileName) throws IOException {
        if (!TextUtils.isEmpty(fileName)) {
            // Only the last extension is cut, so "a.b.zip" becomes "a.b" and matches no branch.
            if (fileName.indexOf(".") != -1) {
                fileName = fileName.substring(0, fileName.lastIndexOf("."));
            }
            File rootFile = Environment.getExternalStorageDirectory();

            String downPath = rootFile.getAbsoluteFile() + "/Youdao/Translator/download/";
            String transPath = rootFile.getAbsoluteFile() + "/Youdao/Translator/transdata/data/";
            String ocrPath = rootFile.getAbsoluteFile() + "/Youdao/Translator/tessdata/";

            if (fileName.equals("ce")) {
                downPath = downPath + "ce/";
                if (isPathExist(downPath, "e2c")) {
                    copyDir(downPath + "e2c/", transPath + "e2c/");
                }

                if (isPathExist(downPath, "c2e")) {
                    copyDir(downPath + "c2e/", transPath + "c2e/");
                }

                // no ocr data
            } else if (fileName.equals("cj")) {
                downPath = downPath + "cj/";
                if (isPathExist(downPath, "j2c")) {
                    copyDir(downPath + "j2c/", transPath + "j2c/");
                }

                if (isPathExist(downPath, "c2j")) {
                    copyDir(downPath + "c2j/", transPath + "c2j/");
                }

                if (isFileExist(downPath, "jpn.traineddata")) {
                    Utils.copyFile(new File(downPath + "jpn.traineddata"), ocrPath);
                }
            } else if (fileName.equals("ck")) {
                downPath = downPath + "ck/";
                if (isPathExist(downPath, "k2c")) {
                    copyDir(downPath + "k2c/", transPath + "k2c/");
                }

                if (isPathExist(downPath, "c2k")) {
                    copyDir(downPath + "c2k/", transPath + "c2k/");
                }

                if (isFileExist(downPath, "kor.traineddata")) {
                    Utils.copyFile(new File(downPath + "kor.traineddata"), ocrPath);
                }
            } else if (fileName.equals("cf")) {
                downPath = downPath + "cf/";
                if (isPathExist(downPath, "f2c")) {
                    copyDir(downPath + "f2c/", transPath + "f2c/");
                }

                if (isPathExist(downPath, "c2f")) {
                    copyDir(downPath + "c2f/", transPath + "c2f/");
                }

                if (isFileExist(downPath, "fra.traineddata")) {
                    Utils.copyFile(new File(downPath + "fra.traineddata"), ocrPath);
                }
            } else if (fileName.equals("cs")) {
                downPath = downPath + "cs/";
                if (isPathExist(downPath, "s2c")) {
                    copyDir(downPath + "s2c/", transPath + "s2c/");
                }

                if (isPathExist(downPath, "c2s")) {
                    copyDir(downPath + "c2s/", transPath + "c2s/");
                }

                if (isFileExist(downPath, "spa.traineddata")) {
                    Utils.copyFile(new File(downPath + "spa.traineddata"), ocrPath);
                }
            }
        }
    }

    /**
     * Deletes the downloaded archive, then the folder it unpacked to, named after fileName up to
     * its last dot; e.g. "cj.zip" removes download/cj.zip and download/cj/. It runs after
     * copyFile, so the copied data is already elsewhere.
     */
    private void clearDownDir(String fileName) {
        File rootFile = Environment.getExternalStorageDirectory();
        String downPath = rootFile.getAbsoluteFile() + "/Youdao/Translator/download/" + fileName;
        File downDir = new File(downPath);
        if (downDir.exists() && !downDir.isDirectory()) {
            downDir.delete();
        }

        String dirName = fileName.substring(0, fileName.lastIndexOf("."));
        String deletePath = rootFile.getAbsoluteFile() + "/Youdao/Translator/download/" + dirName;
        File deleteDir = new File(deletePath);
        if (deleteDir.exists() && deleteDir.isDirectory()) {
            delDir(deleteDir.getAbsolutePath());
        }
    }

    /**
     * Deletes depth-first: each subfolder is emptied by recursion before it is removed, then the
     * folder itself goes last.
     */
    private void delDir(String filePath) {
        File file = new File(filePath);
        if (file.exists() && file.isDirectory()) {
            if (file.listFiles().length == 0) {
                file.delete();
            } else {
                File[] files = file.listFiles();
                for (File f : files) {
                    if (f.isDirectory()) {
                        delDir(f.getAbsolutePath());
                    }
                    if (f.exists()) {
                        f.delete();
                    }
                }
                file.delete();
            }
        }
    }

    /**
     * True only for an existing directory at absolutePath + pathName; the two are joined as plain
     * strings, so absolutePath must end with a separator.
     */
    private boolean isPathExist(String absolutePath, String pathName) {
        boolean isExist = false;
        if (!TextUtils.isEmpty(absolutePath) && !TextUtils.isEmpty(pathName)) {
            File file = new File(absolutePath + pathName);
            if (file.exists() && file.isDirectory()) {
                isExist = true;
            }
        }
        return isExist;
    }

    /**
     * Unlike isPathExist, this accepts either a file or a directory.
     */
    private boolean isFileExist(String absolutePath, String fileName) {
        boolean isExist = false;
        if (!TextUtils.isEmpty(absolutePath) && !TextUtils.isEmpty(fileName)) {
            File file = new File(absolutePath + fileName);
            isExist = file.exists();
        }

        return isExist;
    }

    /**
     * Copies only the direct children of sourcePath through Utils.copyFile into destinationPath,
     * and a missing source is ignored. mkdir creates just the last folder, so the destination's
     * parent has to exist already.
     */
    private void copyDir(String sourcePath, String destinationPath) throws IOException {
        if (!TextUtils.isEmpty(sourcePath) && !TextUtils.isEmpty(destinationPath)) {
            File sourceDir = new File(sourcePath);
            File destinationDir = new File(destinationPath);
            if (sourceDir.exists()) {
                if (!destinationDir.exists()) {
                    destinationDir.mkdir();
                }

                File[] files = sourceDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        Utils.copyFile(file, destinationPath);
                    }
                }
            }
        }
    }
}
