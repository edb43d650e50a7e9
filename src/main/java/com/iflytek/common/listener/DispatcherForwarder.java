package com.iflytek.common.listener;

/**
 * Forwards results received through ResultListener to the owning Dispatcher.
 */
final class DispatcherForwarder implements ResultListener {
    final Dispatcher dispatcher;

    DispatcherForwarder(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public final void onResult(String data, int status) {
        // Passes data and status to the dispatcher unchanged, on the calling thread.
        dispatcher.onResult(data, status);
    }
}
