/*
 * Stand-in OCR for the app's OCR server, which can't be had: it hands the image to Debian's tesseract (apt
 * packages tesseract-ocr, tesseract-ocr-eng; other tessdata packages are used when installed) and returns the
 * words it read with their boxes and confidences, line by line. Used by the OCR server's routes.
 */
package stubs.ocr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Tesseract {

    /** A word read: its text, its box (left, top, right, bottom) and tesseract's confidence, 0-100. */
    public static final class Word {
        public final String text;
        public final int left;
        public final int top;
        public final int right;
        public final int bottom;
        public final float confidence;

        Word(String text, int left, int top, int right, int bottom, float confidence) {
            this.text = text;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.confidence = confidence;
        }
    }

    /** A line of words, and the block of text it belongs to. */
    public static final class Line {
        public final int block;
        public final List<Word> words = new ArrayList<>();

        Line(int block) {
            this.block = block;
        }

        public String text() {
            StringBuilder s = new StringBuilder();
            for (Word w : words) {
                if (s.length() > 0) {
                    s.append(' ');
                }
                s.append(w.text);
            }
            return s.toString();
        }
    }

    private static final File TESSDATA = new File("/usr/share/tesseract-ocr/5/tessdata");

    /** The app's language keys, with the tessdata that reads them. */
    private static final Map<String, String> CODES = new LinkedHashMap<>();

    static {
        String[][] pairs = {
                {"en", "eng"}, {"zh-CHS", "chi_sim"}, {"ja", "jpn"}, {"ko", "kor"}, {"fr", "fra"},
                {"de", "deu"}, {"es", "spa"}, {"ru", "rus"}, {"pt", "por"}, {"it", "ita"},
        };
        for (String[] pair : pairs) {
            CODES.put(pair[0], pair[1]);
        }
    }

    private Tesseract() {
    }

    /** The tessdata languages, joined by '+', for the languages named; English when none is installed. */
    public static String languages(Iterable<String> names) {
        StringBuilder langs = new StringBuilder();
        for (String name : names) {
            String code = CODES.get(name);
            if (code != null && new File(TESSDATA, code + ".traineddata").exists()
                    && langs.indexOf(code) < 0) {
                if (langs.length() > 0) {
                    langs.append('+');
                }
                langs.append(code);
            }
        }
        return langs.length() > 0 ? langs.toString() : "eng";
    }

    /** Reads an image file's bytes (JPEG, PNG, BMP, PNM); suffix is the file type, e.g. ".jpg". */
    public static List<Line> read(byte[] image, String suffix, String languages) throws IOException {
        File in = File.createTempFile("ocr", suffix);
        try {
            try (OutputStream out = new FileOutputStream(in)) {
                out.write(image);
            }
            Process process = new ProcessBuilder("tesseract", in.getAbsolutePath(), "stdout", "-l", languages,
                    "--psm", "3", "tsv").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv;
            try (InputStream out = process.getInputStream()) {
                tsv = new String(out.readAllBytes(), StandardCharsets.UTF_8);
            }
            try {
                if (process.waitFor() != 0) {
                    throw new IOException("tesseract failed on " + in);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
            return parse(tsv);
        } finally {
            Files.deleteIfExists(in.toPath());
        }
    }

    /** tesseract's TSV: level page block par line word left top width height conf text; words are level 5. */
    static List<Line> parse(String tsv) {
        Map<String, Line> lines = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] f = row.split("\t", -1);
            if (f.length < 12 || !"5".equals(f[0])) {
                continue;
            }
            String text = f[11].trim();
            if (text.isEmpty()) {
                continue;
            }
            int block = Integer.parseInt(f[2]);
            String key = f[2] + "." + f[3] + "." + f[4];
            Line line = lines.get(key);
            if (line == null) {
                line = new Line(block);
                lines.put(key, line);
            }
            int left = Integer.parseInt(f[6]);
            int top = Integer.parseInt(f[7]);
            line.words.add(new Word(text, left, top, left + Integer.parseInt(f[8]), top + Integer.parseInt(f[9]),
                    Float.parseFloat(f[10])));
        }
        return new ArrayList<>(lines.values());
    }
}
