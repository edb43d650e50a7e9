/*
 * The transcription rule of the speech stand-ins (the iFlytek recognizer in com.iflytek.cloud and the
 * cloud recognizer's server): no speech engine can be had here, so the text is computed from the
 * audio by a plain rule. The 16 kHz mono PCM is cut into 20 ms frames; a run of loud frames
 * (RMS above 500) is one spoken word, and words are parted by at least 200 ms of quiet. The n-th
 * word of the speech is the n-th word of the language's list (cycling): English and Chinese lists
 * of words that the translation stand-in knows; other languages use the English one.
 */
package stubs.speech;

public final class SpeechRule {

    private static final int FRAME = 320;
    private static final double LOUD = 500;
    private static final int GAP_FRAMES = 10;

    private static final String[] ENGLISH = {"hello", "world", "good", "morning", "i", "read", "book"};
    private static final String[] CHINESE = {"你好", "世界", "早晨", "我", "读", "书"};

    private SpeechRule() {
    }

    /** The level of one frame, 0..30 as the recognizer reports volume. */
    public static int volume(short[] pcm, int offset, int count) {
        double rms = rms(pcm, offset, count);
        return (int) Math.min(30, rms / 1000);
    }

    /** Number of spoken words: runs of loud frames parted by 200 ms of quiet. */
    public static int countWords(short[] pcm, int length) {
        int words = 0;
        int quiet = GAP_FRAMES;
        for (int off = 0; off + FRAME <= length; off += FRAME) {
            if (rms(pcm, off, FRAME) > LOUD) {
                if (quiet >= GAP_FRAMES) {
                    words++;
                }
                quiet = 0;
            } else {
                quiet++;
            }
        }
        return words;
    }

    /** The words of the speech for a language code ("zh_cn", "cmn-CHN", "eng-USA", "fra-FRA"...). */
    public static String[] words(short[] pcm, int length, String language) {
        boolean chinese = isChinese(language);
        String[] list = chinese ? CHINESE : ENGLISH;
        // Only the number of loud runs counts, so any sounds give the same words, unlike the real
        // recognizer, which transcribes what was actually said.
        String[] words = new String[countWords(pcm, length)];
        for (int i = 0; i < words.length; i++) {
            words[i] = list[i % list.length];
        }
        return words;
    }

    public static String transcribe(short[] pcm, int length, String language) {
        return String.join(isChinese(language) ? "" : " ", words(pcm, length, language));
    }

    public static boolean isChinese(String language) {
        String l = language == null ? "" : language.toLowerCase();
        return l.startsWith("zh") || l.startsWith("cmn") || l.startsWith("yue");
    }

    private static double rms(short[] pcm, int offset, int count) {
        double sum = 0;
        for (int i = offset; i < offset + count; i++) {
            sum += (double) pcm[i] * pcm[i];
        }
        return count == 0 ? 0 : Math.sqrt(sum / count);
    }
}
