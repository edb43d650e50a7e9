/*
 * Stand-in for the recognition natives of the Mobile OCR Engine (RecognitionContext in libMobileOcrEngine.so),
 * which can't be had. Robolectric shadows the natives that text recognition on a Bitmap uses; the SDK's Java
 * around them runs as written. The pixels pushed in are read by the stand-in OCR (Debian's tesseract, see
 * stubs.ocr.Tesseract) in the languages set, and the words come back as the engine's layout: blocks of lines
 * of characters, a ' ' between words, low-confidence characters marked uncertain. A failure is answered with
 * its message, as the native side does.
 */
package stubs.natives;

import android.graphics.Rect;

import com.mitavik.mobile.ocr4.RecognitionLanguage;
import com.mitavik.mobile.ocr4.layout.MocrLayoutBuilder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import stubs.ocr.Tesseract;

@Implements(className = "com.mitavik.mobile.ocr4.RecognitionContext")
public class ShadowRecognitionContext {
    private int[] languageIds = new int[0];
    private int[] image;
    private int width;
    private int height;
    private int rowsPushed;

    @Implementation
    protected static boolean tryToInstantiateNativeContext() {
        return true;
    }

    @Implementation
    protected static void destroyNativeContextInstance() {
    }

    @Implementation
    protected boolean nativeSetLanguages(int[] languagesIds) {
        languageIds = languagesIds.clone();
        return true;
    }

    @Implementation
    protected boolean nativeSetPatterns(long european, long cjk, long koreanSpecific, long koreanHanja, long user) {
        return true;
    }

    @Implementation
    protected boolean nativeSetDictionaries(long[] dictionaryDataArrays) {
        return true;
    }

    @Implementation
    protected boolean nativeSetKeywords(long[] keywordsDataArrays) {
        return true;
    }

    @Implementation
    protected boolean initFineImage(int width, int height, int imageResolution) {
        if (width <= 0 || height <= 0) {
            return false;
        }
        this.width = width;
        this.height = height;
        image = new int[width * height];
        rowsPushed = 0;
        return true;
    }

    @Implementation
    protected boolean pushFineImageChunk(int rows, int[] rgb) {
        if (image == null || rows <= 0 || rowsPushed + rows > height || rgb.length < rows * width) {
            return false;
        }
        System.arraycopy(rgb, 0, image, rowsPushed * width, rows * width);
        rowsPushed += rows;
        return true;
    }

    @Implementation
    protected Object nativeRecognizeTextOnImage() {
        if (image == null || rowsPushed < height) {
            return "No image loaded.";
        }
        List<String> names = new ArrayList<>();
        for (int id : languageIds) {
            if (id >= 0 && id < RecognitionLanguage.values().length) {
                names.add(RecognitionLanguage.values()[id].name());
            }
        }
        List<Tesseract.Line> lines;
        try {
            lines = Tesseract.read(image, width, height, Tesseract.languages(names));
        } catch (IOException e) {
            return "Recognition failed: " + e.getMessage();
        }
        MocrLayoutBuilder builder = new MocrLayoutBuilder();
        int block = -1;
        for (Tesseract.Line line : lines) {
            if (line.block != block) {
                builder.newBlock();
                block = line.block;
            }
            List<MocrLayoutBuilder.Word> words = new ArrayList<>();
            for (Tesseract.Word w : line.words) {
                words.add(new MocrLayoutBuilder.Word(w.text, new Rect(w.left, w.top, w.right, w.bottom), w.confidence));
            }
            builder.addLine(words);
        }
        return builder.build();
    }
}
