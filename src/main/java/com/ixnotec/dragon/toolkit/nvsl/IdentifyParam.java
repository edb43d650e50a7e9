package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/**
 * Parameter for identification.
 * <p>
 * Use the <code>Builder</code> to construct Identify parameters. Otherwise the
 * default parameters will be used.
 * </p>
 * <p>
 * Example usage:
 * <code>
 * IdentifyParam param = new IdentifyParam.Builder()<br>
 *           .setMultiIdent(true).build();
 * </code>
 * </p>
 */
public class IdentifyParam {

    /** Default value for multi-ident parameter. */
    public static final boolean DEFAULT_MULTIIDENT_OFF = false;
    
    /** Default value for maxResults parameter. */
    public static final int DEFAULT_MAX_RESULTS = 3;

    /** Default value for partialResultTimerMs parameter. */
    public static final int DEFAULT_PARTIAL_RESULT_TIMER_MS = 1000;
    
    private boolean _isMultiIdent ;
    private int _maxResults ;
    private int _partialResultTimerMs ;

    /**
     * Copies the builder's fields, so later setter calls on the same builder never change an
     * IdentifyParam already built.
     */
    private IdentifyParam(Builder builder) {
        _isMultiIdent = builder._isMultiIdent ;
        _maxResults = builder._maxResults ;
        _partialResultTimerMs = builder._partialResultTimerMs ;
    }

    boolean isMultiIdentEnabled() {
        return _isMultiIdent ;
    }

    int getMaxResults() {
        return _maxResults ;
    }

    int getPartialResultTimerMs() {
        return _partialResultTimerMs ;
    }

    @Override
    public String toString() {
        return "IdentifyParam [_isMultiIdent=" + _isMultiIdent + ", _maxResults=" + _maxResults
                + ", _partialResultTimerMs=" + _partialResultTimerMs + "]";
    }

    /**
     * Uses the same three fields as equals so equal parameter sets hash alike; 1231 and 1237 match
     * the values Boolean.hashCode uses for true and false.
     */
    @Override
    public int hashCode() {
        final int prime = 31 ;
        int result = 1 ;
        result = prime * result + (_isMultiIdent ? 1231 : 1237) ;
        result = prime * result + _maxResults ;
        result = prime * result + _partialResultTimerMs ;
        return result ;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true ;
        if (obj == null) return false ;
        // Compares exact classes rather than instanceof, so a subclass instance is never equal to
        // a plain IdentifyParam.
        if (getClass() != obj.getClass()) return false ;
        IdentifyParam other = (IdentifyParam)obj ;
        if (_isMultiIdent != other._isMultiIdent) return false ;
        if (_maxResults != other._maxResults) return false ;
        if (_partialResultTimerMs != other._partialResultTimerMs) return false ;
        return true ;
    }
    

    /**
     * Builder for {@link IdentifyParam}.
     * <p>
     * It can be used iteratively to construct a new {@link IdentifyParam}
     * instance.
     * </p>
     * <p>
     * NOTE: while multi-ident is not enabled (default is OFF), the maxResults
     * parameter will be ignored.
     * </p>
     */
    public static class Builder {

        /**
         * A fresh builder starts from the public defaults, so build() with no setters yields
         * multi-ident off, 3 results and 1000 ms.
         */
        private boolean _isMultiIdent = DEFAULT_MULTIIDENT_OFF ;
        private int _maxResults = DEFAULT_MAX_RESULTS ;
        private int _partialResultTimerMs = DEFAULT_PARTIAL_RESULT_TIMER_MS ;
        
        /**
         * Turns multi-ident on or off.
         * 
         * @param isMultiIdent a boolean flag to turn on or off multi-ident.
         * @return The builder for construction of IdentifyParam. 
         */
        public Builder setMultiIdent(boolean isMultiIdent) {
            _isMultiIdent = isMultiIdent ;
            return this ;
        }

        /**
         * Sets max number of results for identification. If multi-ident is off, this is  ignored.
         * 
         * @param maxResults the max number of results.
         * @return The builder for construction of IdentifyParam. 
         */
        public Builder setMaxResults(int maxResults) {
            _maxResults = maxResults ;
            return this ;
        }

        /**
         * Sets timer for triggering for partial results, if multi-ident is on. If multi-ident is off, this is ignored.
         * @param timerMs time in millisecond
         * @return The builder for construction of IdentifyParam.
         */
        public Builder setPartialResultTimer(int timerMs) {
            _partialResultTimerMs = timerMs ;
            return this ;
        }

        /**
         * Builds IdentifyParam with the settings specified to this builder.
         * 
         * @return new IdentifyParam instance.
         * @throws IllegalArgumentException if any of the settings is not valid. 
         */
        public IdentifyParam build() {
            // Limits are checked only here, so setters accept any value and an invalid builder
            // fails only on build(), with IllegalArgumentException per its javadoc.
            Checker.checkArgForCondition("maxResults", ">= 1", _maxResults >= 1) ;
            // The timer floor equals DEFAULT_PARTIAL_RESULT_TIMER_MS, so the default passes and
            // any smaller value, such as 500, is rejected even when multi-ident is off.
            Checker.checkArgForCondition("_partialResultTimerMs", ">= 1000", _partialResultTimerMs >= 1000) ;

            return new IdentifyParam(this) ;
        }
    }
}
