/*
 * Carries one command through the states queued, running and done, and only ever moves forward.
 * Parameters can be added before or after start; sendPending sends the unsent ones in order and,
 * once finish has been called, ends the command exactly once. Completion cancels every parameter,
 * frees the context if the transaction was running, and tells the cloud services. It comes from a
 * cancel, a final result, an error or a failed send. Listeners hear a cancel, an error or a final
 * result only after the state is already done.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;
import java.util.List;

/**
 * One command to the cloud with its parameters. It waits in the cloud services' queue; once
 * started it sends the command, every parameter added so far and later ones as they come, and
 * ends the command after {@link #finish()}. Results and errors go to the listener.
 */
public class Transaction {

    public interface Listener {
        void onTransactionStarted(Transaction transaction);

        void onTransactionProcessingStarted(Transaction transaction);

        void onTransactionResult(Transaction transaction, TransactionResult result, boolean isFinal);

        void onTransactionError(Transaction transaction, TransactionError error);

        void onTransactionIdGenerated(String transactionId);
    }

    private enum State {
        QUEUED, RUNNING, DONE
    }

    private final String _command;
    private final Data.Dictionary _settings;
    private final Listener _listener;
    private final int _timeout;
    private final List<Param> _params = new ArrayList<Param>();
    /**
     * Index of the next parameter to send; every parameter before it has been sent.
     */
    private int _sentParams;
    private boolean _finished;
    /**
     * Makes sure endCommand runs once, even though finish and later addParam calls can each reach
     * sendPending again.
     */
    private boolean _ended;
    private State _state = State.QUEUED;
    private CommandContext _context;
    private CloudServicesBase _services;

    public Transaction(String command, Data.Dictionary settings, Listener listener, int timeoutMs) {
        Checker.checkStringArgForNullOrEmpty("command", command);
        _command = command;
        _settings = settings != null ? settings : new Data.Dictionary();
        _listener = listener;
        _timeout = timeoutMs;
    }

    public void addParam(Param param) {
        Checker.checkArgForNull("param", param);
        // After finish no parameter may be added, since the command may already have ended.
        Checker.checkState(this, !_finished, "Transaction already finished");
        _params.add(param);
        sendPending();
    }

    /**
     * No more parameters will be added: the command ends once the ones added are sent.
     */
    public void finish() {
        _finished = true;
        sendPending();
    }

    public void cancel() {
        if (_state == State.DONE) {
            return;
        }
        // Completing before notifying means a listener that calls back into this transaction finds
        // it done.
        complete();
        if (_listener != null) {
            _listener.onTransactionError(this, new TransactionError(TransactionError.CANCEL));
        }
    }

    /**
     * A result from the server; a null result counts as an empty one.
     */
    public void handleResult(Data.Dictionary result, boolean isFinal) {
        if (_state != State.RUNNING) {
            return;
        }
        // A final result completes the transaction before the listener runs; a non-final one
        // leaves it running for further results.
        if (isFinal) {
            complete();
        }
        if (_listener != null) {
            _listener.onTransactionResult(this, new TransactionResult(result != null ? result : new Data.Dictionary(), isFinal), isFinal);
        }
    }

    public void handleError(TransactionError error) {
        if (_state != State.RUNNING) {
            return;
        }
        complete();
        if (_listener != null) {
            _listener.onTransactionError(this, error);
        }
    }

    void setServices(CloudServicesBase services) {
        _services = services;
    }

    boolean isDone() {
        return _state == State.DONE;
    }

    /**
     * Called by the cloud services when the transaction's turn comes.
     */
    void start(CommandContext context) {
        // Only a queued transaction can start, so one cancelled while waiting stays done when its
        // turn comes.
        if (_state != State.QUEUED) {
            return;
        }
        _state = State.RUNNING;
        _context = context;
        if (_listener != null) {
            _listener.onTransactionStarted(this);
        }
        try {
            // If the command cannot be initialized, the transaction fails and no parameter is
            // sent.
            context.initializeCommand(_command, _settings, _timeout);
        } catch (Exception e) {
            fail(e);
            return;
        }
        sendPending();
    }

    private void sendPending() {
        if (_state != State.RUNNING) {
            return;
        }
        try {
            // The state is checked on every round because a send can end the transaction. The
            // index advances before send, so a parameter that throws is not sent again.
            while (_sentParams < _params.size() && _state == State.RUNNING) {
                _params.get(_sentParams++).send(_context);
            }
            if (_finished && !_ended && _state == State.RUNNING) {
                _ended = true;
                _context.endCommand();
                // endCommand may already deliver a final result or an error, so processing-started
                // is reported only if the transaction is still running.
                if (_listener != null && _state == State.RUNNING) {
                    _listener.onTransactionProcessingStarted(this);
                }
            }
        } catch (Exception e) {
            fail(e);
        }
    }

    private void fail(Exception e) {
        Logger.error(this, "Transaction " + _command + " failed", e);
        // Every send or initialization exception becomes a CONNECTION error with the exception's
        // message; handleError drops it if the transaction is already done.
        handleError(new TransactionError(TransactionError.CONNECTION, e.getMessage(), null, 0));
    }

    private void complete() {
        // Only a transaction that was running has a context to free; a queued one never received
        // one.
        State previous = _state;
        _state = State.DONE;
        for (Param p : _params) {
            p.cancel();
        }
        if (previous == State.RUNNING && _context != null) {
            _context.freeResource();
        }
        if (_services != null) {
            _services.transactionDone(this);
        }
    }
}
