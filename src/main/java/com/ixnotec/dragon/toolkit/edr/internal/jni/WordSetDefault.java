/*
 * Native word set of plain items, each added by addItem; WordSetImpl fills it with word surface
 * forms.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public class WordSetDefault extends WordSet
{

    protected void finalize()
    {
        delete();
    }

    public synchronized void delete()
    {
        super.delete();
    }

    /**
     * Starts detached and unowned; edr.createWordSetDefault receives the new instance, and setCPtr
     * or setCPtrNotOwn attach a pointer.
     */
    public WordSetDefault()
    {
        javaCMemOwn = false;
        javaCPtr = 0;
        edr.createWordSetDefault(this);
    }

    protected synchronized void setCPtr(long cPtr)
    {
        super.delete();

        if ( cPtr != 0 ) {
           javaCPtr = cPtr;
           javaCMemOwn = true;
        }
    }

    /**
     * Borrowed pointer, so delete detaches it without destroying the native set.
     */
    protected synchronized void setCPtrNotOwn(long cPtr)
    {
        super.delete();

        if ( cPtr != 0 ) {
            javaCPtr = cPtr;
            javaCMemOwn = false;
        }
    }

    public EDRReturnCode addItem(String item)
    {
        return EDRReturnCode.intToEnum(edrJNI.WordSetDefault_addItem(javaCPtr, this, item));
    }

}
