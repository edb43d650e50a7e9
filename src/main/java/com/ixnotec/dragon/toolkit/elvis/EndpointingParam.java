package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/**
 * Contains speech detection parameters used when starting speech detection.
 *
 */
public class EndpointingParam {

    
    /**
     * Default silence duration in milliseconds after speech.
     */
    public static final int DEFAULT_SILENCE_DURATION_MS = 900;

    /**
     * Default time in milliseconds in which decode should ignore any speech in audio stream.
     */
    public static final int DEFAULT_IGNORE_DURATION_MS = 0;

    /**
     * Default flag value for resetting channel settings.
     */
    public static final boolean DEFAULT_RESET_CHANNEL = true;
    
    /**
    * Silence duration in milliseconds after speech. This field holds actual value.
    */
    private final int _silenceDurationMs; 

    /**
    * Time in milliseconds in which decode should ignore any speech in audio stream.
    * This field holds actual value.
    */
    private final int _ignoreDurationMs;

    /**
     * Boolean field holds if we should reset audio stream before starting speech detection.
     */
    private final boolean _resetChannel;

    /**
     * Only the Builder constructs instances, so every instance has passed the non-negative checks
     * in build().
     */
    private EndpointingParam(Builder builder) {
        _silenceDurationMs = builder.silenceDurationMs;
        _ignoreDurationMs = builder.ignoreDurationMs;
        _resetChannel = builder.resetChannel;
    }

    /**
     * Gets silence duration in milliseconds after speech.
     * @return current silence duration in milliseconds
     */
    int getSilenceDurationMs() {
        return _silenceDurationMs;
    }

    /**
     * Gets time in milliseconds in which decode should ignore any speech in audio stream.
     * @return current ignore duration in milliseconds
     */
    int getIgnoreDurationMs() {
        return _ignoreDurationMs;
    }    

    /**
     * Gets the boolean flag, which help decoder to resolve if we should reset audio stream before starting speech detection.
     * @return condition for resetting audio stream
     */
    boolean getResetChannel() {
        return _resetChannel;
    }


    @Override
    public String toString() {
        return "EndpointingParam [_silenceDurationMs=" + _silenceDurationMs + ", _ignoreDurationMs=" + _ignoreDurationMs
                + ", _resetChannel=" + _resetChannel + "]";
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + _ignoreDurationMs;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (_resetChannel ? 1231 : 1237);
        result = prime * result + _silenceDurationMs;
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        EndpointingParam other = (EndpointingParam) obj;
        if (_ignoreDurationMs != other._ignoreDurationMs)
            return false;
        if (_resetChannel != other._resetChannel)
            return false;
        if (_silenceDurationMs != other._silenceDurationMs)
            return false;
        return true;
    }

    /**
    * Builds an instance of {@link EndpointingParam} 
    *
    */
    public static class Builder {

        /**
         * Defaults when a setter is not called: 900 ms of trailing silence ends speech, no initial
         * audio is ignored, and the channel is reset.
         */
        private int silenceDurationMs = DEFAULT_SILENCE_DURATION_MS;
        private int ignoreDurationMs = DEFAULT_IGNORE_DURATION_MS;
        private boolean resetChannel = DEFAULT_RESET_CHANNEL;

        /**
        * Set the values for silence duration after speech
        *
        * @param silenceDurationMs duration in milliseconds after which we need to recognize utterance as "end of speech"
        * @return builder
        */
        public Builder setSilenceDuration(int silenceDurationMs) {
               // Not validated here; a negative value is rejected only when build() is called.
               this.silenceDurationMs = silenceDurationMs;
               return this;
        }

        /**
        * Set the values for ignore duration of speech.
        *
        * @param ignoreDurationMs duration after which we should try to find speech
        * @return builder
        */
        public Builder setIgnoreDuration(int ignoreDurationMs) {
               this.ignoreDurationMs = ignoreDurationMs;
               return this;
        }


        /**
        * Set the condition for resetting audio stream during the speech detection.
        *
        * @param resetChannel whether the audio stream should be reset
        * @return builder
        */
        public Builder setResetChannel(boolean resetChannel) {
            this.resetChannel = resetChannel;
            return this;
        }


        /**
         * Fails on a negative silence or ignore duration; zero is allowed for both.
         */
        public EndpointingParam build() {
            Checker.checkArgForCondition("silenceDurationMs", ">= 0", this.silenceDurationMs >= 0);
            Checker.checkArgForCondition("ignoreDurationMs", ">= 0", this.ignoreDurationMs >= 0);

            return new EndpointingParam(this);
        }
     }

}
