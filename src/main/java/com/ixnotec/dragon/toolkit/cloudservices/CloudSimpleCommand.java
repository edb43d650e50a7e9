package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/**
 * The CloudSimpleCommand class should be used when you want to send simple commands
 * to the server without any audio.  Its send() method takes a Listener object, which
 * will be notified when the command executes successfully or with an error.
 */
public class CloudSimpleCommand {
	/**
	 * Exactly one of these is called per completed command, and never for a cancelled or
	 * superseded one.
	 */
	public interface Listener {
		public void onSuccess(TransactionResult result);
		public void onError(TransactionError error);
	}

	private final CloudServices _cloud;

	private final String _commandName;
	private final Data.Dictionary _commandSettings;

	private final NMTHandler _mainThreadHandler;

	private Transaction _currentTransaction;

	/**
	 * Constructs a simple command that can be sent to the cloud.
	 * 
	 * @param cloudServices the cloud connection to send the command over
	 * @param commandName a unique name for the command
	 * @param commandSettings a dictionary containing some settings for this command
	 */
	public CloudSimpleCommand(CloudServices cloudServices, String commandName, Data.Dictionary commandSettings) {
		Checker.checkArgForNull("cloudServices", cloudServices);
		Checker.checkStringArgForNullOrEmpty("commandName", commandName);

		_cloud = cloudServices;
		_commandName = commandName;
		_commandSettings = commandSettings;
		// Taken once; all sends and cancels run on this handler's looper, so the current
		// transaction is only touched there.
		_mainThreadHandler = _cloud.getMainThreadHandler();
	}


	/**
	 * Sends the command to the server.  The specified listener will be notified when the
	 * command execution completes successfully or with an error.  The default timeout of 10
	 * seconds will be used.
	 */
	public void send(Listener resultListener) {
		// 10000 ms, the 10-second default.
		send(10000, resultListener);
	}

	/**
	 * Sends the command to the server.  The specified listener will be notified when the
	 * command execution completes successfully or with an error.  The specified timeout
	 * (in milliseconds) will be used.
	 */
	public void send(final int timeoutMs, final Listener resultListener) {
		// Runs on the looper, so send returns before the transaction exists and calls from other
		// threads are serialized.
		_mainThreadHandler.postToLooper(new Runnable() {
			@Override
			public void run() {
				// Only supporting one outstanding command at a time; cancel any that
				// may currently be in progress
				cancel();

				// The listener checks the transaction identity, so callbacks from a cancelled or
				// replaced transaction are dropped.
				_currentTransaction = new Transaction(_commandName, _commandSettings, new Transaction.Listener() {
					@Override
					public void onTransactionIdGenerated(String transactionId) {
					}

					@Override
					public void onTransactionStarted(Transaction t) {
					}

					@Override
					public void onTransactionProcessingStarted(Transaction t) {
					}

					@Override
					public void onTransactionResult(Transaction t, TransactionResult result, boolean isLast) {
						if (t == _currentTransaction) {
							_currentTransaction = null;
							if (resultListener != null) {
								resultListener.onSuccess(result);
							}
						}
					}

					@Override
					public void onTransactionError(Transaction t, TransactionError error) {
						if (t == _currentTransaction) {
							_currentTransaction = null;
							if (resultListener != null) {
								resultListener.onError(error);
							}
						}
					}
				}, timeoutMs);

				// Queued with priority 5, then finished at once because a simple command sends no
				// further params or audio.
				_cloud.addTransaction(_currentTransaction, 5);
				_currentTransaction.finish();
			}
		});
	}

	/**
	 * Tries to cancel execution of the command currently in progress, if any.
	 * The listener of a cancelled command is not notified.
	 */
	public void cancel() {
		// Posted to the looper, so it runs after any send already posted and clears that send's
		// transaction.
		_mainThreadHandler.postToLooper(new Runnable() {
			@Override
			public void run() {
				if (_currentTransaction != null) {
					Transaction t = _currentTransaction;
					// Cleared before cancelling, so any callback raised by cancel() fails the
					// identity check and the listener is not notified.
					_currentTransaction = null;
					t.cancel();
				}
			}
		});
	}
}
