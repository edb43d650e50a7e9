package com.ixnotec.dragon.toolkit.recognition.interpretation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The interpretations of one result, best first, .
 */
public class InterpretationResult {

    private final List<Interpretation> _interpretations;

    /**
     * @param extraInformation further values of the result (not kept)
     */
    public InterpretationResult(List<? extends Interpretation> interpretations, Map<String, String> extraInformation) {
        // Copies the list, so later changes by the caller do not show here; a null list throws
        // NullPointerException.
        _interpretations = new ArrayList<Interpretation>(interpretations);
    }

    public List<Interpretation> getInterpretations() {
        // Returns the internal list, not a copy, so changes to it show in this result.
        return _interpretations;
    }
}
