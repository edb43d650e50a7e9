/*
 * Wraps the native Elvis speech engine in an asynchronous recognizer. Public calls check lifecycle
 * state on the caller's thread, post the native work to the worker handler, and post outcomes back
 * through the main-thread handler to listeners. A grammar change runs as a Rebuild, a chain of
 * posted jobs: constraints first, then word-slot words in batches, then transitions, then a state
 * save and a main-thread merge into _grammar. Each audio session is a Recognition sink that feeds
 * 20 ms blocks to the engine in one of four modes and reports speech start and end, energy,
 * results or adaptation outcomes. initialize must come before most calls and release ends the
 * object; _currentRebuild and _currentRecognition identify the one live operation of each kind, so
 * callbacks from a superseded one are dropped.
 */
package com.ixnotec.dragon.toolkit.elvis;

import android.os.SystemClock;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.language.LanguageEvent;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

/**
 * Subclasses supply only the worker handler through getWorkerThreadHandler; the lifecycle checks,
 * the grammar rebuild and the audio sessions are all handled in this class and its two inner
 * classes.
 */
abstract class ElvisRecognizerBase extends ElvisRecognizer {
	/**
	 * Number of words to add per batch when initially constructing the Elvis grammar.
	 */
	private static final int WORDCLASS_BATCH_SIZE = 100;
	
	/**
	 * The Elvis state file name to use (without extension).
	 */
	private String _stateFileName;
	
	/**
	 * Native calls are made from worker-handler jobs, apart from getAvailableModels,
	 * enableVerboseAndroidLogging and logMiscInfo, which call straight through on the caller's
	 * thread.
	 */
	private final NativeElvis _nativeElvis;
	/**
	 * Set to true as soon as initialize is called, before the engine has loaded, so it blocks a
	 * second initialize but says nothing about whether the engine exists; _isElvisCreated tracks
	 * that.
	 */
	private boolean _isInitialized;
	/**
	 * Once true, every method that checks it fails its Checker state check, while jobs already
	 * posted to the worker still run.
	 */
	private boolean _isReleased;
	/**
	 * Written only inside worker jobs (initialize on success, and release). Worker jobs test it
	 * before touching the engine and report an error code or a false result instead when it is
	 * false.
	 */
	private boolean _isElvisCreated;
	
	/**
	 * Handler for use on the main thread.
	 */
	protected final NMTHandler _mainThreadHandler;
	
	/**
	 * The grammar that recognitions use to decode results. A successful Rebuild merges into it,
	 * clearGrammar replaces it with an empty one, and a state-only load replaces it with the
	 * loaded grammar.
	 */
	private Grammar _grammar;
	
	/**
	 * The one live audio session. Recognition callbacks compare themselves against it, so a
	 * session that was replaced or has finished stops delivering to listeners.
	 */
	private Recognition _currentRecognition;
	
	/**
	 * Non-null while a grammar load or rebuild is pending. The start methods and
	 * setCustomPronunciations refuse to run while it is set. It is cleared when the rebuild
	 * completes, fails or is cancelled, but only by the rebuild that is still current.
	 */
	private Rebuild _currentRebuild;
	
	/**
	 * Passed to the engine when endpointing starts; set together with the next two fields by
	 * enableRecognitionLogging.
	 */
	private String _fxLoggingFolder;
	private String _recognitionLoggingFolder;
	private String _recognitionLoggingPrefix;
	/**
	 * The last logging status taken from the engine by updateRecognitionLoggingStatus, or
	 * Logging.LOGGING_ERROR when completed logs could not be copied.
	 */
	private int _recognitionLoggingStatus;
	
	/**
	 * Constraint ids used by the short startRecognition overload. That overload copies the list,
	 * so a later setActiveConstraints call does not change a running session.
	 */
	private final ArrayList<String> _activeConstraints;
	/**
	 * Default phrases and penalty for the short startWakeupMode overload; they are set without any
	 * lifecycle checks.
	 */
	private final List<String> _wakeupPhrases;
	private int _wakeUpPenalty;
	
	/**
	 * The caller-supplied handler if one was given, otherwise the subclass's handler. All native
	 * work and every Rebuild job is posted here.
	 */
	private final NMTHandler _workerThreadHandler;
	
	/**
	 * getWorkerThreadHandler is called from this constructor, so the subclass override runs before
	 * the subclass's own fields are assigned and must not depend on them.
	 */
	ElvisRecognizerBase(NativeElvis nativeElvis, NMTHandler externalWorkerThreadHandler) {
	    _nativeElvis = nativeElvis;
	    _mainThreadHandler = Factory.createNMTHandler();
	    _grammar = new Grammar();
	    _activeConstraints = new ArrayList<String>();
	    _wakeupPhrases = new ArrayList<String>(0);
	    _wakeUpPenalty = 0;
	    if (externalWorkerThreadHandler == null) {
	        _workerThreadHandler = this.getWorkerThreadHandler();
	    } else {
	        _workerThreadHandler = externalWorkerThreadHandler;
	    }
    }
	
	
	protected abstract NMTHandler getWorkerThreadHandler();
	
	@Override
	public List<ElvisModelInfo> getAvailableModels() {
		ArrayList<NativeModelInfo> nativeModels = new ArrayList<NativeModelInfo>();
		// The native call fills nativeModels and returns whether it could list them at all.
		boolean success = _nativeElvis.listAvailableModels(nativeModels);
		
		ArrayList<ElvisModelInfo> list;
		
		if (success) {
			list = new ArrayList<ElvisModelInfo>(nativeModels.size());
			
			for (NativeModelInfo nativeModel : nativeModels) {
				// The engine reports its rate in kHz. For example, 16 becomes 16000 and is kept,
				// while 22 becomes 22000 and is dropped by the next test.
				int rateHz = nativeModel.rateKhz * 1000;
				String quality = nativeModel.quality;
				
				//Elvis is only interested in 16k and 8k
				if (rateHz == 16000 || rateHz == 8000) {
					//Look up the language 
					for(ElvisLanguage lang: Languages.ALL_LANGUAGES){
			            // A model whose language name matches no entry in Languages.ALL_LANGUAGES
			            // is dropped. One ElvisModelInfo is added for each matching entry.
			            if(lang.name.equals(nativeModel.language)){
			            	list.add(new ElvisModelInfo(lang, quality, rateHz));
			            }
			        }	
				}
			}
		} else {
			// On failure the result is an empty list, not null, so the filtering overloads and
			// getQuality can still iterate it.
			Logger.error(this, "Unable to detect supported Elvis models");
			list = new ArrayList<ElvisModelInfo>(0);
		}
		
		return list;
	}
	
	@Override
	public List<ElvisModelInfo> getAvailableModels(ElvisLanguage language){
		// Filters a fresh list in place. After a removal, i is stepped back so the element that
		// shifted into slot i is tested. For example, with [A, B, B] and A kept, B at index 1 is
		// removed, i drops to 0, and the next pass tests the second B, now at index 1.
		List<ElvisModelInfo> result = this.getAvailableModels();
		for(int i=0; i<result.size(); i++){
			ElvisModelInfo current = result.get(i);
			if(!current.language.equals(language)){
				result.remove(i);
				i--;
			}
		}
		return result;
	}
	
	@Override
	public List<ElvisModelInfo> getAvailableModels(int freqHz){
		// The same in-place filter as the language overload, matching on frequencyHz instead.
		List<ElvisModelInfo> result = this.getAvailableModels();
		for(int i=0; i<result.size(); i++){
			ElvisModelInfo current = result.get(i);
			if(current.frequencyHz != freqHz){
				result.remove(i);
				i--;
			}
		}
		return result;
	}
	
	@Override
	public void initialize(final ElvisConfig config, final String stateFileName, final InitializeListener listener) {
		Checker.checkState(this, !_isReleased);
		Checker.checkState(this, !_isInitialized, "Already initialized");
		Checker.checkStringArgForNullOrEmpty("stateFileName", stateFileName);
		Checker.checkArgForNull("config", config);
		
		// Set before the job is posted, so a second initialize call fails at once even while the
		// first load is still running on the worker.
		_isInitialized = true;
		_workerThreadHandler.post(new Runnable() {
		    @Override
			public void run() {
				// Stored on the worker; every later job that loads or saves state reads it from
				// there.
				_stateFileName = stateFileName;
				
				String language = config.language;
				int samplingRate = config.samplingRate;
				String binfile = config.binfile;
				String quality = config.quality;
				
				// An "unspecified" quality is resolved by getQuality to the best installed quality
				// for this language and rate.
				if("unspecified".equals(quality)){
					quality = getQuality(language, samplingRate);
				}
				
				// A bin file name is derived only when none was given. The rate is passed in kHz,
				// so 16000 becomes 16.
				if( (binfile == null) && (language != null) ){
				    binfile = LangSpecs.getBinfileName(language, quality, samplingRate / 1000);
				}
				final boolean success = _nativeElvis.createElvis(language, samplingRate, binfile);
				if (success) {
				    // Both adaptation files are loaded, general then wake-up, with different
				    // flags. Their results are not checked, so only createElvis decides the
				    // success that is reported.
				    _nativeElvis.loadAdaptation(_stateFileName, ".adp", false);
				    _nativeElvis.loadAdaptation(_stateFileName, ".wuwadp", true);
					_isElvisCreated = true;
				}
				// The listener runs on the main thread and learns only whether the engine was
				// created.
				_mainThreadHandler.post(new Runnable() {
				    @Override
					public void run() {
					    if (listener != null) {
					        listener.onLoaded(ElvisRecognizerBase.this, success);
					    }
					}
				});
			}
		});
	}
	
	@Override
	public void initialize(ElvisConfig config, String stateFileName){
		// Same as the listener overload, with no notification.
		this.initialize(config, stateFileName, null);
	}
	
	@Override
	public void release(final ReleaseListener listener) {
		Checker.checkState(this, !_isReleased);
		
		// Never initialized means no engine exists, so the release completes at once and the
		// listener is called on the caller's thread, not through the main handler.
		if (!_isInitialized) {
			_isReleased = true;
			if (listener != null) {
				listener.onReleased(this);
			}
		} else {
			// Terminate recognition and adaptation in progress.
			terminateCurrentRecognition();
			// Posts a finishAdapting job before the destroy job below, so any adaptation session
			// is finished before destroyElvis is queued.
			terminateAdaptation();
			_isReleased = true;
			
			_workerThreadHandler.post(new Runnable() {
			    @Override
				public void run() {
					// Destroys only an engine that was created. The listener is posted to the main
					// thread only if one was given.
					if (_isElvisCreated) {
						_nativeElvis.destroyElvis();
					}
					_isElvisCreated = false;
					if (listener != null) {
					    _mainThreadHandler.post(new Runnable() {
					        @Override
                            public void run() {
					            listener.onReleased(ElvisRecognizerBase.this);
					        }
					    });
					}
				}
			});
		}
	}
	
	@Override
	public void release() {
		this.release(null);
	}
	
	@Override
	public void saveState(final SaveListener listener) {
		Checker.checkState(this, !_isReleased);
		Checker.checkState(this, _isInitialized);
		
		// Captures the grammar object now, so the save writes the grammar that was current at call
		// time even if _grammar is replaced before the job runs.
		final Grammar grammar = _grammar;
		_workerThreadHandler.post(new Runnable() {
		    @Override
			public void run() {
				final boolean success = _nativeElvis.saveGrammar(_stateFileName, grammar); 
				if (listener != null) {
				    _mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
						    listener.onSaved(ElvisRecognizerBase.this, success);
						}
				    });
				}
			}
		});
	}
	
	@Override
	public void saveState() {
		this.saveState(null);
	}
	
	@Override
	public void loadState(final RebuildListener rebuildListener) {
		// Loads only the saved state; with no grammar, the loaded grammar becomes _grammar.
		loadStateAndGrammar(null, rebuildListener);
	}
	
	@Override
	public void loadStateAndGrammar(final Grammar grammar, final RebuildListener rebuildListener) {
		Checker.checkArgForNull("rebuildListener", rebuildListener);
		Checker.checkState(this, !_isReleased);
		Checker.checkState(this, _isInitialized);
		// Any pending rebuild and session are stopped first. cancelRecognition also re-checks the
		// lifecycle state.
		cancelRebuild();
		cancelRecognition();
		
		// Clear the internal grammar in case we're trying to load state again.
		// We don't store words and word slots in our internal grammar,
		// so there's nothing to release.
		_grammar.clearConstraints();
		_grammar.clearWordSlots();
		
		// When a grammar is given, a Rebuild is created but never started, so that _currentRebuild
		// is non-null during the load and recognition starts are refused. The main-thread steps
		// below go ahead only if rebuild is still _currentRebuild. With a null grammar both are
		// null, and the check fails only if another load or rebuild was set in the meantime.
		final Rebuild rebuild;
		if (grammar != null) {
			rebuild = new Rebuild(grammar, _grammar, rebuildListener);
		} else {
			rebuild = null;
		}
		
		_currentRebuild = rebuild;
		_workerThreadHandler.post(new Runnable() {
		    @Override
			public void run() {
				// With no engine, error 9 is reported, but only if this load is still the current
				// one.
				if (!_isElvisCreated) {
					_mainThreadHandler.post(new Runnable() {
					    @Override
						public void run() {
							if (rebuild == _currentRebuild) {
								Logger.error(ElvisRecognizerBase.this, "Cannot load Elvis State or Grammar.  Elvis is not initialized. ");
								rebuildListener.onError(new ElvisError(9));
							}
						}
					});
				} else {
					final String stateFileName = _stateFileName;
					
					// Recreates the native engine, then reads the saved grammar from the state
					// file. A null return means nothing could be loaded.
					_nativeElvis.recreateElvis(false);
					final Grammar loadedGrammar = _nativeElvis.loadGrammar(_stateFileName);
					final List<RebuildListener.SkippedWord> _skippedWords = new ArrayList<RebuildListener.SkippedWord>();
					
					_mainThreadHandler.post(new Runnable() {
					    @Override
						public void run() {
							if (rebuild == _currentRebuild) {
								// Three outcomes. If nothing was loaded and no grammar was given,
								// ElvisError 7 is reported. If a grammar was given, it is rebuilt
								// on top of whatever loaded. Otherwise the loaded grammar is
								// adopted and the listener gets an empty skipped-word list.
								if (loadedGrammar == null && grammar == null) {
									Logger.error(ElvisRecognizerBase.this, "Error loading Elvis state from: " + stateFileName);
									rebuildListener.onError(new ElvisError(7));
								} else if (grammar != null) {
									// Replaces the placeholder rebuild. When loadedGrammar is
									// null, the Rebuild starts from an empty grammar, so every
									// slot and constraint counts as new.
									_currentRebuild = new Rebuild(grammar, loadedGrammar, rebuildListener);
									
									if (loadedGrammar == null) {
										Logger.warn(ElvisRecognizerBase.this, "Unable to load Elvis state from: " + stateFileName + ", doing a full grammar rebuild");
										// Forcing a full rebuild makes each word slot send its
										// complete word list, whatever addWordClass reports.
										_currentRebuild.start(true);
									} else {
										Logger.debug(ElvisRecognizerBase.this, "Elvis state loaded, now building grammar");
										_currentRebuild.start(false);
									}
								} else {
									_grammar = loadedGrammar;
									rebuildListener.onComplete(loadedGrammar, _skippedWords);
								}
							}
						}
					});
				}
			}
		});
	}
	
	@Override
	public void loadGrammar(Grammar grammar, RebuildListener listener) {
		Checker.checkArgForNull("grammar", grammar);
		Checker.checkArgForNull("listener", listener);
		Checker.checkState(this, !_isReleased);
		Checker.checkState(this, _isInitialized);
		cancelRebuild();
		cancelRecognition();
		
		Rebuild rebuild = new Rebuild(grammar, _grammar, listener);
		_currentRebuild = rebuild;
		rebuild.start(false);
	}
	
	/**
	 * Has no lifecycle checks of its own; the cancelRecognition call enforces them.
	 */
	@Override
	public void clearGrammar(final RebuildListener listener) {		
		cancelRebuild();
		cancelRecognition();
		
		final List<RebuildListener.SkippedWord> _skippedWords = new ArrayList<RebuildListener.SkippedWord>();
		_workerThreadHandler.post(new Runnable() {
		    @Override
			public void run() {
				if (!_isElvisCreated) {
					_mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							if(listener != null){
								listener.onError(new ElvisError(9));
							}
						}
					});
				} else {
					// When the engine exists, the listener receives the grammar as it was before
					// clearing, and _grammar is then replaced with an empty one whether or not the
					// native clear succeeded. With no engine, _grammar is left unchanged.
					final boolean success = _nativeElvis.clearGrammar();
					
					_mainThreadHandler.post(new Runnable() {
					    @Override
						public void run() {
							if(listener != null){
								if(success){
									listener.onComplete(_grammar, _skippedWords);
								}
								else{
									listener.onError(new ElvisError(5));
								}
							}
							_grammar = new Grammar();
						}
					});
				}
			}
		});	
	}
	
	@Override
	public void clearAdaptation(final AdaptationStepListener listener) {
	    clearAdaptation(false, listener);
	}
	
    /**
     * Listeners that are AdaptationProgressListener receive a result object; plain step listeners
     * receive only the boolean status.
     */
    @Override
    public void clearAdaptation(final boolean all, final AdaptationStepListener listener) {
	    _workerThreadHandler.post(new Runnable() {
	        @Override
            public void run() {
	            if (!_isElvisCreated) {
	                _mainThreadHandler.post(new Runnable() {
	                    @Override
                        public void run() {
	                        if (listener != null) {
	                            if (listener instanceof AdaptationProgressListener) {
	                                ((AdaptationProgressListener)listener).onComplete(new ElvisAdaptationResult(false, null));
	                            } else {
	                                listener.onComplete(false);
	                            }
	                        }
	                    }
	                });
	            } else {
	                // Clears the general adaptation file (".adp"); all is passed through to the
	                // engine unchanged.
	                final boolean success = _nativeElvis.clearAdaptation(_stateFileName, ".adp", all);
                    _mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                if (listener instanceof AdaptationProgressListener) {
                                    ((AdaptationProgressListener)listener).onComplete(new ElvisAdaptationResult(success, null));
                                } else {
                                    listener.onComplete(success);
                                }
                            }
                        }
                    });
	            }
	        }
	    });
	}
	
	@Override
	public void clearWuWAdaptation(AdaptationProgressListener listener) {
	    clearWuWAdaptation(false, listener);
	}
	
	@Override
    public void clearWuWAdaptation(final boolean all, final AdaptationProgressListener listener) {
        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!_isElvisCreated) {
                    _mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onComplete(new ElvisAdaptationResult(false, null));
                            }
                        }
                    });
                } else {
                    // The wake-up counterpart of clearAdaptation, clearing the ".wuwadp" file.
                    final boolean success = _nativeElvis.clearAdaptation(_stateFileName, ".wuwadp", all);
                    _mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onComplete(new ElvisAdaptationResult(success, null));
                            }
                        }
                    });
                }
            }
        });
    }
	
	@Override
	public void cancelRebuild() {
		if (_currentRebuild != null) {
			_currentRebuild.cancel();
			_currentRebuild = null;
		}
	}
	
	@Override
	public Constraint findConstraint(String id) {
		// Looks only in _grammar, so constraints from a rebuild that has not completed are not
		// found yet.
		return _grammar.getConstraintByName(id);
	}
	
	@Override
	public WordSlot findWordSlot(String id) {
		return _grammar.getWordSlotByName(id);
	}
	
	@Override
	public void setActiveConstraints(List<Constraint> activeConstraints) {
		Checker.checkState(this, !_isReleased);
		Checker.checkState(this, _isInitialized);
		
		_activeConstraints.clear();
		if(activeConstraints != null){
			_activeConstraints.ensureCapacity(activeConstraints.size());
			for (Constraint c : activeConstraints) {
				_activeConstraints.add(c.getId());
			}
		}
	}
	
	@Override
	public void setActiveConstraintNames(List<String> activeConstraintNames) {
		Checker.checkState(this, !_isReleased);
		Checker.checkState(this, _isInitialized);
		
		_activeConstraints.clear();
		if(activeConstraintNames != null){
			_activeConstraints.addAll(activeConstraintNames);
		}
	}

	@Override
	public void setCustomPronunciations(final List<Word> words) {
		Checker.checkArgForNull("words", words);
		Checker.checkState(this, !_isReleased);
		Checker.checkState(this, _isInitialized);
		Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");
		
		_workerThreadHandler.post(new Runnable() {
		    @Override
			public void run() {
				if (_isElvisCreated){
					for (Word word : words) {
						if (_nativeElvis.addExternalPronunciation(word) != 0) {
							Logger.error(this, "Unable to set custom pronunciation for " + word.toString()); 
						}
					}
				} else {
					Logger.error(this, "Unable to set custom pronunciations. Elvis is not created.");
				}
			}
		});
	}
	
	@Override
	public void setWakeupPhrases(List<String> wakeupPhrases) {
		_wakeupPhrases.clear();
		if (wakeupPhrases != null) {
			_wakeupPhrases.addAll(wakeupPhrases);
		}
	}
	
	@Override
	public void setWakeupPenalty(int penalty) {
		_wakeUpPenalty = penalty;
	}
	
	@Override
	public final void startRecognition(AudioSource<AudioChunk> audioSource, SpeechDetectionListener speechStartListener,
			ResultListener resultListener) {
		// Passes a snapshot copy of the active constraint ids and no energy listener.
		startRecognition(audioSource, new ArrayList<String>(_activeConstraints), speechStartListener, null, resultListener);
	}
	
	@Override
	public void startRecognition(AudioSource<AudioChunk> audioSource, List<String> activeConstraintNames,
			SpeechDetectionListener speechStartListener, ResultListener resultListener) {
		startRecognition(audioSource, activeConstraintNames, speechStartListener, null, resultListener);
	}
	
	@Override
	public void startRecognition(AudioSource<AudioChunk> audioSource, List<String> activeConstraintNames,
			SpeechDetectionListener speechStartListener, AudioEnergyListener audioEnergyListener,
			ResultListener resultListener) {
		Checker.checkState(this, !_isReleased);
		Checker.checkState(this, _isInitialized);
		Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");
		Checker.checkArgForNull("audioSource", audioSource);
		Checker.checkArgForNull("activeConstraintNames", activeConstraintNames);
		Checker.checkArgForNull("resultListener", resultListener);
		
		if (_currentRebuild == null) {
			// Cancelling the previous session first delivers ElvisError 0, or a failed adaptation
			// step, to its listener before the new session becomes current.
			cancelRecognition();
			// The speech listener serves for both start and end of speech, and each use is cleared
			// after it fires once. No adaptation listener is set.
			_currentRecognition = new Recognition(_grammar, resultListener, speechStartListener, audioEnergyListener, null);
			_currentRecognition.startRecognizing(audioSource, activeConstraintNames);
		}
	}

	@Override
	public void checkAdaptationStatus(final AdaptationCheckListener adaptationCheckListener) {
		Checker.checkArgForNull("adaptationCheckListener", adaptationCheckListener);
		Checker.checkState(this, !_isReleased);
		Checker.checkState(this, _isInitialized);
		
		_workerThreadHandler.post(new Runnable() {
		    @Override
			public void run() {
				// Without an engine the answer is simply "not adapted", not an error.
				if (!_isElvisCreated) {
					_mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							adaptationCheckListener.onComplete(false);
						}
					});
				} else {
					final boolean adapted = _nativeElvis.checkAdaptationStatus(_stateFileName);
					_mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							adaptationCheckListener.onComplete(adapted);
						}
					});
				}
			}
		});
	}

	@Override
	public void checkWakeupPhrases(final List<String> wakeupPhrases, final WakeupCheckListener wakeupCheckListener) {
		Checker.checkArgForNull("wakeupPhrases", wakeupPhrases);
		Checker.checkArgForNull("wakeupCheckListener", wakeupCheckListener);
		Checker.checkState(this, !_isReleased);
		Checker.checkState(this, _isInitialized);
		
		_workerThreadHandler.post(new Runnable() {
		    @Override
			public void run() {
				if (!_isElvisCreated) {
					_mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							wakeupCheckListener .onError(new ElvisError(9));
						}
					});
				} else {
					// Collects the phrases the engine refuses, in input order, and passes them to
					// the listener on the main thread. An empty list means all phrases were
					// accepted.
					final ArrayList<String> rejectedPhrases = new ArrayList<String>();
					for (String wakeupPhrase : wakeupPhrases) {
						if (!_nativeElvis.checkWakeupPhrase(wakeupPhrase)) {
							rejectedPhrases.add(wakeupPhrase);
						}
					}
					_mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							wakeupCheckListener.onComplete(rejectedPhrases);
						}
					});
				}
			}
		});
	}
	
	@Override 
	public final void startWakeupMode(AudioSource<AudioChunk> audioSource, ResultListener resultListener) {
		// Uses the stored phrases and penalty, with no bailout and engine mode 0.
		startWakeupMode(audioSource, new ArrayList<String>(_wakeupPhrases), _wakeUpPenalty, 0, 0, resultListener);
	}
	
	@Override
	public void startWakeupMode(AudioSource<AudioChunk> audioSource, List<String> wakeupWords,
			ResultListener resultListener) {
	    startWakeupMode(audioSource, wakeupWords, 0, 0, 0, resultListener);
	}
	
	@Override 
	public void startWakeupMode(AudioSource<AudioChunk> audioSource, List<String> wakeupWords, 
			int penalty, ResultListener resultListener) {
	    startWakeupMode(audioSource, wakeupWords, penalty, 0, 0, resultListener);
	}
	
	@Override
	public void startSeamlessWakeupMode(AudioSource<AudioChunk> audioSource, List<String> wakeupWords,
            int penalty, ResultListener resultListener) {
	    // The seamless variant: a 1000 ms bailout and engine mode 1.
	    startWakeupMode(audioSource, wakeupWords, penalty, 1000, 1, resultListener);
	}
	
	@Override
	public void startWakeupMode(AudioSource<AudioChunk> audioSource, List<String> wakeupWords, 
	        int penalty, int bailoutDurationMs, final ResultListener resultListener) {
		
	    // 1 = seamless, 0 = regular
	    final int engineWakeupMode = (bailoutDurationMs > 0 ? 1 : 0);
		// For example, a bailout of 0 gives mode 0 and a bailout of 500 gives mode 1.
		startWakeupMode(audioSource, wakeupWords, penalty, bailoutDurationMs, engineWakeupMode, resultListener);
	}
	
	@Override
	public void startWakeupMode(AudioSource<AudioChunk> audioSource, List<String> wakeupWords, 
	        int penalty, int bailoutDurationMs, int engineWakeupMode, final ResultListener resultListener) {
				
		Checker.checkState(this, !_isReleased);
		Checker.checkState(this, _isInitialized);
		Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");
		Checker.checkArgForNull("audioSource", audioSource);
		Checker.checkArgForNull("wakeupPhrases", wakeupWords);
		// A bailout of 0 passes this check.
		Checker.checkArgForCondition("pauseDurationMs", "greater than 0", bailoutDurationMs >= 0);
		// Only the two EngineWakeupMode values are accepted.
		Checker.checkArgForCondition("engineWakeupMode", "REGULAR or SEAMLESS", 
				engineWakeupMode == EngineWakeupMode.REGULAR || engineWakeupMode == EngineWakeupMode.SEAMLESS);
		Checker.checkArgForNull("resultListener", resultListener);
		
		if (_currentRebuild == null) {
			cancelRecognition();
			_currentRecognition = new Recognition(_grammar, resultListener, null, null, null);
			// The WakeupParam carries the phrases, the penalty and the bailout. The native wake-up
			// mode is chosen later from wakeupParam.getMode() in Recognition.startWakeupMode.
			final WakeupParam wakeupParam = new WakeupParam.Builder(wakeupWords)
					.setPenalty(penalty)
					.setCommandStartBailoutDuration(bailoutDurationMs)
					.build();
			
			_currentRecognition.startWakeupMode(audioSource, wakeupParam);
		}
		
	}

	@Override
	public void startWakeupMode(AudioSource<AudioChunk> audioSource,
								WakeupParam wakeupParam,
								AudioEnergyListener audioEnergyListener,
								ResultListener resultListener) {
		Checker.checkState(this, !_isReleased);
		Checker.checkState(this, _isInitialized);
		Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");
		Checker.checkArgForNull("audioSource", audioSource);
		Checker.checkArgForNull("wakeupParam", wakeupParam);
		Checker.checkArgForNull("resultListener", resultListener);

		if (_currentRebuild == null) {
			cancelRecognition();
			_currentRecognition = new Recognition(_grammar, resultListener, null, audioEnergyListener, null);
			_currentRecognition.startWakeupMode(audioSource, wakeupParam);
		}
	}

	@Override
	public final void startAdaptation(AudioSource<AudioChunk> audioSource, String phrase, boolean terminateAdaptationSession,
			SpeechDetectionListener speechDetectionListener, AdaptationStepListener listener) {
		// Same as the full overload, without an energy listener.
		startAdaptation(audioSource, phrase, terminateAdaptationSession, speechDetectionListener, null, listener);
	}

	@Override
	public final void startAdaptation(AudioSource<AudioChunk> audioSource, String phrase, boolean terminateAdaptationSession,
			SpeechDetectionListener speechDetectionListener, AudioEnergyListener audioEnergyListener,
			AdaptationStepListener listener) {
		Checker.checkState(this, !_isReleased);
		Checker.checkState(this, _isInitialized);
		Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");
		Checker.checkArgForNull("audioSource", audioSource);
		Checker.checkStringArgForNullOrEmpty("phrase", phrase);
		Checker.checkArgForNull("stepListener", listener);

		if (_currentRebuild == null) {
			cancelRecognition();
			// Adaptation sessions have no result listener. The step listener receives the outcome
			// through handleAdaptationStep.
			_currentRecognition = new Recognition(_grammar, null, speechDetectionListener, audioEnergyListener, listener);
			_currentRecognition.startAdapting(audioSource, phrase, terminateAdaptationSession);
		}
	}

	@Override
	public void abortAdaptation() {
		Checker.checkState(this, !_isReleased);
		Checker.checkState(this, _isInitialized);

		terminateAdaptation();
	}

	@Override
	public final void stopListening() {
		Checker.checkState(this, !_isReleased);
		Checker.checkState(this, _isInitialized);
		if (_currentRecognition != null) {
			_currentRecognition.stop(false);
		}
	}
	
	@Override
	public final void cancelRecognition() {
		Checker.checkState(this, !_isReleased);
		Checker.checkState(this, _isInitialized);
		
		terminateCurrentRecognition();
	}
	
	@Override
	public final void startSpeechDetection(AudioSource<AudioChunk> audioSource,
			SpeechDetectionListener speechDetectionListener) {
		// Defaults: 1500 ms of silence ends speech, nothing is ignored at the start, and the
		// channel is reset.
		startSpeechDetection(audioSource, 1500, 
				0, true, speechDetectionListener, null);
	}
	
	@Override
	public final void startSpeechDetection(AudioSource<AudioChunk> audioSource, boolean longSpeech,
			SpeechDetectionListener speechDetectionListener) {
		// Long speech waits 1500 ms of silence and short speech 900 ms.
		startSpeechDetection(audioSource, longSpeech ? 1500 : 
			900, 0, true, 
			speechDetectionListener, null);
	}
	
	@Override
	public final void startSpeechDetection(AudioSource<AudioChunk> audioSource, int silenceDurationMs,
			SpeechDetectionListener speechDetectionListener) {
		startSpeechDetection(audioSource, silenceDurationMs, 0, true, 
				speechDetectionListener, null);
	}

	@Override
	public final void startSpeechDetection(AudioSource<AudioChunk> audioSource, int silenceDurationMs,
			SpeechDetectionListener speechDetectionListener, AudioEnergyListener audioEnergyListener) {
		startSpeechDetection(audioSource, silenceDurationMs, 0, true, 
				speechDetectionListener, audioEnergyListener);
	}
	
	@Override
	public final void startSpeechDetection(AudioSource<AudioChunk> audioSource, int silenceDurationMs,
			int ignoreDurationMs, boolean resetChannel, 
			SpeechDetectionListener speechDetectionListener, AudioEnergyListener audioEnergyListener) {
		Checker.checkState(this, !_isReleased);
		Checker.checkState(this, _isInitialized);
		Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");
		Checker.checkArgForNull("audioSource", audioSource);
		// Silence must be positive, while an ignore duration of 0 is allowed.
		Checker.checkArgForCondition("silenceDurationMs", "> 0", silenceDurationMs > 0);
		Checker.checkArgForCondition("ignoreDurationMs", ">= 0", ignoreDurationMs >= 0);
		Checker.checkArgForNull("speechDetectionListener", speechDetectionListener);
		
		if (_currentRebuild == null) {
			cancelRecognition();
			
			// Endpointing sessions have no result listener, so only speech start and end callbacks
			// and energy levels reach the caller.
			_currentRecognition = new Recognition(_grammar, null, speechDetectionListener, audioEnergyListener, null);
			EndpointingParam endpointingParam = new EndpointingParam.Builder()
				.setSilenceDuration(silenceDurationMs)
				.setIgnoreDuration(ignoreDurationMs)
				.setResetChannel(resetChannel)
				.build();
			_currentRecognition.startEndpointing(audioSource, endpointingParam);
		}
	}
	
	@Override
	public void startSpeechDetection(AudioSource<AudioChunk> audioSource,
			EndpointingParam endpointingParam,
			SpeechDetectionListener speechDetectionListener, AudioEnergyListener audioEnergyListener) {
		Checker.checkState(this, !_isReleased);
		Checker.checkState(this, _isInitialized);
		Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");
		Checker.checkArgForNull("audioSource", audioSource);
		Checker.checkArgForNull("endpointingParam", endpointingParam);
		Checker.checkArgForNull("speechDetectionListener", speechDetectionListener);
		
		if (_currentRebuild == null) {
			cancelRecognition();
			
			_currentRecognition = new Recognition(_grammar, null, speechDetectionListener, audioEnergyListener, null);
			_currentRecognition.startEndpointing(audioSource, endpointingParam);
		}
	}
	
	@Override
	public void enableRecognitionLogging(final String destinationFolder,
			final String filenamePrefix, final int logMilliseconds) {
	    enableRecognitionLogging(destinationFolder, filenamePrefix, logMilliseconds, null);
	}
    
    @Override
    public void enableRecognitionLogging(final String destinationFolder,
            final String filenamePrefix, final int logMilliseconds,
            final String uuid) {
        Checker.checkState(this, !_isReleased);

		_workerThreadHandler.post(new Runnable() {
		    @Override
			public void run() {
				// A null prefix or a non-positive duration turns logging off. For example, a
				// prefix with a duration of 0 still disables logging and clears all three folder
				// and prefix fields.
				if (filenamePrefix == null || logMilliseconds <= 0) {
					_nativeElvis.enableElvisRecognitionLogging(null, 0, null);
					_fxLoggingFolder = null;
					_recognitionLoggingFolder = null;
					_recognitionLoggingPrefix = null;
				} else {
					// The folders and prefix change only when the native enable succeeds. On
					// failure, the previous settings stay in place.
					if (_nativeElvis.enableElvisRecognitionLogging(filenamePrefix, logMilliseconds, uuid)) {
						_fxLoggingFolder = destinationFolder;
						_recognitionLoggingFolder = destinationFolder;
						_recognitionLoggingPrefix = filenamePrefix;	
					}
				}
	            // Refreshed after either branch, so getRecognitionLoggingStatus reflects the
	            // change once this job has run.
	            updateRecognitionLoggingStatus();
			}
		});
	}

	@Override
	public void createBlob(final BlobActionListener blobActionListener, final List<String> phrases, 
							final String cpu, final int numPhrases, final int decoyPenalty,
							final boolean isMagic, final int maxDuration) {
		Checker.checkState(this, !_isReleased);
		Checker.checkState(this, _isInitialized);
		Checker.checkArgForNull("blobActionListener", blobActionListener);

		_workerThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				// The target CPU is set only when one is given; otherwise the engine's current
				// target is used.
				if (cpu != null) {
					_nativeElvis.setTargetCPU(cpu);
				}
				final int[] blob = _nativeElvis.createBlob(phrases, numPhrases, decoyPenalty, isMagic, maxDuration);
				_mainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						// A null blob is reported as failure; any other array is reported as
						// success together with the array.
						if (blob == null)
							blobActionListener.onBlobCreate(false, null);
						else
							blobActionListener.onBlobCreate(true, blob);
					}
				});
			}
		});
	}

	@Override
	public void forgetBlob(final BlobActionListener blobActionListener) {
		Checker.checkState(this, !_isReleased);
		Checker.checkState(this, _isInitialized);
		Checker.checkArgForNull("blobActionListener", blobActionListener);

		_workerThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				final int status = _nativeElvis.forgetBlob();
				_mainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						// A native status of 0 counts as success, and any other value as failure.
						if (status == 0)
							blobActionListener.onBlobForget(true);
						else
							blobActionListener.onBlobForget(false);
					}
				});
			}
		});
	}

	@Override
	public void evaluateWakeupPhrase(final EvaluatePhraseListener evaluationListener, 
								final String phrase) {
		Checker.checkState(this, !_isReleased);
		Checker.checkState(this, _isInitialized);
		Checker.checkArgForNull("evaluationListener", evaluationListener);

		_workerThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				// The native status is passed to the listener as it is, always with true as the
				// first argument. The phrase is not checked here.
				final int status = _nativeElvis.evaluateWakeupPhrase(phrase);
				_mainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						evaluationListener.onPhraseEvaluation(true, status);
					}
				});
			}
		});
	}

	@Override
	public void enableVerboseAndroidLogging(boolean verbose) {
		// Calls the engine directly on the caller's thread, without lifecycle checks.
		_nativeElvis.enableElvisVerboseLogging(verbose);
	}

	@Override
	public int getRecognitionLoggingStatus() {
		return _recognitionLoggingStatus;
	}
	
	@Override
	public boolean logMiscInfo(String tag, String data) {
	    return _nativeElvis.logMiscInfo(tag, data);
	}
	
	@Override
	public void onApplicationLanguageChange(Object unused, final LanguageEvent.Listener listener) {
		// A language change clears the grammar and reports only success or failure to the language
		// listener.
		clearGrammar(new RebuildListener() {
			@Override
			public void onComplete(Grammar newGrammar, List<RebuildListener.SkippedWord> skippedWords) {
				if (listener != null) {
					listener.onComplete(true);
				}
			}

			@Override
			public void onError(ElvisError error) {
				if (listener != null) {
					listener.onComplete(false);
				}
			}
		});
	}

	/**
	 * Copies the engine's logging status only when it has changed. A completed status is accepted
	 * only if the logs are copied to the destination folder; otherwise LOGGING_ERROR is stored.
	 */
	private void updateRecognitionLoggingStatus() {
		int oldStatus = _recognitionLoggingStatus;
		int newStatus = _nativeElvis.getElvisRecognitionLoggingStatus();
        if (oldStatus != newStatus) {
            // 3 = completed, 4 = failed
            if (newStatus == Logging.LOGGING_COMPLETE) {
                if (_recognitionLoggingFolder != null) {
                    // A failed copy clears the folder, so a later completed status also turns into
                    // LOGGING_ERROR through the branch below, until logging is enabled again.
                    if (_nativeElvis.copyElvisRecognitionLogs(_recognitionLoggingFolder, _recognitionLoggingPrefix)) {
                        _recognitionLoggingStatus = newStatus;
                    } else {
                        _recognitionLoggingFolder = null;
                        _recognitionLoggingStatus = Logging.LOGGING_ERROR;
                    }
                } else {
                    // No destination folder to copy the logs to.
                    _recognitionLoggingStatus = Logging.LOGGING_ERROR;
                }
            } else {
                _recognitionLoggingStatus = newStatus;
            }
        }
	}
	
	private void terminateCurrentRecognition() {
		if (_currentRecognition != null) {
		    // cancel() calls the listener synchronously, and that listener may start a new session
		    // that becomes _currentRecognition. The identity check clears the field only if it
		    // still refers to the cancelled session, so a session started inside the callback is
		    // kept.
		    Recognition r = _currentRecognition;
			_currentRecognition.cancel();
			if (r == _currentRecognition) {
			    _currentRecognition = null;
			}
		}
	}

	private void terminateAdaptation() {
		// Queued on the worker; it finishes the adaptation session with true, and only when the
		// engine exists.
		_workerThreadHandler.post(new Runnable() {
		    @Override
			public void run() {
				if (_isElvisCreated) {
					_nativeElvis.finishAdapting(_stateFileName, true);
				}
			}
		});
	}
	
	/**
	 * For a given combination of model language and model sample rate, find the best 
	 * quality version available on the phone
	 * @param language (string) the language of the desired model
	 * @param samplingRate (int) the sample rate of the desired model (Hz)
	 * @return returns the best quality matching the input values that can be found
	 */
	private String getQuality(String language, int samplingRate){
		// Ordered from lowest to highest quality. The result is the highest-ranked quality among
		// installed models with this language and rate. For example, installed vs4uc and vs45std
		// give index 2, which is vs45std. A quality not in the list counts as index 0, and with no
		// match the result is sigproc.
		String[] PRIORITIES = {"sigproc", "vs4uc", "vs45std", "vs45prem"};
		int qualityIdx = 0;
		
		List<ElvisModelInfo> elvisModels = this.getAvailableModels();
		for(ElvisModelInfo model: elvisModels){
			// language must be non-null here, since equals is called on it.
			if(language.equals(model.language.name) && (samplingRate == model.frequencyHz)){
				int availableQualityIdx = 0;
				for(int idx = 0; idx < PRIORITIES.length; idx ++){
					if(PRIORITIES[idx].equals(model.quality)){
						availableQualityIdx = idx;
					}
				}
				if(availableQualityIdx > qualityIdx){
					qualityIdx = availableQualityIdx;
				}
			}
		}
		
		return(PRIORITIES[qualityIdx]);
	}
	
	/**
	 * Selects which native feed call and finish call a Recognition uses; it is set on the worker
	 * when the session starts.
	 */
	private enum RecognitionMode {
		RECOGNITION,
		WAKEUP,
		ADAPTATION,
		ENDPOINTING
	}
	
	/**
	 * One grammar build. _newGrammar starts as a copy of the old grammar's constraints and slots,
	 * collects what is sent to the engine, and is merged into _grammar only on success.
	 * _rebuildGrammar is the requested grammar, which the listener gets back.
	 */
	private class Rebuild {
		private boolean _started;
		private final Grammar _newGrammar;
		private final Grammar _rebuildGrammar;
		/**
		 * Iterators whose words were sent to the engine. They are finished with true on success
		 * and with false on error, then the list is cleared.
		 */
		private final ArrayList<WordSlot.WordIterator> _savedWordSlots;
		private final RebuildListener _listener;
		/**
		 * Words that the native add rejected with status 1. The rebuild continues, and the
		 * listener receives them at completion.
		 */
		private final List<RebuildListener.SkippedWord> _skippedWords;
		
		Rebuild(Grammar grammar, Grammar oldGrammar, RebuildListener listener) {
			_newGrammar = new Grammar();
			if (oldGrammar != null) { // oldGrammar is null when no state could be loaded, it is the running grammar when building up a new grammar
				_newGrammar.addConstraints(oldGrammar.getConstraints(), true);
				_newGrammar.addWordSlots(oldGrammar.getSlots(), true);
			}
			
			_rebuildGrammar = grammar;
			_savedWordSlots = new ArrayList<WordSlot.WordIterator>();
			_listener = listener;
			_skippedWords = new ArrayList<RebuildListener.SkippedWord>();
		}
		
		/**
		 * The flag is cleared under the same lock the worker jobs use to read it, so a job that
		 * starts after the cancel sees it as false.
		 */
		void cancel() {
			if (_started) {
				synchronized (this) {
					_started = false;
				}
			}
		}
		
		/**
		 * Posts constraintJob. That job posts wordsJob, which reposts itself for each batch and
		 * each slot and finally posts transitionsJob; its save then posts the main-thread merge.
		 * Any step can end the chain through handleError.
		 */
		void start(final boolean forceFullRebuild) {
			// A Rebuild can be started only once; the placeholder rebuilds from
			// loadStateAndGrammar are never started.
			Assert.assertFalse(_started);
			
			synchronized (this) {
				_started = true;
			}
			
			// Filled by constraintJob with only the constraints newly added to the engine, so
			// transitions are sent only for those.
			final ArrayList<Constraint> transitionsToAdd = new ArrayList<Constraint>();
			final Runnable transitionsJob = new Runnable() {
			    @Override
				public void run() {
					for (Constraint c : transitionsToAdd) {
						String constraint = c.getId();
						for (Constraint.Transition t : c.getTransitions()) {
							// At the first transition that fails, that constraint is deleted from
							// the engine and the whole rebuild fails with ElvisError 4.
							if (_nativeElvis.addTransition(constraint, t.from, t.to, t.penalty) != 0) {
								Logger.error(ElvisRecognizerBase.this, "Error adding transition to native Elvis: " + constraint + " from: " + t.from + " to: " + t.to + " penalty: " + t.penalty);
								_nativeElvis.deleteConstraint(constraint);
								handleError(new ElvisError(4));
								return;
							}
						}
					}
					
					// Saves state only after all transitions are in. A failed save fails the
					// rebuild with ElvisError 7, and _grammar is not updated.
					if (!_nativeElvis.saveGrammar(_stateFileName, _newGrammar)) {
						Logger.error(ElvisRecognizerBase.this, "Error saving Elvis state to: " + _stateFileName);
						handleError(new ElvisError(7));
					} else {
						_mainThreadHandler.post(new Runnable() {
						    @Override
							public void run() {
								// Runs on the main thread. If the rebuild was not cancelled, the
								// iterators are finished, the new constraints and slots are merged
								// into _grammar, _currentRebuild is cleared if it is still this
								// rebuild, and the listener gets the requested grammar and the
								// skipped words.
								if (_started) {
									_started = false;
									for (WordSlot.WordIterator it : _savedWordSlots) {
										it.finished(true);
									}
									_savedWordSlots.clear();
									_grammar.addConstraints(_newGrammar.getConstraints(), true);
									_grammar.addWordSlots(_newGrammar.getSlots(), true);
									if (_currentRebuild == Rebuild.this) {
										_currentRebuild = null;
									}
									_listener.onComplete(_rebuildGrammar, _skippedWords);
								}
							}
						});
					}
				}
			};
			
			// Each run either sends up to WORDCLASS_BATCH_SIZE words of the current slot or moves
			// on to the next slot. _words, _slots and _slotName carry that position between runs.
			final Runnable wordsJob = new Runnable() {
				private WordSlot.WordIterator _words;
				private Iterator<WordSlot> _slots;
				private String _slotName;
				
				private Iterator<WordSlot> initSlots() {
					// Iterates over a copy of the requested slots, so the loop's order and
					// membership are fixed when the job is created.
					ArrayList<WordSlot> slots = new ArrayList<WordSlot>(_rebuildGrammar.getSlots().size());
					slots.addAll(_rebuildGrammar.getSlots());
					return slots.iterator();
				}
				
				{
					_slots = initSlots();
				}
				
				@Override
				public void run() {
					synchronized (Rebuild.this) {
						if (!_started) {
							return;
						}
					}
					
					// If the engine is gone, the rebuild fails with ElvisError 9 and no further
					// job is posted.
					if (!_isElvisCreated) {
						handleError(new ElvisError(9));
					} else {
						if (_words != null && _words.hasNext()) {
							WordSlot slot = _newGrammar.getWordSlotByName(_slotName);
							boolean addVariants = false;
							// The variants flag comes from the slot in _newGrammar, which is the
							// copied slot when it was new or fully rebuilt, and the old slot
							// otherwise.
							if(slot != null && slot.useVariants()){
								addVariants = true;
							}

							// For example, a 250-word slot goes out in batches of 100, 100 and 50.
							// The run after the last batch finds no next word and moves on to the
							// next slot. Between batches the worker can run other posted jobs.
							for (int i = 0; i < WORDCLASS_BATCH_SIZE && _words.hasNext(); i++) {
								// Removals leave stat at 0, so a failed removal is only logged and
								// never counts as a memory error or a skipped word.
								int stat = 0;
								WordAction wa = _words.getNext();
								if(wa.isAdded()){
									stat = _nativeElvis.addWordClassMember(_slotName, wa.getWord(), addVariants);
								} else {
									if(_nativeElvis.removeWordClassMember(_slotName, wa.getWord())){
										Logger.debug(this, "Success removing word class member: " + wa.getWord().getSurfaceForm());
									}
									else{
										Logger.error(this, "Failed removing word class member: " + wa.getWord().getSurfaceForm());
									}
								}
								// 2 = memory error, 1 = bad word
								if (stat == 2) {
									handleError(new ElvisError(6));
									return;
								}
								if (stat == 1) {
									_skippedWords.add(new RebuildListener.SkippedWord(wa.getWord(), _slotName));
								}
							}
							
							// Reposts this job to continue with the same slot's iterator.
							_workerThreadHandler.post(this);
						} else {
							if (_slots.hasNext()) {
								final WordSlot nextSlot = _slots.next();
								_slotName = nextSlot.getId();
								WordSlot oldSlot = _newGrammar.getWordSlotByName(_slotName);
								
								// A slot that requires a word list but has none fails with
								// ElvisError 8. Nothing more is posted, so the chain ends here.
								if(nextSlot.getWordListRequired() && !nextSlot.hasWordList()) {
									Logger.error(ElvisRecognizerBase.this, "WordSlot " + nextSlot.getId() + " requires an attached wordlist.");
									handleError(new ElvisError(8));
								} else {
									// A new slot, or one with rebuild type 0, replaces the copy
									// held in _newGrammar.
									if (oldSlot == null || nextSlot.getRebuildType() == 0) {
										// This is a new or hard-rebuild wordslot, copy it and replace the existing one.
										_newGrammar.addWordSlot(nextSlot.copy(), true);
									} else {
										// This is an existing wordslot that isn't hard-rebuilt. We need to
										// validate that they haven't changed types though.
										if (oldSlot.getType() != nextSlot.getType() && nextSlot.getType() != 0) {
											Logger.error(ElvisRecognizerBase.this, "WordSlot types do not match:" + _slotName + ". Old: " + oldSlot.getType() + " New: " + nextSlot.getType());
											handleError(new ElvisError(6));
											return;
										}
									}
									
									// Status 2 fails the rebuild. A non-zero status without a
									// forced rebuild sends words only for rebuild-type-1 slots,
									// using getWords(false). For other types _words keeps the
									// previous, already exhausted iterator (or null), so the next
									// run goes straight to the next slot. Status 0, or a forced
									// rebuild, sends the full list with getWords(true).
									int stat = _nativeElvis.addWordClass(nextSlot);
									if (stat == 2) {
										// Memory error from Elvis, handle this here to cause an onError
										handleError(new ElvisError(6));
									} else {
										if ((stat != 0) && (!forceFullRebuild)) {
											if (nextSlot.getRebuildType() == 1) {
												_words = nextSlot.getWords(false);
												_savedWordSlots.add(_words);
											}
										} else {
											_words = nextSlot.getWords(true);
											_savedWordSlots.add(_words);
										}
										_workerThreadHandler.post(this);
									}
								}
							} else {
								// Every slot is done, so the transitions are sent next.
								_workerThreadHandler.post(transitionsJob);
							}
						}
					}
				}
			};
			
			// Each requested constraint marked always-rebuild, or missing from _newGrammar, is
			// sent to the engine. Status 0 queues its transitions and records it in _newGrammar.
			// Status 1 is only logged. An invalid constraint never calls the engine and leaves the
			// status at 2, which, like any other status, ends the rebuild with ElvisError 5.
			Runnable constraintJob = new Runnable() {
			    @Override
				public void run() {
					synchronized (Rebuild.this) {
						if (!_started) {
							return;
						}
					}
					
					ArrayList<Constraint> constraints = new ArrayList<Constraint>(_rebuildGrammar.getConstraints().size());
					constraints.addAll(_rebuildGrammar.getConstraints());
					
					for (Constraint c : constraints) {
						int constraintStat = 2;
						String constraint = c.getId();
						Constraint oldConstraint = _newGrammar.getConstraintByName(constraint);
						
						if (c.getAlwaysRebuild() || (oldConstraint == null)) {
							if(c.isValid()){
								constraintStat = _nativeElvis.addConstraint(constraint, c.getClassCount(), 
																			c.getTransitionCount(), 
																			c.hasPenalties(), c.getAlwaysRebuild());
							}
							else{
								Logger.error(this, "Constraint not valid: " + c.getId() + ".  Skipping.");
							}
							if (constraintStat == 0) {
								transitionsToAdd.add(c);
								_newGrammar.addConstraint(c, true);
							} else if (constraintStat == 1) {
								Logger.debug(ElvisRecognizerBase.this, "Constraint already exists in native Elvis: " + constraint);
							} else {
								Logger.error(ElvisRecognizerBase.this, "Error adding constraint to native Elvis: " + constraint);
								handleError(new ElvisError(5));
								return;
							}
						}
					}
					
					_workerThreadHandler.post(wordsJob);
				}
			};
			// Starts the chain on the worker.
			_workerThreadHandler.post(constraintJob);
		}
		
		/**
		 * Posted to the main thread and skipped if the rebuild was already cancelled. _newGrammar
		 * is not merged, so _grammar keeps its previous content.
		 */
		private void handleError(final ElvisError error) {
			_mainThreadHandler.post(new Runnable() {
			    @Override
				public void run() {
					if (_started) {
						_started = false;
						for (WordSlot.WordIterator it : _savedWordSlots) {
							it.finished(false);
						}
						_savedWordSlots.clear();
						_listener.onError(error);
						if (_currentRebuild == Rebuild.this) {
							_currentRebuild = null;
						}
					}
				}
			});
		}
	}
	
	/**
	 * One audio session, fed by an AudioSource. _mode is set by the start job on the worker. The
	 * listeners are one-shot and are cleared after use.
	 */
	private class Recognition extends AudioSink<AudioChunk> {
		private RecognitionMode _mode;
		
		private ResultListener _resultListener;
		private SpeechDetectionListener _speechStartListener;
		/**
		 * Starts as the same object as _speechStartListener. The two are cleared separately, so a
		 * start callback and an end callback can each fire once.
		 */
		private SpeechDetectionListener _speechEndListener;
		private AudioEnergyListener _audioEnergyListener;
		private AdaptationStepListener _adaptationStepListener;
		
		private boolean _terminateAdaptationSession;
		/**
		 * True from a start call until stop, a start failure, or the main-thread end-of-speech
		 * step.
		 */
		private boolean _started;
		/**
		 * Set on the worker when speech ends or wake-up mode finishes. After that, audio jobs and
		 * stop's finish job do nothing.
		 */
		private boolean _speechEnded;

		/**
		 * Starts at 0. A wake-up status is acted on only when it differs from this value.
		 */
		private int _lastWakeupStatus;
		/**
		 * True only for WAKEUP_COMMAND. In that mode a wake-up result is delivered and the session
		 * keeps listening.
		 */
		private boolean _seamlessWakeup;
		
		private final Grammar _recogGrammar;
		/**
		 * A leftover block shorter than 20 ms, held with its timestamp and placed in front of the
		 * next chunk.
		 */
		private short _prevAudio[];
	    private long _prevAudioTimestamp;

		Recognition(Grammar grammar, ResultListener resultListener, SpeechDetectionListener speechDetectionListener, 
			AudioEnergyListener audioEnergyListener, AdaptationStepListener adaptationStepListener) {
			super(null);//we don't need the retained audio messed with.
			_recogGrammar = grammar;
			_resultListener = resultListener;
			_speechStartListener = speechDetectionListener;
			_speechEndListener = speechDetectionListener;
			_audioEnergyListener = audioEnergyListener;
			_adaptationStepListener = adaptationStepListener;
		}
		
		/**
		 * Posts the native start before connecting the source, so audio jobs posted later queue
		 * behind the start job that sets _mode.
		 */
		void startRecognizing(AudioSource<AudioChunk> audioSource, final List<String> activeConstraints) {
			Assert.assertFalse(_started);
			
			if (!_started) {
				_started = true;
				_prevAudio = null;
				_workerThreadHandler.post(new Runnable() {
				    @Override
					public void run() {
						_mode = RecognitionMode.RECOGNITION;
						
						// Starts recognition on the given constraint ids; a failure reports
						// ElvisError 3 through handleStartError.
						boolean success = _nativeElvis.recognize(activeConstraints, true);
						updateRecognitionLoggingStatus();
						
						if (!success) {
							handleStartError();
						}
					}
				});
				connectAudioSource(audioSource);
			}
		}
		
		void startWakeupMode(AudioSource<AudioChunk> audioSource, final WakeupParam wakeupParam) {
			Assert.assertFalse(_started);
			
			if (!_started) {
				_started = true;
				_prevAudio = null;
				_workerThreadHandler.post(new Runnable() {
				    @Override
					public void run() {
						_mode = RecognitionMode.WAKEUP;

						int nativeMode;

						// Maps the parameter's mode to the engine's mode number. Only
						// WAKEUP_COMMAND sets the seamless flag, and any other mode falls back to
						// 0.
						switch (wakeupParam.getMode()) {
							case WAKEUP_COMMAND: {
								nativeMode = 6;
								_seamlessWakeup = true;
								break;
							}
							case WAKEUP_SHORT: {
								nativeMode = 1;
								_seamlessWakeup = false;
								break;
							}
							case WAKEUP_SNAP: {
								nativeMode = 7;
								_seamlessWakeup = false;
								break;
							}
							default: {
								nativeMode = 0;
								_seamlessWakeup = false;
								break;
							}
						}

						// Every wake-up setting comes from wakeupParam; a failed start ends the
						// session through handleStartError.
						boolean success = _nativeElvis.wakeupMode(wakeupParam.getPhrases(), 
								wakeupParam.getPenalty(), nativeMode, wakeupParam.getCommandStartBailoutMs(),
								wakeupParam.getCommandEndBailoutMs(), wakeupParam.getCommandMinSpeechMs(),
								wakeupParam.isAutoAdapt());
						updateRecognitionLoggingStatus();
						
						if (!success) {
							handleStartError();
						}
					}
				});
				connectAudioSource(audioSource);
			}
		}
	
		void startAdapting(AudioSource<AudioChunk> audioSource, final String phrase, final boolean terminateAdaptationSession) {
			Assert.assertFalse(_started);

			if (!_started) {
				_started = true;
				_prevAudio = null;
				_workerThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						_mode = RecognitionMode.ADAPTATION;

						// Remembered for stop and the audio path, which save the adaptation only
						// when this is true.
						_terminateAdaptationSession = terminateAdaptationSession;
						
						boolean success = _nativeElvis.adapt(phrase);
						updateRecognitionLoggingStatus();
						
						if (!success) {
							handleStartError();
						}
					}
				});
				connectAudioSource(audioSource);
			}
		}
		
		void startEndpointing(AudioSource<AudioChunk> audioSource, final EndpointingParam endpointingParam) {
			Assert.assertFalse(_started);
			
			if (!_started) {
				_started = true;
				_prevAudio = null;

				// Sample counts are computed from the source's audio type on the caller's thread,
				// before the job is posted.
				final int silenceSampleCount = audioSource.getAudioType().getSampleCount(endpointingParam.getSilenceDurationMs());
				final int ignoreSampleCount = audioSource.getAudioType().getSampleCount(endpointingParam.getIgnoreDurationMs());
				
				_workerThreadHandler.post(new Runnable() {
				    @Override
					public void run() {
						_mode = RecognitionMode.ENDPOINTING;
												
						// _fxLoggingFolder is read when the job runs, not when endpointing was
						// requested.
						boolean success = _nativeElvis.endpointingMode(silenceSampleCount, ignoreSampleCount, endpointingParam.getResetChannel(), _fxLoggingFolder);
						updateRecognitionLoggingStatus();
						
						if (!success) {
							handleStartError();
						}
					}
				});
				connectAudioSource(audioSource);
			}
		}
		
		/**
		 * Disconnects at once and clears the speech listeners. When still started, it posts a
		 * finish job that does nothing if speech already ended on the worker. With abort true, no
		 * outcome is posted.
		 */
		void stop(final boolean abort) {
			// Clear the speech listeners so no further speech callbacks are delivered.
			_speechStartListener = null;
			_speechEndListener = null;
			
			disconnectAudioSource();
			
			if (_started) {
				_started = false;
				_workerThreadHandler.post(new Runnable() {
				    @Override
					public void run() {
						if (!_speechEnded) {
							boolean success = true;
							// Wake-up mode has no finish call here, so success stays true.
							if(_mode == RecognitionMode.RECOGNITION || _mode == RecognitionMode.ADAPTATION){
								success = _nativeElvis.finishRecognizing(abort);
							} else if(_mode == RecognitionMode.ENDPOINTING){
								success = _nativeElvis.finishEndpointing();
							}
							_speechEnded = true;
							
							ElvisResult result = null;
							ElvisAdaptationResult adaptResult = null;
							// A result is produced only by a completed, non-aborted recognition.
							// Wake-up and endpointing sessions stopped this way leave it null, and
							// ElvisError 2 is reported below.
							if (!abort && success && _mode == RecognitionMode.RECOGNITION) {
								result = _nativeElvis.getResult(_recogGrammar);
							}
							
							// Wake-up mode is finished with the state file; every other mode
							// releases unused engine memory instead.
							if (_mode == RecognitionMode.WAKEUP) {
								_nativeElvis.finishWakeupMode(_stateFileName);
							} else {
								// Process adaptation data and save.
								if (!abort && success && _mode == RecognitionMode.ADAPTATION) {
									adaptResult = _nativeElvis.processAdaptation();
									// The adaptation is saved only when the session was marked to
									// end. A failed save turns the status to false but keeps the
									// misc logging.
									if (adaptResult.getStatus() && _terminateAdaptationSession) {
										if (!_nativeElvis.finishAdapting(_stateFileName, false)) {
											adaptResult = new ElvisAdaptationResult(false, adaptResult.getMiscLogging());
										}
									}
								}
								_nativeElvis.releaseUnusedMemory();
							}
							updateRecognitionLoggingStatus();

							// Aborted stops post nothing here; cancel and framesDropped report
							// their own outcome.
							if (!abort) {
								final ElvisResult finalResult = result;
								final ElvisAdaptationResult finalAdaptResult = adaptResult;
								_mainThreadHandler.post(new Runnable() {
								    @Override
									public void run() {
									    // The main-thread step picks the adaptation callback or
									    // the result callback from _mode; handleResult and
									    // handleError act only if this session is still current.
									    if (_mode == RecognitionMode.ADAPTATION) {
									        handleAdaptationStep(finalAdaptResult);
									    } else {
								            if (finalResult == null) {
								                handleError(new ElvisError(2));
								            } else {
								                handleResult(finalResult);
								            }
									    }
									}
								});
							}
						}
					}
				});
			}
		}
		
		/**
		 * Stops without a result, then reports ElvisError 0 or a failed adaptation step. Both are
		 * ignored if the session is no longer current.
		 */
		void cancel() {
			stop(true);
			if (_mode == RecognitionMode.ADAPTATION) {
			    handleAdaptationStep(new ElvisAdaptationResult(false, null));
			} else {
			    handleError(new ElvisError(0));
			}
		}
		
		/**
		 * ensure that all of the audio chunks passed back are of the requested duration.
		 * This ensures that we are using correct audio durations when talking to Elvis native.
		 */
		private List<AudioChunk> resizeAudioChunks(List<AudioChunk> chunks, int maxDurationMs) {
		    List<AudioChunk> retChunks = new ArrayList<AudioChunk>();
		    
		    for (AudioChunk chunk : chunks) {
		        if (chunk.audioDuration <= maxDurationMs) {
		            retChunks.add(chunk);
		        } else {
		            int offset = 0;
		            int targetDurationSamples = chunk.audioType.getSampleCount(maxDurationMs);
		            
		            while (offset < chunk.audioShorts.length) {
		                int remainingSamples = chunk.audioShorts.length - offset;
		                short shorts[];
		                
		                if (remainingSamples >= targetDurationSamples) {
		                    shorts = new short[targetDurationSamples];
		                } else {
		                    shorts = new short[remainingSamples];
		                }
		                
		                System.arraycopy(chunk.audioShorts, offset, shorts, 0, shorts.length);
		                offset += shorts.length;
		                retChunks.add(new AudioChunk(chunk.audioType, shorts));
		            }
		        }
		    }
		    
		    return retChunks;
		}
		
		/**
		 * Returns the current sound level in dB, capped at 90.
		 */
		private float getSoundLevel(){
			// For example, an RMS of 1000 gives 20·log10(1000) = 60 dB. An RMS of 100000 would
			// give 100 and is capped at 90, and an RMS below 1 gives 0.
			double ret = 0;
			int rms = _nativeElvis.getSoundLevel();
			if(rms >= 1){
				ret = 20 * Math.log10(rms);
				if(ret > 90){
					ret = 90;
				}
			}
			return (float) ret;
		}

		private void handleNewAudio(AudioSource<AudioChunk> source){
			// Elvis expects 20 ms audio chunks.
			List<AudioChunk> chunks = resizeAudioChunks(source.getAllAudioChunksForSink(this), 
														20);
	        
	        for (int i = 0; i < chunks.size(); i++) {
	            final long audioTimestamp;
	            final short audioShorts[];
	            final AudioChunk chunk = chunks.get(i);
	            
	            // A held leftover goes in front of this chunk and the combined block takes the
	            // leftover's timestamp. For example, a 10 ms leftover and a 20 ms chunk are sent
	            // together as one 30 ms block.
	            if (_prevAudio != null) {
                    audioShorts = new short[_prevAudio.length + chunk.audioShorts.length];
                    audioTimestamp = _prevAudioTimestamp;
                    System.arraycopy(_prevAudio, 0, audioShorts, 0, _prevAudio.length);
                    System.arraycopy(chunk.audioShorts, 0, audioShorts, _prevAudio.length, chunk.audioShorts.length);
                    _prevAudio = null;
	            } else {
                    audioTimestamp = chunk.audioTimestamp;
                    audioShorts = chunk.audioShorts;
	            }
	            
	            // A block shorter than 20 ms, such as the 10 ms tail of a 50 ms chunk, is held
	            // instead of being sent.
	            if (audioShorts.length < chunk.audioType.getSampleCount(20)) {
	                // If less than the expected sample size, don't call Elvis with it, see if the next message has more bytes. 
	                _prevAudio = audioShorts;
	                _prevAudioTimestamp = audioTimestamp;
	            } else {
	                // Each full block becomes its own worker job, queued in arrival order behind
	                // the session's start job.
	                _workerThreadHandler.post(new Runnable() {
	                    @Override
	                    public void run() {
	                        if (!_speechEnded) {
	                            // Speech types: 0 = ongoing, 1 = started, 2 = ended, 3 = error
	                            int tempSpeechType = 0;
	                            ElvisResult result = null;
	                            ElvisAdaptationResult adaptResult = null;
	                            boolean wakeupEnded = false;

	                            // In endpointing, a speech type of 2 ends the session.
	                            if (_mode == RecognitionMode.ENDPOINTING) {
	                                tempSpeechType = _nativeElvis.processEndpointingAudio(audioShorts);
	                                _speechEnded = (tempSpeechType == 2);
	                            } else if (_mode == RecognitionMode.WAKEUP) {
	                                // The timestamp goes with the audio in wake-up mode only. A
	                                // wake-up result is fetched only when the status changes.
	                                int wakeupStatus = _nativeElvis.processWakeupAudio(audioShorts, audioTimestamp);

	                                if (_lastWakeupStatus != wakeupStatus) {
	                                    result = _nativeElvis.getWakeupResult(_seamlessWakeup);

	                                    // Statuses 0 and 1 continue silently. Status 2 ends the
	                                    // session, except in seamless mode with a result, where
	                                    // the result is delivered now and listening goes on.
	                                    // Status 3 signals speech start and delivers the result.
	                                    // Statuses 4 and 5 end the session, and any other value is
	                                    // an error.
	                                    switch (wakeupStatus) {
	                                        case 0:
	                                        case 1: {
	                                            tempSpeechType = 0;
	                                            break;
	                                        }
	                                        case 2: {
	                                            if (result == null) {
	                                                Logger.error(this, "No wake-up result.");
	                                                tempSpeechType = 3;
	                                                wakeupEnded = true;
	                                            } else if (_seamlessWakeup) {
	                                                tempSpeechType = 0;
	                                                final ElvisResult result1 = result;
	                                                // Calls the result listener directly instead of
	                                                // handleResult, so the listener stays set and the
	                                                // session stays current for further seamless
	                                                // results.
	                                                _mainThreadHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (_currentRecognition == Recognition.this) {
                                                                if (_resultListener != null) {
                                                                    _resultListener.onResult(result1);
                                                                }
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    tempSpeechType = 2;
                                                    wakeupEnded = true;
                                                }
                                                break;
	                                        }
	                                        case 3: {
	                                            tempSpeechType = 1;
	                                            
	                                            final ElvisResult result1 = result;
	                                            _mainThreadHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (_currentRecognition == Recognition.this) {
                                                            if (_resultListener != null) {
                                                                _resultListener.onResult(result1);
                                                            }
                                                        }
                                                    }
                                                });
	                                            break;
	                                        }
	                                        case 4:
	                                        case 5: {
	                                            tempSpeechType = 2;
	                                            wakeupEnded = true;
	                                            break;
	                                        }
	                                        default: {
	                                            Logger.error(this, "Unexpected wake-up loop status: " + wakeupStatus);
	                                            tempSpeechType = 3;
	                                            wakeupEnded = true;
	                                            break;
	                                        }
	                                    }
	                                } else {
	                                    // An unchanged status 3 reports speech start again for
	                                    // each block, but the start listener is cleared after its
	                                    // first call, so the caller hears it once.
	                                    if (wakeupStatus == 3) {
                                            tempSpeechType = 1;
                                        } else {
                                            tempSpeechType = 0;
                                        }
	                                }
	                                _lastWakeupStatus = wakeupStatus;
	                            } else {
	                                // Recognition and adaptation both feed processAudio. When
	                                // speech ends, a recognition result is fetched, which
	                                // adaptation sessions do not use.
	                                tempSpeechType = _nativeElvis.processAudio(audioShorts);
	                                _speechEnded = (tempSpeechType == 2);
	                                if (_speechEnded) {
	                                    result = _nativeElvis.getResult(_recogGrammar);
	                                }
	                            }

	                            // Energy is reported for every block, with speech flagged when the
	                            // block started or ended speech.
	                            final float finalLevel = getSoundLevel();
	                            final boolean finalSpeech = (tempSpeechType == 1) ||
	                                                        (tempSpeechType == 2);
	                            final boolean speechDetected = finalSpeech;
	                            _mainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (_currentRecognition == Recognition.this) {
                                            if (_audioEnergyListener != null) {
                                                _audioEnergyListener.onEnergyLevelAvailable(finalLevel, speechDetected);
                                            }
                                        }
                                    }
                                });

	                            // Wake-up mode has ended; finish it on the engine.
	                            if (_mode == RecognitionMode.WAKEUP && wakeupEnded) {
	                                _nativeElvis.finishWakeupMode(_stateFileName);
	                                // Finished wake-up mode counts as ended speech, including on
	                                // the error path with type 3.
	                                tempSpeechType = 2;
	                                _speechEnded = true;
	                            }

	                            // At end of speech, the adaptation is processed; it is saved only
	                            // if the session was marked to end.
	                            if (_mode == RecognitionMode.ADAPTATION && _speechEnded) {
	                                adaptResult = _nativeElvis.processAdaptation();

	                                if (adaptResult.getStatus()) {
	                                    if (_terminateAdaptationSession) {
	                                        if (!_nativeElvis.finishAdapting(_stateFileName, false)) {
                                                adaptResult = new ElvisAdaptationResult(false, adaptResult.getMiscLogging());
                                            }
	                                    }
	                                }
	                            }

	                            updateRecognitionLoggingStatus();

	                            // Notify the result listener if there is an error or recognition is complete.
	                            final int speechType = tempSpeechType;
	                            // Type 0 means speech is still going on, so only the energy
	                            // callback was posted for this block.
	                            if (speechType != 0) {
	                                final ElvisAdaptationResult finalAdaptResult = adaptResult;
	                                final ElvisResult result1 = result;
	                                _mainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (_currentRecognition == Recognition.this) {
                                                // Start of speech fires the start listener once and
                                                // keeps the audio connected.
                                                if (speechType == 1) {
                                                    if (_speechStartListener != null) {
                                                        Logger.debug(ElvisRecognizerBase.this, "Elvis detected start of speech");
                                                        _speechStartListener.onStartOfSpeech();
                                                        _speechStartListener = null;
                                                    }
                                                } else {
                                                    // no need for more audio once speech has ended or an error occurred
                                                    disconnectAudioSource();

                                                    if (speechType == 2) {
                                                        Logger.debug(ElvisRecognizerBase.this, "Elvis detected end of speech.");  
                                                        if (_speechEndListener != null) {
                                                            _speechEndListener.onEndOfSpeech();
                                                            _speechEndListener = null;
                                                        }
                                                    } else {
                                                        Logger.debug(ElvisRecognizerBase.this, "Elvis speech error.");
                                                    }

                                                    if (_mode == RecognitionMode.ADAPTATION) {
                                                        handleAdaptationStep(finalAdaptResult);
                                                    } else {
                                                        if (result1 == null) {
                                                            handleError(new ElvisError(2));
                                                        } else {
                                                            handleResult(result1);
                                                        }
                                                    }

                                                    // Cleared on the main thread, so a later stop() only
                                                    // disconnects and posts no finish job.
                                                    _started = false;
                                                }
                                            }
                                        }
                                    });
	                            }
	                        }
	                    }
	                });
	            }
	        }
		}
		
		/**
		 * Clears _started before calling stop, so stop only disconnects and clears the listeners
		 * without posting a finish job. The failure is then reported as ElvisError 3 or a failed
		 * adaptation step.
		 */
		private void handleStartError() {
			_mainThreadHandler.post(new Runnable() {
			    @Override
				public void run() {
					_started = false;
					stop(true);
					
	                if (_mode == RecognitionMode.ADAPTATION) {
	                    handleAdaptationStep(new ElvisAdaptationResult(false, null));
	                } else {
	                    handleError(new ElvisError(3));
	                }
				}
			});
		}
	
		/**
		 * Acts only for the current session. _currentRecognition is cleared before the listener
		 * runs, so the listener can start a new session, and the listener is then dropped so it
		 * fires once.
		 */
		private void handleResult(ElvisResult result) {
			if (_currentRecognition == this) {
				// Logs the time from the result's wake-up end timestamp to now, both on the uptime
				// clock.
				Logger.verbose(this, "[LATCHK] Engine combo wake-up latency: " + (SystemClock.uptimeMillis() - result.getWakeupEndTimestamp()) + " ms.");
				_currentRecognition = null;

				if (_resultListener != null) {
					_resultListener.onResult(result);
					_resultListener = null;
				}
			}
		}
		
		/**
		 * Like handleResult: only the current session reports, and only once.
		 */
		private void handleError(ElvisError error) {
			if (_currentRecognition == this) {
				_currentRecognition = null;

				if (_resultListener != null) {
					_resultListener.onError(error);
					_resultListener = null;
				}
			}
		}
		
		/**
		 * A null result, as from a failed stop, is reported as a failed step. Progress listeners
		 * get the full result; plain step listeners get only its status.
		 */
		private void handleAdaptationStep(ElvisAdaptationResult result) {
			if (_currentRecognition == this) {
				_currentRecognition = null;
				if (result == null) {
					result = new ElvisAdaptationResult(false, null);
				}

				if (_adaptationStepListener != null) {
					if (_adaptationStepListener instanceof AdaptationProgressListener) {
					    ((AdaptationProgressListener)_adaptationStepListener).onComplete(result); 
					} else {
					    _adaptationStepListener.onComplete(result.getStatus());
					}
					_adaptationStepListener = null;
				}
			}
		}

		@Override
		public void chunksAvailable(AudioSource<AudioChunk> source) {
			// The available chunks are fed first, then an inactive source stops the session
			// normally, so the finish job queues behind those blocks.
			if (_currentRecognition == this) {
				handleNewAudio(source);
				
				if (!source.isActive()) {
					stop(false);
				}
			}
		}

		@Override
		public void framesDropped(AudioSource<AudioChunk> source) {
			// Dropped frames abort the session with ElvisError 1, or a failed adaptation step.
			if (_currentRecognition == this) {
				stop(true);
                if (_mode == RecognitionMode.ADAPTATION) {
                    handleAdaptationStep(new ElvisAdaptationResult(false, null));
                } else {
                    handleError(new ElvisError(1));
                }
			}
		}

		@Override
		public void sourceClosed(AudioSource<AudioChunk> source) {
			// A closed source ends the session normally, as stopListening does.
			if (_currentRecognition == this) {
				stop(false);
			}
		}
	}
}
