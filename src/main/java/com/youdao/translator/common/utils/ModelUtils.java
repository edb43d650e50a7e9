/*
 * Serializes strings and string lists into a compact char stream and reads them back, so a whole
 * list can be stored as one String. Each value is preceded by its length written as one char (two
 * chars for long strings), and a list begins with a one-char count. Readers must consume fields in
 * the same order, and with the matching method, as the writers produced them. Read errors are
 * either thrown or swallowed, depending on whether the NoException variants are used.
 */
package com.youdao.translator.common.utils;

import android.text.TextUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

public class ModelUtils {

    /**
     * The length is one char holding the low 16 bits, so only strings of up to 65535 chars
     * round-trip; null and empty both write 0 and read back as the empty string.
     */
    public static void writeString(Writer writer, String str) throws IOException {
        if (TextUtils.isEmpty(str)) {
            writer.write(0);
        } else {
            int len = str.toCharArray().length;
            writer.write(len);
            writer.write(str);
        }
    }

    public static void writeLongString(Writer writer, String str) throws IOException {
        if (str == null || str.length() == 0) {
            writer.write(0);
            writer.write(0);
        } else {
            // An empty string writes a two-char zero prefix, while a non-empty one writes a two-char
            // prefix before the text.
            int len = str.toCharArray().length;
            // Example: a string of 70000 chars writes 1 (70000 >> 16) and then 4464 (the low 16
            // bits), which readLongString rebuilds as 1 << 16 plus 4464.
            writer.write(len >> 16);
            writer.write(len);
            writer.write(str);
        }
    }

    /**
     * The count is also a single char. Example: ["ab", ""] becomes the chars 2, 2, 'a', 'b', 0.
     */
    public static void writeStrings(Writer writer, List<String> strs) throws IOException {
        int totalNumber = strs.size();
        writer.write(totalNumber);
        for (int i = 0; i < totalNumber; i++) {
            writeString(writer, strs.get(i));
        }
    }

    public static String writeStrings(List<String> strs) throws IOException {
        Writer writer = new StringWriter();
        writeStrings(writer, strs);
        return writer.toString();
    }

    /**
     * Returns -1 at end of stream and 0 if the read fails, so callers treat both cases as no
     * items.
     */
    public static int readInt(Reader reader) {
        int result = 0;
        try {
            result = reader.read();
        } catch (IOException e) {
            // ignore
        }
        return result;
    }

    public static String readString(Reader reader) throws IOException {
        String result;
        int length = reader.read();
        // Unlike readLongString, reaching end of stream here throws instead of returning null.
        if (length < 0) {
            throw new IOException();
        } else if (length == 0) {
            result = "";
        } else {
            char[] strBuf = new char[length];
            reader.read(strBuf);
            result = new String(strBuf);
        }
        return result;
    }

    public static String readStringNoException(Reader reader) {
        String result = null;
        try {
            result = ModelUtils.readString(reader);
        } catch (IOException e) {
            // ignore
        }
        return result;
    }

    public static String readLongString(Reader reader) {
        String result = null;
        try {
            int length = reader.read();
            length <<= 16;
            length += reader.read();
            // At end of stream both reads give -1, so the sum is -65537 rather than -1; any
            // negative length is treated as missing.
            if (length <= 0) {
                result = null;
            } else {
                char[] strBuf = new char[length];
                reader.read(strBuf);
                result = new String(strBuf);
            }
        } catch (IOException e) {
            // ignore
        }
        return result;
    }

    public static void readStrings(Reader reader, List<String> strs) throws IOException {
        // An empty source gives -1, so the loop adds nothing and the list is left as it was.
        int count = readInt(reader);
        for (int i = 0; i < count; i++) {
            strs.add(readString(reader));
        }
    }

    public static void readStringNoException(Reader reader, List<String> strs) {
        try {
            readStrings(reader, strs);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void readStrings(String strs, List<String> strings) throws IOException {
        StringReader stringReader = new StringReader(strs);
        ModelUtils.readStrings(stringReader, strings);
        stringReader.close();
    }

    public static void readStringNoException(String strs, List<String> strings) {
        try {
            readStrings(strs, strings);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
