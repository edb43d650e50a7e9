/*
 * Stand-in for the Mobile OCR Engine SDK's Java layer (com.mitavik.mobile), which is not served: written from
 * its callers in the app and in the SDK classes that ship with it; only the members they use.
 */
package com.mitavik.mobile.ocr4;

/** A language defined by the user's own patterns file, known by its id. */
public final class UserRecognitionLanguage {
    private final int _languageId;

    public UserRecognitionLanguage(int languageId) {
        _languageId = languageId;
    }

    public int getLanguageId() {
        return _languageId;
    }
}
