/*
 * Runs one text-to-speech request. The constructor builds the input and settings, asks
 * CloudVocalizer for an audio source and connects a TtsSink to it, so chunks flow into the Audio
 * object as they arrive. The vocalizer then reports success or error through the Listener methods
 * here. Both are reposted to the main thread before the transaction listener is called. TtsSink
 * reads back getAudio, isAutoplay and, through getSession, the audio player.
 */
package com.ixnotec.speechkit;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.vocalizer.CloudVocalizer;
import com.ixnotec.dragon.toolkit.cloudservices.vocalizer.TtsSpec;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

class TtsTransaction implements Transaction, CloudVocalizer.Listener {
	
	/**
	 * One minute, in milliseconds, passed to the TtsSpec.
	 */
	private final int TRANSACTION_TIMEOUT_MS = 60000;	
	
	private CloudVocalizer _cloudVocalizer;
	private Audio _audio;
	private SessionImpl _session;
	private Transaction.Listener _transactionListener;
	private TtsSink _ttsSink;
	private NMTHandler _mainThread;
	private boolean _autoplay;
	
	TtsTransaction(SessionImpl session, String input, boolean isSsml, Transaction.Options options, Transaction.Listener listener) {
		_cloudVocalizer = new CloudVocalizer(session.getCloudServices());
		_audio = new Audio();
		_session = session;
		_transactionListener = listener;
		// TtsSink reads this transaction's Audio in its constructor, so _audio must be assigned
		// before this line.
		_ttsSink = new TtsSink(this, listener);
		_mainThread = Factory.createNMTHandler();
		// The autoplay flag is read once here, so later changes to the options do not affect this
		// transaction.
		_autoplay = options.getAutoplay();
						
		Data.Dictionary ttsParamData = new Data.Dictionary();
		ttsParamData.put("tts_input", input);
		ttsParamData.put("tts_type", isSsml ? "ssml" : "text");
		
		// build settings data
		Data.Dictionary settings = new Data.Dictionary();
		// Language and voice are sent only when set. Without them, the settings hold only the
		// version build.
		if (options.getLanguage() != null) 
			settings.put("tts_language", options.getLanguage().toString());
		if (options.getVoice()!= null) 
			settings.put("tts_voice", options.getVoice().toString());
		settings.put("nmt_version_build", VersionInfo.VERSION_BUILD);
		
		// Audio is requested as 16 kHz PCM.
		TtsSpec ttsSpec = new TtsSpec("NMDP_TTS_CMD", settings, "TEXT_TO_READ", ttsParamData, AudioType.PCM_16k, TRANSACTION_TIMEOUT_MS);
		
		AudioSource<AudioChunk> ttsSource = _cloudVocalizer.generateTts(ttsSpec, this);
		_ttsSink.connectAudioSource(ttsSource);
		
	}
	
	public AudioSink<AudioChunk> getTtsSink() {
		return _ttsSink;
	}
	
	Audio getAudio() {
		return _audio;
	}
	
	boolean isAutoplay() {
		return _autoplay;
	}

	@Override
	public void cancel() {
		_cloudVocalizer.cancel();
	}

	@Override
	public float getAudioLevel() {
		return 0;
	}

	@Override
	public Session getSession() {
		return _session;
	}

	@Override
	public void stopRecording() {
		//noop
	}

	@Override
	public void onProcessingStarted() {
		//noop
	}
	
	@Override
	public void onSuccess() {
		if (_transactionListener!=null) {
			_mainThread.post(new Runnable() { 
				@Override
				public void run() {
					_transactionListener.onSuccess(TtsTransaction.this, null);
				}
			});
		}
	}
	
	@Override
	public void onError(final TransactionError error) {
		if (_transactionListener!=null) {
			_mainThread.post(new Runnable() { 
				@Override
				public void run() {
					String message = "";
					String suggestion = "Verify network connection and that your parameters are set properly";

			        // A type outside these cases leaves the message empty unless error text
			        // follows. For example, CANCEL with no text or prompt reports "The transaction
			        // was cancelled" with the default suggestion.
			        switch(error.getType())
			        {
			            case TransactionError.UNKNOWN:        message = "An 'unknown' error occurred during the transaction"; break;
			            case TransactionError.SECURITY:        message = "A 'security' error occurred during the transaction"; break;
			            case TransactionError.QUERY:        message = "A 'query' error occurred during the transaction"; break;
			            case TransactionError.RETRY:        message = "A 'retry' error occurred during the transaction"; break;
			            case TransactionError.CONNECTION:        message = "A 'connection' error occurred during the transaction"; break;
			            case TransactionError.CANCEL:        message = "The transaction was cancelled"; break;
			        }
			        
					// Error text and prompt, when present, replace the message and suggestion
					// chosen above.
					if (error.getErrorText() != null) {
						message = error.getErrorText();
					}
					if (error.getPrompt() != null) {
						suggestion = error.getPrompt();
					}
										
					_transactionListener.onError(TtsTransaction.this, suggestion, new ServerException(message));
				}
			});
		}
	}
	
	@Override
	public String getSessionID() {
		return _session.getCloudServices().getSessionID();
	}
}
