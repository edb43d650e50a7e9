/*
 * Java handle for a native array of strings, used to read recognition results and to pass word set
 * ids to the recognizer. It follows the same ownership scheme as DictationRecognizer. setCPtr
 * attaches an owned pointer and setCPtrNotOwn a borrowed one, and delete destroys only owned
 * arrays before detaching.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public class StringArray
{
    protected boolean javaCMemOwn;
    private long javaCPtr;

    protected StringArray(long cPtr, boolean cMemoryOwn)
    {
        javaCMemOwn = cMemoryOwn;
        javaCPtr = cPtr;
    }

    /**
     * Null becomes pointer 0 for native calls.
     */
    protected static long getCPtr(StringArray obj)
    {
        return obj == null ? 0 : obj.javaCPtr;
    }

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

    public StringArray()
    {
        javaCMemOwn = false;
        javaCPtr = 0;
        // Starts detached; only setCPtr or setCPtrNotOwn can attach a native array later.
        edr.createStringArray(this);
    }

    protected synchronized void setCPtr(long cPtr)
    {
        // Any array owned so far is destroyed before the new pointer is taken; with 0 the handle
        // stays detached.
        delete();

        if ( cPtr != 0 ) {
           javaCPtr = cPtr;
           javaCMemOwn = true;
        }
    }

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

    private EDRReturnCode destroy()
    {
        return EDRReturnCode.intToEnum(edrJNI.StringArray_destroy(javaCPtr, this));
    }

    /**
     * The count arrives in the MutableInteger, while the return value carries only the status
     * code.
     */
    public EDRReturnCode getSize(MutableInteger size)
    {
        return EDRReturnCode.intToEnum(edrJNI.StringArray_getSize(javaCPtr, this, size));
    }

    /**
     * The string arrives in the StringBuffer, while the return value carries only the status code.
     */
    public EDRReturnCode getStringAtIndex(int index, StringBuffer string)
    {
        return EDRReturnCode.intToEnum(edrJNI.StringArray_getStringAtIndex(javaCPtr, this, index, string));
    }

    public EDRReturnCode push(String string)
    {
        return EDRReturnCode.intToEnum(edrJNI.StringArray_push(javaCPtr, this, string));
    }

    public EDRReturnCode clear()
    {
        return EDRReturnCode.intToEnum(edrJNI.StringArray_clear(javaCPtr, this));
    }

}
