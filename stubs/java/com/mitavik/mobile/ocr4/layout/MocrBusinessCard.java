/*
 * Stand-in for the Mobile OCR Engine SDK's layout classes (com.mitavik.mobile.ocr4.layout), which are not
 * served: written from their callers; only the members they use.
 */
package com.mitavik.mobile.ocr4.layout;

import java.io.Serializable;

/** Only named by the SDK's signatures; the app reads nothing of it. */
public final class MocrBusinessCard implements Serializable {
    private static final long serialVersionUID = 1;

    MocrBusinessCard() {
    }
}
