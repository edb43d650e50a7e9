/*
 * Java handle for a native string-to-string map, passed to DictationRecognizer as initial or
 * recognition settings. Ownership follows the same pattern as StringArray: owned pointers are
 * destroyed on delete or finalize, and borrowed ones are only detached.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public class StringMap
{
    protected boolean javaCMemOwn;
    private long javaCPtr;

    protected StringMap(long cPtr, boolean cMemoryOwn)
    {
        javaCMemOwn = cMemoryOwn;
        javaCPtr = cPtr;
    }

    /**
     * A null map is sent as pointer 0.
     */
    protected static long getCPtr(StringMap obj)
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

    public StringMap()
    {
        javaCMemOwn = false;
        javaCPtr = 0;
        edr.createStringMap(this);
    }

    protected synchronized void setCPtr(long cPtr)
    {
        // Releases any previously owned map before adopting the new pointer; 0 leaves the handle
        // detached.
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

    /**
     * Called only from delete, after the ownership check.
     */
    private EDRReturnCode destroy()
    {
        return EDRReturnCode.intToEnum(edrJNI.StringMap_destroy(javaCPtr, this));
    }

    /**
     * Returns only the status code; the value itself arrives in the StringBuffer.
     */
    public EDRReturnCode getValueForKey(String key, StringBuffer value)
    {
        return EDRReturnCode.intToEnum(edrJNI.StringMap_getValueForKey(javaCPtr, this, key, value));
    }

    public EDRReturnCode setValueForKey(String key, String value)
    {
        return EDRReturnCode.intToEnum(edrJNI.StringMap_setValueForKey(javaCPtr, this, key, value));
    }

    public EDRReturnCode removeKeyValue(String key)
    {
        return EDRReturnCode.intToEnum(edrJNI.StringMap_removeKeyValue(javaCPtr, this, key));
    }

}
