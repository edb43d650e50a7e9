/*
 * Turns the words of a ContentManager into a native WordSetDefault that holds each word's surface
 * form. getEDRWordSet creates the native set and initializes it under this word set's id. It then
 * loads the word list "<id>.lst" through the content manager and the FileManager and adds one item
 * per word.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.edr.internal.jni.WordSetDefault;
import com.ixnotec.dragon.toolkit.grammar.content.ContentManager;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;

public class WordSetImpl extends WordSetBase
{
    private final ContentManager _contentManager;

    public WordSetImpl(String id, ContentManager contentManager, FileManager fileManager)
    {
        super(id, fileManager);

        _contentManager = contentManager;
    }

    public ContentManager getContentManager()
    {
        return _contentManager;
    }

    @Override
    public com.ixnotec.dragon.toolkit.edr.internal.jni.WordSet getEDRWordSet()
    {
        WordSetDefault wordset;

        // Returns null when there is no content manager.
        if (_contentManager == null)
            wordset = null;
        else
        {
            wordset = new WordSetDefault();
            wordset.init(this.getId(), 0);

            WordList wl = _contentManager.createWordList(this.getFileManager(), this.getId()+".lst", false);

            // A null word list leaves the initialized set empty rather than failing; for id
            // "songs" the list name is "songs.lst".
            if (wl != null)
            {
                WordList.WordIterator it = wl.getFullIterator();
                 while (it.hasNext())
                 {
                     WordAction wa = it.next();
                     Word word = wa.getWord();
                     String surfaceForm = word.getSurfaceForm();
                     // Only the surface form is added, and any other word data is left out.
                     wordset.addItem(surfaceForm);
                }
            }

        }

        return wordset;
    }
}
