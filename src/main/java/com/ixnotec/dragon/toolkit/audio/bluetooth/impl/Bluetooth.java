package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

/**
 * Abstract class which is platform independent for the purpose of handling bluetooth headset state and audio state.
 * 
 * All bluetooth handling implementations must extend this class implement its public and abstract methods. All
 * bluetooth manipulations are meant to be handled by this class.
 * 
 * Different android versions are handled by different implementations extending this base class.
 */
public abstract class Bluetooth {
    /**
     * Always true, independent of the toolkit's build debug flag.
     */
    static final boolean DEBUG = true;

    private static final String TAG = "DMT-Bluetooth";

    // Headset state change values.
    public static final int HEADSET_STATE_DISCONNECTED = 0x0;
    public static final int HEADSET_STATE_CONNECTED = 0x1;

    // Audio connection state change values.
    public static final int HEADSET_AUDIO_STATE_DISCONNECTED = 0x0;
    public static final int HEADSET_AUDIO_STATE_CONNECTED = 0x1;

    /**
     * Create an instance of the Bluetooth implementation that is appropriate to the current SDK version.
     */
    public static Bluetooth createInstance(Context context, HeadsetStateListener listener) {
        Bluetooth result;
        // The SDK thresholds are checked in ascending order, so each branch covers one version
        // band. IS_BROKEN_HTC forces the oldest implementation regardless of SDK.
        if (AndroidVersion.SDK < 8 || AndroidVersion.IS_BROKEN_HTC) {
            result = new Bluetooth_2_0(context, listener);
        } else if (AndroidVersion.SDK < 9) {
            result = new Bluetooth_2_2(context, listener);
        } else if (AndroidVersion.SDK < 11) {
            result = new BluetoothImpl_2_3(context, listener);
        } else if (AndroidVersion.SDK < 18) {
            result = new BluetoothImpl(context, listener);
        } else {
            result = new BluetoothImpl_4_3(context, listener);
        }
        Log.i(TAG, "createInstance() returns " + result + "> for SDK version " + AndroidVersion.SDK);
        return result;
    }

    /** Constructor of this class, to be called from the wrapper constructors. */
    protected Bluetooth(Context context, HeadsetStateListener listener) {
        mContext = context;
        mListener = listener;

        // createHeadset() and createFilter() are abstract calls made from the constructor, so they
        // run before any subclass field initializers.
        createHeadset();

        // Set up a broadcast receiver
        IntentFilter filter = createFilter();
        mContext.registerReceiver(getStateReceiver(), filter);
        mStateReceiverRegistered = true;

        // If the subclass connected to the service synchronously inside createHeadset(), the
        // initial headset state is pushed to the listener here.
        if (mServiceConnected) {
            mListener.onConnectionStateChanged(getHeadsetState());
        }
    }

    /**
     * Test if bluetooth adapter is enabled.
     * 
     * @return boolean true if bluetooth is enabled, false if not
     */
    public boolean isEnabled() {
        boolean adapterEnabled = false;
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (null != adapter) {
            adapterEnabled = adapter.isEnabled();
        }
        return adapterEnabled;
    }

    /**
     * Get the bluetooth adapter.
     * 
     * @return the bluetooth adapter to use
     */
    protected BluetoothAdapter getBluetoothAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    protected boolean mHeadsetConnected;

    protected boolean mAudioConnected;

    protected boolean mServiceConnected;

    protected boolean mStateReceiverRegistered;

    protected Context mContext;

    protected HeadsetStateListener mListener;

    public interface HeadsetStateListener {
        /** Provide information on headset connection state changes */
        void onConnectionStateChanged(final int state);

        /** Provide information on headset audio state changes */
        void onAudioStateChanged(final int state);

        /** Signal headset is connected and usable or that it failed to initialize, result true = OK, false = failed */
        void onServiceConnected(boolean result);

        /** Signal headset service is disconnected and no longer usable */
        void onServiceDisconnected();
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////
    // The methods below are implemented by the subclasses at the base appropriate to the android level
    // //////////////////////////////////////////////////////////////////////////////////////////////////////

    public abstract String[] getBondedDevices();

    public abstract void close();

    /**
     * 
     * return the supported audio recording source
     */
    public abstract int getRecordingSource();

    protected abstract BroadcastReceiver getStateReceiver();

    /**
     * Return the current audio stream to use for playing.
     * 
     * @return the current play stream
     */
    public abstract int getPlaybackStream();

    protected abstract void createHeadset();

    protected abstract IntentFilter createFilter();

    /**
     * Get the current headset state.
     * 
     * @return int headset state
     */
    public abstract int getHeadsetState();

    /**
     * Get the current headset audio state.
     * 
     * @return int headset audio state
     */
    public abstract int getAudioState();

    /**
     * start the bluetooth sco
     * 
     * @return true if ok
     */
    public abstract boolean startBluetoothSco();

    /**
     * stop the bluetooth sco
     */
    public abstract void stopBluetoothSco();

    static void LOGD(String message) {
        Log.d(TAG, message);
    }
}
