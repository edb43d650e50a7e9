/*
 * Merges two timestamped streams of one audio type into multi-channel chunks that are aligned in
 * time. Primary chunks arrive through the pipe's own sink and secondary chunks through an inner
 * sink. Each source queues its chunks with a running sample count, and every arrival runs
 * checkAudio. That pass trims secondary audio lying before the primary start, may start a
 * correlation on the worker handler that posts its result back to the main handler, and cuts
 * frame-multiple pieces off both queues into _mergedAudio. Secondary chunks that don't continue
 * the secondary queue wait in _secondaryAudioExtra until that queue drains, and downstream readers
 * pull results through getAudioChunk.
 */
package com.ixnotec.dragon.toolkit.audio.pipes;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.MultiChannelAudioChunk;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.AsyncTaskHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.LinkedList;
import java.util.List;

import junit.framework.Assert;

/**
 * AlignedMergerPipe is an audiopipe that combines audio from two sources into a single multi-channel audio
 * stream. The audio of the primary source is connected through the regular sink of this pipe, the audio of the
 * secondary source through {@link #connectSecondarySource(AudioSource)}. Merged audio is produced in multiples of
 * the frame size.
 * 
 * <p>
 * <b>Definitions</b>
 * </p>
 * <p>
 * Buffer: An AudioChunk as delivered by a source.
 * </p>
 * <p>
 * Frame: A fixed size portion of audio, determined by the needs of the user of this pipe.
 * </p>
 * <p>
 * Secondary adjustment: Since the secondary source typically provides audio with a higher latency than the primary
 * source, this pipe shifts the secondary audio by an adjustment between a minimum and a maximum value. If a
 * correlation window is given, the adjustment is determined by correlating the primary and secondary audio.
 * </p>
 */
public class AlignedMergerPipe extends SingleSinkPipe<AudioChunk, MultiChannelAudioChunk>
{
    /**
     * Fixed-delay form: the minimum and maximum adjustment are both delayCompensation and the
     * correlation window is 0, so no correlation runs and the secondary audio is always shifted by
     * exactly delayCompensation ms.
     */
    public AlignedMergerPipe(AudioType audioType, int frameDuration, int delayCompensation)
    {
        this(audioType, frameDuration, delayCompensation, delayCompensation, 0);
    }

    /**
     * @param audioType The common audio type of the input and the output of this pipe.
     * @param frameDuration The duration of a frame in ms.
     * @param minDelayCompensation The minimum adjustment in ms applied to the secondary audio.
     * @param maxDelayCompensation The maximum adjustment in ms applied to the secondary audio.
     * @param correlationWindow The length of the correlation window in ms; 0 disables correlation.
     */
    public AlignedMergerPipe(AudioType audioType, int frameDuration, int minDelayCompensation, int maxDelayCompensation, int correlationWindow)
    {
        super(null);

        Checker.checkArgForNull("audioType", audioType);
        Checker.checkArgForCondition("correlationWindowMs", "greater than or equal to 0", correlationWindow >= 0);
        Checker.checkArgForCondition("frameSizeMs", "greater than 0", frameDuration > 0);
        Checker.checkArgForCondition("maxSecondaryOffsetMs", "greater than or equal to minSecondaryOffsetMs",
                maxDelayCompensation >= minDelayCompensation);

        _workerHandler = new AsyncTaskHandler();
        // Handler() binds to the Looper of the constructing thread, so the pipe must be built on a
        // thread with a Looper, and correlation results are applied on that thread.
        _mainHandler = new Handler();

        _correlationWindow = new Duration(audioType, correlationWindow); 
        _minSecondaryAdjustment = new Duration(audioType, minDelayCompensation);
        _maxSecondaryAdjustment = new Duration(audioType, maxDelayCompensation);
        // Until a correlation result arrives, the adjustment stays at its maximum.
        _secondaryAdjustment = _maxSecondaryAdjustment;
        _audioType = audioType;
        _frameSize = new Duration(audioType, frameDuration);

        _primaryAudio = new LinkedList<AudioChunk>();
        _secondaryAudio = new LinkedList<AudioChunk>();
        _secondaryAudioExtra = new LinkedList<AudioChunk>();
        _mergedAudio = new LinkedList<MultiChannelAudioChunk>();

        // Without a window, correlateIfNecessary returns at once and merge pairs frames with the
        // fixed _secondaryAdjustment from the start.
        if (correlationWindow == 0) {
            _correlationDetermined = true;
        }

        // Receives secondary audio; contiguous chunks join _secondaryAudio and its count, and the
        // rest are parked in _secondaryAudioExtra.
        _secondarySink = new AudioSink<AudioChunk>(_mainThreadHandler) {

            @Override
            public void chunksAvailable(AudioSource<AudioChunk> source)
            {
                List<AudioChunk> chunks = source.getAllAudioChunksForSink(this);
                boolean newFramesAvailable = false;
                for (AudioChunk c : chunks)
                {
                    // Gap in ms from the queue tail's end to this chunk's start, e.g. tail ends at
                    // 1000 and the chunk starts at 1001 gives gap 1, which is still treated as
                    // contiguous; a start of 1040 gives gap 40 and parks the chunk. Overlaps give
                    // a negative gap and are appended.
                    int gap = 0;
                    if (!_secondaryAudio.isEmpty())
                        gap = (int)(c.audioTimestamp - _secondaryAudio.getLast().audioEndTimestamp);

                    if (gap <= 1)
                    {
                        _secondarySampleCount += c.audioShorts.length;
                        _secondaryAudio.add(c);
                    }
                    else
                    {
                        // Only the first parked chunk logs, so a run of delayed chunks warns once.
                        if (_secondaryAudioExtra.isEmpty())
                        {
                            Logger.warn(AlignedMergerPipe.this, "Got delayed secondary audio (" + gap + " missing)");
                        }

                        _secondaryAudioExtra.add(c);
                    }
                    // Parked chunks also trigger a check, since cleanup and trimming read the
                    // extra list.
                    newFramesAvailable = true;
                }

                if (newFramesAvailable)
                {
                    checkAudioAndNotify();
                }
            }

            @Override
            public void framesDropped(AudioSource<AudioChunk> source)
            {
            }

            @Override
            public void sourceClosed(AudioSource<AudioChunk> source)
            {
            }
        };
    }

    @Override
    public void connectAudioSource(AudioSource<AudioChunk> source)
    {
        // Buffered primary audio from an earlier source is dropped and correlation restarts, so
        // none of it is paired with the new source's audio.
        _primaryAudio.clear();
        _primarySampleCount = 0;
        resetCorrelation();

        super.connectAudioSource(source);
    }

    private boolean isSecondaryActive()
    {
        // With no secondary source connected this is false, which lets merge pass primary audio
        // through alone.
        return _secondarySource == null ? false : _secondarySource.isActive();
    }

    private boolean isPrimaryActive()
    {
        return isSourceActive();
    }

    /**
     * check the audio and also notify ready data if generated some buffer
     */
    private void checkAudioAndNotify()
    {
        boolean notify = checkAudio();
        if (notify)
        {
            notifyChunksAvailable();
        }
    }

    /**
     * Returns true when merged or flushed output was queued. The loop repeats trimming while a
     * trim empties the secondary queue, refilling it from parked chunks each time; it ends once a
     * trim leaves samples or nothing could be loaded.
     */
    private boolean checkAudio()
    {
        boolean changed = false;
        do
        {
            changed = false;

            if (_secondarySampleCount > 0)
            {
                int trimmed = trimSecondary();
                _secondarySampleCount -= trimmed;

                Assert.assertTrue(_secondarySampleCount >= 0);
                if (_secondarySampleCount == 0)
                {
                    loadExtraSecondaryAudio();
                    changed = true;
                }
            }
        }
        while (changed);

        // Correlation runs before merge; while it is pending, merge only passes excess primary
        // audio and pairs no frames.
        correlateIfNecessary();

        boolean merged = merge();
        boolean needNotification = merged;

        // Once the primary source has stopped, leftover primary audio is emitted unpaired.
        if (!isSourceActive())
        {
            needNotification |= flushPrimary();
        }

        cleanupSecondaryExtra();

        // When merging used up all secondary audio, parked chunks may continue it; recursion stops
        // once a pass merges nothing or leaves secondary samples.
        if (merged && _secondarySampleCount == 0)
        {
            loadExtraSecondaryAudio();
            needNotification = checkAudio() || needNotification;
        }

        return needNotification;
    }

    /**
     * Only applies with a correlation window; a fixed adjustment is kept. Clearing the token makes
     * an in-range result from a run already started be ignored when it arrives.
     */
    private void resetCorrelation()
    {
        if (_correlationWindow.ms != 0)
        {
            _correlationDetermined = false;
            _correlationDetermining = null;
            _secondaryAdjustment = _maxSecondaryAdjustment;
        }
    }

    private void loadExtraSecondaryAudio()
    {
        // Precondition: the secondary queue is empty. The first parked chunk always moves;
        // following ones move only while each starts exactly at the previous end, which is
        // stricter than the 1 ms tolerance in the secondary sink.
        Assert.assertTrue(_secondaryAudio.isEmpty());

        while (!_secondaryAudioExtra.isEmpty())
        {
            AudioChunk s = _secondaryAudioExtra.peek();

            if (!_secondaryAudio.isEmpty() && s.audioTimestamp != _secondaryAudio.getLast().audioEndTimestamp)
            {
                break;
            }

            _secondaryAudio.add(_secondaryAudioExtra.removeFirst());
            _secondarySampleCount += s.audioShorts.length;
        }
    }

    private void cleanupSecondaryExtra()
    {
        // Runs only after the primary source has stopped; until then every parked chunk is kept.
        if (isPrimaryActive() || _secondaryAudioExtra.isEmpty())
        {
            return;
        }

        for (int i = 0; i < _secondaryAudioExtra.size(); i++)
        {
            AudioChunk s = _secondaryAudioExtra.get(i);
            // Distance from this chunk's end to the newest parked end; with chunks in time order
            // it is at least 0, so it passes the test for any non-negative adjustment.
            int gap = (int)(_secondaryAudioExtra.getLast().audioEndTimestamp - s.audioEndTimestamp);

            if (gap >= -_secondaryAdjustment.ms)
            {
                // keep chunks that may still be merged with the remaining primary audio
                if (!_primaryAudio.isEmpty())
                {
                    // A chunk is kept if it starts less than the maximum adjustment after the
                    // primary end, e.g. primary ends at 5000 with maximum 200: a chunk at 5100
                    // stays and one at 5300 is removed. With no primary audio left, every chunk
                    // reaching this test is removed.
                    gap = (int)(s.audioTimestamp - _primaryAudio.getLast().audioEndTimestamp);
                    if (gap < _maxSecondaryAdjustment.ms)
                    {
                        continue;
                    }
                }

                // The decrement keeps the index on the element that moved into the removed slot.
                _secondaryAudioExtra.remove(i--);
            }
        }
    }

    private boolean flushPrimary()
    {
        boolean result = false;

        // Emits all buffered primary audio as one single-channel chunk regardless of frame size,
        // but not while a correlation is pending, so its result can still be applied to that
        // audio.
        if (!_primaryAudio.isEmpty() && _correlationDetermining == null)
        {
            _mergedAudio.add(new MultiChannelAudioChunk(removeAudio(_primaryAudio, _primarySampleCount)));
            _primarySampleCount = 0;
            result = true;
        }

        return result;
    }

    /**
     * @return the number of samples that have been removed from secondary audio
     */
    private int trimSecondary()
    {
        // Returns the number of secondary samples discarded; the caller subtracts it from
        // _secondarySampleCount.
        int trimmedSamples = 0;

        if (!_secondaryAudio.isEmpty())
        {
            // trim out-of-sync audio
            if (!_primaryAudio.isEmpty())
            {
                long primaryTime = _primaryAudio.peek().audioTimestamp;
                long secondaryTime = _secondaryAudio.peek().audioTimestamp;

                if (_correlationDetermined)
                {
                    secondaryTime += _secondaryAdjustment.ms; // correlated
                }
                else
                {
                    // Before correlation the maximum adjustment gives the latest shifted start and
                    // so the smallest trim, removing only audio that no allowed adjustment could
                    // pair.
                    secondaryTime += _maxSecondaryAdjustment.ms;
                }

                // Example: primary starts at 1000, secondary at 700, adjustment 200: shifted start
                // 900, so 100 ms of secondary samples are dropped and the shifted starts line up.
                int ms = (int)(primaryTime - secondaryTime);
                if (ms > 0)
                {
                    int samples = _audioType.getSampleCount(ms);
                    // Caps the trim at the buffered secondary count.
                    if (samples >= _secondarySampleCount) samples = _secondarySampleCount; // safety

                    trimmedSamples = removeAndDiscardAudio(_secondaryAudio, samples);

                    if (_secondaryAudio.isEmpty())
                    {

                    }

                    Logger.warn(this, "Removing " + ms + "ms from secondary audio");
                }
            }
            else if (!isPrimaryActive())
            {

                // if secondary got too much audio (compared to primary audio)

                int timeToKeepBeforePrimaryEnd = _maxSecondaryAdjustment.ms - _minSecondaryAdjustment.ms;

                long maxTimeStamp;
                if (_secondaryAudioExtra.isEmpty())
                {
                    maxTimeStamp = _secondaryAudio.getLast().audioEndTimestamp;
                }
                else
                {
                    // Parked chunks are newer than the queue, so their end marks the newest
                    // secondary audio.
                    maxTimeStamp = _secondaryAudioExtra.getLast().audioEndTimestamp;
                }

                // this is the min time stamp we need to start with
                maxTimeStamp -= timeToKeepBeforePrimaryEnd;

                int ms = (int)(maxTimeStamp - _secondaryAudio.getFirst().audioTimestamp);
                if (ms > 0)
                { // got to trim something
                    trimmedSamples = removeAndDiscardAudio(_secondaryAudio, _audioType.getSampleCount(ms));
                }
            }
        }

        return trimmedSamples;
    }

    private void correlateIfNecessary()
    {
        // At most one correlation runs at a time, and none after a result is accepted.
        if (_correlationDetermined || _correlationDetermining != null)
        {
            return;
        }

        if (_secondaryAudio.isEmpty() || _primaryAudio.isEmpty())
        {
            return;
        }

        int sampleCount = _correlationWindow.samples;

        // current offset between the start of primary and secondary audio
        int curSecondaryAdjustmentMs = (int)(_primaryAudio.peek().audioTimestamp - _secondaryAudio.peek().audioTimestamp);
        int minOffsetMs = _minSecondaryAdjustment.ms - curSecondaryAdjustmentMs;
        int maxOffsetMs = _maxSecondaryAdjustment.ms - curSecondaryAdjustmentMs;

        int minPrimarySamples = sampleCount;
        int minSecondarySamples = sampleCount;

        // A negative lower bound needs that much secondary audio beyond the window, and a positive
        // upper bound needs that much extra primary audio.
        if (minOffsetMs < 0)
        {
            minSecondarySamples += _audioType.getSampleCount(-minOffsetMs);
        }
        if (maxOffsetMs > 0)
        {
            minPrimarySamples += _audioType.getSampleCount(maxOffsetMs);
        }

        // it's the end of secondary - allow correlation window to be smaller
        if (!isSecondaryActive() && _secondarySampleCount > 0 && (_secondarySampleCount < minSecondarySamples))
        {
            minSecondarySamples = _secondarySampleCount;
        }

        // Not enough audio yet; the check repeats on the next arrival.
        if (_primarySampleCount < minPrimarySamples || _secondarySampleCount < minSecondarySamples)
        {
            return;
        }

        // Copies without consuming, so trimming and excess pass-through can go on while the
        // correlation runs.
        final AudioChunk primaryFrame = peekAudio(_primaryAudio, minPrimarySamples);
        final AudioChunk secondaryFrame = peekAudio(_secondaryAudio, minSecondarySamples);

        final short[] primaryAudio = primaryFrame.audioShorts;
        final short[] secondaryAudio = secondaryFrame.audioShorts;

        _correlationDetermined = false;

        // A fresh object serves as the token for this run; resetCorrelation replaces it to mark
        // the result as stale.
        final Object correlation = new Object();
        _correlationDetermining = correlation;

        // The native search runs on the worker handler with copied arrays; its result is posted to
        // the main handler so queue state is only changed there.
        _workerHandler.post(new Runnable() {

            @Override
            public void run()
            {
                final int offsetMs = guessAudioAlignment(primaryAudio, secondaryAudio, _audioType.frequency, minOffsetMs, maxOffsetMs);

                _mainHandler.post(new Runnable() {

                    @Override
                    public void run()
                    {
                        // Out-of-range results are logged and replaced by the integer mean of the
                        // two bounds, e.g. (-50 + 150) / 2 = 50 ms, used as the adjustment.
                        if (offsetMs < minOffsetMs || offsetMs > maxOffsetMs)
                        {
                            Logger.error(AlignedMergerPipe.this, "Got invalid alignment " + offsetMs
                                    + " (expected between " + minOffsetMs + " and " + maxOffsetMs + ")");
                            _secondaryAdjustment = new Duration(_audioType, (minOffsetMs + maxOffsetMs) / 2);
                        }
                        else
                        {
                            // An in-range result from a run superseded by resetCorrelation leaves
                            // all state untouched.
                            if (correlation != _correlationDetermining) return;

                            // Example: current offset 150 plus result 40 gives 190, inside
                            // 100..300 because of the range check above.
                            int newSecondaryAdjustment = curSecondaryAdjustmentMs + offsetMs;

                            Assert.assertTrue(_minSecondaryAdjustment.ms <= newSecondaryAdjustment
                                    && newSecondaryAdjustment <= _maxSecondaryAdjustment.ms);

                            Logger.debug(AlignedMergerPipe.this, "New secondary adjustment: " + newSecondaryAdjustment + "ms");

                            _secondaryAdjustment = new Duration(_audioType, newSecondaryAdjustment);
                        }
                        _correlationDetermined = true;
                        _correlationDetermining = null;
                        
                        // Reprocesses the queues with the new adjustment; if the primary source
                        // has already closed, this sends the close notification that sourceClosed
                        // held back.
                        checkAudioAndNotify();
                        
                        if (!isSourceActive())
                            notifySourceClosed();
                    }

                });
            }
        });
    }

    /**
     * @return true iff we generated some merged audio
     */
    private boolean merge()
    {
        // Works in three steps: passing primary audio alone when secondary is absent, passing
        // primary audio that precedes the shifted secondary start, then pairing whole frames once
        // alignment is known.
        if (_primaryAudio.isEmpty())
        {
            return false;
        }
        // we need secondary audio to combine with primary audio
        else if (_secondaryAudio.isEmpty())
        {
            // Secondary source still active: wait for its audio rather than pass primary alone.
            if (isSecondaryActive())
                return false;
            if (_primarySampleCount <= 0)
                return false;

            // if secondary audio is disabled - split primary audio into frames to be able to merge it later on
            int newSize = _primarySampleCount - (_primarySampleCount % _frameSize.samples);
            if (newSize <= 0)
            {
                return false;
            }

            AudioChunk frame = removeAudio(_primaryAudio, newSize);
            _primarySampleCount -= frame.audioShorts.length;

            _mergedAudio.add(new MultiChannelAudioChunk(frame));
            
            Logger.warn(this, "Passing primary audio through due to empty secondary audio");
            
            return true;
        }

        boolean merged = false;
        long primaryTime = _primaryAudio.peek().audioTimestamp;
        long secondaryTime = _secondaryAudio.peek().audioTimestamp;

        if (_correlationDetermined)
        {
            secondaryTime += _secondaryAdjustment.ms; // correlated
        }
        else
        {
            // Before correlation the minimum adjustment gives the earliest shifted start, so only
            // primary audio no allowed adjustment could pair is passed alone.
            secondaryTime += _minSecondaryAdjustment.ms;
        }

        int excessPrimaryMs = (int)(secondaryTime - primaryTime);

        if (excessPrimaryMs > 0)
        { // we have extra audio on primary stream

            // truncate to frame size so that beginning of next buffer is frame-aligned
            int excessSamples = _audioType.getSampleCount(excessPrimaryMs);
            // Example with frame 160: excess 250 samples leaves remainder 90, so 70 secondary
            // samples are dropped and the excess grows to 320, two whole frames, keeping both
            // queue starts frame-aligned.
            int remainder = excessSamples % _frameSize.samples;

            if (remainder > 0)
            {
                int secondarySamplesToRemove = _frameSize.samples - remainder; // what we'd need from secondary to round
                // to next multiple of frame size

                // only if there is enough secondary audio to equalize time stamps
                if (secondarySamplesToRemove <= _secondarySampleCount)
                {
                    int removed = removeAndDiscardAudio(_secondaryAudio, secondarySamplesToRemove);
                    Assert.assertEquals(removed, secondarySamplesToRemove);

                    _secondarySampleCount -= removed;
                    excessSamples += removed;
                }
            }

            // Caps the pass-through at the whole frames of buffered primary audio.
            if (excessSamples > _primarySampleCount)
            {
                excessSamples = _primarySampleCount - (_primarySampleCount % _frameSize.samples);
            }

            if (excessSamples > 0)
            {
                AudioChunk primaryFrame = removeAudio(_primaryAudio, excessSamples);
                _primarySampleCount -= primaryFrame.audioShorts.length;
                Assert.assertTrue(_primarySampleCount >= 0);

                _mergedAudio.add(new MultiChannelAudioChunk(primaryFrame));
                merged = true;

                Logger.warn(this, "Passing " + primaryFrame.audioDuration + "ms excess primary audio through");
            }
        }

        if (_correlationDetermined)
        {
            // A stopped secondary source with less than a frame left is padded with zero samples
            // to one frame, stamped at the queue tail's end.
            if (_secondarySampleCount < _frameSize.samples && !isSecondaryActive())
            {
                int needForSecondary = _frameSize.samples - _secondarySampleCount;
                _secondaryAudio.add(new AudioChunk(_audioType, new short[needForSecondary], _secondaryAudio.getLast().audioEndTimestamp));
                _secondarySampleCount = _frameSize.samples;
            }

            // Pairs the smaller of the two counts, rounded down to whole frames; both queues
            // shrink by the same amount.
            int minSamples = _primarySampleCount < _secondarySampleCount ? _primarySampleCount : _secondarySampleCount;

            // generate full frames
            if (minSamples >= _frameSize.samples)
            {
                // truncate to frame size so that beginning of next buffer is frame aligned
                minSamples = (minSamples - (minSamples % _frameSize.samples));

                AudioChunk primaryFrame = removeAudio(_primaryAudio, minSamples);
                // The secondary frame is built with the primary frame's type and stamped one frame
                // duration before the primary frame's start.
                AudioChunk secondaryFrame = removeAudio(_secondaryAudio, primaryFrame.audioType, minSamples,
                        primaryFrame.audioTimestamp - _frameSize.ms);

                Assert.assertEquals(primaryFrame.audioShorts.length, minSamples);
                Assert.assertEquals(secondaryFrame.audioShorts.length, minSamples);

                _primarySampleCount -= minSamples;
                _secondarySampleCount -= minSamples;

                _mergedAudio.add(new MultiChannelAudioChunk(primaryFrame, secondaryFrame));
                merged = true;
            }

            Assert.assertTrue(_secondarySampleCount >= 0);
            Assert.assertTrue(_primarySampleCount >= 0);
        }

        return merged;
    }

    public void connectSecondarySource(AudioSource<AudioChunk> source)
    {
        // Samples are paired one to one, so a source with another audio type is rejected.
        Checker.checkArgForCondition("source", "the correct audio type",
                source.getAudioType().equals(_audioType));

        _secondarySource = source;
        _secondarySink.connectAudioSource(_secondarySource);
    }

    public AudioSource<AudioChunk> disconnectSecondarySource()
    {
        // Cleared first so isSecondaryActive is false and later passes can emit primary audio
        // alone.
        _secondarySource = null;
        return _secondarySink.disconnectAudioSource();
    }

    @Override
    public AudioType getAudioType()
    {
        return _audioType;
    }

    @Override
    public int getChunksAvailable()
    {
        return _mergedAudio.size();
    }

    @Override
    public boolean isActive()
    {
        // Activity follows the primary source only.
        return isSourceActive();
    }

    @Override
    protected MultiChannelAudioChunk getAudioChunk()
    {
        // FIFO; null when no merged chunk is ready.
        return _mergedAudio.isEmpty() ? null : _mergedAudio.remove();
    }

    @Override
    protected void chunksAvailable(AudioSource<AudioChunk> source, AudioSink<AudioChunk> sink)
    {
        // Keeps the primary queue gapless: a chunk that starts late gets zero samples in front of
        // it, e.g. tail ends at 2000 and the chunk starts at 2030, so 30 ms of silence stamped
        // 2000 is inserted. A chunk that starts before the tail's end is dropped and reported as
        // dropped frames; there is no 1 ms tolerance here.
        List<AudioChunk> chunks = source.getAllAudioChunksForSink(sink);
        for (AudioChunk c : chunks)
        {
            if (_primaryAudio.isEmpty())
            {
                _primaryAudio.add(c);
                _primarySampleCount += c.audioShorts.length;
                continue;
            }

            long nextTimestamp = _primaryAudio.getLast().audioEndTimestamp;
            int msGap = (int)(c.audioTimestamp - nextTimestamp);
            if (msGap == 0)
            {
                _primaryAudio.add(c);
                _primarySampleCount += c.audioShorts.length;
            }
            else if (msGap > 0)
            {
                Logger.warn(this, "Inserting silence to preserve time alignment");

                int insertSamples = _audioType.getSampleCount(msGap);

                _primaryAudio.add(new AudioChunk(_audioType, new short[insertSamples], nextTimestamp));
                _primarySampleCount += insertSamples;

                _primaryAudio.add(c);
                _primarySampleCount += c.audioShorts.length;
            }
            else
            {
                Logger.error(this, "Discarding audio buffer because it overlaps previous buffer");
                notifyFramesDropped();
            }
        }

        checkAudioAndNotify();
    }

    @Override
    protected void framesDropped(AudioSource<AudioChunk> source, AudioSink<AudioChunk> sink)
    {
    }

    @Override
    protected void sourceClosed(AudioSource<AudioChunk> source, AudioSink<AudioChunk> sink)
    {
        boolean changed = false;

        // Pads primary audio to a whole number of frames, e.g. frame 160 and 500 samples: (160 -
        // 20) % 160 = 140, giving 640; the outer modulo makes this 0 when already aligned, so an
        // empty queue never reaches getLast.
        int silenceNeeded = (_frameSize.samples - _primarySampleCount % _frameSize.samples) % _frameSize.samples;
        if (silenceNeeded > 0)
        {
            _nextTimestamp = _primaryAudio.getLast().audioEndTimestamp;
            AudioChunk silence = new AudioChunk(_audioType, new short[silenceNeeded], _nextTimestamp);
            _nextTimestamp += silence.audioDuration;
            _primaryAudio.add(silence);
            _primarySampleCount += silenceNeeded;
            changed = true;
        }

        if (!_primaryAudio.isEmpty())
        {
            long maxStamp = _primaryAudio.getLast().audioEndTimestamp;

            // Finds the first secondary chunk starting strictly after the primary end.
            int startIndex = 0;
            for (; startIndex < _secondaryAudio.size(); startIndex++)
            {
                AudioChunk s = _secondaryAudio.get(startIndex);
                if (s.audioTimestamp - maxStamp > 0) break;
            }

            // move secondary audio starting after the end of the primary audio back to the extra list
            for (int i = _secondaryAudio.size() - 1; i >= startIndex; --i)
            {
                AudioChunk s = _secondaryAudio.remove(i);
                _secondarySampleCount -= s.audioShorts.length;
                _secondaryAudioExtra.addFirst(s);
                changed = true;
            }

            Assert.assertTrue(_secondarySampleCount >= 0);
        }

        // Any buffered primary audio still needs a pass so it can be merged or flushed.
        changed = changed || !_primaryAudio.isEmpty();

        if (changed)
        {
            checkAudioAndNotify();
        }

        // While a correlation is pending, the close notification is sent from its result handler
        // instead.
        if (_correlationDetermining == null)
        {
            notifySourceClosed();
        }
    }

    /**
     * removes numSamples of audio from the front buffer(s)
     */
    private static AudioChunk removeAudio(LinkedList<AudioChunk> audios, AudioType audioType, int numSamples, long newTimestamp)
    {
        // Takes numSamples from the front chunks, splitting the last one and pushing its rest back
        // stamped later by the consumed duration. If the queue runs out, the result is shortened
        // to what was available. The result carries the given type and timestamp, not those of the
        // front chunk.
        short[] newAudio = new short[numSamples];
        int samplesDone = 0;

        while (!audios.isEmpty() && samplesDone < numSamples)
        {
            int neededSamples = numSamples - samplesDone;
            AudioChunk front = audios.remove();
            short[] frontAudio = front.audioShorts;

            if (frontAudio.length <= neededSamples)
            {
                System.arraycopy(frontAudio, 0, newAudio, samplesDone, frontAudio.length);
                samplesDone += frontAudio.length;
            }
            else
            {
                System.arraycopy(frontAudio, 0, newAudio, samplesDone, neededSamples);

                samplesDone = numSamples;
                short[] remainder = new short[frontAudio.length - neededSamples];
                System.arraycopy(frontAudio, neededSamples, remainder, 0, remainder.length);
                audios.addFirst(new AudioChunk(front.audioType, remainder, front.audioTimestamp
                        + front.audioType.getDuration(neededSamples)));
            }
        }

        if (samplesDone < numSamples)
        {
            short[] temp = new short[samplesDone];
            System.arraycopy(newAudio, 0, temp, 0, temp.length);
            newAudio = temp;
        }

        return new AudioChunk(audioType, newAudio, newTimestamp);
    }

    /**
     * removes numSamples of audio from the front buffer(s)
     */
    private static AudioChunk removeAudio(LinkedList<AudioChunk> audios, int numSamples)
    {
        // Precondition: the queue is non-empty; the result keeps the front chunk's type and start
        // timestamp.
        return removeAudio(audios, audios.peek().audioType, numSamples, audios.peek().audioTimestamp);
    }

    /**
     * returns numSamples of audio from the front buffer(s) without removing them from the buffers
     */
    private static AudioChunk peekAudio(List<AudioChunk> audios, int numSamples)
    {
        // Leaves the list unchanged; if it holds fewer than numSamples, the tail of the result
        // stays zero. The first chunk must exist and gives the type and timestamp.
        short[] newAudio = new short[numSamples];
        int samplesDone = 0;
        AudioChunk firstAudioChunk = audios.get(0);

        for (AudioChunk source : audios)
        {
            int neededSamples = numSamples - samplesDone;
            if (neededSamples > source.audioShorts.length) neededSamples = source.audioShorts.length;

            System.arraycopy(source.audioShorts, 0, newAudio, samplesDone, neededSamples);
            samplesDone += neededSamples;

            if (samplesDone >= numSamples) break;
        }

        return new AudioChunk(firstAudioChunk.audioType, newAudio, firstAudioChunk.audioTimestamp);
    }

    /**
     * removes numSamples of audio from the front buffer(s)
     */
    private static int removeAndDiscardAudio(LinkedList<AudioChunk> audios, int numSamples)
    {
        // Same splitting as removeAudio without copying the removed samples; returns how many were
        // removed, which is less than numSamples if the queue runs out.
        int samplesDone = 0;
        while (!audios.isEmpty() && samplesDone < numSamples)
        {
            int neededSamples = numSamples - samplesDone;
            AudioChunk front = audios.remove();
            short[] frontAudio = front.audioShorts;

            if (frontAudio.length <= neededSamples)
            {
                samplesDone += frontAudio.length;
            }
            else
            {
                samplesDone = numSamples;
                short[] remainder = new short[frontAudio.length - neededSamples];
                System.arraycopy(frontAudio, neededSamples, remainder, 0, remainder.length);
                audios.addFirst(new AudioChunk(front.audioType, remainder, front.audioTimestamp
                        + front.audioType.getDuration(neededSamples)));
            }
        }
        return samplesDone;
    }

    /**
     * False when the native library failed to load; calling guessAudioAlignment then throws
     * UnsatisfiedLinkError.
     */
    public static boolean LOAD_NATIVE_LIBRARY_SUCCESS;
    
    static
    {
        LOAD_NATIVE_LIBRARY_SUCCESS = true;
        try
        {
            System.loadLibrary("dmt_native_utils");
        }
        catch (UnsatisfiedLinkError e)
        {
            Logger.error(AlignedMergerPipe.class, "Failed to load native library.", e);
            LOAD_NATIVE_LIBRARY_SUCCESS = false;
        }
    }

    /**
     * Returns an offset in ms that callers range-check against the two bounds passed in.
     */
    static native int guessAudioAlignment(short[] mainChannel, short[] secondaryChannel, int sampleRate, int maxNegativeOffsetMs, int maxPositiveOffsetMs);

    /**
     * Pairs a length in ms with its sample count for the pipe's audio type, computed once.
     */
    private final static class Duration
    {
        final int ms;
        final int samples;

        Duration(AudioType audioType, int ms)
        {
            this.ms = ms;
            this.samples = audioType.getSampleCount(ms);
        }
    }

    /**
     * Set in sourceClosed to the end of the padding silence.
     */
    private long _nextTimestamp;

    private final AudioType _audioType;
    private final Duration _frameSize;
    private final Duration _correlationWindow;
    private final Duration _minSecondaryAdjustment;
    private final Duration _maxSecondaryAdjustment;
    /**
     * True once an adjustment is fixed, either from the start or after a correlation result.
     */
    private boolean _correlationDetermined;
    private Duration _secondaryAdjustment;
    private final AudioSink<AudioChunk> _secondarySink;

    /**
     * Token of the pending correlation run; null when none is running.
     */
    private Object _correlationDetermining;
    private AudioSource<AudioChunk> _secondarySource;
    private final AsyncTaskHandler _workerHandler;
    private final Handler _mainHandler;
    private final LinkedList<AudioChunk> _primaryAudio;
    private final LinkedList<AudioChunk> _secondaryAudio;
    /**
     * Kept in time order; chunks move back to _secondaryAudio only through
     * loadExtraSecondaryAudio.
     */
    private final LinkedList<AudioChunk> _secondaryAudioExtra; // secondary audio not contiguous with _secondaryAudio
    private final LinkedList<MultiChannelAudioChunk> _mergedAudio;

    /**
     * Each count must equal the summed sample lengths of its queue; every add and remove above
     * updates it.
     */
    private int _primarySampleCount;
    private int _secondarySampleCount;
}
