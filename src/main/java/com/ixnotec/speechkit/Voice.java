package com.ixnotec.speechkit;

/**
 * A Voice identifies the voice audio characteristics to be used in creating synthesized speech.
 * 
 */
public class Voice {

	/**
	 * Sent as the "tts_voice" setting when a voice is given.
	 */
	protected String voiceString;
	
	public Voice(String voice) {
		this.voiceString = voice;
	}
	
	@Override
	public String toString() {
		return this.voiceString;
	}
}
