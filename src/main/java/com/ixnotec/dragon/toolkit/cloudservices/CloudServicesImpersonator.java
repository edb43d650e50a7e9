/*
 * Stands in for a cloud connection without any network access. A task that reposts itself every
 * 200 ms on a handler drives a fake connection state, and command contexts complete their
 * transactions locally with a null result. The object starts DISCONNECTED with a CONNECT pending,
 * so the first tick, about 200 ms after construction, moves it to CONNECTED and calls
 * connectionStateChanged. release() sets a stop flag, which the next tick turns into DISCONNECTED,
 * one more notification and the end of the loop. Account, session and calllog members return null
 * or fixed strings, or do nothing.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.core.calllog.CalllogManager;
import com.ixnotec.dragon.toolkit.core.calllog.CalllogSender;
import com.ixnotec.dragon.toolkit.core.calllog.SessionEventBuilder;
import com.ixnotec.dragon.toolkit.core.calllog.internal.Calllog;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.impl.HandlerOem;

// Fake cloud services that simulates a connection without any network access
public class CloudServicesImpersonator extends CloudServicesBase
		implements
			Calllog {
	/**
	 * Each tick resets the action to IDLE once it has applied it.
	 */
	private enum Action {
		IDLE, CONNECT, DISCONNECT
	}

	private final NMTHandler _messageHandler;
	private final Runnable _fakeNetworkThread;

	/**
	 * Cleared in the constructor before the first tick is posted, so the loop does not stop at
	 * once. release() sets it, and the tick that sees it resets it and ends the loop.
	 */
	private boolean _stopping = true;
	/**
	 * Starts as CONNECT so that the first tick performs the simulated connect.
	 */
	private Action _pendingAction = Action.CONNECT;
	/**
	 * Read by getConnectionState() and written only by the tick task.
	 */
	private CloudServices.ConnectionState _state;

	public CloudServicesImpersonator() {
		super(null);
		_stopping = false;
		_state = CloudServices.ConnectionState.DISCONNECTED;

		_messageHandler = new HandlerOem();
		_fakeNetworkThread = new Runnable() {

			@Override
			public void run() {
				// The stop check comes first, so a release() overrides any pending action.
				// Returning here without reposting ends the loop.
				if (_stopping) {
					_stopping = false;
					_pendingAction = Action.IDLE;
					_state = CloudServices.ConnectionState.DISCONNECTED;
					connectionStateChanged();
					return;
				}

				// The state check keeps a repeated CONNECT from notifying twice while already
				// connected.
				if (_pendingAction == CloudServicesImpersonator.Action.CONNECT
						&& _state != CloudServices.ConnectionState.CONNECTED) {
					Logger.debug(this, "Connected!");
					_state = CloudServices.ConnectionState.CONNECTED;
					_pendingAction = Action.IDLE;
					connectionStateChanged();
				} else if (_pendingAction == Action.DISCONNECT
						&& _state != CloudServices.ConnectionState.DISCONNECTED) {
					Logger.debug(this, "Disconnected!");
					_state = CloudServices.ConnectionState.DISCONNECTED;
					_pendingAction = Action.IDLE;
					connectionStateChanged();
				} else if (_state == CloudServices.ConnectionState.CONNECTED) {

				}

				// Reposts itself, so the state is checked every 200 ms until the stop branch
				// returns.
				_messageHandler.postDelayed(_fakeNetworkThread, 200);
			}
		};

		// Schedules the first tick, about 200 ms after construction.
		_messageHandler.postDelayed(_fakeNetworkThread, 200);
	}

	/**
	 * Only raises the flag; the DISCONNECTED transition and its notification happen on the next
	 * tick.
	 */
	@Override
	public void release() {
		super.release();
		_stopping = true;
	}

	/**
	 * Returns at once without waiting for that tick.
	 */
	@Override
	public void releaseAndWait() {
	}

	/**
	 * Transactions may start in any connection state, including before the first tick has
	 * connected.
	 */
	@Override
	protected boolean canStartTransaction() {
		return true;
	}

	@Override
	protected CommandContext createCommandContext(final Transaction t) {
		return new CommandContext() {

			// Set by endCommand. The transaction completes only once this is set and no audio is
			// outstanding.
			private boolean _isEnded = false;

			// Counts audio params announced through sendAudioParam, minus the final chunks
			// received. Example: one audio param makes it 1; endCommand marks the command ended
			// but waits; the final chunk drops the count to 0 and completes the transaction.
			private int _expectingAudio = 0;

			@Override
			public void initializeCommand(String command, Data.Dictionary customKeys,
					int timeout) throws Exception {
				Logger.debug(CloudServicesImpersonator.this,
						"Initializing command " + command);
			}

			@Override
			public void endCommand() throws Exception {
				Logger.debug(CloudServicesImpersonator.this, "Ending command");
				_isEnded = true;
				// With no audio params outstanding, ending the command completes it at once.
				if (_expectingAudio == 0) {
					completeTransaction();
				}
			}

			@Override
			public void sendTextParam(String name, String text)
					throws Exception {
				Logger.debug(CloudServicesImpersonator.this,
						"Sending text param " + name);
			}

			@Override
			public void sendDictParam(String name, Data.Dictionary dict)
					throws Exception {
				Logger.debug(CloudServicesImpersonator.this,
						"Sending dict param " + name);
			}

			@Override
			public void sendAudioParam(String name) throws Exception {
				Logger.debug(CloudServicesImpersonator.this,
						"Sending audio param " + name);
				++_expectingAudio;
			}

			@Override
			public void sendAudioForParam(String audioParamName,
					AudioChunk audio, boolean isFinal) throws Exception {
				Logger.debug(CloudServicesImpersonator.this,
						(new StringBuilder())
								.append("Sending").append(isFinal ? " final"
										: "")
								.append(" audio for param ")
								.append(audioParamName).toString());
				if (isFinal) {
					--_expectingAudio;
				}
				// Covers the other order: when the last final chunk arrives after endCommand,
				// completion happens here instead.
				if (_expectingAudio == 0 && _isEnded) {
					completeTransaction();
				}
			}

			private void completeTransaction() {
				// Reports one result with no data to the transaction, flagged as the last.
				t.handleResult(null, true);
			}

			@Override
			public void sendChoiceParam(String name, String choicename)
					throws Exception {
				Logger.debug(CloudServicesImpersonator.this,
						"Sending choice param " + name);
			}

			@Override
			public void sendDataParam(String name, byte[] data)
					throws Exception {
				Logger.debug(CloudServicesImpersonator.this,
						"Sending data param " + name);
			}

			@Override
			public void sendSeqChunkParam(String name, Data.Dictionary dict)
					throws Exception {
				Logger.debug(CloudServicesImpersonator.this,
						"Sending seq chunk param " + name);
			}

			@Override
			public void sendSeqEndParam(String name, Data.Dictionary dict)
					throws Exception {
				Logger.debug(CloudServicesImpersonator.this,
						"Sending seq end param " + name);
			}

			@Override
			public void sendSeqStartParam(String name, Data.Dictionary dict)
					throws Exception {
				Logger.debug(CloudServicesImpersonator.this,
						"Sending seq start param " + name);
			}

			// Only logs; nothing is written to the audio sink.
			@Override
			public void sendTTSParam(String name, Data.Dictionary dict,
					CommandContext.NMTAudioSink audioSink) throws Exception {
				Logger.debug(CloudServicesImpersonator.this,
						"Sending tts param " + name);
			}

			@Override
			public void freeResource() {
				Logger.debug(CloudServicesImpersonator.this, "free resource");
			}

			@Override
			public void getSession() {
			}

			@Override
			public boolean newCop() {

				return false;
			}
		};
	}

	@Override
	public CloudServices.ConnectionState getConnectionState() {
		return _state;
	}

	/**
	 * No NMSP resource exists here, so callers get null.
	 */
	@Override
	Object acquireNmspResource(ASSession session,
			Object resourceListener) {
		return null;
	}

	@Override
	void releaseNmspResource() {
	}

	@Override
	protected AccountManager getAccountManager() {
		return null;
	}

	@Override
	public String getUserID() {
		return null;
	}

	@Override
	public String getClientID() {
		return null;
	}

	@Override
	public void warmUp() {
	}

	@Override
	public CalllogSender createCalllogSender(CalllogSender.SenderListener listener) {
		return null;
	}

	@Override
	public void connect() {
	}

	/**
	 * A fixed identifier, the same for every instance.
	 */
	@Override
	public String getSessionID() {
		return "SESSIONID";
	}

	@Override
	public NMTContext getContext() {
		return null;
	}

	@Override
	public void activateCalllogManager(final CalllogManager calllogManager) {
		// Registers this object as the calllog implementation. Its calllog methods below return
		// null or do nothing.
		calllogManager.attachCalllogImpl(this);
	}

	@Override
	public void setCloudServicesListener(CloudServices.CloudServicesListener listener) {
	}

	@Override
	public String getUniqueID() {
		return "UNIQUEID";
	}

	@Override
	public void registerCalllogDataListener(
			CalllogManager.CalllogDataListener calllogDataListener) {
	}

	@Override
	public SessionEventBuilder logAppEvent(String appName, String schemaVersion) {
		return null;
	}

	@Override
	public String getCalllogRootParentId() {
		return null;
	}

	@Override
	public void flushCallLogData() {
	}

}
