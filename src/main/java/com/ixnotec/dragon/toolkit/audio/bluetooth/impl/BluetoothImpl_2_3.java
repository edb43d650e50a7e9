/*
 * Tracks a Bluetooth headset and its SCO audio link through the legacy headset wrapper and the
 * platform AudioManager, and reports changes to a HeadsetStateListener. The constructor only
 * caches the AudioManager. createHeadset builds the legacy headset with a lazily made service
 * listener, while createFilter and getStateReceiver supply the broadcast side. The service
 * listener seeds mHeadsetConnected when the headset service binds, and the receiver then keeps
 * both connection flags current from broadcasts, notifying only on real transitions. SCO is
 * started and stopped directly on AudioManager, and close unregisters the receiver and releases
 * the headset.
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

class BluetoothImpl_2_3 extends Bluetooth {
    private AudioManager mAudioManager;
    private BluetoothHeadsetLegacy mHeadset;
    private BluetoothHeadsetLegacy.ServiceListener mServiceListener;
    private BroadcastReceiver mStateReceiver;

    public BluetoothImpl_2_3(Context context, HeadsetStateListener listener) {
        super(context, listener);
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Returns 1 for connected and 0 otherwise, from the cached flag. It is only as fresh as the
     * last service callback or broadcast, not a live query of the headset.
     */
    public int getHeadsetState() {
        return mHeadsetConnected ? 1 : 0;
    }

    public int getAudioState() {
        return mAudioConnected ? 1 : 0;
    }

    public int getPlaybackStream() {
        return Audio.VOICE_CALL_STREAM;
    }

    public int getRecordingSource() {
        return Audio.DEFAULT_AUDIO_SOURCE;
    }

    /**
     * Always reports true because AudioManager.startBluetoothSco returns nothing. The real outcome
     * arrives later as an ACTION_SCO_AUDIO_STATE_CHANGED broadcast, which the state receiver turns
     * into mAudioConnected.
     */
    public boolean startBluetoothSco() {
        mAudioManager.startBluetoothSco();
        LOGD("called void mAudioManager.startBluetoothSco");

        return true;
    }

    public void stopBluetoothSco() {
        mAudioManager.stopBluetoothSco();
    }

    public void close() {
        // The flag is cleared before unregistering, so a second close skips this step.
        // Unregistering a receiver that is not registered throws IllegalArgumentException.
        if (mStateReceiverRegistered) {
            mStateReceiverRegistered = false;
            mContext.unregisterReceiver(mStateReceiver);
        }

        if (mHeadset != null) {
            // Any error from the headset's close is swallowed, so the reset below always runs and
            // a later close finds mHeadset null and does nothing.
            try {
                mHeadset.close();
            } catch (Throwable e) {
                // ignored
            }
            mHeadset = null;
        }
    }

    /**
     * Returns null when there is no adapter or no bonded set, and an empty array when nothing is
     * bonded. Otherwise it gives one entry per device: its name, or its address when the name is
     * null. For example, one named and one unnamed device give the name and the address, in the
     * set's iteration order.
     */
    public String[] getBondedDevices() {
        String[] results = null;
        BluetoothAdapter adapter = getBluetoothAdapter();

        if (adapter != null) {
            Set<BluetoothDevice> themDevices = adapter.getBondedDevices();
            if (themDevices != null) {
                results = new String[themDevices.size()];
                int i = 0;
                for (BluetoothDevice bd : themDevices) {
                    String name = bd.getName();
                    results[i++] = (name == null) ? bd.getAddress() : name;
                }
            }
        }

        return results;
    }

    /**
     * Created once and cached, so every headset built by createHeadset gets the same callback
     * object.
     */
    private BluetoothHeadsetLegacy.ServiceListener getServiceListener() {
        if (mServiceListener == null) {
            mServiceListener = new BluetoothHeadsetLegacy.ServiceListener() {
                public void onServiceConnected() {
                    LOGD("BluetoothHeadset service connected");
                    // With no headset object, the listener hears onServiceConnected(false) and
                    // mServiceConnected is left unchanged.
                    if (mHeadset == null) {
                        if (mListener != null) {
                            mListener.onServiceConnected(false);
                        }
                    } else {
                        mServiceConnected = true;
                        // Seeds the flag from the headset itself, because the receiver only
                        // notifies when a broadcast differs from this value.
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
                    // Only the service flag is cleared; mHeadsetConnected and mAudioConnected keep
                    // their last values.
                    mServiceConnected = false;
                }
            };
        }
        return mServiceListener;
    }

    @Override
    protected BroadcastReceiver getStateReceiver() {
        // Built lazily and cached, so the instance handed out here is the same one close later
        // unregisters.
        if (mStateReceiver == null) {
            mStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    LOGD("onReceive(), action = " + action);
                    if (action.equals(BluetoothHeadsetLegacy.ACTION_STATE_CHANGED)) {
                        // A missing extra yields -1, which is not STATE_CONNECTED and so counts as
                        // disconnected.
                        int state = intent.getIntExtra(BluetoothHeadsetLegacy.EXTRA_STATE, -1);
                        LOGD("Bluetooth state changed: " + state);
                        boolean connected = state == BluetoothHeadsetLegacy.STATE_CONNECTED;
                        // The listener is told only on a change, so repeated broadcasts of the
                        // same state stay silent.
                        if (mHeadsetConnected != connected) {
                            mHeadsetConnected = connected;
                            if (mListener != null) {
                                mListener.onConnectionStateChanged(getHeadsetState());
                            }
                        }
                    } else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)) {
                        int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                        LOGD("Bluetooth audio state changed: " + state);
                        // Intermediate SCO states and a missing extra (-1) are ignored, while
                        // ERROR is handled the same as DISCONNECTED.
                        if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED
                                || state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED
                                || state == AudioManager.SCO_AUDIO_STATE_ERROR) {
                            boolean connected = state == AudioManager.SCO_AUDIO_STATE_CONNECTED;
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

    @Override
    protected void createHeadset() {
        mHeadset = new BluetoothHeadsetLegacy(mContext, getServiceListener());
    }

    @Override
    protected IntentFilter createFilter() {
        // Matches exactly the two actions the state receiver distinguishes.
        IntentFilter filter = new IntentFilter(BluetoothHeadsetLegacy.ACTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
        return filter;
    }
}
