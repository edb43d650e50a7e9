/*
 * Decides whether a local VoconResult should go on to the cloud and logs the decision label.
 * Checks run in a fixed order and the first match wins: out-of-grammar, then speech with no
 * choices, then generic speech in the top choice; otherwise it stays local.
 */
package com.ixnotec.dragon.toolkit.recognition;

import com.ixnotec.dragon.toolkit.cloudservices.DataParam;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.vocon.VoconResult;

import java.util.ArrayList;
import java.util.List;

public class VoconArbitrationInterpreter implements RecognitionInterpreter<LocalRecognitionResult> {
    /**
     * Protected, so subclasses may set it; processForCloud reads it only to label an
     * out-of-grammar result decoy-grammar.
     */
    protected boolean _isDecoyGrammar;

    public enum Decision {
        LOCAL,
        OPEN_SPEECH,
        OUT_OF_GRAMMAR,
        DECOY_GRAMMAR,
        NOISE
    }

    @Override
    public InterpretedRecognition getInterpretedResult(LocalRecognitionResult voconResult) throws InterpretException {
        Checker.checkArgForCondition("voconResult", "instanceof VoconResult", voconResult instanceof VoconResult);
        this._isDecoyGrammar = false;
        return null;
    }

    @Override
    public boolean processForCloud(LocalRecognitionResult voconResult, List<DataParam> params) {
        Checker.checkArgForCondition("voconResult", "instanceof VoconResult", voconResult instanceof VoconResult);
        VoconResult res = (VoconResult) voconResult;
        String decision = "local";
        boolean sendToCloud = false;
        // Tested first, so a result that is out of grammar is never labelled noise even with no
        // choices.
        if (res.isOutOfGrammar()) {
            decision = this._isDecoyGrammar ? "decoy-grammar" : "out-of-grammar";
            sendToCloud = true;
        } else if (res.isSpeech() && res.getChoiceCount() == 0) {
            decision = "noise";
            sendToCloud = true;
        } else if (res.hasGenericSpeech(0)) {
            decision = "open-speech";
            sendToCloud = true;
        }
        Logger.debug(this, "\"vocon_decision\" = \"" + decision + "\"");
        return sendToCloud;
    }

    @Override
    public List<String> getUpdateRequiredList(LocalRecognitionResult recognitionResult) {
        return new ArrayList(0);
    }
}
