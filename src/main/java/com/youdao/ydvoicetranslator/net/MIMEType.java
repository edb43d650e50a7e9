/*
 * Names the audio MIME types the code sends. toString gives the header value, for example
 * "audio/wav" for WAV.
 */
package com.youdao.ydvoicetranslator.net;

public enum MIMEType {
    WAV("audio/wav");

    private final String type;

    MIMEType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
