/*
 * Receives synthesized audio chunks from the TTS source and appends them to the transaction's
 * Audio. On the first chunk only, it posts a call to the main thread that gives the listener the
 * Audio. When autoplay is set, that call also starts the session's player and queues the Audio.
 * Closing the source marks the Audio complete.
 */
package com.ixnotec.speechkit;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

import java.util.ArrayList;
import java.util.List;

class TtsSink extends AudioSink<AudioChunk> {

	private NMTHandler _mainThread = Factory.createNMTHandler();
	private TtsTransaction _ttsTransaction;
	private Transaction.Listener _listener;
	private Audio _audio;
	private boolean _firstChunk;
	
	public TtsSink(TtsTransaction ttsTransaction, Transaction.Listener listener) {
		super(null);
		_ttsTransaction = ttsTransaction;
		_listener = listener;
		_audio = _ttsTransaction.getAudio();
		_firstChunk = true;
	}
	
	@Override
	public void chunksAvailable(AudioSource<AudioChunk> audioSource) {
		// With no listener, chunks are never read from the source or added to the Audio.
		if (_listener!=null) {
			int chunksAvailable = audioSource.getChunksAvailable();
			if (chunksAvailable > 0) {
				List<AudioChunk> chunkList = new ArrayList<AudioChunk>();
				audioSource.getAllAudioChunksForSink(this, chunkList);
				
				for (final AudioChunk chunk : chunkList) {
					_audio.addNewChunk(chunk);
					
					// The flag is cleared before posting. Later chunks keep filling the same Audio
					// but post nothing more.
					if (_firstChunk) {
						_firstChunk = false;
						_mainThread.post(new Runnable() { 
							@Override
							public void run() {
								_listener.onAudio(_ttsTransaction, _audio);
								if (_ttsTransaction.isAutoplay()) {
							        _ttsTransaction.getSession().getAudioPlayer().play();
							        _ttsTransaction.getSession().getAudioPlayer().enqueue(_audio);								
								}
							}
						});
					}
				}				
			}
		}
	}

	@Override
	public void framesDropped(AudioSource<AudioChunk> source) {
		//noop
	}

	@Override
	public void sourceClosed(AudioSource<AudioChunk> source) {
		_audio.setCompleted();		
	}
}
