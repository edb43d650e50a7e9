/*
 * Wraps one native speech-recognition instance from the "dmt_elvis" library behind a Java API,
 * keeping its handle in _elvis, where 0 means no instance exists. createElvis must run first. It
 * checks any bin file against the requested language and sampling rate, then stores the values
 * that recreateElvis and clearAdaptation later reuse and that build every grammar and adaptation
 * file path as prefix + language + rate + extension. Grammar-building calls set _dirty so that
 * recreateElvis knows to rebuild the instance. For wake-up, processWakeupAudio records the native
 * status and a timestamp, and getWakeupResult turns them into a result that later command-start
 * and command-end statuses extend.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.JSONUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Most public methods first check that _elvis is non-zero, log an error and return a failure value
 * instead of calling native code with an empty handle; the failure value differs per method
 * (false, null, -1, 1 or one of the status constants).
 */
class NativeElvisImpl implements NativeElvis {
    /**
     * Used to find, open, test and delete files through file names it resolves itself, and also
     * handed to the native create and bin-file calls.
     */
    private final FileManager _fileManager;
    /**
     * Native instance handle. createElvis refuses to run while it is non-zero, so an existing
     * handle is never overwritten; destroyElvis, recreateElvis and clearAdaptation reset it to 0
     * after destroying the instance.
     */
    private long _elvis;
    /**
     * Language, sampling rate and bin file name stored by the last successful createElvis; they
     * stay set after destroyElvis so the instance can be rebuilt, and they form part of every
     * grammar and adaptation file name.
     */
    private String _language;
    private int _samplingRate;
    private String _binFile;
    private boolean _released;
    /**
     * Set by loadGrammar, addConstraint, addWordClass and addExternalPronunciation, and cleared by
     * a successful createElvis; recreateElvis rebuilds the instance only when it is set or the
     * caller forces it.
     */
    private boolean _dirty;

    // wakeup handling
    private ElvisResult _lastWakeupResult;
    /**
     * Status returned by the last processWakeupAudio call; getWakeupResult switches on it. It
     * starts at 0, which falls to the switch's default branch.
     */
    private int _lastWakeupStatus;
    /**
     * Reference time passed with the last wake-up audio chunk; the native start and end offsets
     * are converted to durations and subtracted from it.
     */
    private long _lastWakeupTimestamp;

    /**
     * Only stores the file manager; no native instance exists until createElvis succeeds.
     */
    NativeElvisImpl(FileManager fileManager) {
        this._fileManager = fileManager;
    }

    /*
     * Native Methods
     */
    public native long elvisCreate(FileManager fileManager, String binFile, String language, int samplingRate);

    public native void elvisDestroy(long elvis);

    public native int elvisAddWordClass(long elvis, String name, int type, boolean rebuildable);

    public native int elvisAddClassMember(long elvis, String wordclass, String wordform, String spokenform, int userId,
            boolean allowReplacements, int numPronunsAllowed);

    public native boolean elvisRemoveClassMember(long elvis, String name, String word);

    public native int elvisAddExternalPronunciation(long elvis, String wordform, String phraseform);

    public native int elvisLoad(long elvis, String psaFile, String adpFile, boolean isUnsupervised);

    public native int elvisSave(long elvis, String psaFile);

    public native int elvisAddConstraint(long elvis, String name, int classCount, int transitionCount,
            boolean hasPenalties, boolean reset);

    public native int elvisAddTransition(long elvis, String name, String fromWordclass, String toWordclass, int penalty);

    public native int elvisDeleteConstraint(long elvis, String name);

    public native boolean elvisConstraintExists(long elvis, String name);

    public native int elvisClearGrammar(long elvis);

    public native int elvisStartRecognizing(long elvis, String[] constraints, int count, boolean resetChannel);

    public native int elvisStopRecognizing(long elvis, boolean abort);

    public native int elvisProcessAudio(long elvis, short[] samples, int count);

    public native int elvisProcessWakeupAudio(long elvis, short[] samples, int count);

    public native int elvisGetChoiceCount(long elvis);

    public native int elvisGetGateConfidence(long elvis);

    /**
     * getResult passes the same list for every choice index and afterwards converts whatever
     * entries the list holds.
     */
    public native int elvisGetChoiceListEntry(long elvis, int choice, List<NbestEntryJni> nbest);

    public native int elvisStartWakeupMode(long elvis, String[] wakeupPhrases, int penalty, int mode,
            int bailout, int bailoutEnd, int minSpeechDuration, boolean autoAdapt);

    /**
     * getWakeupResult reads only the first entry this puts into the list and treats an empty list
     * as an error.
     */
    public native int elvisGetWakeupEntry(long elvis, List<NbestEntryJni> nbest);

    /**
     * The boolean selects the command search: getWakeupResult passes false for the wake-up
     * phrase's own timing and true for the voice command that follows it.
     */
    public native int elvisGetWakeupStartTime(long elvis, boolean cmdSearch);

    public native int elvisGetWakeupEndTime(long elvis, boolean cmdSearch);

    public native int elvisStopWakeupMode(long elvis, String adpFile);

    public native int elvisStartEndpointing(long elvis, int neededSamples, int ignoredSamples, boolean resetChannel,
            String loggingFolder);

    public native int elvisProcessEndpointingAudio(long elvis, short[] samples, int count);

    public native int elvisStopEndpointing(long elvis);

    public native boolean elvisCheckWakeupPhrase(long elvis, String wakeupPhrase);

    public native int elvisStartAdaptation(long elvis, String text);

    public native int elvisProcessAdaptation(long elvis);

    public native int elvisEndAdaptationSession(long elvis, String adpFile, boolean abort);

    public native boolean elvisCheckAdaptationStatus(long elvis);

    public native int elvisGetSoundLevel(long elvis);

    public native void elvisEnableVerboseLogging(boolean enable);

    public native int elvisEnableRecognitionLogging(long elvis, String loggingPath, int logMillis, String metadata);

    public native int elvisGetMiscLoggingSize(long elvis);

    /**
     * The caller must size the buffer first with elvisGetMiscLoggingSize; getMiscLogging does
     * this.
     */
    public native int elvisGetMiscLogging(long elvis, byte[] data);

    public native int elvisGetRecognitionLoggingStatus(long elvis);

    public native boolean elvisLogMiscInfo(long elvis, String origin, String data);

    public native int elvisReleaseUnusedMemory(long elvis);

    // GetParamsFromBinFile returns 0 if successful.
    public native static int elvisGetParamsFromBinFile(FileManager fileManager, String binFileName,
            BinFileParametersJni bf);

    public native int[] elvisCreateBlob(long elvis, String[] wakeupPhrases, int numPhrases, int decoyPenalty,
            int isMagic, int maxDuration);

    public native int elvisSetTargetCPU(long elvis, String cpu);

    public native int elvisForgetBlob(long elvis);

    public native int elvisEvaluateWakeupPhrase(long elvis, String wakeupPhrase);

    /**
     * Several names share a value (ELVIS_OOM and ELVIS_SPEECH are both 1; ELVIS_DONE and
     * ELVIS_INVALID_LANGUAGE are both 2), so a code's meaning depends on which call produced it.
     * The wrappers also return ELVIS_INVALID_LANGUAGE (2) as their own generic failure code.
     */
    private static final int ELVIS_OK = 0;
    private static final int ELVIS_VOCABULARY_FULL = 7;

    /**
     * Audio-processing statuses; getWakeupResult compares the stored wake-up status with
     * ELVIS_DONE and with the literals 3, 4 and 5.
     */
    private static final int ELVIS_DONE = 2;
    private static final int ELVIS_SPEECH = 1;

    private static final int ELVIS_ARGUMENT_ERROR = 4;
    private static final int ELVIS_FILE_ERROR = 3;
    private static final int ELVIS_UNSUPPORTED_OPERATION = 5;
    private static final int ELVIS_NO_PRONUNCIATION = 6;
    private static final int ELVIS_OOM = 1;
    private static final int ELVIS_OTHER_ERROR = 8;
    private static final int ELVIS_NOSPEECH = 0;
    private static final int ELVIS_INVALID_LANGUAGE = 2;
    private static final int ELVIS_SPEECH_ERROR = 3;

    /** Set to true if JNI methods are available and can be called. */
    static boolean LOAD_LIBRARY_SUCCESS = true;

    /*
     * Prevent attempts to call JNI methods if the library failed to load.
     */
    static {
        try {
            // UnsatisfiedLinkError is caught, so the class still initializes without the library;
            // only LOAD_LIBRARY_SUCCESS records the failure.
            System.loadLibrary("dmt_elvis");
        } catch (UnsatisfiedLinkError e) {
            Logger.error(NativeElvisImpl.class, "Failed to load native library.", e);
            LOAD_LIBRARY_SUCCESS = false;
        }
    }

    /**
     * Any non-zero native status becomes null, so callers such as createElvis treat null as "bin
     * file could not be read".
     */
    static BinFileParametersJni getBinFileParameters(FileManager fsInstance, String filename) {
        BinFileParametersJni result = new BinFileParametersJni();
        if (elvisGetParamsFromBinFile(fsInstance, filename, result) == 0)
            return result;
        else
            return null;
    }

    /**
     * Appends one entry per matching bin file to the caller's list. The LangSpecs helpers pull
     * language, quality and rate out of the match, and files for which language or rate comes back
     * null are skipped.
     */
    public boolean listAvailableModels(List<NativeModelInfo> models) {
        // Four groups, for example "abc_def_g1_16k.bin" gives "abc", "def", "g1" and "16"; the
        // "k.bin" suffix must follow the digits exactly.
        Pattern filePattern = Pattern.compile("([a-z]+)_([a-z]+)_([a-z0-9]+)_(\\d+)k\\.bin");
        String matchingFileNames[] = _fileManager.findFiles(filePattern);
        if (matchingFileNames != null && matchingFileNames.length > 0) {
            for (String filename : matchingFileNames) {
                Matcher m = filePattern.matcher(filename);
                if (m.matches()) {
                    String language = LangSpecs.getMatchedBinfileLanguage(m);
                    String model = LangSpecs.getMatchedBinfileQuality(m);
                    String rate = LangSpecs.getMatchedBinfileRateKhz(m);
                    if (language != null && rate != null) {
                        models.add(new NativeModelInfo(language, model, Integer.parseInt(rate)));
                    }
                }
            }
        }
        // Returns true even when findFiles returns null or nothing matches; the caller has to
        // inspect the list.
        return true;
    }

    public boolean createElvis(String language, int samplingRate, String binFile) {
        // A second create without destroyElvis fails here and leaves the current instance in use.
        if (_elvis != 0) {
            Logger.error(this, "createElvis: native Elvis already exists.");
            return false;
        }
        // With neither bin file nor language, _elvis stays 0 and the method ends in the "Unable to
        // create" branch.
        if (binFile == null) {
            if (language != null) {
                _elvis = elvisCreate(_fileManager, null, new String(language), samplingRate);
            } else {
                Logger.error(this, "No binfile or language specified.");
            }
        } else {
            // A bin file that cannot be read falls back to a language-only create when a language
            // was given. binFile is still stored on success, so a later recreateElvis will look
            // for the same file again.
            BinFileParametersJni binParams = getBinFileParameters(_fileManager, binFile);
            if (binParams == null) {
                Logger.warn(this, "createElvis: Elvis binfile not found: " + binFile);
                if (language != null) {
                    _elvis = elvisCreate(_fileManager, null, new String(language), samplingRate);
                }
            } else {
                // When both are given they must agree with the file. For example, a request for
                // rate 16000 against a file reporting 8000 returns false before any native call.
                if (language != null) {
                    if (!language.equals(binParams._languageCode) || binParams._sampleRate != samplingRate) {
                        Logger.error(this, "createElvis: wrong language / sampling rate detected for Elvis bin file");
                        Logger.error(this, "Found " + binParams._languageCode + ":" + binParams._sampleRate + ", expected " + language + ":" + samplingRate);
                        Logger.error(this, "Unable to create native Elvis with requested language and frequency.");
                        return false;
                    }
                } else {
                    // With no language given, the file's language and rate are adopted so that
                    // _language and _samplingRate are valid for building file paths.
                    language = binParams._languageCode;
                    samplingRate = binParams._sampleRate;
                }
                // When the bin file is used, no language is passed to the native create; the
                // stored language and rate are the ones checked or adopted above.
                _elvis = elvisCreate(_fileManager, new String(binFile), null, 1234);
            }
        }
        // _dirty is cleared because a new instance carries no grammar edits yet.
        if (_elvis != 0) {
            Logger.debug(this, "Created native Elvis");
            _language = language;
            _samplingRate = samplingRate;
            _binFile = binFile;
            _dirty = false;
            return true;
        } else {
            Logger.error(this, "Unable to create native Elvis");
        }
        return false;
    }

    /**
     * Without the dirty flag or force, nothing is rebuilt and the result only reports whether a
     * handle exists. This means a destroyed, clean instance returns false until force is passed.
     */
    public boolean recreateElvis(boolean force) {
        // Recreate native Elvis if the dirty flag is set or if forced.
        if (_dirty || force) {
            boolean success = true;
            if (_elvis != 0) {
                elvisDestroy(_elvis);
                _elvis = 0;
            }

            // Rebuilds from the stored creation parameters. If createElvis never succeeded, these
            // are null and 0 and the rebuild fails.
            success = createElvis(_language, _samplingRate, _binFile);
            return success;
        }
        return _elvis != 0;
    }

    /**
     * Stored language, rate and bin file are kept, so createElvis or a forced recreateElvis can
     * rebuild the same configuration.
     */
    public void destroyElvis() {
        if (_elvis == 0) {
            Logger.error(this, "destroyElvis: native Elvis does not exist!");
            return;
        }
        elvisDestroy(_elvis);
        _elvis = 0;
        Logger.debug(this, "Destroyed native Elvis");
    }

    /**
     * Reads a JSON .grm file and the native .psa file that share one name, for example prefix
     * "g_", language "xx" and rate 16000 give "g_xx16000.grm" and "g_xx16000.psa". The .psa file
     * is loaded into the native instance only after the .grm file parsed into a Grammar. A missing
     * or unreadable .grm file returns null without touching the native instance.
     */
    public Grammar loadGrammar(String filepath) {
        Grammar grammar = null;

        String psaFilePath = filepath + _language + _samplingRate + ".psa";
        String grmFilePath = filepath + _language + _samplingRate + ".grm";

        if (_elvis == 0) {
            Logger.error(this, "loadGrammar(" + filepath + "): native Elvis does not exist.");
            return null;
        }

        FileInputStream s = _fileManager.openFileForReading(grmFilePath);
        if (s != null) {
            try {
                JSONObject json = JSONUtils.readFromStream(s);
                s.close();
                grammar = Grammar.createFromJSON(json);
            } catch (Exception e) {
                Logger.error(this, "Error reading Elvis grm file", e);
            }
        }

        if (grammar != null) {
            // A null adaptation path loads only the grammar file.
            int stat = elvisLoad(_elvis, psaFilePath, null, false);
            if (stat != ELVIS_OK) {
                Logger.error(this, "loadGrammar (" + psaFilePath + ") error loading Elvis: " + stat);
                return null;
            }
            // Marks the instance dirty so that the next recreateElvis discards the loaded grammar.
            _dirty = true;
        }

        return grammar;
    }

    /**
     * Writes the same file pair that loadGrammar reads. The native .psa file is written first, and
     * if the .grm file then cannot be opened or written, the method returns false with the .psa
     * file already on disk.
     */
    public boolean saveGrammar(String filepath, Grammar grammar) {
        String psaFilePath = filepath + _language + _samplingRate + ".psa";
        String grmFilePath = filepath + _language + _samplingRate + ".grm";

        if (_elvis == 0) {
            Logger.error(this, "saveGrammar(" + filepath + "): native Elvis does not exist.");
            return false;
        }

        // save psa file
        int stat = elvisSave(_elvis, psaFilePath);
        if (stat != ELVIS_OK) {
            Logger.error(this, "saveGrammar (" + psaFilePath + ") error saving native Elvis grammar: " + stat);
            return false;
        }

        // save grm file
        FileOutputStream s = _fileManager.openFileForWriting(grmFilePath);
        if (s != null) {
            try {
                JSONUtils.saveToStream(grammar.toJSON(), s);
                s.close();
                return true;
            } catch (Exception e) {
                Logger.error(this, "Error saving Elvis grammar", e);
            }
        }
        return false;
    }

    /*
     * ELVIS GRAMMAR-BUILDING OPERATIONS
     */
    public int addConstraint(String name, int classCount, int transitionCount, boolean hasPenalties, boolean reset) {
        // _dirty is set before the native call, so even a failed add marks the instance for
        // rebuilding; the native status is returned unchanged.
        if (_elvis == 0) {
            Logger.error(this, "addConstraint (" + name + "): native Elvis does not exist!");
            return ELVIS_INVALID_LANGUAGE;
        }
        _dirty = true;
        return elvisAddConstraint(_elvis, name, classCount, transitionCount, hasPenalties, reset);
    }

    /**
     * True only for ELVIS_OK. Deleting a constraint does not set _dirty.
     */
    public boolean deleteConstraint(String name) {
        if (_elvis == 0) {
            Logger.error(this, "deleteConstraint (" + name + "): native Elvis does not exist!");
            return false;
        }
        return (elvisDeleteConstraint(_elvis, name) == ELVIS_OK);
    }

    /**
     * False both when no handle exists and when the constraint is absent, so the two cases cannot
     * be told apart here.
     */
    public boolean constraintExists(String name) {
        if (_elvis == 0) {
            Logger.error(this, "constraintExists (" + name + "): native Elvis does not exist!");
            return false;
        }
        return elvisConstraintExists(_elvis, name);
    }

    /**
     * Clearing does not change _dirty.
     */
    public boolean clearGrammar() {
        if (_elvis == 0) {
            Logger.error(this, "clearConstraints: native Elvis does not exist!");
            return false;
        }

        int status = elvisClearGrammar(_elvis);
        if (status != ELVIS_OK) {
            Logger.error(this, "Erroring Clearing Elvis constraints.");
            return false;
        } else {
            Logger.debug(this, "Cleared Elvis constraints.");
            return true;
        }
    }

    /**
     * Returns ELVIS_INVALID_LANGUAGE (2) for a null slot or missing handle; otherwise it returns
     * the native status. Only a native result of 2 is logged, and other non-zero codes pass back
     * silently.
     */
    public int addWordClass(WordSlot wordSlot) {
        int stat = ELVIS_INVALID_LANGUAGE;
        if (wordSlot == null) {
            Logger.error(this, "addWordClass (): invalid WordSlot!");
        } else {
            String name = wordSlot.getId();
            if (_elvis == 0) {
                Logger.error(this, "addWordClass (" + name + "): native Elvis does not exist!");
            } else {
                // A rebuild type of 0 maps to a rebuildable class; any other value maps to a
                // non-rebuildable one.
                boolean rebuild = wordSlot.getRebuildType() == 0;
                stat = elvisAddWordClass(_elvis, name, wordSlot.getType(), rebuild);
                if (stat == ELVIS_INVALID_LANGUAGE) {
                    Logger.error(this, "Error adding word class to native Elvis: " + name + ".");
                }
                // Set whenever the native call was made, whatever its status.
                _dirty = true;
            }
        }
        return stat;
    }

    /**
     * Maps native results to three values: ELVIS_OK (0) on success, 1 when no pronunciation exists
     * (logged as a warning), and 2 for any other error. Unlike addWordClass, this does not set
     * _dirty.
     */
    public int addWordClassMember(String wordClass, Word word, boolean addVariants) {
        if (_elvis == 0) {
            Logger.error(this, "addWordClassMembers (Class " + wordClass + "): native Elvis does not exist!");
            return ELVIS_INVALID_LANGUAGE;
        }

        if (word == null) {
            Logger.error(this, "addWordClassMembers (Class " + wordClass + "): word list is null!");
            return ELVIS_INVALID_LANGUAGE;
        }

        String surfaceForm = word.getSurfaceForm();
        String spokenForm = word.getSpokenForm();
        // At most 10 pronunciations are requested per member.
        int status = elvisAddClassMember(_elvis, wordClass, surfaceForm, spokenForm, word.getUserId(), addVariants, 10);
        if (status == ELVIS_NO_PRONUNCIATION) {
            Logger.warn(this, "No pronunciation found.  Cannot add member to word class (" + wordClass + "): " + surfaceForm + "," + spokenForm);
            return 1;
        } else if (status != ELVIS_OK) {
            Logger.error(this, "Could not add member to word class (" + wordClass + "): " + surfaceForm + "," + spokenForm);
            return ELVIS_INVALID_LANGUAGE;
        }
        return ELVIS_OK;
    }

    /**
     * The member is matched by surface form only; the spoken form is not passed.
     */
    public boolean removeWordClassMember(String wordClass, Word word) {
        if (_elvis == 0) {
            Logger.error(this, "removeWordClassMember (Class " + wordClass + "): native Elvis does not exist!");
            return false;
        }

        if (word == null) {
            Logger.error(this, "removeWordClassMember (Class " + wordClass + "): word is null!");
            return false;
        }

        return elvisRemoveClassMember(_elvis, wordClass, word.getSurfaceForm());
    }

    /**
     * Uses the same 0, 1, 2 result mapping as addWordClassMember, but sets _dirty before the
     * native call.
     */
    public int addExternalPronunciation(Word word) {
        if (word == null) {
            Logger.error(this, "addExternalPronunciation (): invalid word!");
            return ELVIS_INVALID_LANGUAGE;
        }

        if (_elvis == 0) {
            Logger.error(this, "addExternalPronunciation (" + word.toString() + "): native Elvis does not exist!");
            return ELVIS_INVALID_LANGUAGE;
        }
        _dirty = true;

        String surfaceForm = word.getSurfaceForm();
        String spokenForm = word.getSpokenForm();
        int status = elvisAddExternalPronunciation(_elvis, surfaceForm, spokenForm);
        if (status == ELVIS_NO_PRONUNCIATION) {
            Logger.warn(this, "addExternalPronunciation (" + word.toString() + "): no pronunciation found.");
            return 1;
        } else if (status != ELVIS_OK) {
            Logger.error(this, "addExternalPronunciation (" + word.toString() + "): native Elvis error.");
            return ELVIS_INVALID_LANGUAGE;
        }
        return ELVIS_OK;
    }

    /**
     * Returns 1 on any failure, including a missing handle, and ELVIS_OK on success.
     */
    public int addTransition(String constraint, String word1, String word2, int penalty) {
        if (_elvis == 0) {
            Logger.error(this, "Error adding transitions to constraint (" + constraint + "): " + word1 + "," + word2 + ": native Elvis does not exist.");
            return 1;
        }

        // A null end is replaced by the class name _CONSTRAINT_CLASS_START or
        // _CONSTRAINT_CLASS_END. For example, addTransition("c", null, "A", 0) adds a transition
        // from _CONSTRAINT_CLASS_START to "A".
        if (word1 == null) {
            word1 = "_CONSTRAINT_CLASS_START";
        }
        if (word2 == null) {
            word2 = "_CONSTRAINT_CLASS_END";
        }

        int status = elvisAddTransition(_elvis, constraint, word1, word2, penalty);
        if (status != ELVIS_OK) {
            Logger.error(this, "Error adding transitions to constraint (" + constraint + "): " + word1 + "," + word2);
            return 1;
        }
        return ELVIS_OK;
    }

    /** @return indicator that the reco call succeeded */
    public boolean recognize(List<String> activeConstraints, boolean resetChannel) {
        if (_elvis == 0) {
            Logger.error(this, "Error starting recognize: native Elvis does not exist.");
            return false;
        }

        if (activeConstraints == null || activeConstraints.isEmpty()) {
            Logger.error(this, "Error starting recognize: empty active constraint list.");
            return false;
        }

        // Copies the list in iteration order, so the count handed to the native call equals the
        // list size.
        int nConstraints = 0;
        String[] constraints = new String[activeConstraints.size()];

        Logger.debug(this, "Starting Recognition with following constraints:");
        for (String c : activeConstraints) {
            constraints[nConstraints] = c;
            Logger.debug(this, "Constraint [" + nConstraints + "]: " + constraints[nConstraints]);
            nConstraints++;
        }

        // After a successful start, audio goes in through processAudio and results come out
        // through getResult.
        return (elvisStartRecognizing(_elvis, constraints, nConstraints, resetChannel) == ELVIS_OK);
    }

    /**
     * A null or empty phrase list fails before any native call; the phrases are copied in list
     * order.
     */
    public boolean wakeupMode(List<String> wakeupPhrases, int penalty, int mode,
            int commandStartBailoutMs, int commandEndBailoutMs, int commandMinSpeechMs, boolean autoAdapt) {
        if (_elvis == 0) {
            Logger.error(this, "Error starting wakeup mode: native Elvis does not exist.");
            return false;
        }

        if (wakeupPhrases == null || wakeupPhrases.isEmpty()) {
            Logger.error(this, "Error starting wake-up: empty wake-up phrase list.");
            return false;
        }

        int nPhrases = 0;
        String[] phrases = new String[wakeupPhrases.size()];

        Logger.debug(this, "Starting Wakeup Mode with following phrases:");
        for (String p : wakeupPhrases) {
            phrases[nPhrases] = p;
            Logger.debug(this, "Phrase [" + nPhrases + "]: " + phrases[nPhrases]);
            nPhrases++;
        }

        // reset wakeup result
        _lastWakeupResult = null;

        // Because _lastWakeupResult was cleared just above, statuses 3 to 5 in getWakeupResult
        // produce no result until a new ELVIS_DONE result is stored.
        return (elvisStartWakeupMode(_elvis, phrases, penalty, mode, commandStartBailoutMs,
                commandEndBailoutMs, commandMinSpeechMs, autoAdapt) == ELVIS_OK);
    }

    public boolean finishRecognizing(boolean killSession) {
        if (_elvis == 0) {
            return false;
        }
        // killSession is passed as the native abort flag.
        return (elvisStopRecognizing(_elvis, killSession) == ELVIS_OK);
    }

    /**
     * Wake-up adaptation data is written to prefix + language + rate + ".wuwadp".
     */
    public boolean finishWakeupMode(String filepath) {
        String adpFilePath = filepath + _language + _samplingRate + ".wuwadp";

        if (_elvis == 0) {
            return false;
        }

        // Only ELVIS_FILE_ERROR (3) counts as failure; every other status, including other
        // non-zero codes, returns true.
        return (ELVIS_FILE_ERROR != elvisStopWakeupMode(_elvis, adpFilePath));
    }

    public boolean endpointingMode(int neededSamples, int ignoredSamples,
            boolean resetChannel, String loggingFolder) {
        if (_elvis == 0) {
            Logger.error(this, "Error starting endpointing mode: native Elvis does not exist.");
            return false;
        }

        Logger.debug(this, "Starting Endpointing Mode.");
        return (elvisStartEndpointing(_elvis, neededSamples, ignoredSamples,
                resetChannel, loggingFolder) == ELVIS_OK);
    }

    /**
     * A missing handle returns ELVIS_FILE_ERROR (3). Null audio returns ELVIS_OK without a native
     * call.
     */
    public int processEndpointingAudio(short[] audio) {
        int s = ELVIS_OK;
        if (_elvis == 0) {
            Logger.error(this, "processEndpointingAudio: native Elvis does not exist.");
            return ELVIS_FILE_ERROR;
        }

        if (audio == null) {
            return s;
        }

        s = elvisProcessEndpointingAudio(_elvis, audio, audio.length);
        return s;
    }

    public boolean finishEndpointing() {
        if (_elvis == 0) {
            return false;
        }
        return (elvisStopEndpointing(_elvis) == ELVIS_OK);
    }

    /** @return indicator that the adapt call succeeded */
    public boolean adapt(String adaptionPhrase) {
        if (_elvis == 0) {
            Logger.error(this, "Error starting adaptation: native Elvis does not exist.");
            return false;
        }

        // A null or empty phrase is rejected before the native call.
        if (adaptionPhrase == null || adaptionPhrase.length() == 0) {
            Logger.error(this, "Error starting adaptation: invalid phrase.");
            return false;
        }

        return (elvisStartAdaptation(_elvis, adaptionPhrase) == ELVIS_OK);
    }

    /**
     * Always returns a non-null result object. Without a handle it carries status false and null
     * logging; otherwise the misc logging is read after the processing step.
     */
    public ElvisAdaptationResult processAdaptation() {
        ElvisAdaptationResult adaptResult = null;
        boolean adaptStatus = false;
        String miscLogging = null;
        if (_elvis != 0) {
            adaptStatus = (elvisProcessAdaptation(_elvis) == ELVIS_OK);
            miscLogging = getMiscLogging();
        }
        adaptResult = new ElvisAdaptationResult(adaptStatus, miscLogging);
        return adaptResult;
    }

    /**
     * The extension is chosen by the caller. A missing file is not an error: the method returns
     * true without loading anything.
     */
    public boolean loadAdaptation(String filepath, String ext, boolean isUnsupervised) {
        String adpFilePath = filepath + _language + _samplingRate + ext;
        if (_elvis == 0) {
            Logger.error(this, "loadAdaptation(" + filepath + "): native Elvis does not exist.");
            return false;
        }

        if (_fileManager.exists(adpFilePath)) {
            // A null grammar path loads only the adaptation data.
            int stat = elvisLoad(_elvis, null, adpFilePath, isUnsupervised);
            if (stat != ELVIS_OK) {
                Logger.error(this, "loadAdaptation (" + adpFilePath + ") error loading Elvis with adaptation data: "
                        + stat);
                return false;
            }
        }
        return true;
    }

    public boolean finishAdapting(String filepath, boolean killSession) {
        // Adaptation data is written to prefix + language + rate + ".adp", the same name
        // checkAdaptationStatus tests for.
        String adpFilePath = filepath + _language + _samplingRate + ".adp";

        if (_elvis == 0) {
            return false;
        }

        return (elvisEndAdaptationSession(_elvis, adpFilePath, killSession) == ELVIS_OK);
    }

    /**
     * The native status is asked for only when the .adp file exists; otherwise the result is
     * false.
     */
    public boolean checkAdaptationStatus(String filepath) {
        if (_elvis == 0) {
            Logger.error(this, "Error checking adaptation status: native Elvis does not exist.");
            return false;
        } else if (_fileManager.exists(filepath + _language + _samplingRate + ".adp")) {
            return elvisCheckAdaptationStatus(_elvis);
        } else {
            return false;
        }
    }

    /**
     * Destroys the instance, deletes the adaptation files and creates a fresh instance from the
     * stored parameters. Grammar and adaptation loaded into the old instance are gone, and _dirty
     * is cleared by the new create. If creation fails, _elvis stays 0.
     */
    public boolean clearAdaptation(String filepath, String fileExt, boolean wildcardFileDelete) {
        if (_elvis == 0) {
            Logger.error(this, "clearAdaptation: native Elvis does not exist!");
            return false;
        }

        // destroy the native elvis instance and delete associated file(s)
        elvisDestroy(_elvis);
        _elvis = 0;

        // In wildcard mode the extension string goes to findFiles and every returned name is
        // deleted; filepath is not used in this branch.
        if (wildcardFileDelete) {
            String[] fileNames = _fileManager.findFiles(fileExt);
            if (fileNames != null) {
                for (String f : fileNames) {
                    _fileManager.delete(f);
                }
            }
        } else {
            String adpFilePath = filepath + _language + _samplingRate + fileExt;
            _fileManager.delete(adpFilePath);
        }

        // Create new native Elvis instance
        return createElvis(_language, _samplingRate, _binFile);
    }

    /**
     * Same contract as processEndpointingAudio: ELVIS_FILE_ERROR (3) without a handle, and
     * ELVIS_OK for null samples.
     */
    public int processAudio(short[] samples) {
        int s = ELVIS_OK;
        if (_elvis == 0) {
            Logger.error(this, "processAudio: native Elvis does not exist.");
            return ELVIS_FILE_ERROR;
        }

        if (samples == null) {
            return s;
        }

        s = elvisProcessAudio(_elvis, samples, samples.length);
        return s;
    }

    /**
     * Status and timestamp are recorded even for null samples, which store ELVIS_OK (0). A
     * following getWakeupResult therefore takes its default branch and returns null.
     */
    public int processWakeupAudio(short[] samples, long timestamp) {
        int s = ELVIS_OK;
        if (_elvis == 0) {
            Logger.error(this, "processWakeupAudio: native Elvis does not exist.");
            return ELVIS_FILE_ERROR;
        }

        if (samples != null) {
            s = elvisProcessWakeupAudio(_elvis, samples, samples.length);
        }
        // store wakeup status from elvis
        _lastWakeupStatus = s;
        // store timestamp
        _lastWakeupTimestamp = timestamp;
        return s;
    }

    /**
     * -1 means there is no handle.
     */
    public int getSoundLevel() {
        int soundLevel = -1;
        if (_elvis == 0) {
            Logger.error(this, "getSoundLevel: native Elvis does not exist.");
        } else {
            soundLevel = elvisGetSoundLevel(_elvis);
        }
        return soundLevel;
    }

    /**
     * Reads the choice count and gate confidence once, then asks for each choice by index into one
     * list. Each entry is converted with the grammar, and the list passes through
     * DefaultResultFilter. Returns null without a handle, on a negative count, with zero choices,
     * or when no entries arrived.
     */
    public ElvisResult getResult(Grammar grammar) {
        ElvisResult result = null;
        ElvisNbestList nbest = null;

        if (_elvis == 0) {
            Logger.error(this, "getResult: native Elvis does not exist.");
            return null;
        }

        int choices = elvisGetChoiceCount(_elvis);
        int gateConf = elvisGetGateConfidence(_elvis);

        if (choices < 0) {
            Logger.error(this, "getResult: error retrieving choices.");
        } else if (choices == 0) {
            Logger.debug(this, "getResult: no choices available.");
        } else if (choices > 0) {
            Logger.debug(this, "getResult: " + choices + " choices.");

            ArrayList<NbestEntryJni> jniEntries = new ArrayList<NbestEntryJni>(choices);
            for (int i = 0; i < choices; i++) {
                // The loop stops at the first failed entry but keeps the ones gathered so far. For
                // example, with 3 choices and index 2 failing, 2 entries are converted.
                int stat = elvisGetChoiceListEntry(_elvis, i, jniEntries);
                if (stat != ELVIS_OK) {
                    Logger.error(this, "elvis result error.");
                    break;
                }
            }

            // convert JNI Nbest entries to real Nbest entries
            ArrayList<ElvisNbestList.Entry> entries = new ArrayList<ElvisNbestList.Entry>(choices);
            for (int i = 0; i < jniEntries.size(); i++) {
                entries.add(jniEntries.get(i).createRealEntry(grammar));
            }
            nbest = new ElvisNbestList(entries);
        }

        if ((nbest != null) && (!nbest.isEmpty())) {
            // Recognition results carry -1 for all four wake-up timestamps and the NO_COMMAND
            // status.
            result = new ElvisResult(nbest, gateConf, -1L, -1L,
                    -1L, -1L, ElvisResult.WakeupStatus.NO_COMMAND,
                    getMiscLogging());

            // apply the default result filter
            DefaultResultFilter drf = new DefaultResultFilter();
            // The returned object is whatever the filter produces, not necessarily the one built
            // above.
            result = drf.applyFilter(result);
        } else {
            Logger.warn(this, "No nbest results.");
        }

        return result;
    }

    /**
     * Builds a result from the status and timestamp stored by the last processWakeupAudio call.
     * Native time values are passed through AudioType.getDuration and subtracted from that
     * timestamp, so each one counts back from the moment of that call. A native value of -1 stays
     * -1 in the result.
     */
    public ElvisResult getWakeupResult(boolean seamless) {
        ElvisResult result = null;

        if (_elvis == 0) {
            Logger.error(this, "getWakeupResult: native Elvis does not exist.");
            return null;
        }

        // assume 16-bit pcm
        AudioType audioType = new AudioType(AudioType.Encoding.PCM_16, _samplingRate);

        switch (_lastWakeupStatus) {
            // A new wake-up. A failed or empty entry breaks out with a null result, which also
            // clears _lastWakeupResult.
            case ELVIS_DONE: {
                // get timing info
                int wakeupStart = elvisGetWakeupStartTime(_elvis, false);
                int wakeupEnd = elvisGetWakeupEndTime(_elvis, false);
                // get nbest list
                ArrayList<NbestEntryJni> jniEntries = new ArrayList<NbestEntryJni>(1);
                int stat = elvisGetWakeupEntry(_elvis, jniEntries);
                if (stat != ELVIS_OK || jniEntries.isEmpty()) {
                    Logger.error(this, "elvis result error.");
                    break;
                }
                // set timestamps
                long wakeupStartTimestamp = -1L;
                if (wakeupStart != -1) {
                    wakeupStartTimestamp = _lastWakeupTimestamp - audioType.getDuration(wakeupStart);
                } else {
                    Logger.error(this, "getWakeupResult: error retrieving wake-up start time.");
                }
                long wakeupEndTimestamp = -1L;
                if (wakeupEnd != -1) {
                    wakeupEndTimestamp = _lastWakeupTimestamp - audioType.getDuration(wakeupEnd);
                } else {
                    Logger.error(this, "getWakeupResult: error retrieving wake-up end time.");
                }
                // Only the first native entry is used, and it is converted without a grammar.
                ElvisNbestList nBest = new ElvisNbestList(jniEntries.get(0).createRealEntry(null));
                result = new ElvisResult(nBest, -1,
                        wakeupStartTimestamp, wakeupEndTimestamp,
                        -1L, -1L,
                        (seamless ? ElvisResult.WakeupStatus.MAYBE_COMMAND : ElvisResult.WakeupStatus.NO_COMMAND),
                        getMiscLogging());
                break;
            }
            // Reuses the stored wake-up's choices, confidence and timestamps, and adds a command
            // start time from the command search.
            case 3: {
                // voice command start detected
                if (_lastWakeupResult != null) {
                    int commandStart = elvisGetWakeupStartTime(_elvis, true);
                    long commandStartTimestamp = -1L;
                    if (commandStart != -1) {
                        commandStartTimestamp = _lastWakeupTimestamp - audioType.getDuration(commandStart);
                    } else {
                        Logger.error(this, "getWakeupResult: error retrieving wake-up command start time.");
                    }
                    result = new ElvisResult(_lastWakeupResult.getChoiceList(),
                            _lastWakeupResult.getGateConfidence(), _lastWakeupResult.getWakeupStartTimestamp(),
                            _lastWakeupResult.getWakeupEndTimestamp(), commandStartTimestamp, -1L, ElvisResult.WakeupStatus.COMMAND_STARTED,
                            getMiscLogging());
                }
                break;
            }
            // Carries forward the command start timestamp, which is only set when the stored
            // result came from a status-3 call.
            case 4: {
                // voice command end detected
                if (_lastWakeupResult != null) {
                    int commandEnd = elvisGetWakeupEndTime(_elvis, true);
                    long commandEndTimestamp = -1L;
                    if (commandEnd != -1) {
                        commandEndTimestamp = _lastWakeupTimestamp - audioType.getDuration(commandEnd);
                    } else {
                        Logger.error(this, "getWakeupResult: error retrieving wake-up command end time.");
                    }
                    result = new ElvisResult(_lastWakeupResult.getChoiceList(),
                            _lastWakeupResult.getGateConfidence(), _lastWakeupResult.getWakeupStartTimestamp(),
                            _lastWakeupResult.getWakeupEndTimestamp(),
                            _lastWakeupResult.getWakeupCommandStartTimestamp(), commandEndTimestamp, ElvisResult.WakeupStatus.COMMAND_ENDED,
                            getMiscLogging());
                }
                break;
            }
            // Copies every field of the stored result but resets the status to NO_COMMAND.
            case 5: {
                // repeat the previous result with normal endpointing
                if (_lastWakeupResult != null) {
                    result = new ElvisResult(_lastWakeupResult.getChoiceList(),
                            _lastWakeupResult.getGateConfidence(), _lastWakeupResult.getWakeupStartTimestamp(),
                            _lastWakeupResult.getWakeupEndTimestamp(),
                            _lastWakeupResult.getWakeupCommandStartTimestamp(),
                            _lastWakeupResult.getWakeupCommandEndTimestamp(), ElvisResult.WakeupStatus.NO_COMMAND, getMiscLogging());
                }
                break;
            }
            default:
                // no wake-up yet
                break;
        }

        // store the result of this call to allow later access to the wake-up
        // result (e.g. for voice command search endpointing cases)
        _lastWakeupResult = result;

        // The stored-result assignment just above runs for every status, including the default
        // branch. A call that yields null, such as one after null samples, ends the chain, and
        // statuses 3 to 5 then return null until the next ELVIS_DONE.
        return result;
    }

    /**
     * Also false when no handle exists.
     */
    public boolean checkWakeupPhrase(String wakeupPhrase) {
        if (_elvis == 0) {
            Logger.error(this, "Error checking wakeup phrase: native Elvis does not exist.");
            return false;
        }

        return elvisCheckWakeupPhrase(_elvis, wakeupPhrase);
    }

    public void releaseUnusedMemory() {
        if (_elvis == 0) {
            Logger.error(this, "Error releasing unused memory: native Elvis does not exist.");
            return;
        }
        elvisReleaseUnusedMemory(_elvis);
    }

    /**
     * The native call takes no handle, so verbose logging can be switched before createElvis.
     */
    public void enableElvisVerboseLogging(boolean enable) {
        elvisEnableVerboseLogging(enable);
    }

    public boolean enableElvisRecognitionLogging(String loggingPrefix, int logMillis, String metadataStr) {
        if (_elvis == 0) {
            Logger.error(this, "Error enabling recognition logging: native Elvis does not exist.");
            return false;
        }

        // True only for ELVIS_OK.
        return elvisEnableRecognitionLogging(_elvis, loggingPrefix, logMillis, metadataStr) == ELVIS_OK;
    }

    /**
     * A missing handle returns ELVIS_ARGUMENT_ERROR (4); otherwise the native status is returned
     * as is.
     */
    public int getElvisRecognitionLoggingStatus() {
        if (_elvis == 0) {
            Logger.error(this, "Error getting logging status: native Elvis does not exist.");
            return ELVIS_ARGUMENT_ERROR;
        }
        return elvisGetRecognitionLoggingStatus(_elvis);
    }

    /**
     * Copies the four dump files named prefix + "elvisdump" + extension. Sources are opened
     * through the file manager by name; destinations are absolute paths under the folder, for
     * example folder "/tmp/logs" and prefix "r1_" give "/tmp/logs/r1_elvisdump.psa".
     */
    public boolean copyElvisRecognitionLogs(String destinationFolderPath, String loggingPathPrefix) {
        // Construct all file paths
        String sourcePsaFileName = loggingPathPrefix + "elvisdump.psa";
        String destinationPsaFileFullPath = destinationFolderPath + File.separator + sourcePsaFileName;
        String sourceRprFileName = loggingPathPrefix + "elvisdump.rpr";
        String destinationRprFileFullPath = destinationFolderPath + File.separator + sourceRprFileName;
        String sourceUttFileName = loggingPathPrefix + "elvisdump.utt";
        String destinationUttFileFullPath = destinationFolderPath + File.separator + sourceUttFileName;
        String sourceWavFileName = loggingPathPrefix + "elvisdump.sph";
        String destinationWavFileFullPath = destinationFolderPath + File.separator + sourceWavFileName;

        File destinationFolder = new File(destinationFolderPath);
        if (!destinationFolder.exists()) {
            // mkdir creates a single level, so the parent of the destination folder must already
            // exist.
            if (!destinationFolder.mkdir()) {
                Logger.error(this, "Destination folder cannot be created.");
                return false;
            }
        } else if (!destinationFolder.isDirectory()) {
            Logger.error(this, "Destination folder is not a valid directory.");
            return false;
        }

        // Copy directly files to their absolute location
        if (copyFileToAbsoluteLocation(sourcePsaFileName, destinationPsaFileFullPath)
                && copyFileToAbsoluteLocation(sourceRprFileName, destinationRprFileFullPath)
                && copyFileToAbsoluteLocation(sourceUttFileName, destinationUttFileFullPath)
                && copyFileToAbsoluteLocation(sourceWavFileName, destinationWavFileFullPath)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any existing destination is deleted and recreated, then filled in 1024-byte chunks until
     * read returns -1.
     */
    private boolean copyFileToAbsoluteLocation(String sourceFilePath, String destinationFileFullPath) {
        FileInputStream inputStream = _fileManager.openFileForReading(sourceFilePath);
        if (inputStream == null) {
            Logger.error(this, "Unable to read file:" + sourceFilePath);
            return false;
        }

        FileOutputStream outputStream = null;
        File outputFile = new File(destinationFileFullPath);
        try {
            if (outputFile.exists()) {
                if (!outputFile.delete()) {
                    Logger.error(this, "Can't delete file: " + destinationFileFullPath);
                    inputStream.close();
                    return false;
                }
            }
            if (outputFile.createNewFile()) {
                outputStream = new FileOutputStream(outputFile);
                byte[] buff = new byte[1024];
                int len;
                while ((len = inputStream.read(buff)) > -1) {
                    outputStream.write(buff, 0, len);
                }
                inputStream.close();
                // Nulling each stream after its close keeps the finally block from closing it
                // again; on every other path the finally block closes what is still open.
                inputStream = null;
                outputStream.close();
                outputStream = null;

                return true;
            } else {
                Logger.error(this, "Could not create log output file:" + destinationFileFullPath);
                inputStream.close();
                return false;
            }
        } catch (IOException e) {
            Logger.error(this, "Error copying file:" + e.toString());
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger.error(this, "Error closing file:" + e.toString());
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Logger.error(this, "Error closing file:" + e.toString());
                }
            }
        }
    }

    /**
     * Returns null when the size is not positive, the native read fails or UTF-8 is unavailable.
     * Callers check the handle before calling this.
     */
    private String getMiscLogging() {
        String miscLoggingStr = null;
        int miscLoggingLen = elvisGetMiscLoggingSize(_elvis);
        if (miscLoggingLen > 0) {
            byte[] miscLogging = new byte[miscLoggingLen];
            // The zero fill makes the scan below stop where the native data ends when it is
            // shorter than the buffer.
            Arrays.fill(miscLogging, (byte) 0); // NULL-initialized
            int ret = elvisGetMiscLogging(_elvis, miscLogging);
            if (ret == ELVIS_OK) {
                try {
                    int idx = 0;
                    // Takes bytes up to the first zero. For example, a buffer of 8 holding "abc"
                    // followed by zeros gives idx 3 and the string "abc".
                    while (idx < miscLogging.length && miscLogging[idx] != 0) {
                        idx++;
                    }
                    miscLoggingStr = new String(miscLogging, 0, idx, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Logger.error(this, "Unable to get ELVIS misc. logging.", e);
                }
            }
        }
        return miscLoggingStr;
    }

    public boolean logMiscInfo(String origin, String data) {
        // Both arguments go through Checker before the native call; unlike most methods here,
        // there is no handle check.
        Checker.checkStringArgForNullOrEmpty("tag", origin);
        Checker.checkStringArgForNullOrEmpty("data", data);
        return elvisLogMiscInfo(_elvis, origin, data);
    }

    /**
     * Copies the phrases in list order but passes the caller's numPhrases to the native call
     * unchanged, not the list size. isMagic becomes 1 or 0.
     */
    public int[] createBlob(List<String> wakeupPhrases, int numPhrases, int decoyPenalty, boolean isMagic, int maxDuration) {
        int[] blobData = null;

        if (_elvis == 0) {
            Logger.error(this, "createBlob: native Elvis does not exist.");
            return null;
        }

        if (wakeupPhrases == null || wakeupPhrases.isEmpty()) {
            Logger.error(this, "createBlob: empty phrase list.");
            return null;
        }

        int nPhrases = 0;
        String[] phrases = new String[wakeupPhrases.size()];

        Logger.debug(this, "createBlob with following phrases:");
        for (String p : wakeupPhrases) {
            phrases[nPhrases] = p;
            Logger.debug(this, "Phrase [" + nPhrases + "]: " + phrases[nPhrases]);
            nPhrases++;
        }

        blobData = elvisCreateBlob(_elvis, phrases, numPhrases, decoyPenalty, (isMagic) ? 1 : 0, maxDuration);
        return blobData;
    }

    /**
     * -1 means there is no handle; otherwise the native status is returned.
     */
    public int setTargetCPU(String cpuName) {
        if (_elvis == 0) {
            Logger.error(this, "setTargetCPU: native Elvis does not exist.");
            return -1;
        }

        return elvisSetTargetCPU(_elvis, cpuName);
    }

    /**
     * -1 means there is no handle; otherwise the native status is returned.
     */
    public int forgetBlob() {
        if (_elvis == 0) {
            Logger.error(this, "forgetBlob: native Elvis does not exist.");
            return -1;
        }

        return elvisForgetBlob(_elvis);
    }

    /**
     * -1 means there is no handle; otherwise the native value is returned unchanged.
     */
    public int evaluateWakeupPhrase(String phrase) {
        if (_elvis == 0) {
            Logger.error(this, "evaluateWakeupPhrase: native Elvis does not exist.");
            return -1;
        }

        return elvisEvaluateWakeupPhrase(_elvis, phrase);
    }
}
