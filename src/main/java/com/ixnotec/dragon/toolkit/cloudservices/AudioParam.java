/*
 * Streams an audio source to a command as a parameter. send announces the parameter, connects a
 * private sink, and forwards each chunk as non-final. When the source closes or is already
 * inactive, it adds an empty final chunk. Once _done is set by finishing, a failed send or cancel,
 * nothing more is sent and the sink is disconnected.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

/**
 * An audio parameter: streams the chunks of an audio source to the command, the last one marked
 * final once the source closes.
 */
public class AudioParam extends Param {

    private final AudioSource<AudioChunk> _source;
    private final Transaction _transaction;
    private AudioSink<AudioChunk> _sink;
    private CommandContext _context;
    private boolean _done;

    public AudioParam(String name, AudioSource<AudioChunk> source, Transaction transaction) {
        super(name);
        _source = source;
        _transaction = transaction;
    }

    @Override
    void send(CommandContext context) throws Exception {
        _context = context;
        context.sendAudioParam(_name);
        _sink = new AudioSink<AudioChunk>(null) {
            @Override
            public void chunksAvailable(AudioSource<AudioChunk> source) {
                sendChunks(source);
            }

            @Override
            public void framesDropped(AudioSource<AudioChunk> source) {
            }

            @Override
            public void sourceClosed(AudioSource<AudioChunk> source) {
                sendChunks(source);
                finish(source);
            }
        };
        // Chunks that were waiting before the connection are drained right away, since connecting
        // alone does not call chunksAvailable here.
        _sink.connectAudioSource(_source);
        sendChunks(_source);
        // A source that has already ended is finished at once; if sourceClosed also arrives later,
        // _done keeps the final chunk from being sent twice.
        if (!_source.isActive()) {
            finish(_source);
        }
    }

    private void sendChunks(AudioSource<AudioChunk> source) {
        AudioChunk chunk;
        // _done is checked before each read, so a failed send stops the loop without taking more
        // chunks.
        while (!_done && (chunk = source.getAudioChunkForSink(_sink)) != null) {
            send(chunk, false);
        }
    }

    private void finish(AudioSource<AudioChunk> source) {
        if (!_done) {
            // The end marker is a chunk of zero samples, so its duration is 0 ms, in the source's
            // audio type.
            send(new AudioChunk(source.getAudioType(), new short[0]), true);
            _done = true;
            _sink.disconnectAudioSource();
        }
    }

    private void send(AudioChunk chunk, boolean isFinal) {
        try {
            _context.sendAudioForParam(_name, chunk, isFinal);
        } catch (Exception e) {
            Logger.error(this, "Sending audio failed", e);
            _done = true;
            _sink.disconnectAudioSource();
            _transaction.handleError(new TransactionError(TransactionError.CONNECTION, e.getMessage(), null, 0));
        }
    }

    @Override
    void cancel() {
        // A cancel before send has run (_sink still null) or after finishing does nothing.
        if (!_done && _sink != null) {
            _done = true;
            _sink.disconnectAudioSource();
        }
    }
}
