package com.ixnotec.speechkit;

/**
 * Value passed to the server as dictation_type through toString; custom values are sent unchecked.
 */
public class RecognitionType {
    /**
     * Dictation recognition type
     */
    public static final RecognitionType DICTATION = new RecognitionType("dictation");
    
    /**
     * Web page search recognition type
     */
    public static final RecognitionType SEARCH = new RecognitionType("websearch");
    
    /**
     * TV remote control recognition type
     */
    public static final RecognitionType TV = new RecognitionType("dtv");
    
    private String _recognitionType;
    
    /**
     * Instances are compared nowhere; only the string sent to the server matters.
     */
    public RecognitionType(String recogType) {
        _recognitionType=recogType;
    }

    public String toString() {
        return _recognitionType;
    }
}
