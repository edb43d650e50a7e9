package com.ixnotec.dragon.toolkit.util;

import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements utility methods for {@link JSONObject} class.
 */
public class JSONUtils {
    /**
     * Read a {@link JSONObject} from a file.
     * 
     * @param file
     *            The JSON file to be read
     * 
     * @return The read JSONObject.
     * @throws IOException
     *             Failed to open or read the file.
     * @throws JSONException
     *             Failed to parse JSON.
     */
    public static JSONObject readFromFile(File file) throws IOException, JSONException {
        Checker.checkArgForNull("file", file);
        // The stream opened here is closed by readFromStream, including when reading fails.
        return readFromStream(new FileInputStream(file));
    }

    /**
     * Read a {@link JSONObject} from an InputStream.
     * 
     * @param is
     *            The input stream
     * 
     * @return The read JSONObject.
     * @throws IOException
     *             Failed to read the stream.
     * @throws JSONException
     *             Failed to parse JSON.
     */
    public static JSONObject readFromStream(InputStream is) throws IOException, JSONException {
        Checker.checkArgForNull("is", is);

        InputStreamReader isr = null;
        char[] cbuf = null;
        int num = 0;

        StringBuffer buffer = new StringBuffer();
        try {
            // The reader uses the platform default charset, so the file is decoded the same way
            // saveToStream encodes it.
            isr = new InputStreamReader(is);
            cbuf = new char[1024];

            // The loop ends when read returns -1 at end of stream. An empty stream leaves the
            // buffer empty, and the JSONObject constructor then throws JSONException.
            while ((num = isr.read(cbuf)) > 0) {
                buffer.append(cbuf, 0, num);
            }

            // The reader is closed here and again in finally. The finally block closes the reader
            // when it exists, which also closes the wrapped stream; it closes the raw stream only
            // if the reader was never created.
            isr.close();
        } finally {
            // Makesure the streams are closed.
            if (isr != null) {
                isr.close();
            } else if (is != null) {
                is.close();
            }
        }

        return new JSONObject(buffer.toString());
    }

    /**
     * Write a {@link JSONObject} to a file.
     * 
     * @param json
     *            The JSONObject to be written into the file.
     * 
     * @param file
     *            The file.
     * 
     * @throws IOException
     *             Failed to open or write the file.
     * @throws JSONException
     *             Failed to write JSON.
     */
    public static void saveToFile(JSONObject json, File file) throws IOException, JSONException {
        Checker.checkArgForNull("file", file);
        // The stream opened here is closed by saveToStream.
        saveToStream(json, new FileOutputStream(file));
    }

    /**
     * Write a {@link JSONObject} to an OutputStream.
     * 
     * @param json
     *            The JSONObject to be written into the stream.
     * 
     * @param os
     *            The output stream.
     * 
     * @throws IOException
     *             Failed to write the stream.
     * @throws JSONException
     *             Failed to write JSON.
     */
    public static void saveToStream(JSONObject json, OutputStream os) throws IOException, JSONException {
        Checker.checkArgForNull("json", json);
        Checker.checkArgForNull("os", os);

        OutputStreamWriter osw = null;

        try {
            // Closing the writer in finally flushes its buffered text. Without that close, the
            // JSON could stay unwritten.
            osw = new OutputStreamWriter(os);
            osw.write(json.toString());
        } finally {
            if (osw != null) {
                osw.close();
            } else if (os != null) {
                os.close();
            }
        }
    }
}
