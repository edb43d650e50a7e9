/*
 * Writes audio from a player pipeline to a file or to a supplied output stream instead of sending
 * it to a speaker. startPlayingInternal opens the stream if none was given, reports the start and
 * asks for the first second of audio. Each batch in newChunksInternal asks for another second and
 * then writes every chunk: PCM_16 samples as bytes in the chosen byte order, and SPEEX or OPUS
 * packets behind a length prefix. cleanup closes the stream once, sets _done and reports the stop,
 * whether it is reached by stop, by the end of the source or by a write failure.
 */
package com.ixnotec.dragon.toolkit.audio.sinks;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class FilePlayerSink extends PlayerSink
{
    /**
     * Stays null until startPlayingInternal opens the named file, unless a stream constructor sets
     * it; a stream that is already set is used as is and the file name is ignored.
     */
    private OutputStream _outputStream = null;
    private String _fileName;
    /**
     * Once true, incoming chunks are dropped and cleanup does nothing, so the stream is closed and
     * the stop reported only once.
     */
    private boolean _done = false;
    private boolean _littleEndian;

    private final FileManager _fileManager;
    private AudioType _audioType;
    /**
     * Milliseconds of audio requested at start and again for each batch received.
     */
    private static final int AUDIO_REQUEST_SIZE_MS = 1000;
    
    public FilePlayerSink (AudioType audioType, String filename, FileManager fileManager,
                           boolean littleEndian, NMTHandler workerHandler)
    {
        this(audioType, filename, fileManager, littleEndian, workerHandler, null);
    }
    
    public FilePlayerSink (AudioType audioType, String filename, FileManager fileManager,
                           boolean littleEndian, NMTHandler workerHandler, NMTHandler mainHandler)
    {
        super(audioType, workerHandler, mainHandler);
        _fileName = filename;
        _littleEndian = littleEndian;
        _fileManager = fileManager;
    }

    public FilePlayerSink (AudioType audioType, String filename, boolean littleEndian)
    {
        this(audioType, filename, null, littleEndian, null);
    }

    public FilePlayerSink (AudioType audioType, String filename)
    {
        this(audioType, filename, null, true, null);
    }

    public FilePlayerSink (AudioType audioType, OutputStream outputStream)
    {
        this(audioType, outputStream, true);
    }

    public FilePlayerSink (AudioType audioType, OutputStream outputStream, boolean littleEndian)
    {
        // The cast selects the String overload; with a null file name, the stream set here keeps
        // startPlayingInternal from opening anything.
        this(audioType, (String) null, littleEndian);
        _outputStream = outputStream;
    }

    @Override
    protected boolean isCodecSupported(AudioType audioType) {
        // Assume everything is supported...playing is up to the caller to interpret.
        return true;
    }

    @Override
    protected boolean startPlayingInternal(AudioType type)
    {
        _audioType = type;

        if (_outputStream == null) {
            // Relative names go through the FileManager when one is given; absolute names, and any
            // name when there is no manager, are opened directly.
            boolean isAbsolute = (new java.io.File(_fileName)).isAbsolute();
            if (_fileManager != null && !isAbsolute) {
                _outputStream = _fileManager.openFileForWriting(_fileName);
                // A null stream means the file couldn't be opened; _done is set so that later
                // chunks are ignored and cleanup never touches the null stream.
                if (_outputStream == null) {
                    // initialization failure
                    _done = true;
                    return false;
                }
            } else {
                try {
                    _outputStream = new FileOutputStream(new File(_fileName));
                } catch (FileNotFoundException e) {
                    // initialization failure
                    _done = true;
                    return false;
                }
            }
        }

        // Start is reported before the first request for audio.
        handleStarted();
        // request the first audio
        handleAudioNeeded(AUDIO_REQUEST_SIZE_MS);
        return true;
    }
    
    @Override
    protected void stopPlayingInternal()
    {
        cleanup();
    }

    @Override
    protected void newChunksInternal(List<AudioChunk> chunks)
    {
        if (_done) {
            // just in case, nothing to do
            return;
        }

        // request more audio
        handleAudioNeeded(AUDIO_REQUEST_SIZE_MS);

        for (AudioChunk chunk : chunks) {
            byte[] buf; 
            if (_audioType.encoding == AudioType.Encoding.PCM_16) {
                short[] shorts = chunk.audioShorts;
                // Each 16-bit sample becomes two bytes; (byte) keeps the low 8 bits, so 0x1234 is
                // written as 34 12 in little-endian and 12 34 otherwise.
                buf = new byte[shorts.length*2];
                for (int i = 0; i < shorts.length; i++) {
                    short s = shorts[i];
                    if (_littleEndian) {
                        buf[i*2] = (byte) s;
                        buf[i*2 + 1] = (byte) (s >> 8);
                    } else {
                        buf[i*2 + 1] = (byte) s;
                        buf[i*2] = (byte) (s >> 8);
                    }
                }
            } else {
                // Other encodings already hold bytes and are written unchanged.
                buf = chunk.audioBytes;
            }
    
            try {
                // The length goes out in 7-bit groups, most significant first, with 0x80 set on
                // every byte except the last; 300 bytes is 2*128+44, so 0x82 then 0x2C. Lengths up
                // to 2^28-1 fit in four bytes.
                if ((_audioType.encoding == AudioType.Encoding.SPEEX) || (_audioType.encoding == AudioType.Encoding.OPUS)) {
                    // Write out the packet length using length encoding...
                    // Yes, this size has a max limit of 4 bytes...
                    if (buf.length < (1<<7))
                        _outputStream.write((buf.length) & 0x7F);
                    else if (buf.length < (1<<14))
                    {
                        _outputStream.write((buf.length >> 7) & 0x7F | 0x80);
                        _outputStream.write(buf.length & 0x7F);
                    }
                    else if (buf.length < (1<<21))
                    {
                        _outputStream.write((buf.length >> 14) & 0x7F | 0x80);
                        _outputStream.write((buf.length >> 7) & 0x7F | 0x80);
                        _outputStream.write(buf.length & 0x7F);
                    }
                    else if (buf.length < (1<<28))
                    {
                        _outputStream.write((buf.length >> 21) & 0x7F | 0x80);
                        _outputStream.write((buf.length >> 14) & 0x7F | 0x80);
                        _outputStream.write((buf.length >> 7) & 0x7F | 0x80);
                        _outputStream.write(buf.length & 0x7F);
                    }
                    else
                    {
                        // A larger packet stops the sink and drops the rest of the batch.
                        Logger.error(this, "chunksAvailableInternal() buffer size is too big!!!");
                        cleanup();
                        return;
                    }
                }
                _outputStream.write(buf);
            } catch (IOException e) {
                // A write error closes the stream and stops the sink; the remaining chunks of the
                // batch aren't written.
                Logger.error(this, "chunksAvailableInternal() exception thrown!!!");
                cleanup();
                return;
            }
        }
    }
    
    @Override
    protected void noNewChunksInternal()
    {
        // source has no more data, we are done.
        cleanup();
    }

    /**
     * An exception while closing is ignored, so the stop is still reported.
     */
    private void cleanup() {
        if (!_done) {
            try {
                _outputStream.close();
            } catch (IOException e) {
                // ignore
            }
            _done = true;
            handleStopped();
        }
    }
}

// EOF
