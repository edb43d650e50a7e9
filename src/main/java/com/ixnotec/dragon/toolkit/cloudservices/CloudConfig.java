/*
 * Holds fixed server, credential, codec and SSL settings, assembled through Builder. The builder's
 * constructor takes every required value. SSL certificate details are optional through
 * setSslSettings and otherwise stay false and null. build copies the builder's current values into
 * a new config.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.audio.AudioType;

/**
 * Where and how the cloud services connect: server, application credentials and codecs.
 */
public class CloudConfig {

    public final String host;
    public final int port;
    public final String appId;
    public final byte[] appKey;
    public final AudioType recorderCodec;
    public final AudioType playerCodec;
    public final boolean useSsl;
    public final boolean sslSelfSigned;
    public final String sslCertSummary;
    public final String sslCertData;

    /**
     * Each field is taken from the builder as it is at build time; appKey refers to the same array
     * as the builder's, not a copy.
     */
    protected CloudConfig(Builder b) {
        host = b._host;
        port = b._port;
        appId = b._appId;
        appKey = b._appKey;
        recorderCodec = b._recorderCodec;
        playerCodec = b._playerCodec;
        useSsl = b._useSsl;
        sslSelfSigned = b._sslSelfSigned;
        sslCertSummary = b._sslCertSummary;
        sslCertData = b._sslCertData;
    }

    public static class Builder {
        private final String _host;
        private final int _port;
        private final String _appId;
        private final byte[] _appKey;
        private final AudioType _recorderCodec;
        private final AudioType _playerCodec;
        private final boolean _useSsl;
        /**
         * These three start as false, null and null, and only setSslSettings changes them.
         */
        private boolean _sslSelfSigned;
        private String _sslCertSummary;
        private String _sslCertData;

        public Builder(String host, int port, String appId, byte[] appKey, AudioType recorderCodec,
                AudioType playerCodec, boolean useSsl) {
            _host = host;
            _port = port;
            _appId = appId;
            _appKey = appKey;
            _recorderCodec = recorderCodec;
            _playerCodec = playerCodec;
            _useSsl = useSsl;
        }

        /**
         * Sets all three SSL values together, so a later call replaces every one, and returns the
         * builder for chaining.
         */
        public Builder setSslSettings(boolean selfSigned, String certSummary, String certData) {
            _sslSelfSigned = selfSigned;
            _sslCertSummary = certSummary;
            _sslCertData = certData;
            return this;
        }

        /**
         * Every call makes a new config, so configs built before and after setSslSettings differ
         * only in their SSL settings.
         */
        public CloudConfig build() {
            return new CloudConfig(this);
        }
    }
}
