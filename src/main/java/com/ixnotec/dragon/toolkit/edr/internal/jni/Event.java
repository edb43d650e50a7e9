/*
 * Base Java handle for a native recognizer event; getType reports the event kind through an
 * EDRMutableRecognizerEvent.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public class Event
{
    protected boolean javaCMemOwn;
    private long javaCPtr;

    protected Event(long cPtr, boolean cMemoryOwn)
    {
        javaCMemOwn = cMemoryOwn;
        javaCPtr = cPtr;
    }

    protected static long getCPtr(Event obj)
    {
        return obj == null ? 0 : obj.javaCPtr;
    }

    /**
     * An owned event cannot be destroyed from Java. The first delete clears ownership and throws
     * without detaching, and a second call then only sets the pointer to 0.
     */
    public synchronized void delete()
    {
        if ( javaCPtr != 0 ) {
            if ( javaCMemOwn ) {
                javaCMemOwn = false;
                throw new UnsupportedOperationException("C++ destructor does not have public access");
            }

            javaCPtr = 0;
        }
    }

    public EDRReturnCode getType(EDRMutableRecognizerEvent type)
    {
        return EDRReturnCode.intToEnum(edrJNI.Event_getType(javaCPtr, this, type));
    }

}
