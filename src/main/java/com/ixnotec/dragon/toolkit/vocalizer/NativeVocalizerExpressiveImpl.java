/*
 * Wraps the native text-to-speech engine from the "dmt_vex" library behind the NativeVocalizer
 * interface. init may pick a voice by matching language and gender across the listed models,
 * creates a native handle, and maps its reported rate to an AudioType. speak resets a chunk buffer
 * sized for msPerChunk and starts native synthesis. The native side calls back through an
 * OutputDeviceListener into the private notify, which gathers samples and source-text markers and
 * hands fixed-size AudioChunks to the SpeakListener. Resource handles are kept by file name and
 * released before the engine handle is destroyed.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.TtsMarker;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class NativeVocalizerExpressiveImpl implements NativeVocalizer {

    /**
     * Set once by the static initializer; false when System.loadLibrary throws
     * UnsatisfiedLinkError, in which case the native methods below cannot be bound.
     */
    static boolean LOAD_LIBRARY_SUCCESS;

    static {
        boolean rc = true;

        try {
            System.loadLibrary("dmt_vex");
        } catch (UnsatisfiedLinkError e) {
            Logger.debug(NativeVocalizerExpressiveImpl.class, "Failed to load native VEX library.");
            rc = false;
        }

        LOAD_LIBRARY_SUCCESS = rc;
    }

    /**
     * Index constants passed as valueID to vocalizerGetMarkerValue to read one field of a native
     * marker; notify reads only SRC_POS and SRC_TEXT_LEN.
     */
    public class MarkerInfo {
        public static final int MRK_INFO = 0;// marker information
        public static final int MRK_TYPE = 1;// marker type
        public static final int SRC_POS = 2;// position in source text
        public static final int SRC_TEXT_LEN = 3;// length of associated text in source
        public static final int DEST_POS = 4;// position in destination/output audio
        public static final int DEST_LEN = 5;// length of associated audio in destination/output
        public static final int PHONEME = 6;// phoneme token sequence
        public static final int MRK_ID = 7;// marker identifier
        public static final int PARAM = 8;
    }

    /**
     * Return codes of the native calls; callers only test for OK, and init and loadResource log
     * any other value.
     */
    public class Status {
        public static final int OK = 0;
        public static final int OOM = 1;
        public static final int INVALID_MODEL = 2;
        public static final int FILE_ERROR = 3;
        public static final int OTHER_ERROR = 4;
    }

    /**
     * Given to vocalizerCreate; each call carries a block of samples, marker handles to read with
     * vocalizerGetMarkerValue, and whether the block is the final one.
     */
    public interface OutputDeviceListener {
        void notify(short[] audio, long[] markerInfo, boolean isLast);
    }

    private AudioType _audioType;
    private final FileManager _fileManager;
    private final HashMap<String, Long> _resources;
    private NativeVocalizer.SpeakListener _listener;

    /**
     * Native engine handle; zero means none exists, and most methods do nothing while it is zero.
     */
    private long _vocalizer;
    /**
     * Chunk state: the first _outputBufferFilledLen of the _outputBuffer samples are pending;
     * speak resets all three fields.
     */
    private short[] _outputBuffer;
    private int _outputBufferFilledLen;
    private int _outputBufferTargetLen;
    /**
     * Markers gathered since the last emitted chunk, built against _text, the text of the current
     * speak call.
     */
    private ArrayList<TtsMarker> _markers;
    private String _text;

    NativeVocalizerExpressiveImpl(FileManager fileManager) {
        this._fileManager = fileManager;
        this._resources = new HashMap<String, Long>();
    }

    @Override
    public boolean listAvailableModels(List<VocalizerModelJni> retModels) {
        int ret = getVocalizerModels(_fileManager, retModels);
        return ret == Status.OK;
    }

    @Override
    public AudioType init(String language, String voice, int freqKhz, int gender) {

        // Any previous engine and its resources are torn down first, so init can be called again;
        // a null return means no engine was created.
        destroy();

        this._audioType = null;

        String voiceOverride = null;
        Logger.info(this, "DEBUG_ADR: init: " + language + " - " + voice + " - " + freqKhz + " - " + gender);

        // The first model whose language matches case-insensitively and whose gender is "male" for
        // MALE, or "female" for any other known gender, overrides the voice argument; e.g. with
        // FEMALE, the first listed female model of that language wins even if voice names another.
        if (language != null && gender != Vocalizer.Genders.UNKNOWN) {
            List<VocalizerModelJni> models = new ArrayList<VocalizerModelJni>();
            if (getVocalizerModels(_fileManager, models) == Status.OK) {
                for (VocalizerModelJni model : models) {
                    if (model.language.equalsIgnoreCase(language)) {
                        String requestedGenderStr = "female";
                        if (gender == Vocalizer.Genders.MALE) {
                            requestedGenderStr = "male";
                        }
                        if (model.gender.equalsIgnoreCase(requestedGenderStr)) {
                            voiceOverride = model.voice;
                            break;
                        }
                    }
                }
            }
        }

        // An engine is created only if language or voice is non-empty; otherwise _audioType stays
        // null.
        if (((language != null && language.length() > 0)) || (voice != null && voice.length() > 0)) {
            // One-element array used as an out-parameter for the native handle.
            long[] vocalizerTemp = new long[1];
            int status = vocalizerCreate(vocalizerTemp, _fileManager, language, voiceOverride != null ? voiceOverride
                    : voice, freqKhz, new OutputDeviceListener() {
                @Override
                public void notify(short[] audio, long[] markInfo, boolean isLast) {
                    NativeVocalizerExpressiveImpl.this.notify(audio, markInfo, isLast);
                }
            });

            // The handle is kept only when the status is OK and the handle is nonzero.
            if (status == Status.OK && vocalizerTemp[0] != 0) {
                this._vocalizer = vocalizerTemp[0];
                // The reported rate in kHz maps to an exact sample rate, e.g. 11 becomes 11025 Hz
                // and 22 becomes 22050 Hz; any other value destroys the new handle and leaves
                // _audioType null.
                switch (vocalizerGetAudioFrequency(_vocalizer)) {
                    case Vocalizer.Frequencies.FREQ_8KHZ:
                        _audioType = new AudioType(AudioType.Encoding.PCM_16, 8000);
                        break;
                    case Vocalizer.Frequencies.FREQ_11KHZ:
                        _audioType = new AudioType(AudioType.Encoding.PCM_16, 11025);
                        break;
                    case Vocalizer.Frequencies.FREQ_16KHZ:
                        _audioType = new AudioType(AudioType.Encoding.PCM_16, 16000);
                        break;
                    case Vocalizer.Frequencies.FREQ_22KHZ:
                        _audioType = new AudioType(AudioType.Encoding.PCM_16, 22050);
                        break;
                    default:
                        Logger.error(this, "Unable to create native Vocalizer (invalid model frequency).");
                        vocalizerDestroy(_vocalizer);
                        _vocalizer = 0;
                }
            } else {
                Logger.error(this, "Unable to create native Vocalizer (error status = " + status + ").");
            }
        }
        return _audioType;
    }

    @Override
    public boolean speak(String text, boolean isSsml, int speed, int pitch, int volume, int msPerChunk,
            NativeVocalizer.SpeakListener listener) {

        // Depends on a successful init, since _audioType is dereferenced below.
        if (_vocalizer != 0) {
            this._text = text;
            this._listener = listener;

            // notify reads these fields, so they are set before vocalizerSpeak starts synthesis.
            this._outputBufferFilledLen = 0;
            this._outputBufferTargetLen = this._audioType.getSampleCount(msPerChunk);
            this._outputBuffer = new short[_outputBufferTargetLen];

            this._markers = new ArrayList<TtsMarker>();
            Logger.debug(this, "Output buffer target length = " + this._outputBufferTargetLen);

            if (vocalizerSpeak(_vocalizer, text, isSsml, speed, pitch, volume, msPerChunk) == Status.OK) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void cancel() {
        if (_vocalizer != 0) {
            vocalizerCancel(_vocalizer);
        }
    }

    @Override
    public void destroy() {
        // Resources belong to this engine, so they are released while it still exists and the map
        // is emptied; only then is the engine destroyed.
        if (_vocalizer != 0) {
            // Release resource objects
            for (Map.Entry<String, Long> resource : _resources.entrySet()) {
                vocalizerReleaseResource(_vocalizer, resource.getValue());
            }
            _resources.clear();

            vocalizerDestroy(_vocalizer);
            _vocalizer = 0;
        }
    }

    @Override
    public boolean loadResource(String fileName, String resMime) {
        boolean success = false;

        // A name already in the map is refused; with no engine the call returns false without
        // logging.
        if (!_resources.containsKey(fileName)) {
            if (_vocalizer != 0) {
                long[] resourceTemp = new long[1];
                int status = vocalizerLoadResource(_vocalizer, fileName, resMime, resourceTemp);
                if (status == Status.OK && resourceTemp[0] != 0) {
                    _resources.put(fileName, resourceTemp[0]);
                    success = true;
                } else {
                    Logger.warn(this, "Unable to load resource (error status = " + status + ").");
                }
            }
        } else {
            Logger.warn(this, "This resource is already loaded.");
        }

        return success;
    }

    @Override
    public void releaseResource(String fileName) {
        if (_vocalizer != 0) {
            // Removing first means a second release of the same name only logs a warning.
            Long resource = _resources.remove(fileName);
            if (resource != null) {
                vocalizerReleaseResource(_vocalizer, resource);
            } else {
                Logger.warn(this, "The vocalizer resource was never loaded or has already been released: " + fileName);
            }
        }
    }

    @Override
    public void enableVocalizerVerboseLogging(boolean enable) {
        // Unlike the other operations, this needs no engine handle.
        vocalizerEnableVerboseLogging(enable);
    }

    /**
     * Runs for each native callback: appends samples until the buffer is full, with offset marking
     * the first sample that did not fit, and collects markers; a chunk goes out when a block
     * overflowed the buffer or on the final block.
     */
    private void notify(short[] audio, long[] markInfo, boolean isLast) {
        boolean bufferFull = false;
        int offset = 0;

        // Add new data to the output buffer
        if (audio != null) {
            // Example: target 1600 with 1500 filled, a 300-sample block copies 100 samples, then
            // at i = 100 sets bufferFull and offset 100. A block that fills the buffer exactly
            // leaves bufferFull false, so that chunk goes out on the next callback.
            for (int i = 0; i < audio.length && !bufferFull; i++) {
                if (_outputBufferFilledLen < _outputBuffer.length) {
                    _outputBuffer[_outputBufferFilledLen] = audio[i];
                    _outputBufferFilledLen++;
                } else {
                    bufferFull = true;
                    offset = i;
                }
            }
        }

        // Add new markers
        if (markInfo != null) {
            for (int i = 0; i < markInfo.length; i++) {
                // Each marker handle yields its start and length in the source text; zero-length
                // markers and ones equal to a marker already gathered are skipped.
                int start = vocalizerGetMarkerValue(markInfo[i], MarkerInfo.SRC_POS);
                int len = vocalizerGetMarkerValue(markInfo[i], MarkerInfo.SRC_TEXT_LEN);
                TtsMarker m = new TtsMarker(_text, start, len);
                // Add the marker if not already in the list.
                if (m.len > 0 && !_markers.contains(m)) {
                    _markers.add(m);
                }
            }
        }

        // Send chunk to listener
        if (bufferFull || isLast) {
            // The chunk gets its own copy before the fill count resets, so refilling _outputBuffer
            // does not change it.
            AudioChunk chunk = getAudioChunk(_audioType, _outputBuffer, _outputBufferFilledLen, filter(_markers));
            _outputBufferFilledLen = 0;
            _markers.clear();

            // Add remaining data from native buffer
            if (audio != null) {
                // Continuing the example, block samples 100 to 299 become the first 200 samples of
                // the next chunk.
                for (int i = offset; i < audio.length; i++) {
                    _outputBuffer[_outputBufferFilledLen] = audio[i];
                    _outputBufferFilledLen++;
                }
            }

            // Send the speech chunk
            if (_listener != null) {
                // If the final block overflowed, this chunk is not marked last; the carried
                // samples follow as the last chunk.
                _listener.onNewChunk(chunk, isLast && !bufferFull);
            }

            // Samples carried over from the final block go out as the last chunk.
            if (isLast && bufferFull) {
                // Markers were cleared above, so this last chunk carries none.
                chunk = getAudioChunk(_audioType, _outputBuffer, _outputBufferFilledLen, filter(_markers));
                _outputBufferFilledLen = 0;
                if (_listener != null) {
                    _listener.onNewChunk(chunk, true);
                }
            }
        }
    }

    private static AudioChunk getAudioChunk(AudioType audioType, short[] buffer, int len, List<TtsMarker> markers) {
        Logger.verbose(NativeVocalizerAutomotiveImpl.class, "getAudioChunk() length = " + len);
        short[] copy = new short[len];
        System.arraycopy(buffer, 0, copy, 0, copy.length);
        return new AudioChunk(audioType, copy, markers.toArray(new TtsMarker[0]));
    }

    // Keeps only markers that end before the next marker starts.
    private static List<TtsMarker> filter(List<TtsMarker> raw) {
        ArrayList<TtsMarker> filtered = new ArrayList<TtsMarker>();
        // Example: markers (0,5), (3,4), (10,2) give (3,4) and (10,2): 0+5 is not below 3, 3+4 is
        // below 10, and the last marker is always kept.
        for (int i = 0; i < raw.size(); i++) {
            TtsMarker current = raw.get(i);
            TtsMarker next = null;
            if (i < raw.size() - 1) {
                next = raw.get(i + 1);
            }
            if (next == null || current.start + current.len < next.start) {
                filtered.add(current);
            }
        }
        return filtered;
    }

    /**
     * Fills vocalizer[0] with the new handle and returns a Status code; audioListener receives the
     * synthesized audio.
     */
    public native int vocalizerCreate(long[] vocalizer, FileManager fileManager, String language, String voice,
            int frequency, OutputDeviceListener audioListener);

    public native void vocalizerDestroy(long vocalizer);

    public native int vocalizerSpeak(long vocalizer, String text, boolean xml, int rate, int pitch, int volume,
            int msPerChunk);

    public native void vocalizerCancel(long vocalizer);

    public native int vocalizerGetAudioFrequency(long vocalizer);

    public native int vocalizerLoadResource(long vocalizer, String file_name, String resMime, long[] resource);

    public native void vocalizerReleaseResource(long vocalizer, long resource);

    public native void vocalizerEnableVerboseLogging(boolean enable);

    /**
     * Reads the field chosen by a MarkerInfo index from one marker handle.
     */
    public native int vocalizerGetMarkerValue(long markerInfoMetadata, int valueID);

    public native int getVocalizerModels(FileManager fileManager, List<VocalizerModelJni> models);

}
