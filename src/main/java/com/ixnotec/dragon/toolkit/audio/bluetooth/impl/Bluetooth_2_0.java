/*
 * Tracks a Bluetooth headset and its audio link using only the legacy headset wrapper, with no
 * AudioManager SCO calls, and reports changes to a HeadsetStateListener. The audio link is opened
 * and closed through the headset's voice-recognition start and stop. Audio-state updates come from
 * the wrapper's own audio broadcast rather than the AudioManager one.
 * AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH selects the mode: when set, playback uses the
 * music stream and SCO start and stop do nothing; otherwise playback uses the Bluetooth stream and
 * voice recognition drives the link.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Set;

class Bluetooth_2_0 extends Bluetooth {
    private BluetoothHeadsetLegacy mHeadset;
    private BluetoothHeadsetLegacy.ServiceListener mServiceListener;
    private BroadcastReceiver mStateReceiver;

    public Bluetooth_2_0(Context context, HeadsetStateListener listener) {
        super(context, listener);
    }

    public int getHeadsetState() {
        return mHeadsetConnected ? 1 : 0;
    }

    public int getAudioState() {
        return mAudioConnected ? 1 : 0;
    }

    public int getPlaybackStream() {
        // With the flag true this returns Audio.MUSIC_STREAM, matching start and stop doing
        // nothing; with it false it returns Audio.BLUETOOTH_STREAM.
        return AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH ? Audio.MUSIC_STREAM : Audio.BLUETOOTH_STREAM;
    }

    public int getRecordingSource() {
        return Audio.DEFAULT_AUDIO_SOURCE;
    }

    public boolean startBluetoothSco() {
        // Outside music-stream mode, mHeadset is used directly, so createHeadset must have run.
        // The result is always true, and the audio state arrives later through
        // ACTION_AUDIO_STATE_CHANGED.
        if (!AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH) {
            mHeadset.startVoiceRecognition();
        }
        return true;
    }

    public void stopBluetoothSco() {
        // Unlike start, this checks for a null headset, so it does nothing after close.
        if (!AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH && mHeadset != null) {
            mHeadset.stopVoiceRecognition();
        }
    }

    @Override
    public void close() {
        // Cleared before unregistering so a second close does not unregister again, which would
        // throw IllegalArgumentException.
        if (mStateReceiverRegistered) {
            mStateReceiverRegistered = false;
            mContext.unregisterReceiver(mStateReceiver);
        }

        if (mHeadset != null) {
            // Errors from the headset's close are ignored so the field is still reset.
            try {
                mHeadset.close();
            } catch (Throwable e) {
                // ignored
            }
            mHeadset = null;
        }
    }

    /**
     * Null without an adapter or bonded set, and an empty array when nothing is bonded. Otherwise
     * there is one entry per device, with the address used when the name is null.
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
     * Built once and reused by every createHeadset call.
     */
    private BluetoothHeadsetLegacy.ServiceListener getServiceListener() {
        if (mServiceListener == null) {
            mServiceListener = new BluetoothHeadsetLegacy.ServiceListener() {
                public void onServiceConnected() {
                    LOGD("BluetoothHeadset service connected");
                    // No headset object means failure is reported and mServiceConnected stays
                    // unchanged.
                    if (mHeadset == null) {
                        if (mListener != null) {
                            mListener.onServiceConnected(false);
                        }
                    } else {
                        mServiceConnected = true;
                        // Seeds the flag from the headset, since later broadcasts only notify when
                        // they differ from it.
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
                    // Only the service flag is cleared; the connection flags keep their last
                    // values.
                    mServiceConnected = false;
                }
            };
        }
        return mServiceListener;
    }

    @Override
    protected BroadcastReceiver getStateReceiver() {
        // Cached so close unregisters the same instance that is returned here.
        if (mStateReceiver == null) {
            mStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals(BluetoothHeadsetLegacy.ACTION_STATE_CHANGED)) {
                        // A missing extra gives -1 and counts as disconnected.
                        int state = intent.getIntExtra(BluetoothHeadsetLegacy.EXTRA_STATE, -1);
                        LOGD("Bluetooth state changed: " + state);
                        boolean connected = state == BluetoothHeadsetLegacy.STATE_CONNECTED;
                        if (mHeadsetConnected != connected) {
                            mHeadsetConnected = connected;
                            if (mListener != null) {
                                mListener.onConnectionStateChanged(getHeadsetState());
                            }
                        }
                    } else if (action.equals(BluetoothHeadsetLegacy.ACTION_AUDIO_STATE_CHANGED)) {
                        int state = intent.getIntExtra(BluetoothHeadsetLegacy.EXTRA_AUDIO_STATE, -1);
                        LOGD("Bluetooth audio state changed: " + state);
                        // Only the two final audio states count. Any other value, including -1 for
                        // a missing extra, is ignored and leaves mAudioConnected unchanged.
                        if (state == BluetoothHeadsetLegacy.AUDIO_STATE_CONNECTED
                                || state == BluetoothHeadsetLegacy.AUDIO_STATE_DISCONNECTED) {
                            boolean connected = state == BluetoothHeadsetLegacy.AUDIO_STATE_CONNECTED;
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
    protected IntentFilter createFilter() {
        // Uses the wrapper's own audio action rather than AudioManager's SCO action, matching the
        // receiver.
        IntentFilter filter = new IntentFilter(BluetoothHeadsetLegacy.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadsetLegacy.ACTION_AUDIO_STATE_CHANGED);
        return filter;
    }

    @Override
    protected void createHeadset() {
        // Each call makes a new wrapper bound to the same cached service listener.
        mHeadset = new BluetoothHeadsetLegacy(mContext, getServiceListener());
    }
}
