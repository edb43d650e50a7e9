package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.core.data.Data;

/**
 * The server side of one transaction: the command, its parameters and its end are sent through
 * it; results come back to the transaction through Transaction.handleResult/handleError.
 */
public abstract class CommandContext {

    /**
     * Receives the audio that the server returns for a TTS parameter.
     */
    public abstract static class NMTAudioSink {
        /**
         * isLast marks the final buffer of the parameter's audio; it may come with length 0.
         */
        public abstract void addAudioBuf(byte[] buffer, int offset, int length, boolean isLast);
    }

    /**
     * The timeout is the transaction's timeoutMs.
     */
    public abstract void initializeCommand(String command, Data.Dictionary customKeys, int timeout) throws Exception;

    public abstract void endCommand() throws Exception;

    public abstract void sendTextParam(String name, String text) throws Exception;

    public abstract void sendDictParam(String name, Data.Dictionary dict) throws Exception;

    public abstract void sendAudioParam(String name) throws Exception;

    public abstract void sendAudioForParam(String audioParamName, AudioChunk audio, boolean isFinal) throws Exception;

    public abstract void sendChoiceParam(String name, String choicename) throws Exception;

    public abstract void sendDataParam(String name, byte[] data) throws Exception;

    public abstract void sendSeqChunkParam(String name, Data.Dictionary dict) throws Exception;

    public abstract void sendSeqEndParam(String name, Data.Dictionary dict) throws Exception;

    public abstract void sendSeqStartParam(String name, Data.Dictionary dict) throws Exception;

    public abstract void sendTTSParam(String name, Data.Dictionary dict, NMTAudioSink audioSink) throws Exception;

    /**
     * Called by Transaction at most once, when a transaction that was running completes.
     */
    public abstract void freeResource();

    public abstract void getSession();

    public abstract boolean newCop();
}
