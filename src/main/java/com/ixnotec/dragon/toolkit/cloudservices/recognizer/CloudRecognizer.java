/*
 * Runs one recognition at a time as a transaction. Starting a recognition cancels the previous one
 * and builds a transaction with the spec's parameters followed by an audio parameter for the given
 * source. It then queues that transaction with the cloud services and keeps it as current.
 * sendParam adds to the current transaction, and processResult finishes it so the command can end.
 * Transaction results and errors become recognition results and errors for the caller's listener.
 */
package com.ixnotec.dragon.toolkit.cloudservices.recognizer;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.cloudservices.AudioParam;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.Param;
import com.ixnotec.dragon.toolkit.cloudservices.Transaction;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/**
 * Recognizes speech in the cloud: one transaction per recognition, with the spec's command and
 * parameters and the audio of the given source streamed as the audio parameter.
 */
public class CloudRecognizer {

    public interface Listener {
        void onResult(CloudRecognitionResult result);

        void onError(CloudRecognitionError error);

        void onTransactionIdGenerated(String transactionId);
    }

    private static final int PRIORITY = 3;

    private final CloudServices _cloudServices;
    /**
     * The recognition in progress, or null; it is cleared by cancel, or by a final result or error
     * of this same transaction.
     */
    private Transaction _transaction;

    public CloudRecognizer(CloudServices cloudServices) {
        Checker.checkArgForNull("cloudServices", cloudServices);
        _cloudServices = cloudServices;
    }

    /**
     * Starts a recognition, cancelling the current one. Results come once
     * {@link #processResult()} has been called.
     */
    public void startRecognition(RecogSpec spec, AudioSource<AudioChunk> audioSource, final Listener listener) {
        Checker.checkArgForNull("spec", spec);
        Checker.checkArgForNull("audioSource", audioSource);
        // The previous recognition's listener still receives its cancel error, but that callback
        // no longer matches _transaction.
        cancel();
        final Transaction transaction = new Transaction(spec.getCommand(), spec.getSettings(), new Transaction.Listener() {
            @Override
            public void onTransactionStarted(Transaction t) {
            }

            @Override
            public void onTransactionProcessingStarted(Transaction t) {
            }

            @Override
            public void onTransactionResult(Transaction t, TransactionResult result, boolean isFinal) {
                // The identity check stops a late final result of a replaced transaction from
                // clearing the newer one.
                if (isFinal && _transaction == t) {
                    _transaction = null;
                }
                if (listener != null) {
                    listener.onResult(new CloudRecognitionResult(result.getContents(), isFinal));
                }
            }

            @Override
            public void onTransactionError(Transaction t, TransactionError error) {
                if (_transaction == t) {
                    _transaction = null;
                }
                if (listener != null) {
                    listener.onError(new CloudRecognitionError(error));
                }
            }

            @Override
            public void onTransactionIdGenerated(String transactionId) {
                if (listener != null) {
                    listener.onTransactionIdGenerated(transactionId);
                }
            }
        }, spec.getTimeout());
        // Spec parameters are added before the audio parameter, so they are sent ahead of it.
        // Until the transaction starts, addParam only stores them.
        for (Param p : spec.getParams()) {
            transaction.addParam(p);
        }
        transaction.addParam(new AudioParam(spec.getAudioParamName(), audioSource, transaction));
        _transaction = transaction;
        _cloudServices.addTransaction(transaction, PRIORITY);
    }

    /**
     * Adds a parameter to the current recognition.
     */
    public void sendParam(Param param) {
        // Rejected by the state check when no recognition is current, including after a final
        // result or an error.
        Checker.checkState(this, _transaction != null, "No recognition in progress");
        _transaction.addParam(param);
    }

    /**
     * No more parameters: the command ends and the server's results are processed.
     */
    public void processResult() {
        // Does nothing when no recognition is current.
        if (_transaction != null) {
            _transaction.finish();
        }
    }

    public void cancel() {
        if (_transaction != null) {
            Transaction t = _transaction;
            // Cleared before t.cancel, so the error callback that runs inside cancel does not
            // match it.
            _transaction = null;
            t.cancel();
        }
    }
}
