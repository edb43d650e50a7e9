/*
 * Holds the text choices of one recognition result, copied into Java strings from a native
 * StringArray. It can also be an empty result that only carries the end-of-recognition flag.
 * Callers read the count and then each choice by index.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.EdrResult;
import com.ixnotec.dragon.toolkit.edr.internal.jni.MutableInteger;
import com.ixnotec.dragon.toolkit.edr.internal.jni.StringArray;

import java.util.ArrayList;

public class EdrResultImpl extends EdrResult
{
    private ArrayList<String> _results;

    final private boolean _isAtEndOfRecognition;

    public EdrResultImpl(StringArray results)
    {
        _results = new ArrayList<String>();

        MutableInteger size = new MutableInteger();
        // getSize writes the element count into the MutableInteger, which bounds the copy loop
        // below; a count of 0 gives a result with no choices.
        results.getSize(size);

        for ( int i = 0; i < size.getValue(); i++ ) {
            // A new buffer for each index, so no text from an earlier choice can remain in it.
            StringBuffer buffer = new StringBuffer();
            results.getStringAtIndex(i, buffer);

            _results.add(buffer.toString());
        }

        _isAtEndOfRecognition = false;
    }

    /**
     * Has no choices, so getChoiceCount returns 0 for a result built here.
     */
    public EdrResultImpl(boolean isAtEndOfRecognition)
    {
        _results = new ArrayList<String>();
        _isAtEndOfRecognition = isAtEndOfRecognition;
    }

    public int getChoiceCount()
    {
        return _results.size();
    }

    /**
     * ArrayList.get checks the index, so the valid range is 0 to getChoiceCount() - 1.
     */
    public String getChoiceAtIndex(int index) throws IndexOutOfBoundsException
    {
        return _results.get(index);
    }

    public boolean isAtEndOfRecognition()
    {
        return _isAtEndOfRecognition;
    }
}
