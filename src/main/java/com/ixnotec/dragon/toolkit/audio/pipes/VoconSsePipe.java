package com.ixnotec.dragon.toolkit.audio.pipes;

import android.content.Context;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.util.Hashtable;

public class VoconSsePipe extends SsePipe
{

    public VoconSsePipe(Context c) {
        super(c);
    }

    /**
     * This constructor creates an instance of Sse internally and attaches it to this pipe.
     * Once this constructor is called, do NOT attempt to externally initialize, process with,
     * or release the Sse.
     * @param context
     * @param configDataFileManager
     * @param configDataFileNames
     */
    public VoconSsePipe(Context context, FileManager configDataFileManager,
                        Hashtable<AudioType, String> configDataFileNames) {
        super(context, configDataFileManager, configDataFileNames);
    }

    /**
     * @deprecated Replaced by {@link #VoconSsePipe(Context, SseInitParam, FileManager, Hashtable)}.
     */
    @Deprecated
    public VoconSsePipe(Context context, FileManager configDataFileManager,
                Hashtable<AudioType, String> configDataFileNames, SseTuningType tuningType)
    {
        super(context, configDataFileManager, configDataFileNames, tuningType);
    }

    /**
     * This constructor creates an instance of Sse internally and attaches it to this pipe.
     * Once this constructor is called, do NOT attempt to externally initialize, process with,
     * or release the Sse.
     * @param context
     * @param initParam
     * @param configDataFileManager
     * @param configDataFileNames
     */
    public VoconSsePipe(Context context,
                        SseInitParam initParam, 
                        FileManager configDataFileManager,
                        Hashtable<AudioType, String> configDataFileNames)
    {
        super(context, initParam, configDataFileManager, configDataFileNames);
    }

    /**
     * This constructor creates an instance of a Sse-Wrapper pipe  and attaches the internal Sse to this pipe.
     * Once this constructor is called, do NOT attempt to initialize, process with,
     * or release the Sse externally.
     * @param sseProxy
     */
    public VoconSsePipe(SseProxy sseProxy)
    {
        super(sseProxy);
    }

    @Override
    protected void initialize(AudioType inputType)
    {
        // This mirrors SsePipe.initialize() but always enables Vocon mode, so a Vocon
        // configuration is read on every successful init.
        if (!_initialized) {
            if (_internalSse) {
                // We "just" need to initialize our internal object.
                // Make sure to tell Sse that we need Vocon Configuration mode:
                SseInitParam rInitParam;
                if (_initParam != null) {
                    // The builder copies each caller setting one by one and adds Vocon mode; an
                    // SseInitParam field not copied here falls back to its builder default.
                    rInitParam = new SseInitParam.Builder()
                        .setMicrophoneNumber(_initParam.getMicNum())
                        .setEchoCancelOnOff(_initParam.isEchoCancelOn())
                        .setNrOnOff(_initParam.isNrOn())
                        .setBeamFormingOnOff(_initParam.isBeamFormingOn())
                        .setPicOnOff(_initParam.isPicOn()).setVoconASR(true).build();
                } else {
                    rInitParam = new SseInitParam.Builder().setVoconASR(true).build();
                }
                boolean success = _sse.initialize(inputType,
                                                  rInitParam,
                                                  _configDataFileManager,
                                                  (_configDataFileNames != null) ? _configDataFileNames.get(inputType) : null);
                if (success) {
                    _voconConfiguration = _sse.getVoconConfiguration();
                } else {
                    Logger.error(this, "Failure initializing SSE");
                }
            }
            // As in the base class, the flag is set even on failure, so initialization is not
            // retried.
            _initialized = true;
        }
    }
}

// EOF
