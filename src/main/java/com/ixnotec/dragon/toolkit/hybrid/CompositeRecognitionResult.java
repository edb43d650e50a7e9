/*
 * Holds a hybrid recognition outcome as the raw, uninterpreted local result, the list of raw cloud
 * results and any cloud error, and returns them through the three getter overrides. The base class
 * is built with only the slot list.
 */
package com.ixnotec.dragon.toolkit.hybrid;

import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.recognition.InterpretException;
import com.ixnotec.dragon.toolkit.recognition.LocalRecognitionResult;

import java.util.List;

/**
 * This class represents an Elvis+Cloud hybrid recognition result.
 * 
 * It holds both local and cloud recognition results.
 */
public class CompositeRecognitionResult extends HybridRecognitionResult
{
    private final LocalRecognitionResult _rawLocalResult;
    private final List<CloudRecognitionResult> _rawRemoteResults;
    private final CloudRecognitionError _eventualRemoteError;

    CompositeRecognitionResult(LocalRecognitionResult rawLocalResult,
            List<CloudRecognitionResult> rawRemoteResults, CloudRecognitionError eventualRemoteError,
            List<String> slotsToUpdate) throws InterpretException
    {
        // Null is passed for the local interpreted result, the cloud interpreted result and the
        // combiner, in the same argument order that reportResult uses to build a
        // HybridRecognitionResult; only slotsToUpdate reaches the base.
        super(null, null, null, slotsToUpdate);
        _rawLocalResult = rawLocalResult;
        _rawRemoteResults = rawRemoteResults;
        _eventualRemoteError = eventualRemoteError;
    }

    @Override
    public LocalRecognitionResult getRawLocalResult()
    {
        return _rawLocalResult;
    }

    @Override
    public List<CloudRecognitionResult> getRawRemoteResults()
    {
        return _rawRemoteResults;
    }

    @Override
    public CloudRecognitionError getEventualRemoteError()
    {
        return _eventualRemoteError;
    }

}
