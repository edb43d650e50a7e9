/*
 * Stand-in for the Mobile OCR Engine SDK's Java layer (com.mitavik.mobile), which is not served: written from
 * its callers in the app and in the SDK classes that ship with it; only the members they use.
 */
package com.mitavik.mobile.ocr4;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

/** The ids of the user languages chosen, in the order they were added. */
final class UserRecognitionLangaugesSet extends LinkedHashSet<Integer> {
    private static final long serialVersionUID = 1L;

    Collection<UserRecognitionLanguage> getUserRecognitionLanguageCollection() {
        Collection<UserRecognitionLanguage> languages = new ArrayList<UserRecognitionLanguage>(size());
        for (Integer id : this) {
            languages.add(new UserRecognitionLanguage(id));
        }
        return languages;
    }
}
