/*
 * Turns the contacts held by a StructuredContactManager into a native WordSetContact.
 * getEDRWordSet creates the native set and initializes it under this word set's id. It then asks
 * the content manager for the word list named "<id>.lst" and adds one contact per word, taking the
 * first, last and middle names from the word's custom form.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.edr.internal.jni.WordSetContact;
import com.ixnotec.dragon.toolkit.grammar.content.StructuredContactManager;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;

public class WordSetContactImpl extends WordSetBase
{
    private final StructuredContactManager _contentManager;

    public WordSetContactImpl(String id, StructuredContactManager contentManager, FileManager fileManager)
    {
        super(id, fileManager);

        _contentManager = contentManager;
    }

    @Override
    public com.ixnotec.dragon.toolkit.edr.internal.jni.WordSet getEDRWordSet()
    {
        WordSetContact wordSetContact;

        // With no content manager there is nothing to build, and null is returned.
        if (_contentManager == null)
            wordSetContact = null;
        else
        {
            wordSetContact = new WordSetContact();
            wordSetContact.init(this.getId(), 0);

            WordList wl = _contentManager.createWordList(this.getFileManager(), this.getId()+".lst", true);

            // If no word list comes back, the initialized set is returned empty.
            if (wl != null)
            {
                WordList.WordIterator it = wl.getFullIterator();
                 while (it.hasNext()) {
                     WordAction wa = it.next();
                     Word word = wa.getWord();
                     Data.Dictionary customForm = word.getCustomForm();

                     // Missing name fields default to empty strings, so the concatenation below
                     // never sees null.
                     String fn = "";
                     String ln = "";
                     String mn = "";
                     if (customForm.getString("fn") != null)
                         fn = customForm.getString("fn").toString();
                     if (customForm.getString("ln") != null)
                         ln = customForm.getString("ln").toString();
                     if (customForm.getString("mn") != null)
                         mn = customForm.getString("mn").toString();

                     // The full name joins first, last and middle name with single spaces in that
                     // order, even when parts are empty: fn "Ann", ln "Lee" and no mn give "Ann
                     // Lee ". The nickname is always empty.
                     wordSetContact.addContact( fn + " " + ln + " " + mn, fn, ln, mn, "" );
                }
            }

        }

        return wordSetContact;
    }
}
