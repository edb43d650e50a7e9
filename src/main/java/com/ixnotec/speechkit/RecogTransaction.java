/*
 * Runs one cloud speech recognition transaction, from audio capture to listener callbacks. The
 * constructor builds a recorder source (the microphone, or a burst file from the given Audio) and
 * chains it through an energy pipe and a Speex encoder, adding an end pointer when detection is
 * on; it then gives the last pipe and a RecogSpec built from the options to the CloudRecognizer.
 * When a start earcon is configured, recording waits until the player reports that the earcon has
 * finished; otherwise it starts at once. Results arrive in onResult and are passed on as
 * recognition, interpretation and service response events, with onSuccess on the final one, while
 * onError turns cloud failures into messages and earcons. The flags _isRecording, _isCancelled and
 * _cancelRequested are shared across these callbacks to decide when to stop recording and which
 * earcon to play.
 */
package com.ixnotec.speechkit;

import android.util.Log;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.audio.pipes.AudioEnergyCalculatorPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.EndPointerPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.SpeexEncoderPipe;
import com.ixnotec.dragon.toolkit.audio.sources.MicrophoneRecorderSource;
import com.ixnotec.dragon.toolkit.audio.sources.RecorderSource;
import com.ixnotec.dragon.toolkit.cloudservices.DictionaryParam;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognizer;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.RecogSpec;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;
import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResultManager;
import com.ixnotec.dragon.toolkit.recognition.dictation.Sentence;
import com.ixnotec.dragon.toolkit.recognition.dictation.Token;
import com.ixnotec.speechkit.internal.exception.InterpretationFailureException;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class RecogTransaction implements Transaction, CloudRecognizer.Listener, RecorderSource.Listener<AudioChunk>, SpeechDetectionListener, AudioEnergyListener, AudioPlayer.Listener {
    private static String TAG = "RecogTransaction";
    
    /**
     * These are the detection lengths given to the Speex encoder: Short uses 25, while Long and
     * any other type except None use 50.
     */
    private final int SHORT_DETECTION = 25;
    private final int LONG_DETECTION = 50;
    /**
     * This is the timeout given to the RecogSpec: 60000 ms, one minute.
     */
    private final int TRANSACTION_TIMEOUT_MS = 60000;
    private CloudRecognizer _cloudRecognizer;
    private Transaction.Options _options;
    private Transaction.Listener _transactionListener;
    /**
     * This optional outside listener receives the player events that this class forwards; it is
     * set through setAudioPlayerListener.
     */
    private AudioPlayer.Listener _audioPlayerListener;
    private RecorderSource<AudioChunk> _recorderSource;
    private JSONObject _appServerData;
    private SessionImpl _session;
    private float _energyLevel;
    private boolean _isRecording;
    /**
     * This flag is set only when the server reports a CANCEL error. It replaces the error earcon
     * with the cancel earcon and suppresses the stop earcon.
     */
    private boolean _isCancelled;
    /**
     * cancel() sets this flag, which keeps onFinishedPlaying from starting recording after the
     * start earcon.
     */
    private boolean _cancelRequested;
    private ResultParser _resultParser;
    /**
     * The player is created only when a start earcon is set. playEarcon does nothing while it is
     * null, so the stop, error and cancel earcons sound only in that case.
     */
    private AudioPlayer _audioPlayer;
    private RecogSpec _recogSpec;
    private SpeexEncoderPipe _speexEncoderPipe;
    private EndPointerPipe _endPointerPipe;
    private String _serviceId;
    private AudioEnergyCalculatorPipe _audioEnergyPipe;

    /**
     * Throws RecognitionException from createRecogSpec when neither a service id nor a
     * RecognitionType is given.
     */
    RecogTransaction(SessionImpl session, Transaction.Options options, Transaction.Listener transactionListener, String serviceId, JSONObject appServerData, Audio audio) throws RecognitionException {
        _cloudRecognizer = new CloudRecognizer(session.getCloudServices());
        _session = session;
        _transactionListener = transactionListener;
        _serviceId = serviceId;
        _appServerData = appServerData;
        _energyLevel = 0f;
        _isRecording = false;;
        _isCancelled = false;
        _resultParser = new ResultParser();
        _options = options;
       
        // A null Audio means live microphone capture as 16 kHz PCM; otherwise the Audio's file is
        // used as the source.
        if (audio == null) {
        	_recorderSource = new MicrophoneRecorderSource(AudioType.PCM_16k);
        }
        else {
	        try {
				_recorderSource = audio.getBurstFileRecorderSource();
			} catch (FileNotFoundException e) {
				String message;
				message = "Could not load Audio file for recognition";
				com.ixnotec.dragon.toolkit.oem.api.Logger.error(this, message);
				playErrorEarcon();
	            if (_transactionListener != null) {
	                _transactionListener.onError(this, message, new ServerException(e.getMessage()));
	            }
	            // Returning here leaves the pipes, the RecogSpec and the player unset, so no
	            // recognition starts, and the caller learns of the failure only through onError.
	            return;
	        }
        }

        // The energy pipe sits directly after the source in both recording branches, so
        // getAudioLevel follows every chunk.
        _audioEnergyPipe = new AudioEnergyCalculatorPipe(this);
        _audioEnergyPipe.connectAudioSource(_recorderSource);

        // The spec is built before recording begins, so a missing RecognitionType fails inside the
        // constructor.
        _recogSpec = createRecogSpec(options);

        if(options.getStartEarcon() != null) {
            _audioPlayer = AudioPlayerFactory.instance().buildAudioPlayer();
            _audioPlayer.setListener(this);
            // The player is started before the earcon is queued. onFinishedPlaying then calls
            // startRecording once the start earcon has played, unless cancel() was called in the
            // meantime.
            _audioPlayer.play();
            playStartEarcon();  // once start beep completes, recording starts (in onFinishedPlaying method) 
        }
        else {
            startRecording();
        }
    }
    
    private void startRecording() {
        _isRecording = true;
        _recorderSource.startRecording(this);
        DetectionType detectionType = _options.getDetection();
        
        // With detection on, an EndPointerPipe follows the encoder and calls onEndOfSpeech, which
        // stops recording. With None, recording runs until stopRecording, cancel() or a final
        // result.
        if (detectionType != DetectionType.None) {
			int detectionLen = LONG_DETECTION;
	        if (detectionType == DetectionType.Short) {
	        	detectionLen = SHORT_DETECTION;
	        }
	        else if (detectionType == DetectionType.Long) {
	        	detectionLen = LONG_DETECTION;
	        }

	        // Between the two encoder setups, only the first argument and the detection length
	        // change: the length is 25 for Short and 50 otherwise.
	        _speexEncoderPipe = new SpeexEncoderPipe(1, 0, LONG_DETECTION, 15, 7, 0, detectionLen, 5, 35);
	        _endPointerPipe = new EndPointerPipe(this);
	        _speexEncoderPipe.connectAudioSource(_audioEnergyPipe);
	        _endPointerPipe.connectAudioSource(_speexEncoderPipe);
	        _cloudRecognizer.startRecognition(_recogSpec, _endPointerPipe, this);
        }
        else {
	        _speexEncoderPipe = new SpeexEncoderPipe(0, 0, LONG_DETECTION, 15, 7, 0, LONG_DETECTION, 5, 35);
	        _speexEncoderPipe.connectAudioSource(_audioEnergyPipe);
	        _cloudRecognizer.startRecognition(_recogSpec, _speexEncoderPipe, this);
        }

        // Results and failures for this recognition then come back through onResult and onError.
        _cloudRecognizer.processResult();
    }

    @Override
    public void cancel() {
        // The flag is set first so that a start earcon finishing afterwards does not start
        // recording; the recorder is also stopped when one exists.
        _cancelRequested = true;
        _cloudRecognizer.cancel();
        if (_recorderSource != null) {
            _recorderSource.stopRecording();
        }
    }

    @Override
    public Session getSession() {
        return _session;
    }

    @Override
    public String getSessionID() {
        // The id comes from the session's cloud services, not from this transaction.
        return _session.getCloudServices().getSessionID();
    }

    @Override
    public float getAudioLevel() {
        // This is the last value from onEnergyLevelAvailable, and it stays 0 until the energy pipe
        // reports.
        return _energyLevel;
    }

    @Override
    public void stopRecording() {
        if (_recorderSource != null) {
            _recorderSource.stopRecording();
        }
        // Release back the bluetooth support to OS
        DeviceManager.getInstance().releaseBluetoothSupport();
    }

    /**
     * Each result, partial or final, is reported in a fixed order: recognition, then
     * interpretation, then service response. Only a final result stops recording and sends
     * onSuccess, with null as its second argument.
     */
    public void onResult(CloudRecognitionResult result) {
        Data.Dictionary resultDict = result.getDictionary();
        Recognition recognition = createRecognitionFromResult(result);
        if ((recognition != null) && (_transactionListener != null)) {
            _transactionListener.onRecognition(this, recognition);
        }

        Interpretation interpretation;
        // A parse failure reports onError and returns, so this result sends no service response
        // and no onSuccess, and recording is not stopped here.
        try {
            interpretation = _resultParser.createInterpretationFromResult(resultDict);
        }
        catch (InterpretationFailureException e) {
            if (!result.isFinal()) {
        		// Log an error only if it is not a final response
        		com.ixnotec.dragon.toolkit.oem.api.Logger.error(this, "Intepretation error on a response which is not the final response.");
            }
        	playErrorEarcon();
            if (_transactionListener != null) {
                _transactionListener.onError(this, "Check your request parameters", new ServerException(e.getMessage()));
            }
            return;
        }
        
        if ((interpretation != null) && (_transactionListener != null)) {
            _transactionListener.onInterpretation(this, interpretation);
        }

        JSONObject serviceResponse = _resultParser.createServiceResponse(resultDict);
        if ((serviceResponse != null) && (_transactionListener != null)) {
            _transactionListener.onServiceResponse(this, serviceResponse);
        }
    
        // Checking _isRecording means a final result that arrives after onStopped does not call
        // stopRecording again.
        if (result.isFinal()) {
            if (_isRecording) {
                stopRecording();
            }
            if (_transactionListener != null) {
                _transactionListener.onSuccess(this, null);
            }
        }
    }

    public void onError(CloudRecognitionError error) {
        // With no transaction listener set, this method does nothing at all: it neither stops the
        // recorder nor plays an earcon.
        if (_transactionListener != null) {
            String message;
            String suggestion;
            message = "";
            suggestion = "Verify network connection and that your parameters are set properly";
            // Only transaction errors get a specific message; any other error type keeps the empty
            // message and the default suggestion.
            if (error.getType() == CloudRecognitionError.TRANSACTION_ERROR) {
                switch (error.getTransactionError().getType()) {
                    case TransactionError.CONNECTION:
                        message = "A 'connection' error occurred during the transaction";
                        break;

                    case TransactionError.UNKNOWN:
                        message = "An 'unknown' error occurred during the transaction";
                        break;

                    case TransactionError.QUERY:
                        message = "A 'query' error occurred during the transaction";
                        break;

                    case TransactionError.RETRY:
                        message = "A 'retry' error occurred during the transaction";
                        break;

                    case TransactionError.CANCEL:
                        message = "The transaction was cancelled";
                        suggestion = "";
                        // The cancel of the server call indicate that we've been explicitly called to stop the recording.
                        _isCancelled = true;
                        break;

                    case TransactionError.SECURITY:
                        message = "A 'security' error occurred during the transaction";
                        break;
                        
                    default:
                        break;
                }
                
                // Server text, when present, replaces the generic message, and the server prompt
                // replaces the suggestion; for example, a CONNECTION error that carries error text
                // reports that text instead of the 'connection' message.
                String sErrorTxt = error.getTransactionError().getErrorText();
                if (sErrorTxt != null) {
                	message = sErrorTxt;
                }
                
                String suggestionText = error.getTransactionError().getPrompt(); 
                if (suggestionText != null) {
                	suggestion = suggestionText;
                }
            }
            if(_isRecording) {
                stopRecording();
            }
            // The cancel earcon replaces the error earcon only when this error was a CANCEL.
            if (_isCancelled) {
                playCancelEarcon();
            } else {
                playErrorEarcon();
            }
            // The suggestion is passed as the listener's message argument, and the error
            // description goes into the RecognitionException.
            _transactionListener.onError(this, suggestion, new RecognitionException(message));
        }
    }

    public void onTransactionIdGenerated(String transactionId) {
        // Do nothing with the transaction id.
    }

    /**
     * This confirms _isRecording, which startRecording has already set, and tells the listener
     * that capture has begun.
     */
    public void onStarted(RecorderSource<AudioChunk> recorderSource) {
        _isRecording = true;
        if (_transactionListener != null) {
            _transactionListener.onStartedRecording(this);
        }
    }

    public void onStopped(RecorderSource<AudioChunk> recorderSource) {
        // Clearing the flag here keeps a later final result or error from calling stopRecording on
        // a recorder that has already stopped.
        _isRecording = false;
        playStopEarcon();
        if (_transactionListener != null) {
            _transactionListener.onFinishedRecording(this);
        }
    }

    /**
     * A recorder failure clears the recording state, plays the error earcon and reports an
     * AudioException.
     */
    public void onError(RecorderSource<AudioChunk> recorderSource) {
        _isRecording = false;
        playErrorEarcon();
        if (_transactionListener != null) {
            String errorTxt = "Recorder failed to start!";
            _transactionListener.onError(this, "Try restarting the recorder", new AudioException(errorTxt));
        }
    }

    /**
     * Without a service id, the request is the plain ASR command and carries dictation_type taken
     * from the RecognitionType, which is then required. With a service id, it is the app command,
     * tagged with that id as context_tag.
     */
    private RecogSpec createRecogSpec(Transaction.Options options) throws RecognitionException {
        Data.Dictionary requestDescription = new Data.Dictionary();
        String commandName;
        
        if (_serviceId == null) {
            commandName = "NMDP_ASR_CMD";
            RecognitionType recogTypeVal = options.getRecognitionType();
            if(recogTypeVal == null) {
                throw new RecognitionException("Missing RecognitionType option");
            }
            requestDescription.put("dictation_type", recogTypeVal.toString());
        } else {
            commandName = "NDSP_ASR_APP_CMD";
            if (_appServerData == null ) {
                // The empty object makes getRequestInfo add an appserver_data dictionary to every
                // service request, even when the caller passed no data.
                _appServerData = new JSONObject();
            }
            requestDescription.put("context_tag", _serviceId);
        }
        
        // getLanguage() must not return null here, because its string form is the language value
        // that is sent.
        requestDescription.put("dictation_language", options.getLanguage().toString());
        requestDescription.put("nmt_version_build", "SpeechKit 2.1.3");

        RecogSpec recogSpec = new RecogSpec(commandName, requestDescription, "AUDIO_INFO", TRANSACTION_TIMEOUT_MS);
        // REQUEST_INFO is built only after _appServerData has been defaulted above, so these steps
        // must stay in this order.
        recogSpec.addParam(new DictionaryParam("REQUEST_INFO", getRequestInfo(options)));

        return recogSpec;
    }

    /**
     * Builds the REQUEST_INFO dictionary: fixed start, end and text fields, binary_results for
     * plain ASR requests, then optional app server data, grammars and a checksum list.
     */
    protected Data.Dictionary getRequestInfo(Transaction.Options options) {
        Data.Dictionary requestInfo = new Data.Dictionary();
        requestInfo.put("start", 0);
        requestInfo.put("end", 0);
        requestInfo.put("text", "");
        if (_serviceId == null) {
            requestInfo.put("binary_results", 1);
        }

        if (_appServerData != null) {
            Data.Dictionary appServerDataDict = new Data.Dictionary();
            Iterator<?> key = _appServerData.keys();
            while (key.hasNext()) {
                String currentKey = (String) key.next();
            	// Each JSON value is stored as its string form; for example, a number 5 becomes
            	// "5" and a nested object becomes its JSON text. A key whose read throws is
            	// skipped after its stack trace is printed.
            	try {
            		// Every app server value is sent as its String form.
            		appServerDataDict.put(currentKey, new Data.String(String.valueOf(_appServerData.get(currentKey))));
            	} catch (JSONException e) {
            		e.printStackTrace();
            	}
            }
            requestInfo.put("appserver_data", appServerDataDict);
        }

        List<GrammarDefinition> grammars = options.getGrammars();
        // A null grammar list leaves out grammar_list, while an empty list sends an empty
        // sequence.
        if (grammars != null) {
            Data.Sequence grammarList = new Data.Sequence();
            for (GrammarDefinition grammar : grammars) {
                Data.Dictionary grammarDict = grammar.getDictionary();
                grammarList.add(grammarDict);
            }
            requestInfo.put("grammar_list", grammarList);
        }

        // Always send a placeholder contacts checksum entry.
        Data.Sequence contactSequence  = new Data.Sequence();
        Data.Dictionary contactsChecksum = new Data.Dictionary();
        contactsChecksum.put("id", "name");
        contactsChecksum.put("type", "contacts");
        contactsChecksum.put("checksum", "0");
        contactSequence.add(contactsChecksum);
        requestInfo.put("checksum_list", contactSequence);

        return requestInfo;
    }

    /**
     * The parser is chosen by result format: binary transcription bytes or text fields. Any other
     * format, or a binary result with no transcription entry, gives null, and then no
     * onRecognition call is made.
     */
    private Recognition createRecognitionFromResult(CloudRecognitionResult result) {
        Recognition recognition = null;
        if (result != null) {
            Data.Dictionary resultDict = result.getDictionary();
            String resultFormat = result.getFormat();
            if (resultFormat.equals("rec_binary_results")) {
                Data.Bytes asrBinResult = (Data.Bytes) resultDict.get("transcription");
                if (asrBinResult != null) {
                    recognition = parseRecognitionResultFromBinary(asrBinResult.value);
                }
            }
            else if (resultFormat.equals("rec_text_results")) {
                recognition = parseRecognitionResultFromSource(resultDict);
            }
        }
        return recognition;
    }

    /**
     * Each sentence of the decoded dictation result becomes a phrase, and each token becomes a
     * word with its times, spacing directives and confidence. A null decode returns null.
     */
    private Recognition parseRecognitionResultFromBinary(byte[] data) {
        RecognitionImpl recognition = null;
        DictationResult dictResult = DictationResultManager.createDictationResult(data);
        if (dictResult != null) {
            recognition = new RecognitionImpl();
            for (int nSentenceIndex = 0 ; nSentenceIndex < dictResult.size() ; ++nSentenceIndex) {
                Sentence sentence = dictResult.sentenceAt(nSentenceIndex);
                RecognizedPhraseImpl phrase = new RecognizedPhraseImpl();
                for (int nWordIndex = 0 ; nWordIndex < sentence.size() ; ++nWordIndex) {
                    Token wordToken = sentence.tokenAt(nWordIndex);
                    RecognizedWordImpl word = new RecognizedWordImpl();
                    word.text = wordToken.getWrittenForm();
                    word.start = wordToken.getStartTime();
                    word.end = wordToken.getEndTime();
                    word.noSpaceBefore = wordToken.hasNoSpaceBeforeDirective();
                    word.noSpaceAfter = wordToken.hasNoSpaceAfterDirective();
                    word.confidence = wordToken.getConfidenceScore();
                    phrase.add(word);
                }
                phrase.text = sentence.toString();
                phrase.confidence = sentence.getConfidenceScore();
                recognition.details.add(phrase);
            }
        }
        return recognition;
    }

    /**
     * The three sequences run in parallel: transcriptions[i] is phrase i's text, words[i] its word
     * list and confidences[i] its score. The phrase count comes from transcriptions, so the other
     * two need at least as many entries.
     */
    private Recognition parseRecognitionResultFromSource(Data.Dictionary source) {
        RecognitionImpl recog = null;
    	int phraseIndex = 0;
        int phraseCount = 0;
        int wordIndex = 0;
        int wordCount = 0;
        Data.Sequence transcriptions = source.getSequence("transcriptions");
        if (transcriptions == null) {
            Log.e(TAG, "Missing transcriptions from recognition result.");
            return null;
        }
        
        Data.Sequence phrases = source.getSequence("words");
        if (phrases == null) {
            Log.e(TAG, "Missing words from recognition result.");
            return null;
        }

        Data.Sequence confidences = source.getSequence("confidences");
        if (confidences == null) {
            Log.e(TAG, "Missing confidences from recognition result.");
            return null;
        }
        
        recog = new RecognitionImpl();
        phraseCount = transcriptions.size();
        List<RecognizedPhrase> skDetails = new ArrayList<RecognizedPhrase>();
        
        for (phraseIndex = 0; phraseIndex < phraseCount; phraseIndex++) {
            Data.Sequence phraseWords = phrases.getSequence(phraseIndex);
            List<RecognizedWord> skWords = new ArrayList<RecognizedWord>();
            
            wordCount = phraseWords.size();
            
            for (wordIndex = 0; wordIndex < wordCount; wordIndex++) {
                Data.Dictionary wordInfo = phraseWords.getDictionary(wordIndex);
                RecognizedWordImpl skWord = new RecognizedWordImpl();
                String csWord = wordInfo.getString("word").value;
                // The regex matches a literal backslash followed by an asterisk, so
                // "hello\*no-space-after" gives the text "hello" with noSpaceAfter set. Without
                // the marker, the whole string is the text.
                String[] wordComponents = csWord.split("\\\\\\*");
                skWord.text = wordComponents[0];
                if (wordComponents.length > 1) {
                	String spaceDirective = wordComponents[1];
                	if (spaceDirective.equals("no-space-before")) {
                    	skWord.noSpaceBefore = true;
                	} else if (spaceDirective.equals("no-space-after")) {
                    	skWord.noSpaceAfter = true;                			
                	}
                }
                String sConf = wordInfo.getString("confidence").value;
                // Word confidences arrive as fractional strings and are scaled to percentages, so
                // "0.87" becomes 87.0; the phrase confidence below is used as the integer it
                // arrives as.
                float confidence = Float.parseFloat(sConf);
                confidence = confidence * 100;
                skWord.confidence = confidence;
                skWords.add(skWord);
            }
            
            RecognizedPhraseImpl skPhrase = new RecognizedPhraseImpl();
            skPhrase.text = transcriptions.getString(phraseIndex).value;
            skPhrase.confidence = confidences.getInt(phraseIndex).value;
            skPhrase.addAll(skWords);
            skDetails.add(skPhrase);
        }

        // The list built above replaces whatever details list the new RecognitionImpl held.
        recog.details = skDetails;
        return recog;
    }
    
    @Override
    public void onStartOfSpeech() {
    }

    @Override
    public void onEndOfSpeech() {
        // This stops capture only; the transaction itself ends with the final result or an error.
        stopRecording();
    }

    @Override
    public void onEnergyLevelAvailable(float energyLevel, boolean isSpeech) {
        _energyLevel = energyLevel;
    }

    private void playStartEarcon() {
        Audio audio = _options.getStartEarcon();
        playEarcon(audio);
    }
    
    private void playStopEarcon() {
        // No stop earcon plays after a CANCEL error, so that path plays only the cancel earcon.
        if (!_isCancelled) {
            Audio audio = _options.getStopEarcon();
            playEarcon(audio);
        }
    }
    
    private void playErrorEarcon() {
        Audio audio = _options.getErrorEarcon();
        playEarcon(audio);
    }
    
    private void playCancelEarcon() {
		Audio audio = _options.getCancelEarcon();
		playEarcon(audio);
	}

    private void playEarcon(Audio audio) {
        // The player only exists when a start earcon was configured
        if (audio != null && _audioPlayer != null) {
            _audioPlayer.enqueue(audio);
        }
    }
    
    @Override
    public void onBeginPlaying(AudioPlayer player, Audio audio) {
    	if(_audioPlayerListener != null) {
    		_audioPlayerListener.onBeginPlaying(player, audio);
    	}
    }

    /**
     * The finished audio is compared by reference with the start earcon in the options; any other
     * earcon is only forwarded.
     */
    @Override
    public void onFinishedPlaying(AudioPlayer player, Audio audio) {
    	if(_audioPlayerListener != null) {
    		_audioPlayerListener.onFinishedPlaying(player, audio);
    	}
    	
    	if(audio == _options.getStartEarcon() && !_cancelRequested){
    		startRecording();
    	}
    }
    
	/**
	 * This is optional; when it is unset, player events are handled here without being forwarded.
	 */
	void setAudioPlayerListener(AudioPlayer.Listener audioPlayerListener) {
		_audioPlayerListener = audioPlayerListener;
	}
}
