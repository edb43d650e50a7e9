/*
 * Tracks a Bluetooth headset and SCO audio through the BluetoothHeadset_4_3 wrapper and
 * AudioManager, reporting changes to a HeadsetStateListener. createHeadset builds the wrapper with
 * a shared service listener. Its connected callback sets the service and headset flags and
 * notifies the listener, after which the state receiver follows headset-state and SCO-audio
 * broadcasts. Unlike the audio getter, getHeadsetState asks the headset each time and rewrites
 * mHeadsetConnected, so it needs mHeadset set: createHeadset called and close not yet called.
 * Playback uses the platform's Bluetooth SCO stream when reflection can find it.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.lang.reflect.Field;
import java.util.Set;

class BluetoothImpl_4_3 extends Bluetooth {
    private BluetoothHeadset_4_3 mHeadset;
    private AudioManager mAudioManager;
    private BluetoothHeadset_4_3.ServiceListener mServiceListener;
    private BroadcastReceiver mStateReceiver;

    public BluetoothImpl_4_3(Context context, HeadsetStateListener listener) {
        super(context, listener);
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    protected void createHeadset() {
        mHeadset = new BluetoothHeadset_4_3(mContext, getServiceListener());
    }

    public int getHeadsetState() {
        // This is a live query: it overwrites the cached flag with the headset's current state
        // before returning 1 or 0.
        mHeadsetConnected = mHeadset.getState() == BluetoothHeadset_4_3.STATE_CONNECTED;
        return mHeadsetConnected ? 1 : 0;
    }

    public int getAudioState() {
        return mAudioConnected ? 1 : 0;
    }

    /**
     * Starts from the voice-call stream and replaces it with the static
     * AudioManager.STREAM_BLUETOOTH_SCO read by reflection. getInt(null) works only because the
     * field is static. Any lookup or access exception keeps the voice-call default and is only
     * logged.
     */
    public int getPlaybackStream() {
        int stream = Audio.VOICE_CALL_STREAM;
        try {
            Field field = ReflectionFactory.getField("android.media.AudioManager", "STREAM_BLUETOOTH_SCO");
            stream = field.getInt(null);
        } catch (Exception e) {
            LOGD("getPlaybackStream, problem finding field STREAM_BLUETOOTH_SCO in class AudioManager");
        }

        LOGD("getPlaybackStream returns = " + stream);
        return stream;
    }

    public int getRecordingSource() {
        return Audio.DEFAULT_AUDIO_SOURCE;
    }

    public boolean startBluetoothSco() {
        // SCO routing is switched on before AudioManager is asked to open the link. The method
        // always returns true, and the actual connection is reported later by the SCO broadcast.
        mAudioManager.setBluetoothScoOn(true);
        mAudioManager.startBluetoothSco();
        LOGD("called void mAudioManager.startBluetoothSco");
        return true;
    }

    public void stopBluetoothSco() {
        // Mirrors startBluetoothSco by clearing the routing flag first and then stopping the link.
        mAudioManager.setBluetoothScoOn(false);
        mAudioManager.stopBluetoothSco();
    }

    @Override
    public void close() {
        LOGD("close()");
        // Cleared before unregistering, so repeated close calls do not unregister twice, which
        // would throw IllegalArgumentException.
        if (mStateReceiverRegistered) {
            mStateReceiverRegistered = false;
            mContext.unregisterReceiver(mStateReceiver);
        }

        if (mHeadset != null) {
            // Failures in the wrapper's close are ignored so mHeadset is still reset to null.
            try {
                mHeadset.close();
            } catch (Throwable e) {
                // ignored
            }
            mHeadset = null;
        }
    }

    /**
     * Gives null without an adapter or bonded set, and an empty array when nothing is bonded.
     * Otherwise each device contributes its name, or its address when getName returns null.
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
     * Lazily created once, so all headset wrappers share these callbacks.
     */
    private BluetoothHeadset_4_3.ServiceListener getServiceListener() {
        if (mServiceListener == null) {
            mServiceListener = new BluetoothHeadset_4_3.ServiceListener() {
                public void onServiceConnected(boolean connected) {
                    LOGD("onServiceConnected(), BluetoothHeadset_4_3 service connected");
                    LOGD("onServiceConnected(), mHeadset = " + mHeadset + ", mListener = " + mListener);
                    // Success needs both a headset object and the connected argument true.
                    // Otherwise the listener hears onServiceConnected(false) and mServiceConnected
                    // stays as it was.
                    if (mHeadset != null && connected) {
                        mServiceConnected = true;
                        mHeadsetConnected = (mHeadset.getState() == BluetoothHeadset_4_3.STATE_CONNECTED);

                        if (mListener != null) {
                            mListener.onServiceConnected(true);
                            // getHeadsetState queries the headset again here, so the value
                            // reported is read at notification time.
                            mListener.onConnectionStateChanged(getHeadsetState());
                        }
                    } else if (mListener != null) {
                        mListener.onServiceConnected(false);
                    }
                }

                public void onServiceDisconnected() {
                    LOGD("BluetoothHeadset_4_3 service disconnected");
                    if (mListener != null) {
                        mListener.onServiceDisconnected();
                    }
                    // Only the service flag drops; the headset and audio flags keep their last
                    // values.
                    mServiceConnected = false;
                }
            };
        }
        return mServiceListener;
    }

    @Override
    protected BroadcastReceiver getStateReceiver() {
        // Cached so close unregisters the very instance returned here.
        if (mStateReceiver == null) {
            mStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals(BluetoothHeadset_4_3.ACTION_STATE_CHANGED)) {
                        // A missing extra gives -1 and is treated as disconnected.
                        int state = intent.getIntExtra(BluetoothHeadset_4_3.EXTRA_STATE, -1);
                        LOGD("Bluetooth state changed: " + state);
                        boolean connected = state == BluetoothHeadset_4_3.STATE_CONNECTED;
                        if (mHeadsetConnected != connected) {
                            mHeadsetConnected = connected;
                            if (mListener != null) {
                                // The value passed on comes from getHeadsetState, which re-reads
                                // the headset and overwrites the flag just set from the broadcast.
                                mListener.onConnectionStateChanged(getHeadsetState());
                            }
                        }
                    } else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)) {
                        int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                        LOGD("Bluetooth audio state changed: " + state);
                        // Only final SCO states count, with ERROR handled as disconnected. Other
                        // values, including -1 for a missing extra, leave mAudioConnected
                        // untouched.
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
    protected IntentFilter createFilter() {
        // Registers for exactly the two actions onReceive distinguishes.
        IntentFilter filter = new IntentFilter(BluetoothHeadset_4_3.ACTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
        return filter;
    }
}
