package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.List;

/**
 * An object wrapping the parameters required by the use of wakeup-mode of ELVIS.
 * 
 */
public class WakeupParam
{
    public static final int DEFAULT_PENALTY = 0;
    /**
     * -1 is the only negative start bailout that build() accepts, and it passes that value through
     * to mean the engine's default.
     */
    public static final int DEFAULT_COMMAND_START_BAILOUT_MS = -1;
    public static final int DEFAULT_COMMAND_END_BAILOUT_MS = 900;
    public static final int DEFAULT_COMMAND_MIN_SPEECH_MS = 200;

    private final List<String> _phrases;
    private final WakeupMode _mode;
    private final int _penalty;
    private final int _commandStartBailoutMs;
    private final int _commandEndBailoutMs;
    private final int _commandMinSpeechMs;
    private final boolean _isAutoAdapt;

    /**
     * Builder class to facilitate the construction of WakeupParam with specific parameters.
     */
    public static class Builder
    {
        private List<String> phrases;
        private WakeupMode mode;
        private int penalty;
        private int commandStartBailoutMs;
        private int commandEndBailoutMs;
        private int commandMinSpeechMs;
        private boolean isAutoAdapt;

        /**
         * @param phrases
         *            the wakeup phrases needed.
         */
        public Builder(final List<String> phrases) {
            // The list is stored by reference and later passed to WakeupParam unchanged. Changes
            // the caller makes to it afterwards are visible through getPhrases() and change
            // hashCode and equals.
            this.phrases = phrases;
            // Set default value.
            this.mode = WakeupMode.WAKEUP_LONG;
            this.penalty = DEFAULT_PENALTY;
            this.commandStartBailoutMs = DEFAULT_COMMAND_START_BAILOUT_MS;
            this.commandEndBailoutMs = DEFAULT_COMMAND_END_BAILOUT_MS;
            this.commandMinSpeechMs = DEFAULT_COMMAND_MIN_SPEECH_MS;
            this.isAutoAdapt = false;
        }

        /**
         * Set the wakeup mode.
         * 
         * @param mode
         *            wakeup mode.
         * @return Builder with wakeup mode set.
         */
        public Builder setMode(WakeupMode mode) {
            this.mode = mode;
            return this;
        }

        /**
         * Set the penalty during wakeup mode.
         * 
         * @param penalty
         *            Penalty to use during wakeup.
         * @return Builder with penalty set.
         */
        public Builder setPenalty(int penalty) {
            this.penalty = penalty;
            return this;
        }

        /**
         * Set the duration of start-of-command bailout.
         * 
         * @param commandStartBailoutMs
         *            Maximum duration between the end of the wakeup phrase and start of the user command.
         *            Use -1 for default value.
         * @return Builder with CommandStartBailoutDuration set.
         */
        public Builder setCommandStartBailoutDuration(int commandStartBailoutMs) {
            this.commandStartBailoutMs = commandStartBailoutMs;
            return this;
        }

        /**
         * Set the duration of end-of-command bailout.
         * 
         * @param commandEndBailoutMs
         *            Maximum duration after the end of the user command.
         * @return Builder with CommandEndBailoutDuration set.
         */
        public Builder setCommandEndBailoutDuration(int commandEndBailoutMs) {
            this.commandEndBailoutMs = commandEndBailoutMs;
            return this;
        }

        /**
         * Set the duration of minimum speech duration.
         * 
         * @param commandMinSpeechMs
         *            Minimum duration of speech in the user command.
         * @return Builder with CommandMinSpeechDuration set.
         */
        public Builder setCommandMinSpeechDuration(int commandMinSpeechMs) {
            this.commandMinSpeechMs = commandMinSpeechMs;
            return this;
        }

        /**
         * Set automatic adaption feature
         * 
         * @return Builder with automatic adaption enabled.
         */
        public Builder setAutoAdapt() {
            this.isAutoAdapt = true;
            return this;
        }

        /**
         * Create an instance of WakeupParam based on settings in Builder.
         * 
         * @return WakeupParam with specific parameters.
         * @throws IllegalArgumentException
         *             if there are invalid or missing parameters in the builder.
         */
        public WakeupParam build() {
            // The mode and the contents of the phrase list are not checked, so a null mode or an
            // empty list passes build().
            Checker.checkArgForNull("phrases", phrases);
            // The lower bound is DEFAULT_COMMAND_START_BAILOUT_MS itself, so changing that default
            // also changes which values are valid.
            Checker.checkArgForCondition("commandStartBailoutMs", ">= -1", commandStartBailoutMs >= DEFAULT_COMMAND_START_BAILOUT_MS);
            Checker.checkArgForCondition("commandEndBailoutMs", ">= 0", commandEndBailoutMs >= 0);
            Checker.checkArgForCondition("commandMinSpeechMs", ">= 0", commandMinSpeechMs >= 0);
            return new WakeupParam(this);
        }
    }

    public static enum WakeupMode
    {
        WAKEUP_LONG, WAKEUP_SHORT, WAKEUP_COMMAND, WAKEUP_SNAP
    }

    /**
     * Only build() calls this, so every instance has passed its argument checks.
     */
    private WakeupParam(final Builder builder) {
        this._phrases = builder.phrases;
        this._mode = builder.mode;
        this._penalty = builder.penalty;
        this._commandStartBailoutMs = builder.commandStartBailoutMs;
        this._commandEndBailoutMs = builder.commandEndBailoutMs;
        this._commandMinSpeechMs = builder.commandMinSpeechMs;
        this._isAutoAdapt = builder.isAutoAdapt;
    }

    List<String> getPhrases() {
        return _phrases;
    }

    WakeupMode getMode() {
        return _mode;
    }

    int getPenalty() {
        return _penalty;
    }

    int getCommandStartBailoutMs() {
        return _commandStartBailoutMs;
    }

    int getCommandEndBailoutMs() {
        return _commandEndBailoutMs;
    }

    int getCommandMinSpeechMs() {
        return _commandMinSpeechMs;
    }

    boolean isAutoAdapt() {
        return _isAutoAdapt;
    }

    @Override
    public String toString()
    {
        return "WakeupParam [_phrases=" + _phrases
                + ", _mode" + _mode
                + ", _penalty=" + _penalty
                + ", _commandStartBailoutMs=" + _commandStartBailoutMs
                + ", _commandEndBailoutMs=" + _commandEndBailoutMs
                + ", _commandMinSpeechMs=" + _commandMinSpeechMs
                + ", _isAutoAdapt=" + _isAutoAdapt
                + "]";
    }

    /**
     * Uses the same fields as equals, so equal instances hash alike. A mutable phrase list can
     * change the hash after the object is placed in a set or map.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + _commandEndBailoutMs;
        result = prime * result + _commandMinSpeechMs;
        result = prime * result + _commandStartBailoutMs;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (_isAutoAdapt ? 1231 : 1237);
        result = prime * result + _penalty;
        result = prime * result + ((_mode == null) ? 0 : _mode.hashCode());
        result = prime * result + ((_phrases != null) ? _phrases.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Starts as true and each field mismatch sets it to false. If all the fields match, it
        // stays true.
        boolean ret = true;

        if (this == obj) {
            ret = true;
        } else if (obj == null) {
            ret = false;
        } else if (getClass() != obj.getClass()) {
            ret = false;
        } else {
            WakeupParam other = (WakeupParam) obj;
            if (this._commandEndBailoutMs != other._commandEndBailoutMs) {
                ret = false;
            } else if (this._commandMinSpeechMs != other._commandMinSpeechMs) {
                ret = false;
            } else if (this._commandStartBailoutMs != other._commandStartBailoutMs) {
                ret = false;
            } else if (this._isAutoAdapt != other._isAutoAdapt) {
                ret = false;
            } else if (this._penalty != other._penalty) {
                ret = false;
            } else if (this._mode != other._mode) {
                ret = false;
            } else if (this._phrases == null) {
                if (other._phrases != null) {
                    ret = false;
                }
            } else if (!this._phrases.equals(other._phrases)) {
                ret = false;
            }
        }

        return ret;
    }
}
