/*
 * Holds the inputs of a cloud TTS request: the command and its settings, the TTS parameter's name
 * and dictionary, the wanted audio type, and the timeout in milliseconds. The command and the
 * parameter name must be non-empty, and the audio type non-null. Settings and parameter data are
 * stored as given and may be null. The getters return every value unchanged.
 */
package com.ixnotec.dragon.toolkit.cloudservices.vocalizer;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/**
 * What a cloud TTS request sends: the command with its settings, the TTS parameter (name and
 * data), the audio format wanted and the timeout.
 */
public class TtsSpec {

    private final String _command;
    private final Data.Dictionary _settings;
    private final String _ttsParamName;
    private final Data.Dictionary _ttsParamData;
    private final AudioType _audioType;
    private final int _timeout;

    public TtsSpec(String command, Data.Dictionary settings, String ttsParamName, Data.Dictionary ttsParamData,
            AudioType audioType, int timeoutMs) {
        Checker.checkStringArgForNullOrEmpty("command", command);
        Checker.checkStringArgForNullOrEmpty("ttsParamName", ttsParamName);
        Checker.checkArgForNull("audioType", audioType);
        _command = command;
        _settings = settings;
        _ttsParamName = ttsParamName;
        _ttsParamData = ttsParamData;
        _audioType = audioType;
        _timeout = timeoutMs;
    }

    public String getCommand() {
        return _command;
    }

    public Data.Dictionary getSettings() {
        return _settings;
    }

    public String getTtsParamName() {
        return _ttsParamName;
    }

    public Data.Dictionary getTtsParamData() {
        return _ttsParamData;
    }

    public AudioType getAudioType() {
        return _audioType;
    }

    public int getTimeout() {
        return _timeout;
    }
}
