/*
 * Implements each NativeElvis call with fixed answers and keeps a single piece of state,
 * _recognizing. recognize and adapt set it, finishRecognizing clears it, and processAudio returns
 * 1 while it is set and 2 otherwise. A recognize, processAudio, finishRecognizing sequence
 * therefore sees the code change. Every other method ignores its arguments and returns true,
 * false, 0, an empty object or null.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A stand-in for NativeElvis that does not access native Elvis but implements the
 * expected behaviour on Java level. No actual recognition is done and no results
 * can be expected.
 */
class NativeElvisImpersonator implements NativeElvis
{
    /**
     * Starts false, so processAudio returns 2 before any recognize or adapt call.
     */
    private boolean _recognizing;

    @Override
    public boolean listAvailableModels(List<NativeModelInfo> retModels)
    {
        // Adds nothing to retModels, so the caller gets success with the list unchanged.
        return true;
    }

    @Override
    public boolean createElvis(String baseDir, int samplingRate, String license)
    {
        return true;
    }

    @Override
    public void destroyElvis()
    {
    }

    @Override
    public boolean constraintExists(String utf8ConstraintName)
    {
        // Always false, so a caller that adds a constraint only when it is missing will call
        // addConstraint each time; deleteConstraint also reports false.
        return false;
    }

    @Override
    public boolean deleteConstraint(String utf8ConstraintName)
    {
        return false;
    }

    @Override
    public boolean recreateElvis(boolean flushAudio)
    {
        return true;
    }

    @Override
    public Grammar loadGrammar(String grammarPath)
    {
        // Returns a new empty Grammar on each call, whatever the path. saveGrammar writes nothing
        // yet returns true, so a save followed by a load does not give back the saved grammar.
        return new Grammar();
    }

    @Override
    public boolean saveGrammar(String grammarPath, Grammar grammar)
    {
        return true;
    }

    @Override
    public int addConstraint(String utf8ConstraintName, int compLevel, int maxIdleFrames, boolean enhancedWordGraphs, boolean sloppyWords)
    {
        return 0;
    }

    @Override
    public int addExternalPronunciation(Word word)
    {
        return 0;
    }

    @Override
    public boolean clearGrammar()
    {
        return false;
    }

    @Override
    public int addWordClass(WordSlot wdSlot)
    {
        return 0;
    }

    @Override
    public int addWordClassMember(String wdClassOrTransition, Word word, boolean prune)
    {
        return 0;
    }

    @Override
    public int addTransition(String constraint, String wdSlot1, String wdSlot2, int transitionPenalty)
    {
        return 0;
    }

    @Override
    public boolean removeWordClassMember(String wordClass, Word n_word)
    {
        return true;
    }

    @Override
    public boolean recognize(List<String> constraintNames, boolean enhancedWordGraphs)
    {
        this._recognizing = true;
        return true;
    }

    @Override
    public boolean finishRecognizing(boolean useFinalGC)
    {
        this._recognizing = false;
        return true;
    }

    @Override
    public int processAudio(short[] audio)
    {
        // Reads audio.length, so a null buffer throws NullPointerException; the samples themselves
        // are discarded.
        Logger.debug(this, "Recorded " + audio.length + " shorts");
        // For example, recognize then processAudio gives 1; after finishRecognizing, processAudio
        // gives 2.
        return (this._recognizing) ? 1 : 2;
    }

    @Override
    public boolean adapt(String utf8Transcription)
    {
        // Sets the same flag as recognize, and finishAdapting does not clear it. processAudio
        // therefore keeps returning 1 after adaptation until finishRecognizing runs.
        this._recognizing = true;
        return true;
    }

    @Override
    public ElvisAdaptationResult processAdaptation()
    {
        // Returns null, as do getWakeupResult and createBlob, so code using this class receives
        // null from these calls.
        return null;
    }

    @Override
    public boolean loadAdaptation(String workingDir, String uuid, boolean multiSpeaker)
    {
        return true;
    }

    @Override
    public boolean finishAdapting(String saveOrPurge, boolean exportOnly)
    {
        return true;
    }

    @Override
    public boolean clearAdaptation(String workingDir, String uuid, boolean purge)
    {
        return false;
    }

    @Override
    public boolean checkAdaptationStatus(String purge)
    {
        return false;
    }

    @Override
    public ElvisResult getResult(Grammar grammar)
    {
        // Unlike getWakeupResult, this returns a non-null result: an empty n-best list, -1 in each
        // numeric field, NO_COMMAND and a null last argument.
        return new ElvisResult(new ElvisNbestList(new ArrayList(0)), -1, -1L, -1L, -1L, -1L, ElvisResult.WakeupStatus.NO_COMMAND, null);
    }

    @Override
    public boolean wakeupMode(List<String> constraintNames, int penalty, int mode, int startLen, int epLen, int cmdDur, boolean multiSpeaker)
    {
        return true;
    }

    @Override
    public int processWakeupAudio(short[] audio, long sampleOffset)
    {
        return 0;
    }

    @Override
    public boolean finishWakeupMode(String purge)
    {
        return true;
    }

    @Override
    public int getSoundLevel()
    {
        return 0;
    }

    @Override
    public ElvisResult getWakeupResult(boolean returnAll)
    {
        return null;
    }

    @Override
    public boolean endpointingMode(int penalty, int startLen, boolean adaption, String uuid)
    {
        return true;
    }

    @Override
    public int processEndpointingAudio(short[] n_audio)
    {
        return 0;
    }

    @Override
    public boolean finishEndpointing()
    {
        return true;
    }

    @Override
    public void releaseUnusedMemory()
    {
    }

    @Override
    public boolean enableElvisRecognitionLogging(String dir, int size, String transId)
    {
        return false;
    }

    @Override
    public void enableElvisVerboseLogging(boolean enable)
    {
    }

    @Override
    public boolean logMiscInfo(String utf8Tag, String utf8Info)
    {
        return false;
    }

    @Override
    public boolean copyElvisRecognitionLogs(String prefix, String transId)
    {
        return false;
    }

    @Override
    public int setTargetCPU(String arch)
    {
        return 0;
    }

    @Override
    public boolean checkWakeupPhrase(String n_wakeupPhrase)
    {
        return false;
    }

    @Override
    public int getElvisRecognitionLoggingStatus()
    {
        return 0;
    }

    @Override
    public int[] createBlob(List<String> phrases, int numPhrases, int decoyPenalty, boolean isMagic, int maxDuration)
    {
        // Ignores phrases and the other settings and returns null rather than an array.
        return null;
    }

    @Override
    public int forgetBlob()
    {
        return 0;
    }

    @Override
    public int evaluateWakeupPhrase(String wakeupPhrase)
    {
        // Returns 0 for every phrase, so scores from this class never differ between phrases.
        return 0;
    }
}
