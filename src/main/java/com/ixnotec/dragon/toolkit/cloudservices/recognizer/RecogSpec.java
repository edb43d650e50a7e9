/*
 * Holds what startRecognition sends: the command, its settings, the audio parameter's name, the
 * timeout, and extra parameters in the order added. The command and the audio parameter name are
 * checked for null or empty. Settings may be null, and Transaction then uses an empty dictionary.
 * getParams returns the live list, which is read only when a recognition starts.
 */
package com.ixnotec.dragon.toolkit.cloudservices.recognizer;

import com.ixnotec.dragon.toolkit.cloudservices.Param;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;
import java.util.List;

/**
 * What a cloud recognition sends: the command with its settings, the name of the audio
 * parameter, further parameters and the timeout.
 */
public class RecogSpec {

    private final String _command;
    private final Data.Dictionary _settings;
    private final String _audioParamName;
    private final int _timeout;
    private final List<Param> _params = new ArrayList<Param>();

    public RecogSpec(String command, Data.Dictionary settings, String audioParamName, int timeoutMs) {
        Checker.checkStringArgForNullOrEmpty("command", command);
        Checker.checkStringArgForNullOrEmpty("audioParamName", audioParamName);
        _command = command;
        _settings = settings;
        _audioParamName = audioParamName;
        _timeout = timeoutMs;
    }

    public void addParam(Param param) {
        Checker.checkArgForNull("param", param);
        _params.add(param);
    }

    String getCommand() {
        return _command;
    }

    Data.Dictionary getSettings() {
        return _settings;
    }

    String getAudioParamName() {
        return _audioParamName;
    }

    int getTimeout() {
        return _timeout;
    }

    List<Param> getParams() {
        return _params;
    }
}
