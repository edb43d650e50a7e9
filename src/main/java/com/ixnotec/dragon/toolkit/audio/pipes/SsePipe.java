package com.ixnotec.dragon.toolkit.audio.pipes;

import android.content.Context;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.MultiChannelAudioChunk;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.sse.Sse;

import java.util.Hashtable;

/**
 * Sse is an Audio Pipe, so it sits between any AudioSource and any AudioSink and processes the audio stream.
 * <br>
 * Sse works with MultiChannelAudioChunks: raw data from microphones.
 * <p>Sse produces single-channel processed audio.
 */
@SuppressWarnings("javadoc")
public class SsePipe extends ConverterPipe<MultiChannelAudioChunk, AudioChunk>
{
    /**
     * Return the number of bytes that must be sent to Sse, and returned from Sse in the process()
     * method.
     * @return number of bytes in a frame
     */
    public static int getRequiredFrameSize()
    {
        // The frame size comes straight from Sse, so callers sizing buffers must query it here
        // rather than assume a fixed value.
        return Sse.getRequiredFrameSize();
    }

    public SsePipe(Context c) {
        this(c, new SseInitParam.Builder().build(), null, null);
    }
    
    /**
     * This constructor creates an instance of Sse internally and attaches it to this pipe.
     * Once this constructor is called, do NOT attempt to externally initialize, process with,
     * or release the Sse.
     * @param context
     * @param configDataFileManager
     * @param configDataFileNames
     */
    public SsePipe(Context context, FileManager configDataFileManager,
            Hashtable<AudioType, String> configDataFileNames) {
        this(context, new SseInitParam.Builder().build(), configDataFileManager, configDataFileNames);
    }
    
    /**
     * @deprecated Replaced by {@link #SsePipe(Context, SseInitParam, FileManager, Hashtable)}.
     */
    @Deprecated
    public SsePipe(Context context, FileManager configDataFileManager,
                Hashtable<AudioType, String> configDataFileNames, SseTuningType tuningType)
    {        
        super(0);
        // Calling getApplicationContext() dereferences context, so a null context fails before the
        // check runs; the check itself only rejects a context whose application context is null.
        Checker.checkArgForNull("context", context.getApplicationContext());
        _sse = new Sse(context);
        _configDataFileManager = configDataFileManager;
        _configDataFileNames = configDataFileNames;
        _tuningType = tuningType;
        _internalSse = true;
        _initParam = null;
        _voconConfiguration = null;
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
    public SsePipe(Context context, SseInitParam initParam, 
            FileManager configDataFileManager, Hashtable<AudioType, String> configDataFileNames)
    {
        super(0);
        Checker.checkArgForNull("context", context.getApplicationContext());
        _sse = new Sse(context);
        _configDataFileManager = configDataFileManager;
        _configDataFileNames = configDataFileNames;
        _internalSse = true;
        _initParam = initParam;
        _voconConfiguration = null;
    }

    /**
     * This constructor creates an instance of a Sse-Wrapper pipe  and attaches the internal Sse to this pipe.
     * Once this constructor is called, do NOT attempt to initialize, process with,
     * or release the Sse externally.
     * 
     * @param sseProxy
     */
    public SsePipe(SseProxy sseProxy)
    {
        super(0);
        Checker.checkArgForNull("sseProxy", sseProxy);
        // getSse() checks that the proxy is already initialized, so a proxy whose initialize
        // callback has not yet run on the main thread is rejected here.
        _sse = sseProxy.getSse();
        // The Vocon configuration is read once at construction; a proxy-backed pipe never
        // refreshes it, because initialize() skips proxy Sse instances.
        _voconConfiguration = _sse.getVoconConfiguration();
        _configDataFileManager = null;
        _configDataFileNames = null;
        // A false value marks the Sse as owned by the proxy, so initialize() and cleanup() leave
        // it alone and only SseProxy.release() frees it.
        _internalSse = false;
        _initParam = null;
    }

    @Override
    protected void initialize(AudioType inputType)
    {
        // Initialization runs at most once until cleanup() resets the flag, even if the pipe is
        // reconnected.
        if (!_initialized) {
            if (_internalSse) {
                // We "just" need to initialize our internal object.
                if (_initParam == null) {
                    // With no parameters supplied, defaults from an empty builder are used; the
                    // field keeps them for any later reinitialization.
                    _initParam = new SseInitParam.Builder().build();
                }
                boolean success = _sse.initialize(inputType,
                                                  _initParam,
                                                  _configDataFileManager,
                                                  (_configDataFileNames != null) ? _configDataFileNames.get(inputType) : null);
                // The Vocon configuration is captured only when initialization succeeds and the
                // parameters ask for Vocon mode; otherwise it stays null.
                if (success && _initParam.isForVoconASR()) {
                    _voconConfiguration = _sse.getVoconConfiguration();
                } else if (!success) {
                    Logger.error(this, "Failure initializing SSE");
                }
            }
            // The flag is set even on failure, so a failed Sse is not retried and convert() falls
            // back to raw audio.
            _initialized = true;
        }
    }

    @Override
    protected void cleanup()
    {
        // Only an Sse this pipe created and initialized is released; a proxy-owned Sse is left for
        // the proxy to release.
        if (_initialized && _internalSse) {
            _sse.release();
        }
        _initialized = false;
    }

    @Override
    protected AudioChunk[] convert(MultiChannelAudioChunk rawChunk) {
        AudioChunk procChunk = _sse.process(rawChunk);

        if (procChunk != null) {
            return new AudioChunk[] {procChunk};
        } else {
            // Send original data as if it couldn't be processed
            return new AudioChunk[] { rawChunk.getSingleChannelChunk(0) };
        }
    }
    
    public String getSseVersion()
    {
    	return _sse.getVersion();
    }

    @Override
    public AudioType getAudioType() {
        AudioType sourceAudioType = getAudioTypeFromSource();
        // The output keeps the source's encoding and frequency but carries the Vocon
        // configuration, which is null unless Vocon mode was set up.
        return new AudioType(sourceAudioType.encoding,
                             sourceAudioType.frequency,
                             _voconConfiguration);
    }

    protected final Sse _sse;
    protected final boolean _internalSse;
    protected boolean _initialized;
    protected SseInitParam _initParam;
    protected FileManager _configDataFileManager;
    protected Hashtable<AudioType, String> _configDataFileNames;
    private SseTuningType _tuningType;
    protected byte[] _voconConfiguration;
}

// EOF
