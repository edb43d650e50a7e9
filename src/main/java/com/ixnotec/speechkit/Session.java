package com.ixnotec.speechkit;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

/**
 * A connection to the speech service, from which recognition, service and TTS transactions are
 * made. Sessions come from {@link Factory#session}.
 */
public interface Session {

    Transaction recognize(Transaction.Options options, Transaction.Listener listener);

    Transaction recognize(Audio audio, Transaction.Options options, Transaction.Listener listener);

    Transaction recognizeWithService(String service, JSONObject data, Transaction.Options options, Transaction.Listener listener);

    Transaction recognizeWithService(String service, JSONObject data, Audio audio, Transaction.Options options, Transaction.Listener listener);

    Transaction transactionWithService(String service, JSONObject data, Transaction.Options options, Transaction.Listener listener);

    Transaction speakString(String text, Transaction.Options options, Transaction.Listener listener);

    Transaction speakMarkup(String markup, Transaction.Options options, Transaction.Listener listener);

    /**
     * These defaults fill in any value that a transaction's options leave null.
     */
    void setDefaultOptions(Transaction.Options options);

    AudioPlayer getAudioPlayer();

    class Factory {

        /**
         * Not instantiable; sessions come only from session().
         */
        private Factory() {
        }

        /**
         * @param uri    the service as "nmsp[s]://appId@host:port"
         * @param appKey the application key in hex
         */
        public static Session session(Context context, Uri uri, String appKey) {
            // Each session starts with empty default options, so every setting stays null until
            // setDefaultOptions or a transaction's own options give it a value.
            return new SessionImpl(context, new Transaction.Options(),
                    CloudServicesFactory.instance().buildServices(context, uri, appKey),
                    AudioPlayerFactory.instance().buildAudioPlayer());
        }
    }
}
