package com.youdao.dict.common.utils;

import android.text.TextUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

public class ModelUtils {

    public static void writeString(Writer writer, String string) throws IOException {
        // Null and empty both encode as length 0, and both read back as an empty string.
        if (TextUtils.isEmpty(string)) {
            writer.write(0);
        } else {
            // Writer.write(int) keeps only the low 16 bits, so a length or count is stored as a
            // single char in the range 0..65535.
            writer.write(string.toCharArray().length);
            writer.write(string);
        }
    }

    public static void writeStrings(Writer writer, List<String> strings) throws IOException {
        final int num = strings.size();
        writer.write(num);
        for (int i = 0; i < num; i ++) {
            writeString(writer, strings.get(i));
        }
    }

    public static String writeStrings(List<String> strings) throws IOException {
        StringWriter writer = new StringWriter();
        writeStrings(writer, strings);
        return writer.toString();
    }

    public static int readInt(Reader reader) {
        // An IOException is swallowed and yields 0, and end of stream yields -1, so in either case
        // readStrings adds nothing.
        int ret = 0;

        try {
            ret = reader.read();
        } catch (IOException ioe) {
        }

        return ret;
    }

     public static String readString(Reader reader) throws IOException {
         int nTextSize = reader.read();
         if (nTextSize < 0) {
             throw new IOException();
         }

         if (nTextSize == 0) {
             return "";
         }

         char[] chBuf = new char[nTextSize];
         reader.read(chBuf);
         return new String(chBuf);
     }

     public static void readStrings(Reader reader, List<String> strings) throws IOException {
         int nCount = readInt(reader);
         for (int i = 0; i < nCount; i ++) {
             strings.add(readString(reader));
         }
     }

     public static void readStrings(String text, List<String> strings)  throws IOException {
         StringReader reader = new StringReader(text);
         readStrings(reader, strings);
         reader.close();
     }

     /**
      * If reading fails partway, the list keeps whatever strings were added before the failure.
      */
     public static void readStringNoException(String text, List<String> strings) {
         try {
             readStrings(text, strings);
         } catch (IOException ioe) {
         }
     }
}
