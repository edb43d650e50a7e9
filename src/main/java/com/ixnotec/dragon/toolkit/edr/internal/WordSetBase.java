/*
 * Shared base for word sets that keeps an id and a FileManager and leaves building the native
 * engine word set to subclasses.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.WordSet;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;

public abstract class WordSetBase extends WordSet
{
    private final String _id;
    private final FileManager _fileManager;

    protected WordSetBase(String id, FileManager fileManager)
    {
        _id = id;
        _fileManager = fileManager;
    }

    @Override
    public String getId()
    {
        return _id;
    }

    protected FileManager getFileManager()
    {
        return _fileManager;
    }

    /**
     * Both subclasses build a new native set on each call, using the id both as the set id and as
     * the base of the list file name.
     */
    public abstract com.ixnotec.dragon.toolkit.edr.internal.jni.WordSet getEDRWordSet();
}
