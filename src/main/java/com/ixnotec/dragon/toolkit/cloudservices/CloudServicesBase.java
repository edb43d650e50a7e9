/*
 * Keeps a priority-ordered queue of transactions and runs at most one at a time. The next one
 * starts only when nothing is running, something is waiting, the connection is connected and the
 * subclass's canStartTransaction agrees. Additions, and the start that follows a finished
 * transaction, are posted to the main-thread handler. A lost connection fails the running
 * transaction with a connection error. After release, everything queued or running is cancelled
 * and later additions are cancelled at once.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Queue of transactions over a connection: the next one starts, with a command context of its
 * own, when the connection is up and the current one is done.
 */
public abstract class CloudServicesBase extends CloudServices {

    /**
     * The handler that additions and follow-up starts are posted to; it comes from the factory
     * when the constructor gets null.
     */
    private final NMTHandler _mainThreadHandler;
    /**
     * _queue and _priorities are parallel lists: index i holds a waiting transaction and its
     * priority, sorted with the highest priority first, and every insert or removal touches both
     * lists at the same index.
     */
    private final List<Transaction> _queue = new ArrayList<Transaction>();
    private final List<Integer> _priorities = new ArrayList<Integer>();
    private Transaction _current;
    /**
     * Set by release and never cleared.
     */
    private boolean _released;

    protected CloudServicesBase(NMTHandler mainThreadHandler) {
        _mainThreadHandler = mainThreadHandler != null ? mainThreadHandler : Factory.createNMTHandler();
    }

    @Override
    public NMTHandler getMainThreadHandler() {
        return _mainThreadHandler;
    }

    @Override
    public void addTransaction(final Transaction transaction, final int priority) {
        _mainThreadHandler.postToLooper(new Runnable() {
            @Override
            public void run() {
                if (transaction.isDone()) {
                    return;
                }
                if (_released) {
                    transaction.cancel();
                    return;
                }
                int i = 0;
                // Skips every entry of equal or higher priority, so equal priorities keep arrival
                // order. With priorities [5, 3, 3], a new 3 goes to index 3 and a new 4 goes to
                // index 1.
                while (i < _priorities.size() && _priorities.get(i) >= priority) {
                    i++;
                }
                _queue.add(i, transaction);
                _priorities.add(i, priority);
                transaction.setServices(CloudServicesBase.this);
                startNext();
            }
        });
    }

    @Override
    public void release() {
        _released = true;
        // Iterates a copy because cancel calls back into transactionDone, which removes entries
        // from _queue.
        for (Transaction t : new ArrayList<Transaction>(_queue)) {
            t.cancel();
        }
        if (_current != null) {
            _current.cancel();
        }
    }

    /**
     * Subclasses call this when the connection state changed.
     */
    protected void connectionStateChanged() {
        if (getConnectionState() == ConnectionState.CONNECTED) {
            startNext();
        } else if (_current != null) {
            Transaction t = _current;
            // Clearing _current before handleError makes the transactionDone call from completion
            // skip the posted start; the next start waits for a reconnect.
            _current = null;
            t.handleError(new TransactionError(TransactionError.CONNECTION, "Disconnected", null, 0));
        }
    }

    void transactionDone(Transaction transaction) {
        // Only a transaction cancelled while waiting is still in the queue; a started one was
        // already removed in startNext, so its index here is -1.
        int i = _queue.indexOf(transaction);
        if (i >= 0) {
            _queue.remove(i);
            _priorities.remove(i);
        }
        if (_current == transaction) {
            _current = null;
            // The next start is posted, so it runs after the caller's completion and listener
            // callbacks return.
            _mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    startNext();
                }
            });
        }
    }

    private void startNext() {
        if (_current != null || _queue.isEmpty() || _released
                || getConnectionState() != ConnectionState.CONNECTED || !canStartTransaction()) {
            return;
        }
        // Takes the head of the queue, which has the highest priority.
        _current = _queue.remove(0);
        _priorities.remove(0);
        _current.start(createCommandContext(_current));
    }

    protected abstract boolean canStartTransaction();

    protected abstract CommandContext createCommandContext(Transaction transaction);
}
