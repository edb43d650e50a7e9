package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.recognition.LocalRecognitionResult;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ElvisResult item hold up to N recognition choices, confidence and logging/debugging information
 */
public final class ElvisResult extends LocalRecognitionResult implements JSONCompliant {

    /** Key for the nbest list in JSON. */
    private static final String KEY_NBEST = "nbest";
    /** Key for getting logging information from json. */
    private static final String KEY_MISCLOGGING = "misclogging";
    /** Key for the gate confidence in JSON. */
    private static final String KEY_GATE_CONFIDENCE = "gate_confidence";
    private static final String KEY_WAKEUP_START_TIMESTAMP = "wakeup_start_timestamp";
    private static final String KEY_WAKEUP_END_TIMESTAMP = "wakeup_end_timestamp";
    private static final String KEY_WAKEUP_COMMAND_START_TIMESTAMP = "wakeup_cmd_start_timestamp";
    private static final String KEY_WAKEUP_COMMAND_END_TIMESTAMP = "wakeup_cmd_end_timestamp";
    private static final String KEY_WAKEUP_STATUS = "wakeup_status";


    /**
     * getConfidence() is always kept within MIN_CONFIDENCE..MAX_CONFIDENCE (0..100).
     */
    public static final int MAX_CONFIDENCE = 100;
    public static final int MIN_CONFIDENCE = 0;
    /**
     * -1 marks a gate confidence or timestamp that was not available, for example after a partial
     * JSON read.
     */
    public static final int GATE_CONFIDENCE_UNAVAILABLE = -1;
    public static final int WAKEUP_TIMESTAMP_UNAVAILABLE = -1;

    /** confidence computed as a difference between the second and the best path scores */
    private final int _confidence;
    /** gate confidence of the result */
    private final int _gateConfidence;
    /** nbest list of recognition candidates */
    private final ElvisNbestList _nbest;
    /** logging information */
    private final String _miscLogging;
    /** start timestamp of Wakeup part (when wakeup is used) */
    private final long _wakeupStartTimestamp;
    /** end timestamp of Wakeup part (when wakeup is used) */
    private final long _wakeupEndTimestamp;
    /** start timestamp of Command part (when wakeup is used) */
    private final long _wakeupCommandStartTimestamp;
    /** end timestamp of Command part (when wakeup is used) */
    private final long _wakeupCommandEndTimestamp;
    /** status information about Wakeup command part (when wakeup is used) */
    private final int _wakeupStatus;

    /**
     * The enumeration of possible statuses when wakeup system is working
     *
     */
    public class WakeupStatus {
        /**
         * Values stored in _wakeupStatus; NO_COMMAND is also the fallback when deserialization
         * fails.
         */
        public static final int MAYBE_COMMAND = 0;
        public static final int NO_COMMAND = 1;
        public static final int COMMAND_STARTED = 2;
        public static final int COMMAND_ENDED = 3;
    }


    /**
     * Constructor.
     */
    ElvisResult(
            final ElvisNbestList nbest,
            final int gateConfidence,
            long wakeupStartTimestamp,
            long wakeupEndTimestamp,
            long wakeupCommandStartTimestamp,
            long wakeupCommandEndTimestamp,
            int wakeupStatus,
            final String miscLogging
            ){
        // The JSON is built before the checks below run, so a null nbest reaches the super
        // constructor as null and then fails at the assertion.
        super(nbest != null ? nbest.toJSON() : null);

        // An nbest list that is empty (or null) fails here. Every later use, including toString(),
        // relies on entry 0 existing.
        Assert.assertFalse(nbest.isEmpty());

        this._nbest = nbest;

        int confidence;
        // With a single choice there is no competitor, so confidence is full (100).
        if (nbest.size() < 2) {
            confidence = MAX_CONFIDENCE;
        } else {
            // Confidence is the score gap between the second and the first choice, clamped to
            // 0..100. For example, scores 120 and 150 give 30; 120 and 300 give 180, clamped to
            // 100; 150 and 120 give -30, clamped to 0.
            confidence = nbest.get(1).getScore() - nbest.get(0).getScore();
            if (confidence < MIN_CONFIDENCE) {
                confidence = MIN_CONFIDENCE;
            }
            if (confidence > MAX_CONFIDENCE) {
                confidence = MAX_CONFIDENCE;
            }
        }
        this._confidence = confidence;
        this._gateConfidence = gateConfidence;
        this._wakeupStartTimestamp = wakeupStartTimestamp;
        this._wakeupEndTimestamp = wakeupEndTimestamp;
        this._wakeupCommandStartTimestamp = wakeupCommandStartTimestamp;
        this._wakeupCommandEndTimestamp = wakeupCommandEndTimestamp;
        this._wakeupStatus = wakeupStatus;
        this._miscLogging = miscLogging;
    }

    /**
     * @see JSONCompliant#toJSON
     */
    @Override
    public JSONObject toJSON() {
        // Writes every field, so createFromJSON can read it all back. _confidence is not stored
        // because it is recomputed from the nbest scores.
        final com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        // store nbest in JSON (it provides own JSON)
        json.tryPut(KEY_NBEST, this._nbest.toJSON());
        // put logging info
        json.tryPut(KEY_MISCLOGGING, this._miscLogging);
        // put gate confidence
        json.tryPut(KEY_GATE_CONFIDENCE, this._gateConfidence);

        // wakeup time stamps
        json.tryPut(KEY_WAKEUP_START_TIMESTAMP, this._wakeupStartTimestamp);
        json.tryPut(KEY_WAKEUP_END_TIMESTAMP, this._wakeupEndTimestamp);
        json.tryPut(KEY_WAKEUP_COMMAND_START_TIMESTAMP, this._wakeupCommandStartTimestamp);
        json.tryPut(KEY_WAKEUP_COMMAND_END_TIMESTAMP, this._wakeupCommandEndTimestamp);
        json.tryPut(KEY_WAKEUP_STATUS, this._wakeupStatus);

        return json;
    }

    /**
     * Creates a new instance of the {@link ElvisResult} object with the given serialized data. This method is called during
     * de-serialization and is not meant to be called directly.
     *
     * @param json the {@link JSONObject} holding the {@link ElvisResult} object
     * @return a new instance
     * @throws JSONException if there is an issue with a property
     */
    public static ElvisResult createFromJSON(final JSONObject json) throws JSONException {
        // initialize to "unavailable" in case we don't get proper log info.
        String miscLogging = "unavailable";
        int gateConfidence;
        long wakeupStartTimestamp;
        long wakeupEndTimestamp;
        long wakeupCommandStartTimestamp;
        long wakeupCommandEndTimestamp;
        int wakeupStatus;
        // All-or-nothing read: if any key is missing, every gate and wakeup value falls back to
        // "unavailable". miscLogging is read last, so it then keeps "unavailable" even if it was
        // present.
        try {
            gateConfidence = json.getInt(KEY_GATE_CONFIDENCE);
            wakeupStartTimestamp = json.getLong(KEY_WAKEUP_START_TIMESTAMP);
            wakeupEndTimestamp = json.getLong(KEY_WAKEUP_END_TIMESTAMP);
            wakeupCommandStartTimestamp = json.getLong(KEY_WAKEUP_COMMAND_START_TIMESTAMP);
            wakeupCommandEndTimestamp = json.getLong(KEY_WAKEUP_COMMAND_END_TIMESTAMP);
            wakeupStatus = json.getInt(KEY_WAKEUP_STATUS);
            miscLogging = json.getString(KEY_MISCLOGGING);
        } catch (JSONException e) {
            gateConfidence = GATE_CONFIDENCE_UNAVAILABLE;
            wakeupStartTimestamp = WAKEUP_TIMESTAMP_UNAVAILABLE;
            wakeupEndTimestamp = WAKEUP_TIMESTAMP_UNAVAILABLE;
            wakeupCommandStartTimestamp = WAKEUP_TIMESTAMP_UNAVAILABLE;
            wakeupCommandEndTimestamp = WAKEUP_TIMESTAMP_UNAVAILABLE;
            wakeupStatus = WakeupStatus.NO_COMMAND;
        }

        // A missing or malformed nbest entry is not caught, so the JSONException propagates to the
        // caller.
        return new ElvisResult(
                ElvisNbestList.createFromJSON(json.getJSONObject(KEY_NBEST)),
                gateConfidence,
                wakeupStartTimestamp,
                wakeupEndTimestamp,
                wakeupCommandStartTimestamp,
                wakeupCommandEndTimestamp,
                wakeupStatus,
                miscLogging
            );
    }

    /**
     * @return nbest choices found
     */
    public ElvisNbestList getChoiceList() {
        return this._nbest;
    }

    /**
     * @see LocalRecognitionResult#getChoiceCount()
     */
    @Override
    public int getChoiceCount() {
        return this._nbest.size();
    }

    /**
     * @see LocalRecognitionResult#getConfidence()
     */
    @Override
    public int getConfidence() {
        return this._confidence;
    }

    /**
     * @return recognition result confidence or GATE_CONFIDENCE_UNAVAILABLE if there is none
     */
    public int getGateConfidence() {
        return this._gateConfidence;
    }

    /**
     * @return WakeupStatus of Wakeup system
     */
    public int getWakeupStatus() {
        return _wakeupStatus;
    }

    public long getWakeupStartTimestamp() {
        return _wakeupStartTimestamp;
    }


    public long getWakeupEndTimestamp() {
        return _wakeupEndTimestamp;
    }


    public long getWakeupCommandStartTimestamp() {
        return _wakeupCommandStartTimestamp;
    }


    public long getWakeupCommandEndTimestamp() {
        return _wakeupCommandEndTimestamp;
    }

    /**
     *
     * @return misc logging information, might be empty, if there is no one.
     */
    public String getMiscLogging() {
        return this._miscLogging;
    }

    @Override
    public String toString() {
        // Shows only the best choice; this is safe because the constructor rejected an empty list.
        return this._nbest.get(0).toString();
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + this._confidence;
        result = prime * result + this._gateConfidence;

        result = prime * result + ((this._miscLogging == null) ? 0 : this._miscLogging.hashCode());

        result = prime * result + ((this._nbest != null) ? this._nbest.hashCode() : 0);

        // Folds each 64-bit timestamp into an int by XOR-ing its high half into its low half, the
        // same way Long.hashCode does.
        result = prime * result + (int) (this._wakeupCommandEndTimestamp ^ (this._wakeupCommandEndTimestamp >>> 32));
        result = prime * result + (int) (this._wakeupCommandStartTimestamp ^ (this._wakeupCommandStartTimestamp >>> 32));
        result = prime * result + (int) (this._wakeupEndTimestamp ^ (this._wakeupEndTimestamp >>> 32));
        result = prime * result + (int) (this._wakeupStartTimestamp ^ (this._wakeupStartTimestamp >>> 32));
        result = prime * result + ((this._wakeupStatus));

        return result;
    }

    /**
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final ElvisResult other = (ElvisResult) obj;
        // Compares the same fields that hashCode uses, so equal results always hash equally.
        if (this._confidence != other._confidence) {
            return false;
        }
        if (this._gateConfidence != other._gateConfidence) {
            return false;
        }

        if (this._miscLogging == null) {
            if (other._miscLogging != null) {
                return false;
            }
        } else if (!this._miscLogging.equals(other._miscLogging)) {
            return false;
        }

        if (this._nbest == null) {
            if (other._nbest != null) {
                return false;
            }
        } else if (!this._nbest.equals(other._nbest)) {
            return false;
        }

        if (this._wakeupCommandEndTimestamp != other._wakeupCommandEndTimestamp) {
            return false;
        }
        if (this._wakeupCommandStartTimestamp != other._wakeupCommandStartTimestamp) {
            return false;
        }
        if (this._wakeupEndTimestamp != other._wakeupEndTimestamp) {
            return false;
        }
        if (this._wakeupStartTimestamp != other._wakeupStartTimestamp) {
            return false;
        }

        if (this._wakeupStatus != other._wakeupStatus) {
            return false;
        }

        return true;
    }

}
