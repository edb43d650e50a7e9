package com.ixnotec.dragon.toolkit.audio.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.ixnotec.dragon.toolkit.Build;
import com.ixnotec.dragon.toolkit.audio.bluetooth.impl.Bluetooth;

/**
 * Manager for bluetooth headset connection and the Bluetooth SCO audio channel. Singleton.
 */
public class BluetoothManager implements Bluetooth.HeadsetStateListener {

    /**
     * Result codes passed to every BluetoothListener callback. SUCCESS is the only value that
     * means the operation completed.
     */
    public class Status {
        /** Everything ok. */
        public static final int SUCCESS = 0;
        /** Operation timed out. */
        public static final int TIMEOUT = 1;
        /** Some Bluetooth-related operation has failed for an unspecified reason. */
        public static final int UNSPECIFIED_REASON = 2;
        /** No known Bluetooth device is connected. */
        public static final int DEVICE_NOT_CONNECTED = 3;
        /** The operation has been aborted by the caller, e.g. by a disconnectAudio call while connecting. */
        public static final int ABORTED_BY_CALLER = 4;
    }

    /**
     * SCO audio state machine driven by connectAudio/disconnectAudio and the platform audio
     * callbacks. DISCONNECTED and CONNECTED are stable; CONNECTING and DISCONNECTING each end by a
     * platform callback or a posted timeout.
     */
    private class AudioState {
        private static final int DISCONNECTED = 0;
        private static final int CONNECTING = 1;
        private static final int CONNECTED = 2;
        private static final int DISCONNECTING = 3;
    }

    private final static String TAG = "DMT-BluetoothManager";
    private final static boolean DEBUG = Build.DEBUG;

    /** Singleton instance of this class. */
    private final static BluetoothManager sInstance = new BluetoothManager();

    /** Timeout for connecting BT audio, in seconds. */
    private int mConnectAudioTimeoutSec;

    /** The platform-specific Bluetooth implementation. */
    private Bluetooth mBluetoothImpl;

    /**
     * Cleared by finish(), so no callbacks are delivered after onBluetoothReleased.
     */
    private BluetoothListener mListener;

    /** Current state of the BT audio connection. */
    private int mAudioState = AudioState.DISCONNECTED;

    /** Flag indicating whether the Bluetooth service has been connected. */
    private boolean mIsInitialized;

    /**
     * Created in initialize() on the calling thread, so that thread must have a Looper. Timeouts
     * and the release notification all run on it.
     */
    private Handler mHandler;

    /** Runnable which provides timeout for connecting audio. */
    private Runnable mConnectAudioTimeoutRunnable = new Runnable() {
        // Posted both as the real timeout and immediately when startBluetoothSco() fails. The
        // mIsInitialized check skips it if release() ran in between, because mBluetoothImpl is
        // then null.
        @Override
        public void run() {
            if (mIsInitialized) {
                mBluetoothImpl.stopBluetoothSco();
                mAudioState = AudioState.DISCONNECTED;
                notifyAudioConnected(Status.TIMEOUT);
            }
        }
    };

    /** Runnable which provides timeout for disconnecting audio. */
    private Runnable mDisconnectAudioTimeoutRunnable = new Runnable() {
        // Fires one second after disconnectAudio() if the platform never reports the audio as
        // disconnected. The state is forced to DISCONNECTED so that connectAudio() can be called
        // again.
        @Override
        public void run() {
            mAudioState = AudioState.DISCONNECTED;
            notifyAudioDisconnected(Status.TIMEOUT);
        }
    };

    /**
     * Posted rather than run inline, so onBluetoothReleased reaches the listener after release()
     * has returned.
     */
    private Runnable mOnBluetoothReleasedRunnable = new Runnable() {

        @Override
        public void run() {
            finish();
        }
    };

    /**
     * Private constructor. Making it private to disable creation of instances of this class. Singleton only.
     */
    private BluetoothManager() {
    }

    /** Returns the singleton instance of this class. */
    public static BluetoothManager getInstance() {
        return sInstance;
    }

    /**
     * Initializes BluetoothManager. Starts the connection to Bluetooth headset, which will be completed either in this
     * call or asynchronously.
     * 
     * @param context non-null app context
     * @param listener non-null listener object for receiving callbacks
     * 
     * @throws IllegalArgumentException if any of the passed arguments is <code>null</code>
     * @throws IllegalStateException if BluetoothManager has been already initialized
     */
    public void initialize(final Context context, final BluetoothListener listener) {
        // mIsInitialized stays false until onServiceConnected(true) arrives. A second initialize()
        // before that callback is not rejected.
        if (DEBUG) {
            Log.d(TAG, "initialize(), context = " + context);
        }

        if (context == null) {
            throw new IllegalArgumentException("The context argument is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("The listener argument is null");
        }
        if (mIsInitialized) {
            throw new IllegalStateException("Attempt at double-initialization of Bluetooth manager, it has "
                    + "been already initialized");
        }

        // The listener must be registered before createInstance(), because the Bluetooth
        // constructor may call back into this object synchronously.
        registerListener(listener);

        mHandler = new Handler();

        mBluetoothImpl = Bluetooth.createInstance(context, this);
        mAudioState = AudioState.DISCONNECTED;

        if (DEBUG) {
            Log.d(TAG, "init(), returning mBluetoothImpl = " + mBluetoothImpl);
        }
    }

    /**
     * Initiate releasing of all the internal resources of this object. The listener is notified via
     * onBluetoothReleased() asynchronously.
     * 
     * @throws IllegalStateException if BluetoothManager is not initialized
     */
    public void release() {
        if (DEBUG) {
            Log.d(TAG, "release()");
        }
        if (!mIsInitialized) {
            throw new IllegalStateException("release() - BluetoothManager is not active.");
        }

        // Cleared first so that a pending connect timeout becomes a no-op and later API calls fail
        // checkInitialized().
        mIsInitialized = false;

        // Only CONNECTED or CONNECTING have an SCO link to stop. In DISCONNECTING the stop request
        // has already been sent.
        if (AudioState.CONNECTED == mAudioState || AudioState.CONNECTING == mAudioState) {
            Log.w(TAG, "release(), disconnecting audio: recommended to disconnect BT audio" + " before calling release()");
            mBluetoothImpl.stopBluetoothSco();
        }

        mAudioState = AudioState.DISCONNECTED;

        mBluetoothImpl.close();
        mBluetoothImpl = null;

        // mHandler is null only if finish() has already run, so the release notification is then
        // not sent again.
        if (null != mHandler) {
            mHandler.post(mOnBluetoothReleasedRunnable);
        }
    }

    /** Final finish method, which deregisters any held listener object, if any. */
    private void finish() {
        if (DEBUG) {
            Log.d(TAG, "finish()");
        }

        mHandler = null;

        if (mListener != null) {
            BluetoothListener listener = mListener;
            mListener = null;
            listener.onBluetoothReleased(Status.SUCCESS);
        }
    }

    /**
     * Returns whether Bluetooth adapter on this device is enabled.
     * 
     * @return {@code true} if Bluetooth Adapter is enabled and {@code false} otherwise
     */
    public static boolean isAdapterEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter() returns null on devices without Bluetooth, which is reported as
        // disabled.
        return null != bluetoothAdapter ? bluetoothAdapter.isEnabled() : false;
    }

    /** Whether some bluetooth headset is connected. */
    public boolean isDeviceConnected() {
        checkInitialized();
        boolean result = mBluetoothImpl.getHeadsetState() == Bluetooth.HEADSET_STATE_CONNECTED;
        if (DEBUG) {
            Log.d(TAG, "isDeviceConnected() returning " + result);
        }
        return result;
    }

    /** Whether Bluetooth SCO audio is connected. */
    public boolean isAudioConnected() {
        if (DEBUG) {
            Log.d(TAG, "isAudioConnected(), mBluetoothImpl = " + mBluetoothImpl);
        }
        checkInitialized();
        boolean result = mBluetoothImpl.getAudioState() == Bluetooth.HEADSET_AUDIO_STATE_CONNECTED;
        if (DEBUG) {
            Log.d(TAG, "isAudioConnected() returning " + result);
        }
        return result;
    }

    /**
     * Connects the Bluetooth SCO channel between the bluetooth device and the device. If no bluetooth device is
     * connected, the listener is notified with DEVICE_NOT_CONNECTED.
     * 
     * @param connectionTimeoutSec timeout for connecting audio, in seconds
     * 
     * @throws IllegalArgumentException if timeout is <= 0.
     */
    public void connectAudio(int connectionTimeoutSec) {
        if (DEBUG) {
            Log.d(TAG, "connectAudio()");
        }
        checkInitialized();

        // Must be at least 1. The value is multiplied by 1000 for postDelayed, so 5 gives a 5000
        // ms timeout.
        if (connectionTimeoutSec < 1) {
            throw new IllegalArgumentException("Connection timeout cannot be 0 or negative");
        }
        mConnectAudioTimeoutSec = connectionTimeoutSec;

        boolean deviceConnected = isDeviceConnected();
        boolean audioConnected = isAudioConnected();

        if (DEBUG) {
            Log.d(TAG, "connectAudio(), deviceConnected = <" + deviceConnected + ">, audioConnected = <"
                    + audioConnected + ">");
        }

        // A missing device is reported through the callback rather than an exception, and the
        // audio state is left unchanged.
        if (!deviceConnected) {
            notifyAudioConnected(Status.DEVICE_NOT_CONNECTED);
            return;
        }

        switch (mAudioState) {
            case AudioState.DISCONNECTED:
                mAudioState = AudioState.CONNECTING;

                boolean callSuccess = mBluetoothImpl.startBluetoothSco();
                // If the call failed, go the same route as if a timeout occurred.
                if (callSuccess) {
                    // If onAudioStateChanged(CONNECTED) arrives first, it removes this callback.
                    mHandler.postDelayed(mConnectAudioTimeoutRunnable, mConnectAudioTimeoutSec * 1000);
                } else {
                    mHandler.post(mConnectAudioTimeoutRunnable);
                }
                break;
            case AudioState.CONNECTING:
                throw new IllegalStateException("connectAudio() called twice");
            case AudioState.CONNECTED:
                throw new IllegalStateException("connectAudio() called twice, already connected");
            case AudioState.DISCONNECTING:
                throw new IllegalStateException(
                        "connectAudio() should not be called until the disconnectAudio() has been acknowledged");
            default:
                throw new IllegalStateException("connectAudio() - illegal audio state, mAudioState = " + mAudioState);
        }
    }

    /**
     * Connects the Bluetooth SCO channel between the bluetooth device and the device.
     * 
     * This variant of the method uses 5 seconds for timeout.
     */
    public void connectAudio() {
        final int audioOutTimeoutSec = 5;
        connectAudio(audioOutTimeoutSec);
    }

    /**
     * Disconnects the Bluetooth SCO channel between the bluetooth device and the device.
     * 
     * @throws IllegalStateException if audio is already disconnected or disconnecting
     */
    public void disconnectAudio() {
        if (DEBUG) {
            Log.d(TAG, "disconnectAudio()");
        }
        checkInitialized();

        boolean initiateDisconnect = false;

        switch (mAudioState) {
            case AudioState.DISCONNECTED:
                throw new IllegalStateException("disconnectAudio() - audio already disconnected");
            // The pending connect is reported as ABORTED_BY_CALLER now. Its timeout runnable is
            // removed, so no onAudioConnected(TIMEOUT) follows.
            case AudioState.CONNECTING:
                mHandler.removeCallbacks(mConnectAudioTimeoutRunnable);
                notifyAudioConnected(Status.ABORTED_BY_CALLER);
                mAudioState = AudioState.DISCONNECTING;
                initiateDisconnect = true;
                break;
            case AudioState.CONNECTED:
                mAudioState = AudioState.DISCONNECTING;
                initiateDisconnect = true;
                break;
            case AudioState.DISCONNECTING:
                throw new IllegalStateException("calling disconnectAudio() twice");
            default:
                throw new IllegalStateException("disconnectAudio() - illegal audio state, mAudioState = "
                        + mAudioState);
        }

        if (initiateDisconnect) {
            mBluetoothImpl.stopBluetoothSco();
            // Fixed 1000 ms wait for the platform's audio-disconnected event before
            // mDisconnectAudioTimeoutRunnable forces DISCONNECTED.
            mHandler.postDelayed(mDisconnectAudioTimeoutRunnable, 1000);
        }
    }

    /**
     * Method returns the stream id that should be used when playing back audio to the bluetooth headset. The value
     * depends on the platform implementation.
     * 
     * @return ID of stream to which the audio playback should happen
     */
    public int getPlaybackStream() {
        if (DEBUG) {
            Log.d(TAG, "getPlaybackStream(), mBluetoothImpl = " + mBluetoothImpl);
        }
        checkInitialized();

        return mBluetoothImpl.getPlaybackStream();
    }

    /** Sets the bluetooth listener object. */
    private void registerListener(BluetoothListener listener) {
        mListener = listener;
    }

    /** Check initialization of this class. */
    private void checkInitialized() {
        if (!mIsInitialized) {
            throw new IllegalStateException("Attempt at using uninitialized BluetoothManager");
        }
    }

    /** Convenience method for notifying audio disconnected, if listener exists. */
    private void notifyAudioDisconnected(int status) {
        if (mListener != null) {
            mListener.onAudioDisconnected(status);
        }
    }

    /** Convenience method for notifying audio connected, if listener exists. */
    private void notifyAudioConnected(int status) {
        if (mListener != null) {
            mListener.onAudioConnected(status);
        }
    }

    /** Convenience method for notifying of bluetooth device disconnection, if listener exists. */
    private void notifyDeviceDisconnected(int status) {
        if (mListener != null) {
            mListener.onDeviceDisconnected(status);
        }
    }

    /** Convenience method for notifying of bluetooth device connection, if listener exists. */
    private void notifyDeviceConnected(int status) {
        if (mListener != null) {
            mListener.onDeviceConnected(status);
        }
    }

    /**
     * Called when audio channel has connected, regardless of whether it has been initiated via this class'
     * connectAudio() call or externally.
     */
    private void onAudioConnected() {
        // Only a CONNECTING state produces a listener callback. Connections started elsewhere are
        // only logged.
        switch (mAudioState) {
            case AudioState.DISCONNECTED:
                Log.w(TAG, "onAudioStateChanged(), possible state error, mAudioState = " + mAudioState);
                break;
            case AudioState.CONNECTING:
                mAudioState = AudioState.CONNECTED;
                notifyAudioConnected(Status.SUCCESS);
                break;
            case AudioState.CONNECTED:
                Log.w(TAG, "onAudioStateChanged(), possible state error, mAudioState = " + mAudioState);
                break;
            case AudioState.DISCONNECTING:
                Log.w(TAG, "onAudioStateChanged(), possible state error, mAudioState = " + mAudioState);
                break;
            default:
                throw new IllegalStateException("onAudioConnected() - illegal audio state, mAudioState = "
                        + mAudioState);
        }
    }

    /**
     * Called when the platform reports audio down. From CONNECTING or CONNECTED this is an
     * unrequested loss, reported as UNSPECIFIED_REASON after the stop. From DISCONNECTING it is
     * the expected acknowledgement.
     */
    private void onAudioDisconnected() {
        switch (mAudioState) {
            case AudioState.DISCONNECTED:
                break;
            case AudioState.CONNECTING:
            case AudioState.CONNECTED:
                mHandler.removeCallbacks(mConnectAudioTimeoutRunnable);
                mBluetoothImpl.stopBluetoothSco();
                mAudioState = AudioState.DISCONNECTED;
                notifyAudioDisconnected(Status.UNSPECIFIED_REASON);
                break;
            case AudioState.DISCONNECTING:
                mAudioState = AudioState.DISCONNECTED;
                notifyAudioDisconnected(Status.SUCCESS);
                break;
            default:
                throw new IllegalStateException("onAudioDisconnected() - illegal audio state, mAudioState = "
                        + mAudioState);
        }
    }

    /** Callback informing about bluetooth device state change. */
    @Override
    public void onConnectionStateChanged(int state) {
        if (DEBUG) {
            Log.d(TAG, "onConnectionStateChanged(), state = " + state);
        }
        if (state == Bluetooth.HEADSET_STATE_CONNECTED) {
            notifyDeviceConnected(Status.SUCCESS);
        }
        if (state == Bluetooth.HEADSET_STATE_DISCONNECTED) {
            notifyDeviceDisconnected(Status.UNSPECIFIED_REASON);
        }
    }

    /** Callback informing about bluetooth audio state change. */
    @Override
    public void onAudioStateChanged(int state) {
        if (DEBUG) {
            Log.d(TAG, "onAudioStateChanged(), state = " + state + ", mListener = " + mListener);
        }

        if (state == Bluetooth.HEADSET_AUDIO_STATE_CONNECTED) {
            // Cancels the pending connect timeout, so a successful connect is not followed by a
            // TIMEOUT report.
            mHandler.removeCallbacks(mConnectAudioTimeoutRunnable);
            onAudioConnected();
        }

        if (state == Bluetooth.HEADSET_AUDIO_STATE_DISCONNECTED) {
            mHandler.removeCallbacks(mDisconnectAudioTimeoutRunnable);
            onAudioDisconnected();
        }
    }

    /**
     * This is the only place mIsInitialized becomes true. Every public call before it throws
     * IllegalStateException.
     */
    @Override
    public void onServiceConnected(boolean result) {
        if (result) {
            mIsInitialized = true;

            if (null != mListener) {
                mListener.onBluetoothInitialized(Status.SUCCESS);
            }
        } else {
            mIsInitialized = false;

            if (null != mListener) {
                mListener.onBluetoothInitialized(Status.UNSPECIFIED_REASON);
            }
        }
    }

    /**
     * Unlike release(), this neither closes the implementation nor clears the listener.
     */
    @Override
    public void onServiceDisconnected() {
        mIsInitialized = false;

        if (null != mListener) {
            mListener.onBluetoothReleased(Status.SUCCESS);
        }
    }
}
