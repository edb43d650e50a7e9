/*
 * Event carrying audio sample information; getPowerdBFS writes the signal power in dBFS into a
 * MutableFloat.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public class EventAudioSampleInfo extends Event
{

    /**
     * Pointer to this subclass's native object, kept apart from the base pointer, which comes from
     * EventAudioSampleInfo_JNIUpcast.
     */
    private long javaCPtr;

    protected EventAudioSampleInfo(long cPtr, boolean cMemoryOwn)
    {
        super(edrJNI.EventAudioSampleInfo_JNIUpcast(cPtr), cMemoryOwn);
        javaCPtr = cPtr;
    }

    protected static long getCPtr(EventAudioSampleInfo obj)
    {
        return obj == null ? 0 : obj.javaCPtr;
    }

    /**
     * Detaches its own pointer first and then the base one; an owned event throws before the base
     * is reached.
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

        super.delete();
    }

    public EDRReturnCode getPowerdBFS(MutableFloat dbfs)
    {
        return EDRReturnCode.intToEnum(edrJNI.EventAudioSampleInfo_getPowerdBFS(javaCPtr, this, dbfs));
    }

}
