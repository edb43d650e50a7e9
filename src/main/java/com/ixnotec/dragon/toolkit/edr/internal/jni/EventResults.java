/*
 * Event carrying recognition results; getResults passes a StringArray to native code, and
 * EdrResultImpl copies such an array into Java strings.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public class EventResults extends Event
{

    /**
     * Own native pointer, separate from the upcast pointer that Event stores.
     */
    private long javaCPtr;

    protected EventResults(long cPtr, boolean cMemoryOwn)
    {
        super(edrJNI.EventResults_JNIUpcast(cPtr), cMemoryOwn);
        javaCPtr = cPtr;
    }

    protected static long getCPtr(EventResults obj)
    {
        return obj == null ? 0 : obj.javaCPtr;
    }

    public synchronized void delete()
    {
        if ( javaCPtr != 0 ) {
            if ( javaCMemOwn ) {
                javaCMemOwn = false;
                throw new UnsupportedOperationException("C++ destructor does not have public access");
            }

            javaCPtr = 0;
        }

        // Clears the base pointer after its own, unless the ownership check above threw.
        super.delete();
    }

    public EDRReturnCode getResults(StringArray results)
    {
        return EDRReturnCode.intToEnum(edrJNI.EventResults_getResults(javaCPtr, this, results));
    }

}
