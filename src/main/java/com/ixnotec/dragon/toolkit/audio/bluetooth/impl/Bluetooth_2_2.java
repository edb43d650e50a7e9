/*
 * Tracks a Bluetooth headset's connection and its SCO audio link, and reports changes to a
 * HeadsetStateListener. createHeadset builds a legacy headset with a service listener that is
 * created once and reused. When the service connects, that listener sets the connected flag from
 * the headset's current state. After that, a broadcast receiver updates the headset and audio
 * flags from intents, and notifies the listener only when a flag actually changes.
 * USE_MUSIC_STREAM_FOR_BLUETOOTH decides both the playback stream and whether SCO is started at
 * all. close unregisters the receiver and releases the headset.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.util.Set;

/** Wrapper class for a bluetooth headset (Android 2.2) */
class Bluetooth_2_2 extends Bluetooth {
	/**
	 * Assigned by createHeadset and set back to null by close; onServiceConnected treats null as a
	 * failed connection.
	 */
	private BluetoothHeadsetLegacy mHeadset;
	private BroadcastReceiver mStateReceiver;
	private AudioManager mAudioManager;
	/**
	 * Built on first use by getServiceListener and then shared by every headset that createHeadset
	 * makes.
	 */
	private BluetoothHeadsetLegacy.ServiceListener mServiceListener;

	public Bluetooth_2_2(Context context, HeadsetStateListener listener) {
		super(context, listener);
		mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		LOGD("Bluetooth 2.2 created");
	}

	@Override
	public int getHeadsetState() {
		// Gives the flag as 1 when connected and 0 otherwise; the listener callbacks receive this
		// same value.
		return mHeadsetConnected ? 1 : 0;
	}

	@Override
	public int getAudioState() {
		return mAudioConnected ? 1 : 0;
	}

	@Override
	public int getPlaybackStream() {
		// With the music stream, startBluetoothSco and stopBluetoothSco skip the AudioManager
		// calls entirely.
		if (AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH) {
			LOGD("Bluetooth 2.2 playback stream = MUSIC_STREAM");
			return Audio.MUSIC_STREAM;
		} else {
			LOGD("Bluetooth 2.2 playback stream = VOICE_CALL_STREAM");
			return Audio.VOICE_CALL_STREAM;
		}
	}

	@Override
	public int getRecordingSource() {
		return Audio.DEFAULT_AUDIO_SOURCE;
	}

	@Override
	public boolean startBluetoothSco() {
		if (!AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH) {
			mAudioManager.startBluetoothSco();
		}
		// Returns true in every case, including when SCO was skipped because the music stream is
		// used.
		return true;
	}

	@Override
	public void stopBluetoothSco() {
		if (!AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH) {
			mAudioManager.stopBluetoothSco();
		}
	}

	public void close() {
		// The flag is cleared before unregistering, so a second call to close does not unregister
		// again.
		if (mStateReceiverRegistered) {
			mStateReceiverRegistered = false;
			mContext.unregisterReceiver(mStateReceiver);
		}
		if (mHeadset != null) {
			// Any Throwable from closing is swallowed, so the reference is still dropped below.
			try {
				mHeadset.close();
			} catch (Throwable t) {
			}
			mHeadset = null;
		}
	}

	public String[] getBondedDevices() {
		String[] result = null;
		BluetoothAdapter adapter = getBluetoothAdapter();
		if (adapter != null) {
			Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
			if (bondedDevices != null) {
				// Each entry is the device name, or its address when the name is null. The result
				// is null if there is no adapter or no set, and an empty array if nothing is
				// bonded.
				result = new String[bondedDevices.size()];
				int i = 0;
				for (BluetoothDevice device : bondedDevices) {
					String name = device.getName();
					result[i++] = (name != null) ? name : device.getAddress();
				}
			}
		}

		return result;
	}

	private BluetoothHeadsetLegacy.ServiceListener getServiceListener() {
		if (mServiceListener == null) {
			mServiceListener = new BluetoothHeadsetLegacy.ServiceListener() {

				public void onServiceConnected() {
					LOGD("BluetoothHeadset service connected mHeadset = " + mHeadset);
					// A null headset is reported as onServiceConnected(false), and
					// mServiceConnected is left unchanged.
					if (mHeadset == null) {
						if (mListener != null) {
							mListener.onServiceConnected(false);
						}
					} else {
						mServiceConnected = true;
						// The flag is set from the headset's current state and then reported, even
						// if its value did not change.
						mHeadsetConnected = (mHeadset.getState() == BluetoothHeadsetLegacy.STATE_CONNECTED);
						if (mListener != null) {
							mListener.onServiceConnected(true);
							mListener.onConnectionStateChanged(getHeadsetState());
						}
					}
				}

				public void onServiceDisconnected() {
					LOGD("BluetoothHeadset service disconnected");
					if (mListener != null) {
						mListener.onServiceDisconnected();
					}
					// The listener is notified before the flag is cleared, so it still sees
					// mServiceConnected as true during the callback.
					mServiceConnected = false;
				}
			};
		}
		return mServiceListener;
	}

	protected BroadcastReceiver getStateReceiver() {
		if (mStateReceiver == null) {
			mStateReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action.equals(BluetoothHeadsetLegacy.ACTION_STATE_CHANGED)) {
						// Any state other than STATE_CONNECTED counts as disconnected; for
						// example, a missing extra gives -1 and so false.
						int state = intent.getIntExtra(BluetoothHeadsetLegacy.EXTRA_STATE, -1);
						LOGD("Bluetooth state changed: " + state);

						boolean connected = false;
						if (state == BluetoothHeadsetLegacy.STATE_CONNECTED) {
							connected = true;
						}
						if (mHeadsetConnected != connected) {
							mHeadsetConnected = connected;
							if (mListener != null) {
								mListener.onConnectionStateChanged(getHeadsetState());
							}
						}
					} else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)) {
						int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
						LOGD("Bluetooth audio state changed: " + state);
						// Intermediate SCO states, such as connecting, are ignored. Only
						// connected, disconnected or -1 (the default when the extra is missing)
						// update the flag, and -1 counts as disconnected.
						if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED || state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED || state == -1) {
							boolean connected = (state == AudioManager.SCO_AUDIO_STATE_CONNECTED);
							if (mAudioConnected != connected) {
								mAudioConnected = connected;
								if (mListener != null) {
									mListener.onAudioStateChanged(getAudioState());
								}
							}
						}
					}
				}
			};
		}
		return mStateReceiver;
	}

	protected IntentFilter createFilter() {
		// These two actions are exactly the two branches that the receiver from getStateReceiver
		// handles.
		IntentFilter filter = new IntentFilter(BluetoothHeadsetLegacy.ACTION_STATE_CHANGED);
		filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
		return filter;
	}

	protected void createHeadset() {
		// Each call creates a new headset but passes the same cached service listener.
		mHeadset = new BluetoothHeadsetLegacy(mContext, getServiceListener());
	}
}
