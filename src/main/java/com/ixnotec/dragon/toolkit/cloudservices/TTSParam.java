package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.StreamingBufferAudioSource;
import com.ixnotec.dragon.toolkit.core.data.Data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A text-to-speech parameter: the audio that the command returns for it comes out of
 * {@link #getAudioSource()}.
 */
public class TTSParam extends Param {

    private final Data.Dictionary _dict;
    private final AudioType _audioType;
    private final StreamingBufferAudioSource<AudioChunk> _audioSource;
    private boolean _stopped;

    public TTSParam(String name, Data.Dictionary dict, AudioType audioType) {
        super(name);
        _dict = dict;
        _audioType = audioType;
        _audioSource = new StreamingBufferAudioSource<AudioChunk>(audioType, null);
        _audioSource.start(null);
    }

    public AudioSource<AudioChunk> getAudioSource() {
        return _audioSource;
    }

    @Override
    void send(CommandContext context) throws Exception {
        context.sendTTSParam(_name, _dict, new CommandContext.NMTAudioSink() {
            @Override
            public void addAudioBuf(byte[] buffer, int offset, int length, boolean isLast) {
                if (_stopped) {
                    return;
                }
                if (length > 0 && _audioType.encoding == AudioType.Encoding.PCM_16) {
                    // 16-bit PCM arrives little-endian and is handed on as samples, like recorded audio
                    short[] samples = new short[length / 2];
                    ByteBuffer.wrap(buffer, offset, length).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
                    _audioSource.pushAudio(new AudioChunk(_audioType, samples));
                } else if (length > 0) {
                    byte[] audio = new byte[length];
                    System.arraycopy(buffer, offset, audio, 0, length);
                    _audioSource.pushAudio(audio);
                }
                if (isLast) {
                    _stopped = true;
                    _audioSource.stop();
                }
            }
        });
    }

    /**
     * A transaction that ends before the last audio buffer stops the audio source, so its
     * consumers see the end of the audio.
     */
    @Override
    void cancel() {
        if (!_stopped) {
            _stopped = true;
            _audioSource.stop();
        }
    }
}
