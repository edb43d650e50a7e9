/*
 * Builds a word-slot graph of penalized transitions, running from START through named slots to
 * END, for the ElVis recognizer. addTransition stores edges in a map keyed by "from:to" and clears
 * the _validated flag. The package-level getters then run validate() lazily, which works out the
 * slot count, the edge count, whether any penalty is set and whether the graph is valid, and
 * caches the results until the next addTransition. toJSON and createFromJSON store the edges as
 * three parallel arrays, and createFromJSON rebuilds through addTransition, so restored data
 * passes the same argument checks.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ElVis Constraint allows the client to send "prior knowledge" (common utterances, a pattern of
 * words of a spoken phrase) to the recognizer.
 */
public class Constraint implements JSONCompliant {

    /**
     * START may appear only as a from-slot and END only as a to-slot; addTransition rejects the
     * reverse, and validate() needs at least one edge leaving START and one reaching END.
     */
    public static final String START = "_CONSTRAINT_CLASS_START";
    public static final String END = "_CONSTRAINT_CLASS_END";
    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_PENALTY = "pen";
    private static final String JSON_KEY_TO = "to";
    private static final String JSON_KEY_FROM = "from";
    private final String _id;
    private boolean _alwaysRebuild;
    /**
     * True while the cached counts and _isValid match _transitions; addTransition sets it to false
     * so the next getter runs validate() again.
     */
    private boolean _validated;
    private boolean _isValid;
    private int _classCount;
    private int _transitionCount;
    private boolean _hasPenalties;

    /**
     * Keyed by "from:to", so each ordered pair of slots holds at most one transition.
     */
    private final HashMap<String, Transition> _transitions;

    public Constraint(String id) {
        Checker.checkStringArgsForAllNullOrEmpty("id", id);

        _transitions = new HashMap<String, Transition>();
        _id = id;
        _alwaysRebuild = false;
        _validated = false;
    }

    public Constraint copy() {
        Constraint copy = new Constraint(_id);
        // Only the map entries are copied; the copy shares the Transition instances, whose fields
        // are all final.
        copy._transitions.putAll(_transitions);
        // The cached validation results are carried over, so the copy does not run validate()
        // again until it is changed.
        copy._validated = _validated;
        copy._isValid = _isValid;
        copy._classCount = _classCount;
        copy._transitionCount = _transitionCount;
        copy._hasPenalties = _hasPenalties;
        return copy;
    }

    public String getId() {
        return _id;
    }

    public void setAlwaysRebuild(boolean alwaysRebuild) {
        _alwaysRebuild = alwaysRebuild;
    }

    public boolean getAlwaysRebuild() {
        return _alwaysRebuild;
    }

    /**
     * Adds a transition to the constraint.
     * <p>
     * To specify repeated patterns, you can loop on word slots by using the same parameter value
     * for both _fromWordSlot_ and _toWordSlot_.
     * 
     * @param fromWordSlot
     *            The left side of the edge (space limited word class alternatives) [required]
     * @param toWordSlot
     *            The right side of the edge (space limited word class alternatives) [required]
     * @param penalty
     *            The cost of choosing this transition (zero for a "free" transition)
     */
    public void addTransition(String fromWordSlot, String toWordSlot, int penalty) {
        Checker.checkStringArgForNullOrEmpty("fromWordSlot", fromWordSlot);
        Checker.checkStringArgForNullOrEmpty("toWordSlot", toWordSlot);
        Checker.checkArgForCondition("fromWordSlot", "not equal to Constraint.END", !fromWordSlot.equals(END));
        Checker.checkArgForCondition("toWordSlot", "not equal to Constraint.START", !toWordSlot.equals(START));

        // Adding the same pair again replaces the earlier entry; for example, A->A with penalty 5
        // followed by A->A with penalty 0 leaves one A->A edge with penalty 0.
        String key = fromWordSlot + ":" + toWordSlot;
        Transition transition = new Transition(fromWordSlot, toWordSlot, penalty);
        _transitions.put(key, transition);
        _validated = false;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject o = new JSONObject();

        try {
            o.put(JSON_KEY_ID, _id);

            JSONArray from = new JSONArray();
            JSONArray to = new JSONArray();
            JSONArray penalty = new JSONArray();
            // The map's iteration order is not defined, but all three arrays are filled in the
            // same pass, so index i in each one refers to the same transition.
            for (Transition t : _transitions.values()) {
                // Transition stores an empty slot name as null, so null is written back out as ""
                // to keep every array entry a string.
                from.put(t.from == null ? "" : t.from);
                to.put(t.to == null ? "" : t.to);
                penalty.put(t.penalty);
            }
            o.put(JSON_KEY_FROM, from);
            o.put(JSON_KEY_TO, to);
            o.put(JSON_KEY_PENALTY, penalty);

        } catch (JSONException e) {
            // Should not happen
            Logger.error(this, "Exception converting to JSON", e);
        }

        return o;
    }

    /**
     * Create a constraint from a JSON object
     * 
     * @param json
     *            The JSON object, as created from a call to {@link #toJSON()}
     */
    public static Constraint createFromJSON(JSONObject json) throws JSONException {

        // getString throws if the key is absent; the check below also rejects an empty id.
        String id = json.getString(JSON_KEY_ID);
        if (id == null || id.equals("")) {
            throw new JSONException("id not defined in JSON object.");
        }
        Constraint ret = new Constraint(id);

        JSONArray from = json.getJSONArray(JSON_KEY_FROM);
        JSONArray to = json.getJSONArray(JSON_KEY_TO);
        JSONArray penalty = json.getJSONArray(JSON_KEY_PENALTY);
        final int size = from.length();

        // The arrays are read by index, so unequal lengths would break the pairing of from, to and
        // penalty.
        if (size != to.length() || size != penalty.length()) {
            throw new JSONException("The 'from', 'to', and 'penalty' arrays must have the same length.");
        }

        for(int i = 0; i < size; i++) {
            // Each entry goes through addTransition, so START or END on the wrong side throws, and
            // repeated pairs collapse with the last one kept.
            ret.addTransition(from.getString(i), to.getString(i), penalty.getInt(i));
        }

        return ret;
    }

    List<Transition> getTransitions() {
        // Returns a new list, so callers can change it without touching the map; its order follows
        // the map's iteration.
        ArrayList<Transition> transitions = new ArrayList<Transition>(_transitions.size());
        transitions.addAll(_transitions.values());
        return transitions;
    }

    boolean isValid() {
        if (!_validated) {
            validate();
        }
        return _isValid;
    }

    int getTransitionCount() {
        if (!_validated) {
            validate();
        }
        return _transitionCount;
    }

    int getClassCount() {
        if (!_validated) {
            validate();
        }
        return _classCount;
    }

    boolean hasPenalties() {
        if (!_validated) {
            validate();
        }
        return _hasPenalties;
    }

    /**
     * Worked example: START->A (0), A->A (5) and A->END (0) give classes [A], so classCount is 1,
     * transitionCount is 3 and hasPenalties is true; START and END both appear, so the constraint
     * is valid.
     */
    private void validate() {
        boolean isValid = true;
        ArrayList<String> classes = new ArrayList<String>();
        boolean hasPenalties = false;
        boolean hasStart = false;
        boolean hasEnd = false;

        final int transitionCount = _transitions.size();
        for (Transition t : _transitions.values()) {
            if (t.penalty != 0) {
                hasPenalties = true;
            }

            // collect classes
            if (t.from.equals(START)) {
                hasStart = true;
            } else if (!classes.contains(t.from)) {
                classes.add(t.from);
            }

            if (t.to.equals(END)) {
                hasEnd = true;
            } else if (classes.contains(t.to) == false) {
                classes.add(t.to);
            }
        }

        final int classCount = classes.size();
        classes.clear();

        if (!hasStart) {
            Logger.error(this, "Constraint is missing transition from Constraint.START. [" + _id + "]");
            isValid = false;
        }
        if (!hasEnd) {
            Logger.error(this, "Constraint is missing transition to Constraint.END. [" + _id + "]");
            isValid = false;
        }
        // The smallest valid graph is START->A followed by A->END, which is two transitions.
        if (transitionCount < 2) {
            Logger.error(this, "Constraint must contain at least 2 transitions. [" + _id + "]");
            isValid = false;
        }
        if (classCount < 1) {
            Logger.error(this, "Constraint must contain at least 1 word slot. [" + _id + "]");
            isValid = false;
        }

        // Every result is stored here even when the graph is invalid, so the getters return the
        // failing counts without running validate() again.
        _transitionCount = transitionCount;
        _classCount = classCount;
        _hasPenalties = hasPenalties;
        _isValid = isValid;
        _validated = true;
    }

    /**
     * Represents a directed transition (ie. edge) between two word classes (ie. nodes, or vertices)
     * in the graph.
     */
    class Transition {
        final String from;
        final String to;
        final int penalty;

        private Transition(String from, String to, int penalty) {
            // replace empty string with null
            this.from = from.length() == 0 ? null : from;
            this.to = to.length() == 0 ? null : to;
            this.penalty = penalty;
        }

        /**
         * This overload takes a Transition, not an Object, so it is chosen only when the
         * argument's static type is Transition; HashMap and other collections call equals(Object).
         */
        boolean equals(Transition t) {
            return ((from != null || t.from == null) && from.equals(t.from) && (to != null || t.to == null)
                    && to.equals(t.to) && penalty == t.penalty);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((from == null) ? 0 : from.hashCode());
            result = prime * result + penalty;
            result = prime * result + ((to == null) ? 0 : to.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof Transition))
                return false;
            Transition other = (Transition) obj;
            if (from == null) {
                if (other.from != null)
                    return false;
            } else if (!from.equals(other.from))
                return false;
            if (penalty != other.penalty)
                return false;
            if (to == null) {
                if (other.to != null)
                    return false;
            } else if (!to.equals(other.to))
                return false;
            return true;
        }

    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (_alwaysRebuild ? 1231 : 1237);
        result = prime * result + _classCount;
        result = prime * result + (_hasPenalties ? 1231 : 1237);
        result = prime * result + ((_id == null) ? 0 : _id.hashCode());
        result = prime * result + (_isValid ? 1231 : 1237);
        result = prime * result + _transitionCount;
        result = prime * result + ((_transitions != null) ? _transitions.hashCode() : 0);
        result = prime * result + ((_validated) ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Constraint))
            return false;
        Constraint other = (Constraint) obj;
        if (_alwaysRebuild != other._alwaysRebuild)
            return false;
        if (_classCount != other._classCount)
            return false;
        if (_hasPenalties != other._hasPenalties)
            return false;
        if (_id == null) {
            if (other._id != null)
                return false;
        } else if (!_id.equals(other._id))
            return false;
        if (_isValid != other._isValid)
            return false;
        if (_transitionCount != other._transitionCount)
            return false;
        if (_transitions == null) {
            if (other._transitions != null)
                return false;
        } else if (!_transitions.equals(other._transitions))
            return false;
        if (_validated != other._validated)
            return false;
        return true;
    }
}
