package com.ixnotec.dragon.toolkit.hybrid;

import com.ixnotec.dragon.toolkit.cloudservices.vocalizer.TtsSpec;
import com.ixnotec.dragon.toolkit.core.data.Data;

/**
 * Defines a specification for a TTS transaction.
 */
public class HybridTtsSpec
{
    /**
     * Only the cloud spec is taken; this class does not check it for null.
     */
    private final TtsSpec _cloudSpec;
    /**
     * May be null when only cloud TTS is wanted.
     */
    private final Data.Dictionary _localSpec;

    /**
     * Creates an instance of the HybridTtsSpec
     * 
     * @param cloudSpec cloud spec for the TTS.
     * @param localSpec local spec for the TTS (Can be null)
     */
    public HybridTtsSpec(TtsSpec cloudSpec, Data.Dictionary localSpec)
    {
        // Both values are stored as given, without null checks.
        _cloudSpec = cloudSpec;
        _localSpec = localSpec;
    }

    /**
     * Gets cloud spec.
     * @return cloud spec
     */
    public TtsSpec getCloudSpec()
    {
        return _cloudSpec;
    }

    /**
     * Gets local spec.
     * @return local spec
     */
    public Data.Dictionary getLocalSpec()
    {
        return _localSpec;
    }    
}
