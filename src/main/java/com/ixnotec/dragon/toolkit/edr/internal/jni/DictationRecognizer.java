/*
 * Java handle for a native dictation recognizer, reached through edrJNI. The handle stores the
 * native pointer and whether it owns that object. Each engine method forwards the pointer and this
 * object to the matching native call and converts the integer result with EDRReturnCode.intToEnum.
 * delete releases an owned native object and finalize calls it again as a fallback. Because delete
 * sets the pointer to 0, a handle that was deleted explicitly is not released a second time when
 * it is collected.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public class DictationRecognizer
{
    /**
     * True only when this handle must destroy the native object on delete.
     */
    protected boolean javaCMemOwn;
    /**
     * Native address; 0 means no native object is attached.
     */
    private long javaCPtr;

    protected DictationRecognizer(long cPtr, boolean cMemoryOwn)
    {
        javaCMemOwn = cMemoryOwn;
        javaCPtr = cPtr;
    }

    /**
     * Lets a null handle be passed to native code as pointer 0.
     */
    protected static long getCPtr(DictationRecognizer obj)
    {
        return obj == null ? 0 : obj.javaCPtr;
    }

    /**
     * Destroys the native object only when this handle owns it, then detaches; once the pointer is
     * 0, further calls do nothing.
     */
    public synchronized void delete()
    {
        if ( javaCPtr != 0 ) {
            if ( javaCMemOwn ) {
                destroy();
                javaCMemOwn = false;
            }

            javaCPtr = 0;
        }
    }

    /**
     * Starts detached and unowned. edr.createDictationRecognizer receives this instance, and
     * setCPtr and setCPtrNotOwn are the only members here that attach a pointer afterwards.
     */
    public DictationRecognizer()
    {
        javaCMemOwn = false;
        javaCPtr = 0;
        edr.createDictationRecognizer(this);
    }

    protected synchronized void setCPtr(long cPtr)
    {
        // Releases any object owned so far before taking the new pointer; a 0 pointer leaves the
        // handle detached.
        delete();

        if ( cPtr != 0 ) {
           javaCPtr = cPtr;
           javaCMemOwn = true;
        }
    }

    /**
     * Attaches a pointer without taking ownership, so delete only detaches it and never destroys
     * it.
     */
    protected synchronized void setCPtrNotOwn(long cPtr)
    {
        delete();

        if ( cPtr != 0 ) {
            javaCPtr = cPtr;
            javaCMemOwn = false;
        }
    }

    protected void finalize()
    {
        delete();
    }

    /**
     * Private, so native destruction here happens only through delete, which clears the pointer
     * afterwards.
     */
    private EDRReturnCode destroy()
    {
        return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_destroy(javaCPtr, this));
    }

    public EDRReturnCode init(StringMap initialSettings)
    {
        return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_init(javaCPtr, this, StringMap.getCPtr(initialSettings), initialSettings));
    }

    public EDRReturnCode finish()
    {
        return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_finish(javaCPtr, this));
    }

    public EDRReturnCode startRecognition(IDictationRecognizerListener callback)
    {
        return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_startRecognition__JNI_0(javaCPtr, this, callback));
    }

    /**
     * Like the other overload but also passes recognition settings; a null map is sent as pointer
     * 0.
     */
    public EDRReturnCode startRecognition(StringMap recognitionSettings, IDictationRecognizerListener callback)
    {
        return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_startRecognition__JNI_1(javaCPtr, this, StringMap.getCPtr(recognitionSettings), recognitionSettings, callback));
    }

    public EDRReturnCode stopRecognition()
    {
        return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_stopRecognition(javaCPtr, this));
    }

    public EDRReturnCode cancelRecognition()
    {
        return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_cancelRecognition(javaCPtr, this));
    }

    public EDRReturnCode pushAudio(byte [] audioBuffer)
    {
        return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_pushAudio(javaCPtr, this, audioBuffer));
    }

    public EDRReturnCode resetSpeakerProfile()
    {
        return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_resetSpeakerProfile(javaCPtr, this));
    }

    public EDRReturnCode registerWordSet(WordSet content)
    {
        return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_registerWordSet(javaCPtr, this, WordSet.getCPtr(content), content));
    }

    public EDRReturnCode unregisterWordSet(String id)
    {
        return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_unregisterWordSet(javaCPtr, this, id));
    }

    public EDRReturnCode getRegisteredWordSets(StringArray ids)
    {
        return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_getRegisteredWordSets(javaCPtr, this, StringArray.getCPtr(ids), ids));
    }

    public EDRReturnCode buildWordSets(StringArray ids)
    {
        return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_buildWordSets(javaCPtr, this, StringArray.getCPtr(ids), ids));
    }

    public EDRReturnCode unbuildWordSets()
    {
        return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_unbuildWordSets(javaCPtr, this));
    }

    public EDRReturnCode sleep()
    {
        return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_sleep(javaCPtr, this));
    }

    public EDRReturnCode wake()
    {
        return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_wake(javaCPtr, this));
    }

}
