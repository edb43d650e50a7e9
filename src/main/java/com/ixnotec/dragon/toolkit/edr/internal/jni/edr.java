/*
 * Static wrappers over the native bridge in edrJNI for log callbacks, creating native objects,
 * converting return codes to text and pushing audio. Each wrapper except the log registration
 * turns the int status the native call returns into an EDRReturnCode with intToEnum, so callers
 * never handle raw codes.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public class edr implements edrConstants {

    public static void EDRRegisterLogCallback(ILogListener callback) {
        edrJNI.EDRRegisterLogCallback(callback);
    }

    public static EDRReturnCode createStringArray(StringArray strarray) {
        return EDRReturnCode.intToEnum(edrJNI.createStringArray(strarray));
    }

    public static EDRReturnCode createStringMap(StringMap map) {
        return EDRReturnCode.intToEnum(edrJNI.createStringMap(map));
    }

    public static EDRReturnCode createDictationRecognizer(DictationRecognizer recognizer) {
        return EDRReturnCode.intToEnum(edrJNI.createDictationRecognizer(recognizer));
    }

    public static EDRReturnCode createWordSetContact(WordSetContact wordSet) {
        return EDRReturnCode.intToEnum(edrJNI.createWordSetContact(wordSet));
    }

    public static EDRReturnCode createWordSetDefault(WordSetDefault wordSet) {
        return EDRReturnCode.intToEnum(edrJNI.createWordSetDefault(wordSet));
    }

    public static EDRReturnCode JNIEDRReturnCodeToString(EDRReturnCode code, StringBuffer string) {
        // The enum is turned back into its int before the native call, and the text is written
        // into the StringBuffer the caller passes in.
        return EDRReturnCode.intToEnum(edrJNI.JNIEDRReturnCodeToString(code.enumToInt(), string));
    }

    public static EDRReturnCode JNIPushShortAudio(DictationRecognizer recognizer, short[] buffer) {
        // Both the native pointer from getCPtr and the recognizer object itself go to the native
        // side along with the 16-bit samples.
        return EDRReturnCode.intToEnum(edrJNI.JNIPushShortAudio(DictationRecognizer.getCPtr(recognizer), recognizer, buffer));
    }

}
