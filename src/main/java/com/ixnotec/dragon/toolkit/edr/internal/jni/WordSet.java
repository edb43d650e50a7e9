/*
 * Base Java handle for a native word set, filled through WordSetDefault or WordSetContact and
 * registered with DictationRecognizer.registerWordSet. Its fields are protected so those
 * subclasses can attach their own native objects, and this class creates nothing itself.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public class WordSet
{
    protected boolean javaCMemOwn;
    protected long javaCPtr;

    protected WordSet()
    {
    }

    /**
     * Public so DictationRecognizer can pass a word set's pointer; null gives 0.
     */
    public static long getCPtr(WordSet obj)
    {
        return obj == null ? 0 : obj.javaCPtr;
    }

    /**
     * This base has no finalize; the subclasses add one that calls delete.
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

    private EDRReturnCode destroy()
    {
        return EDRReturnCode.intToEnum(edrJNI.WordSet_destroy(javaCPtr, this));
    }

    /**
     * WordSetImpl and WordSetContactImpl call this right after construction, with option 0, before
     * adding any entries.
     */
    public EDRReturnCode init(String id, long options)
    {
        return EDRReturnCode.intToEnum(edrJNI.WordSet_init(javaCPtr, this, id, options));
    }

    public EDRReturnCode getId(StringBuffer id)
    {
        return EDRReturnCode.intToEnum(edrJNI.WordSet_getId(javaCPtr, this, id));
    }

    public EDRReturnCode getOptions(MutableInteger option)
    {
        return EDRReturnCode.intToEnum(edrJNI.WordSet_getOptions(javaCPtr, this, option));
    }

    public EDRReturnCode clear()
    {
        return EDRReturnCode.intToEnum(edrJNI.WordSet_clear(javaCPtr, this));
    }

}
