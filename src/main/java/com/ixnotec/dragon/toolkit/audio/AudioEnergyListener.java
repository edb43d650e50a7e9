package com.ixnotec.dragon.toolkit.audio;

/**
 * Receives the energy level of the audio that passes a pipe.
 */
public interface AudioEnergyListener {

    /**
     * @param energyLevel level in dB
     * @param isSpeech whether the level is above the speech threshold
     */
    void onEnergyLevelAvailable(float energyLevel, boolean isSpeech);
}
