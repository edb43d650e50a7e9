/*
 * Native word set of contacts; each addContact call passes a full name and its first, last, middle
 * and nick name parts to native code.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public class WordSetContact extends WordSet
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
     * Starts detached and unowned; edr.createWordSetContact receives the new instance, and setCPtr
     * or setCPtrNotOwn attach a pointer.
     */
    public WordSetContact()
    {
        javaCMemOwn = false;
        javaCPtr = 0;
        edr.createWordSetContact(this);
    }

    protected synchronized void setCPtr(long cPtr)
    {
        // Releases any owned native set before adopting the new pointer.
        super.delete();

        if ( cPtr != 0 ) {
           javaCPtr = cPtr;
           javaCMemOwn = true;
        }
    }

    protected synchronized void setCPtrNotOwn(long cPtr)
    {
        super.delete();

        if ( cPtr != 0 ) {
            javaCPtr = cPtr;
            javaCMemOwn = false;
        }
    }

    public EDRReturnCode addContact(String fullname, String firstname, String lastname, String middlename, String nickname)
    {
        return EDRReturnCode.intToEnum(edrJNI.WordSetContact_addContact(javaCPtr, this, fullname, firstname, lastname, middlename, nickname));
    }

}
