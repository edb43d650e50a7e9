/*
 * Static helpers for text, paths and files: a timestamp formatter, null-tolerant emptiness and
 * existence checks, a path normaliser, stream copy routines and a player for in-memory mp3 bytes.
 * Most helpers log or swallow I/O errors rather than throwing; only the File-to-folder copy lets
 * IOException reach the caller. formatPath is also what ZipUtils relies on to join a folder and an
 * entry name by plain concatenation.
 */
package com.youdao.common;

import com.youdao.translator.common.utils.YLog;

import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {
	
	/**
	 * A null format yields "" rather than null; otherwise the pattern is applied to the current
	 * time, e.g. "yyyyMMdd" gives eight digits of the local date.
	 */
	public static final String getCurrentTimeString(String format) {
		String timeString = null;
		
		if (format != null) {
			SimpleDateFormat   formatter = new SimpleDateFormat (format);
			Date           curDate = new Date(System.currentTimeMillis());			
			timeString = formatter.format(curDate);
		}
		
		if (timeString == null) timeString = "";
		
		return timeString;
	}
	
    /**
     * The size comes from available() on a freshly opened stream; a missing or unreadable file
     * yields 0.
     */
    public static final long getFileLength(File fileName) {
        long s = 0;
        try {
            FileInputStream fis = new FileInputStream(fileName);
            s = fis.available();
            fis.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        
        return s;
    }
    
    public static final boolean textEmpty(String str) {
    	return (str == null || str.length() == 0);
    }
    
    public static final boolean fileExists(String file) {
    	if (file == null) return false;

    	File tmp = new File(file);
    	return tmp.exists();
    }
    
    /**
     * Guarantees a trailing slash so a name can be appended directly: null stays null, "" becomes
     * "/", "/sdcard/a" becomes "/sdcard/a/", and "/sdcard/a/" is returned unchanged.
     */
    public static final String formatPath(String path) {
    	if (path == null) 
    		return null;
        else {
        	if (path.length() == 0)
        		return "/";
        	
        	if (path.charAt(path.length() - 1) != '/') {
        		return (path + "/");
        	} else
        		return path;
        }
    }
    
    //byte_array to file, then play it
    public static final void playBytes(File tmpPath, byte[] data)  {
        try {
            // The temp file goes into tmpPath with a "voice" prefix and is marked for deletion
            // when the process exits.
            File tempMp3 = File.createTempFile("voice", ".mp3", tmpPath);
            tempMp3.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(tempMp3);
            fos.write(data);
            fos.close();

            MediaPlayer mediaPlayer = new MediaPlayer();
            FileInputStream fis = new FileInputStream(tempMp3);
            try {
                mediaPlayer.setDataSource(fis.getFD());
                // On normal playback the completion listener releases the player; if setDataSource
                // or prepare throws, the player is released at once and the exception is rethrown
                // to the outer catch, which only logs it.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });

                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                mediaPlayer.release();
                throw e;
            } finally {
                // The input stream is closed whether or not preparation succeeded.
                fis.close();
            }
        } catch (IOException ex) {
            YLog.exception(ex, null, 0);
        }
    }

    //stream to file, skipped if the target already exists
    public static final void copyFile(InputStream inFile, String outFile) {
        if (inFile == null)
            return;

        File file = new File(outFile);
        if(!file.exists()) {
        	// create father path
        	file.getParentFile().mkdirs();
            //copy file
        	OutputStream out = null;
            try {
                out = new FileOutputStream(outFile);
                byte[] buf = new byte[1024];
                int len;
                while( (len = inFile.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                inFile.close();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    //The target file must be fresh, so remove old
    public static final void deleteAndCopyFile(InputStream inFile, String outFile) {
        if (inFile == null)
            return;

        File file = new File(outFile);
        // Deleting first makes the copy always write a fresh file; if the delete fails, the exists
        // check below skips the copy without any report.
        if (file.exists()) file.delete();
        if (!file.exists()) { // sanity check
        	//copy file
        	OutputStream out = null;
            try {
            	// create father path
            	file.getParentFile().mkdirs();
                out = new FileOutputStream(outFile);
                byte[] buf = new byte[1024];
                int len;
                while( (len = inFile.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                inFile.close();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    //copy a file into a folder
    public static final void copyFile(File inFile, String outFileDir) throws IOException {
    	File out = new File(outFileDir);
    	InputStream  inStream = new FileInputStream(inFile);
    	OutputStream outStream = null;
    	if (!out.exists()) out.mkdirs();
    	try {
    		outStream = new FileOutputStream(outFileDir + inFile.getName());
    		byte[] buf = new byte[1024];
    		int len;
    		while ( (len = inStream.read(buf)) > 0) {
    			outStream.write(buf, 0, len);
    		}    		
    	} finally {
    		if (inStream != null) inStream.close();
    		if (outStream != null) outStream.close();
    	}
    }
}
