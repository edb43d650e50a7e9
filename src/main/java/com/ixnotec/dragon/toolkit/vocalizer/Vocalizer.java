package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

import java.util.List;

/**
 * Classes implementing Vocalizer can be used to run TTS (text-to-speech). This class is implemented by
 * {@link VocalizerImpl}, and may be instantiated with {@link #createVocalizer}.
 */
public abstract class Vocalizer {

    /**
     * Defines TTS (text-to-speech) engines which may be used to run local TTS generation.
     */
    public enum Engine {
        /**
         * Embedded Vocalizer Expressive.
         */
        VOCALIZER_EXPRESSIVE,
        /**
         * @deprecated
         */
        @Deprecated
        VOCALIZER_FOR_AUTOMOTIVE
    }


    /**
     * Listener interface called upon completion of {@link Vocalizer#release}.
     * 
     */
    public interface ReleaseListener {
        /**
         * Called when {@link Vocalizer#release} has completed.
         */
        public void onReleased(Vocalizer vocalizer);
    }

    /**
     * Listener interface called upon completion of {@link Vocalizer#load}.
     * 
     */
    public interface LoadListener {
        /**
         * Called when {@link Vocalizer#load} has completed.
         * 
         * @param isLoaded
         *            boolean indicating load success / failure
         */
        public void onLoaded(Vocalizer vocalizer, boolean isLoaded);
    }

    /**
     * Listener interface called upon completion of {@link Vocalizer#loadResource}.
     * 
     */
    public interface ResourceLoadListener {
        /**
         * Called when {@link Vocalizer#loadResource} has completed.
         * 
         * @param isLoaded
         *            boolean indicating load success / failure
         */
        public void onLoaded(Vocalizer vocalizer, boolean isLoaded);
    }

    /**
     * Listener interface called upon completion of {@link Vocalizer#releaseResource}.
     * 
     */
    public interface ResourceReleaseListener {
        /**
         * Called when {@link Vocalizer#releaseResource} has completed.
         * 
         */
        public void onReleased(Vocalizer vocalizer);
    }

    /**
     * Listener interface for generating TTS.
     * 
     */
    public interface TtsListener {
        /**
         * Called when TTS generation has started.
         * 
         * @param ttsText
         *            Text for which TTS is generated
         * @param userData
         *            User data passed to {@link #generateTts(String, TtsListener, Object)}
         */
        public void ttsGenerationStarted(String ttsText, Object userData, Vocalizer vocalizer);

        /**
         * Called when TTS streaming has started.
         * 
         * @param streamUrl
         *            TTS stream URL string
         * @param userData
         *            User data passed to {@link #generateTts(Data.Dictionary, TtsListener, Object)}
         */
        public void ttsStreamingStarted(String streamUrl, Object userData, Vocalizer vocalizer);

        /**
         * Called when TTS generation has been completed.
         * 
         * @param ttsText
         *            TTS text for which audio data was generated
         * @param userData
         *            User data passed to {@link #generateTts(String, TtsListener, Object)}
         */
        public void ttsGenerationFinished(String ttsText, Object userData, Vocalizer vocalizer, boolean result);

        /**
         * Called upon completion of TTS streaming task.
         * 
         * @param streamUrl
         *            TTS stream URL string
         * @param userData
         *            User data passed to {@link #generateTts(Data.Dictionary, TtsListener, Object)}
         */
        public void ttsStreamingFinished(String streamUrl, Object userData, Vocalizer vocalizer);
    }

    /**
     * Defines genders for models to be used with {@link Vocalizer#load}.
     */
    public static final class Genders {
        /**
         * Codes for the gender argument of native init; UNKNOWN turns off model matching by gender
         * there.
         */
        public static final int UNKNOWN = 0;
        public static final int MALE = 1;
        public static final int FEMALE = 2;
    }

    /**
     * Defines audio frequencies for models to be used with {@link Vocalizer#load}.
     */
    public static final class Frequencies {
        /**
         * Values are in kHz, not Hz; native init maps them to the exact rates 8000, 11025, 16000
         * and 22050.
         */
        public static final int UNKNOWN = 0;
        public static final int FREQ_8KHZ = 8;
        public static final int FREQ_11KHZ = 11;
        public static final int FREQ_16KHZ = 16;
        public static final int FREQ_22KHZ = 22;
    }

    /**
     * Defines languages to be used with {@link Vocalizer#load}.
     */
    public static final class Languages extends LangSpecs {
    }

    /**
     * Defines voices to be used with {@link Vocalizer#load}.
     */
    public static final class Voices extends VoiceSpecs {
    }

    /**
     * Read when Vocalizer is initialized, so referencing Vocalizer loads both native libraries; a
     * load failure shows up here as false and does not throw.
     */
    public static boolean LOAD_NATIVE_VFA_LIBRARY_SUCCESS = NativeVocalizerAutomotiveImpl.LOAD_LIBRARY_SUCCESS;
    public static boolean LOAD_NATIVE_VEX_LIBRARY_SUCCESS = NativeVocalizerExpressiveImpl.LOAD_LIBRARY_SUCCESS;

    /**
     * Creates a Vocalizer that will default to using {@link Engine#VOCALIZER_EXPRESSIVE}.
     * 
     * @param fileManager
     *            FileManager instance supplied by client platform.
     * @return Handler to the newly created VocalizerImpl.
     * @see Voices, Languages, Frequencies
     */
    public static Vocalizer createVocalizer(FileManager fileManager) {
        // Uses the Expressive engine; check LOAD_NATIVE_VEX_LIBRARY_SUCCESS first if the native
        // library may be missing.
        return new VocalizerImpl(Engine.VOCALIZER_EXPRESSIVE, fileManager);
    }

    /**
     * Creates a Vocalizer that will default to using {@link Engine#VOCALIZER_EXPRESSIVE}.
     * 
     * @param fileManager
     *            FileManager instance supplied by client platform.
     * @return Handler to the newly created VocalizerImpl.
     */
    public static Vocalizer createVocalizer(FileManager fileManager, NMTHandler mainThread) {
        // Same as the one-argument form, and also passes mainThread to VocalizerImpl.
        return new VocalizerImpl(Engine.VOCALIZER_EXPRESSIVE, fileManager, mainThread);
    }

    /**
     * Creates a Vocalizer for the desired engine type.
     * 
     * @param engine
     *            The desired vocalizer engine type.
     * @param fileManager
     *            FileManager instance supplied by client platform.
     * @return Handler to the newly created VocalizerImpl.
     * @see Voices, Languages, Frequencies
     */
    public static Vocalizer createVocalizer(Engine engine, FileManager fileManager) {
        return new VocalizerImpl(engine, fileManager);
    }

    /**
     * Creates a Vocalizer for the desired engine type and a NMTHandler.
     * 
     * @param engine
     *            The desired vocalizer engine type.
     * @param fileManager
     *            FileManager instance supplied by client platform.
     * @return Handler to the newly created VocalizerImpl.
     */
    public static Vocalizer createVocalizer(Engine engine, FileManager fileManager, NMTHandler mainThread) {
        // The engine type and mainThread are passed to VocalizerImpl unchanged.
        return new VocalizerImpl(engine, fileManager, mainThread);
    }

    /**
     * Passes the provided config to the Vocalizer for processing.
     * 
     * @param config
     *            {@link VocalizerConfig} to be processed by the Vocalizer.
     * @param listener
     *            Callback to be notified on completion.
     * @see VocalizerConfigFile
     */
    public abstract void load(VocalizerConfig config, final LoadListener listener);

    /**
     * Passes the provided config to the Vocalizer for processing.
     * 
     * @param config
     *            {@link VocalizerConfig} to be processed by the Vocalizer.
     * @see VocalizerConfigFile
     */
    public abstract void load(VocalizerConfig config);

    /**
     * Releases all resources allocated for the Vocalizer, including any previously loaded vocalizer models.
     * 
     * @param listener
     *            ReleaseListener to be notified on completion of the release.
     */
    public abstract void release(final ReleaseListener listener);

    /**
     * Releases all resources allocated for the Vocalizer, including any previously loaded vocalizer models.
     */
    public abstract void release();

    /**
     * Loads a vocalizer resource file to be used with TTS.
     * 
     * @param fileName
     *            Identifier for the desired resource file.
     * @param resMime
     *            MIME type for the desired resource file.
     * @param listener
     *            {@link ResourceLoadListener} to notify on completion of the resource load.
     * @see VocalizerConfigFile
     */
    public abstract void loadResource(String fileName, String resMime, final ResourceLoadListener listener);

    /**
     * Releases a vocalizer resource previously loaded via {@link #loadResource}.
     * 
     * @param fileName
     *            Identifier for the desired resource file.
     * @param listener
     *            {@link ResourceReleaseListener} to notify on completion of the resource release.
     */
    public abstract void releaseResource(String fileName, final ResourceReleaseListener listener);

    /**
     * Configure the speech rate to be used in TTS generation.
     * 
     * @param rate
     *            Speech rate.
     */
    public abstract void setTtsSpeed(int rate);

    /**
     * Configure the speech volume to be used in TTS generation.
     * 
     * @param volume
     *            Speech volume.
     */
    public abstract void setTtsVolume(int volume);

    /**
     * Configure the TTS pitch to be used in TTS generation.
     * 
     * @param pitch
     *            TTS pitch.
     */
    public abstract void setTtsPitch(int pitch);

    /**
     * Configure the maximum number of audio chunks to buffer in memory prior to returning TTS chunks to the caller.
     * 
     * @param chunkCount
     *            Number of audio chunk buffers.
     */
    public abstract void setAudioChunkBufferCount(int chunkCount);

    /**
     * Configure the amount of audio in a single audio chunk to be used in TTS generation.
     * 
     * @param sizeMS
     *            number of milliseconds.
     */
    public abstract void setAudioChunkSize(int sizeMS);

    /**
     * Enables verbose logging from the Vocalizer SDK.
     * 
     * @param enabled
     *            If true, verbose log messages are emitted.
     */
    public abstract void enableVerboseAndroidLogging(boolean enabled);

    /**
     * Cancel ongoing TTS generation, if any.
     */
    public abstract void cancelTts();

    /**
     * Generate a TTS audio source for the provided text.
     * 
     * @param text
     *            Text for which to generate TTS.
     * @param listener
     *            Callback which is called when the TTS audio source is ready.
     * @param userData
     *            User data that will be passed to the TTS listener.
     * @return TTS audio source.
     */
    public abstract TtsAudioSource generateTts(String text, TtsListener listener, Object userData);

    /**
     * Generate a TTS audio source for the provided text.
     * 
     * @param text
     *            Dictionary containing text for which to generate TTS.
     * @param listener
     *            Callback which is called when the TTS audio source is ready.
     * @param userData
     *            User data that will be passed to the TTS listener.
     * @return TTS audio source.
     */
    public abstract TtsAudioSource generateTts(Data.Dictionary text, TtsListener listener, Object userData);

    /**
     * Get the audio type of the audio source that will be generated.
     * 
     * @return the audio type
     */
    public abstract AudioType getAudioType();

    /**
     * Lists the languages available for the current engine type (see {@link Engine}).
     * 
     * @param frequency
     *            A specific sampling rate. One of {@link Frequencies}.
     * @return List of available languages for current engine.
     * @see Languages
     */
    public abstract List<VocalizerLanguage> getAvailableLanguages(int frequency);

    /**
     * Lists the voices available for the current engine type (see {@link Engine}).
     * 
     * @param gender
     *            Gender to filter on. One of {@link Genders}.
     * @return List of available voices for current engine.
     * @see Voices
     */
    public abstract List<VocalizerVoice> getAvailableVoices(int gender);

    /**
     * Lists the voices available for the current engine type (see {@link Engine}).
     * 
     * @param gender
     *            Gender to filter on. One of {@link Genders}.
     * @param language
     *            VocalizerLanguage to filter on, as returned by {@link #getAvailableLanguages}.
     * @return List of available voices for current engine.
     * @see LangSpecs
     * @see VoiceSpecs
     */
    public abstract List<VocalizerVoice> getAvailableVoices(int gender, VocalizerLanguage language);

    /**
     * Lists the TTS models available.
     * 
     * @param asmFreqHz
     *            Desired sampling frequency. One of {@link Frequencies}.
     * @return List of available models.
     */
    public abstract List<VocalizerModelInfo> getAvailableModels(int asmFreqHz);

    /**
     * Lists the TTS models available.
     * 
     * @return List of models supported by the TTS engine.
     */
    public abstract List<VocalizerModelInfo> getAvailableModels();
}
