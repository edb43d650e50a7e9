package com.ixnotec.dragon.toolkit.speechkit;

import com.ixnotec.dragon.toolkit.cloudservices.CloudConfig;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.RecogSpec;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.vocalizer.Vocalizer;
import com.ixnotec.dragon.toolkit.vocalizer.VocalizerConfig;

/**
 * Entry point for creating cloud recognizers, vocalizers and vocalizer prompts.
 */
public final class SpeechKit
{
    private final CloudServices _cloud;
    private final CloudConfig _config;
    private final Vocalizer _vocalizer;

    private boolean _released;

    /**
     * Constructor
     * 
     * @param context
     *            The application context
     */
    public SpeechKit(CloudConfig cloudConfig, VocalizerConfig vocalizerConfig, NMTContext context)
    {
        Checker.checkArgForNull("context", context);
        // Null is accepted for either config, but not for both; a null config disables the
        // services that depend on it.
        Checker.checkArgsForNull("cloudConfig and vocalizerConfig", cloudConfig, vocalizerConfig);

        // The application context is used instead of the caller's context, so long-lived services
        // do not hold the caller's context.
        NMTContext appContext = context.getAppContext();

        if (cloudConfig != null)
        {
            _config = cloudConfig;
            // The cloud config is kept because createCloudVocalizer needs it in addition to the
            // services.
            _cloud = CloudServices.createCloudServices(appContext, cloudConfig);
        }
        else
        {
            _config = null;
            _cloud = null;
        }
        
        if (vocalizerConfig != null)
        {
            // HACK !!! hardcoded engine and resource folders
            _vocalizer = Vocalizer.createVocalizer(Vocalizer.Engine.VOCALIZER_EXPRESSIVE, Factory.createFileManager(appContext,
                    ".jpg", "vexpressive", "vexpressive"));
            // Loading happens in the constructor, so vocalizers and prompts can be created
            // straight after construction.
            _vocalizer.load(vocalizerConfig);
        }
        else
        {
            _vocalizer = null;           
        }
    }

    /**
     * Create a cloud recognizer
     * 
     * @param recogSpec
     *            The recognition specification
     * @param listener
     *            The listener notified of completion
     */
    public SKCloudRecognizer createCloudRecognizer(RecogSpec recogSpec, int endPointerType,
            SKCloudRecognizer.Listener listener)
    {
        Checker.checkState(this, !_released);
        // Cloud-based objects require a non-null cloudConfig at construction.
        Checker.checkState(this, _cloud != null);
        Checker.checkArgForNull("recogSpec", recogSpec);
        Checker.checkArgForNull("listener", listener);

        return new SKCloudRecognizer(_cloud, recogSpec, endPointerType, null, false, listener);
    }

    /**
     * Create a cloud recognizer
     * 
     * @param recogSpec
     *            The recognition specification
     * @param listener
     *            The listener notified of completion
     */
    public SKCloudRecognizer createCloudRecognizer(RecogSpec recogSpec, int endPointerType, String fileName,
            boolean fileIsLittleEndian, SKCloudRecognizer.Listener listener)
    {
        Checker.checkState(this, !_released);
        Checker.checkState(this, _cloud != null);
        Checker.checkArgForNull("recogSpec", recogSpec);
        Checker.checkArgForNull("fileName", fileName);
        Checker.checkArgForNull("listener", listener);
        
        return new SKCloudRecognizer(_cloud, recogSpec, endPointerType, fileName, fileIsLittleEndian,
                listener);
    }

    /**
     * Create a cloud vocalizer
     * 
     * @param listener
     *            The notified of completion
     */
    public SKCloudVocalizer createCloudVocalizer(SKCloudVocalizer.Listener listener)
    {
        Checker.checkState(this, !_released);
        Checker.checkState(this, _cloud != null);
        
        // The listener is not checked for null here, unlike in the recognizer factories.
        return new SKCloudVocalizer(_cloud, _config, listener);
    }

    /**
     * Create a vocalizer
     * 
     * @param listener
     *            The listener notified of completion
     */
    public SKVocalizer createVocalizer(SKVocalizer.Listener listener)
    {
        Checker.checkState(this, !_released);
        Checker.checkState(this, _vocalizer != null);
        
        // All SKVocalizer instances and prompts share one Vocalizer, so cancelTts from one of them
        // affects the others.
        return new SKVocalizer(_vocalizer, listener);
    }

    /**
     * Create a vocalizer prompt
     */
    public SKPrompt createVocalizerPrompt(String text)
    {
        Checker.checkState(this, !_released);
        Checker.checkState(this, _vocalizer != null);
        
        Checker.checkArgForNull("text", text);
        
        return new SKPrompt.VocalizerAudio(_vocalizer, text);
    }

    /**
     * Return the SpeechKit session ID
     * 
     * @return The SpeechKit session ID
     */
    public String getSessionID()
    {
        // Returns null when no cloud config was given.
        String ret = null;

        if (_cloud != null)
        {
            ret = _cloud.getSessionID();
        }

        return ret;
    }

    /**
     * Release the SpeechKit object and internal resources. This method must be called when the object is no longer needed.
     */
    public void release()
    {
        // Releasing twice fails this state check, and every factory method fails once the object
        // has been released.
        Checker.checkState(this, !_released);

        if (_cloud != null)
        {
            _cloud.release();
        }

        if (_vocalizer != null)
        {
            _vocalizer.release();
        }

        // The flag is set only after both releases succeed; if one of them throws, the object is
        // still treated as live.
        _released = true;
    }

}
