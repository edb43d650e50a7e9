package com.ixnotec.speechkit;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.BurstFileRecorderSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio of the API: either a PCM file to recognise, or the chunks a TTS transaction receives.
 */
public class Audio {

    private final String _path;
    private final List<AudioChunk> _chunks = new ArrayList<AudioChunk>();
    private boolean _completed;

    /**
     * Without a path this Audio only collects chunks, and getBurstFileRecorderSource always
     * throws.
     */
    public Audio() {
        _path = null;
    }

    /**
     * @param path a file of 16 kHz 16-bit mono PCM
     */
    public Audio(String path) {
        _path = path;
    }

    /**
     * Synchronized because chunks arrive while the player thread reads them.
     */
    synchronized void addNewChunk(AudioChunk chunk) {
        _chunks.add(chunk);
    }

    synchronized void setCompleted() {
        _completed = true;
    }

    synchronized boolean isCompleted() {
        return _completed;
    }

    synchronized List<AudioChunk> getChunks() {
        // Returns a copy, so the player can iterate while chunks are still being added.
        return new ArrayList<AudioChunk>(_chunks);
    }

    BurstFileRecorderSource getBurstFileRecorderSource() throws FileNotFoundException {
        // A missing path or a non-file fails here with FileNotFoundException, before any source is
        // built.
        if (_path == null || !new File(_path).isFile()) {
            throw new FileNotFoundException("No audio file: " + _path);
        }
        return new BurstFileRecorderSource(AudioType.PCM_16k, _path);
    }
}
