/*
 * Describes one request of a Session and the two helper types that go with it. Listener gives
 * empty callbacks, so a caller overrides only the events it needs. Options holds per-request
 * settings in which null means unset, and merge overlays one Options on another so the overlaying
 * values win field by field.
 */
package com.ixnotec.speechkit;

import org.json.JSONObject;

import java.util.List;

/**
 * One recognition, service or TTS request of a Session.
 */
public interface Transaction {

    void cancel();

    float getAudioLevel();

    Session getSession();

    void stopRecording();

    String getSessionID();

    /**
     * Callbacks of a transaction; each does nothing unless overridden.
     */
    class Listener {

        public void onStartedRecording(Transaction transaction) {
        }

        public void onFinishedRecording(Transaction transaction) {
        }

        public void onRecognition(Transaction transaction, Recognition recognition) {
        }

        public void onInterpretation(Transaction transaction, Interpretation interpretation) {
        }

        public void onServiceResponse(Transaction transaction, JSONObject response) {
        }

        public void onAudio(Transaction transaction, Audio audio) {
        }

        public void onSuccess(Transaction transaction, String suggestion) {
        }

        public void onError(Transaction transaction, String suggestion, TransactionException e) {
        }
    }

    /**
     * Settings of a transaction; a value left unset (null) is taken from the session's defaults.
     */
    class Options {

        /**
         * Every field starts as null, and merge reads null as unset.
         */
        private RecognitionType recognitionType;
        private Language language;
        private DetectionType detection;
        private Audio startEarcon;
        private Audio stopEarcon;
        private Audio errorEarcon;
        private Audio cancelEarcon;
        private List<GrammarDefinition> grammars;
        /**
         * Boxed so that null can mean unset, which merge tells apart from an explicit false.
         */
        private Boolean autoplay;
        private Voice voice;

        public RecognitionType getRecognitionType() {
            return recognitionType;
        }

        public void setRecognitionType(RecognitionType recognitionType) {
            this.recognitionType = recognitionType;
        }

        public Language getLanguage() {
            return language;
        }

        public void setLanguage(Language language) {
            this.language = language;
        }

        public DetectionType getDetection() {
            return detection;
        }

        public void setDetection(DetectionType detection) {
            this.detection = detection;
        }

        public Audio getStartEarcon() {
            return startEarcon;
        }

        public Audio getStopEarcon() {
            return stopEarcon;
        }

        public Audio getErrorEarcon() {
            return errorEarcon;
        }

        public Audio getCancelEarcon() {
            return cancelEarcon;
        }

        public List<GrammarDefinition> getGrammars() {
            return grammars;
        }

        /**
         * An unset autoplay reads as false, so callers never get null here.
         */
        public boolean getAutoplay() {
            return autoplay != null && autoplay;
        }

        public Voice getVoice() {
            return voice;
        }

        /**
         * A copy of these options in which every value that o sets replaces this one's.
         */
        public Options merge(Options o) {
            // Each field comes from o when o sets it and from this object otherwise. For example,
            // if this has a language set and detection Long, and o sets only detection Short, the
            // result keeps this object's language and has detection Short. Neither input is
            // changed.
            Options merged = new Options();
            merged.recognitionType = o.recognitionType != null ? o.recognitionType : recognitionType;
            merged.language = o.language != null ? o.language : language;
            merged.detection = o.detection != null ? o.detection : detection;
            merged.startEarcon = o.startEarcon != null ? o.startEarcon : startEarcon;
            merged.stopEarcon = o.stopEarcon != null ? o.stopEarcon : stopEarcon;
            merged.errorEarcon = o.errorEarcon != null ? o.errorEarcon : errorEarcon;
            merged.cancelEarcon = o.cancelEarcon != null ? o.cancelEarcon : cancelEarcon;
            // The grammar list is passed on by reference, not copied, so later changes to that
            // list also show in the merged options.
            merged.grammars = o.grammars != null ? o.grammars : grammars;
            merged.autoplay = o.autoplay != null ? o.autoplay : autoplay;
            merged.voice = o.voice != null ? o.voice : voice;
            return merged;
        }
    }
}
