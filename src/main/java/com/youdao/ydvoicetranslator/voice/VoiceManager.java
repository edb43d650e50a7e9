/*
 * Holds one iFlytek recognizer and one speech-SDK session in static fields, so init must run
 * before any listening call. Each startListening picks the engine from the language code and
 * records the choice in isXunfeiListening. stopListening and cancel read that flag and address the
 * engine of the latest start. Results go straight to whichever listener the caller passed for that
 * engine. The getters expose the shared recognizer and the last transaction.
 */
package com.youdao.ydvoicetranslator.voice;

import android.content.Context;
import android.net.Uri;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.ixnotec.speechkit.DetectionType;
import com.ixnotec.speechkit.Language;
import com.ixnotec.speechkit.RecognitionType;
import com.ixnotec.speechkit.Session;
import com.ixnotec.speechkit.Transaction;
import com.youdao.ydvoicetranslator.constant.Consts;
import com.youdao.ydvoicetranslator.constant.LanguageData;

/**
 * Routes speech recognition by language: Chinese (Mandarin, Taiwan, Cantonese) and English go to
 * the iFlytek recognizer, which also saves the recording as iat.wav; the other languages go to
 * the speech SDK's cloud dictation.
 */
public class VoiceManager {

    /** The speech SDK's service: "nmsp://appId@host:port", and the application key in hex. */
    private static final String SPEECH_SERVICE = "nmsp://voice_translator@speech.example:443";
    private static final String SPEECH_APP_KEY = "00";

    private static SpeechRecognizer sSpeechRecognizer;
    private static Session sSession;
    /**
     * Kept after the transaction ends. stop and cancel in the SDK branch act on the most recent
     * one.
     */
    private static Transaction sRecoTransaction;
    /**
     * Set on every startListening. It decides whether stop and cancel go to the recognizer or to
     * the transaction.
     */
    private static boolean isXunfeiListening;

    public static void init(Context context, String xfAppId) {
        Consts.init(context);
        // The utility is created with the app id before the recognizer is made from it.
        SpeechUtility.createUtility(context, SpeechConstant.APPID + "=" + xfAppId);
        // The recognizer is made without an init listener.
        sSpeechRecognizer = SpeechRecognizer.createRecognizer(context, null);
        sSession = Session.Factory.session(context, Uri.parse(SPEECH_SERVICE), SPEECH_APP_KEY);
    }

    public static void startListening(String nuanceAbbr, RecognizerListener xfListener,
                                      Transaction.Listener nuanceListener) {
        isXunfeiListening = isXunfeiLanguage(nuanceAbbr);
        if (isXunfeiListening) {
            // Chinese codes, Cantonese included, use zh_cn. Only Cantonese gets the cantonese
            // accent, so Traditional Chinese becomes zh_cn with mandarin.
            boolean english = LanguageData.NUANCE_ENGLISH_ABBR.equals(nuanceAbbr);
            sSpeechRecognizer.setParameter(SpeechConstant.LANGUAGE, english ? "en_us" : "zh_cn");
            sSpeechRecognizer.setParameter(SpeechConstant.ACCENT,
                    LanguageData.NUANCE_YUE_CHINESE_ABBR.equals(nuanceAbbr) ? "cantonese" : "mandarin");
            sSpeechRecognizer.setParameter(SpeechConstant.RESULT_TYPE, "json");
            // Every iFlytek session records to the same iat.wav path under the temporary folder.
            sSpeechRecognizer.setParameter(SpeechConstant.ASR_AUDIO_PATH, Consts.PATH_TMP + "iat.wav");
            sSpeechRecognizer.startListening(xfListener);
        } else {
            Transaction.Options options = new Transaction.Options();
            options.setRecognitionType(RecognitionType.DICTATION);
            // Any code that does not go to iFlytek is passed to the SDK unchanged.
            options.setLanguage(new Language(nuanceAbbr));
            // The button is held while speaking, so its release ends the speech.
            options.setDetection(DetectionType.None);
            // Kept so that stopListening and cancel can reach this transaction.
            sRecoTransaction = sSession.recognize(options, nuanceListener);
        }
    }

    public static void stopListening() {
        // Stopping ends the audio and still waits for a result. cancel below drops the session
        // instead.
        if (isXunfeiListening) {
            sSpeechRecognizer.stopListening();
        } else if (sRecoTransaction != null) {
            sRecoTransaction.stopRecording();
        }
    }

    public static void cancel() {
        if (isXunfeiListening) {
            sSpeechRecognizer.cancel();
        } else if (sRecoTransaction != null) {
            sRecoTransaction.cancel();
        }
    }

    public static Transaction getRecoTransaction() {
        return sRecoTransaction;
    }

    public static SpeechRecognizer getSpeechRecognizer() {
        return sSpeechRecognizer;
    }

    private static boolean isXunfeiLanguage(String nuanceAbbr) {
        // Only these four codes use iFlytek. Any other value, null included, goes to the speech
        // SDK, because equals on a constant gives false for null.
        return LanguageData.NUANCE_SIMPLIFIED_CHINESE_ABBR.equals(nuanceAbbr)
                || LanguageData.NUANCE_TRADITIONAL_CHINESE_ABBR.equals(nuanceAbbr)
                || LanguageData.NUANCE_YUE_CHINESE_ABBR.equals(nuanceAbbr)
                || LanguageData.NUANCE_ENGLISH_ABBR.equals(nuanceAbbr);
    }
}
