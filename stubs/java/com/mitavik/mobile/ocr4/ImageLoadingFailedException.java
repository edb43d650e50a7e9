/*
 * Stand-in for the Mobile OCR Engine SDK's Java layer (com.mitavik.mobile), which is not served: written from
 * its callers in the app and in the SDK classes that ship with it; only the members they use.
 */
package com.mitavik.mobile.ocr4;

public class ImageLoadingFailedException extends Exception {
    private static final long serialVersionUID = 1L;

    public ImageLoadingFailedException() {
    }

    public ImageLoadingFailedException(String message) {
        super(message);
    }
}
