/*
 * Wraps the platform's BluetoothHeadset class through reflection. The static initializer looks up
 * its constructor, methods and constants once, and each instance holds one platform headset object
 * built in the constructor. A dynamic proxy stands in for the platform's listener interface and
 * forwards its two service callbacks to this class's own ServiceListener by posting them to a
 * Handler. Each public method calls the matching reflected method on the held object, catches any
 * exception, prints its stack trace and returns a default value: false, null or 0.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class BluetoothHeadsetLegacy {

    /**
     * Callbacks without arguments. They are delivered from mHandler, not from inside the proxy
     * call.
     */
    public static interface ServiceListener {
        void onServiceConnected();

        void onServiceDisconnected();
    }

    private static final Constructor<?> sConstructor;
    private static final Method sGetState;
    /**
     * True when only getState(BluetoothDevice) was found. getState() then first asks for the
     * current headset and passes that device as the argument.
     */
    private static final boolean sGetStateRequiresDevice;
    private static final Method sGetCurrentHeadset;
    private static final Method sConnectHeadset;
    private static final Method sDisconnectHeadset;
    private static final Method sStartVoiceRecognition;
    private static final Method sStopVoiceRecognition;
    private static final Method sClose;

    private static final String ON_SERVICE_CONNECTED = "onServiceConnected";
    private static final String ON_SERVICE_DISCONNECTED = "onServiceDisconnected";

    public static final String ACTION_STATE_CHANGED;
    public static final String ACTION_AUDIO_STATE_CHANGED;
    public static final String EXTRA_STATE;
    public static final String EXTRA_AUDIO_STATE;

    public static final int STATE_ERROR;
    public static final int STATE_DISCONNECTED;
    public static final int STATE_CONNECTING;
    public static final int STATE_CONNECTED;

    public static final int AUDIO_STATE_DISCONNECTED;
    public static final int AUDIO_STATE_CONNECTED;

    /**
     * The platform's nested ServiceListener interface, used as the only interface the proxy
     * implements.
     */
    private static final Class<?> sServiceListenerClass;

    static {
        Class<?> headsetClass;
        Reflection r;
        boolean tmpGetStateRequiresDevice;

        r = new Reflection();
        headsetClass = r.getClassForName("android.bluetooth.BluetoothHeadset");
        final Class<?> serviceListenerClass = r.getClassForName("android.bluetooth.BluetoothHeadset$ServiceListener");

        tmpGetStateRequiresDevice = false;
        sConstructor = r.getConstructor(headsetClass, Context.class, serviceListenerClass);
        // Tries the no-argument getState first. A null result means that form is absent, so the
        // one-argument form is required and the flag is set.
        Method tmpGetState = r.getMethodOrNull(headsetClass, "getState");
        if (tmpGetState == null) {
            tmpGetState = r.getMethod(headsetClass, "getState", BluetoothDevice.class);
            tmpGetStateRequiresDevice = true;
        }
        sGetState = tmpGetState;
        sGetStateRequiresDevice = tmpGetStateRequiresDevice;
        sGetCurrentHeadset = r.getMethod(headsetClass, "getCurrentHeadset");
        sConnectHeadset = r.getMethod(headsetClass, "connectHeadset", BluetoothDevice.class);
        // Same fallback for disconnectHeadset. Which form was found is not recorded, so callers
        // must pick the matching public overload; a wrong argument count makes invoke throw, which
        // the catch blocks swallow.
        Method tmpDisconnect = r.getMethodOrNull(headsetClass, "disconnectHeadset");
        if (tmpDisconnect == null) {
            tmpDisconnect = r.getMethod(headsetClass, "disconnectHeadset", BluetoothDevice.class);
        }
        sDisconnectHeadset = tmpDisconnect;
        sStartVoiceRecognition = r.getMethod(headsetClass, "startVoiceRecognition");
        sStopVoiceRecognition = r.getMethod(headsetClass, "stopVoiceRecognition");
        sClose = r.getMethod(headsetClass, "close");
        sServiceListenerClass = serviceListenerClass;

        // All of these fields are static constants on BluetoothHeadset
        ACTION_STATE_CHANGED = (String) r.getFieldValue(headsetClass, "ACTION_STATE_CHANGED");
        ACTION_AUDIO_STATE_CHANGED = (String) r.getFieldValue(headsetClass, "ACTION_AUDIO_STATE_CHANGED");

        EXTRA_STATE = (String) r.getFieldValue(headsetClass, "EXTRA_STATE");
        EXTRA_AUDIO_STATE = (String) r.getFieldValue(headsetClass, "EXTRA_AUDIO_STATE");

        // These casts unbox the reflected values, so each constant must be present on the platform
        // class for class initialization to succeed.
        STATE_ERROR = (Integer) r.getFieldValue(headsetClass, "STATE_ERROR");
        STATE_DISCONNECTED = (Integer) r.getFieldValue(headsetClass, "STATE_DISCONNECTED");
        STATE_CONNECTING = (Integer) r.getFieldValue(headsetClass, "STATE_CONNECTING");
        STATE_CONNECTED = (Integer) r.getFieldValue(headsetClass, "STATE_CONNECTED");

        AUDIO_STATE_DISCONNECTED = (Integer) r.getFieldValue(headsetClass, "AUDIO_STATE_DISCONNECTED");
        AUDIO_STATE_CONNECTED = (Integer) r.getFieldValue(headsetClass, "AUDIO_STATE_CONNECTED");

    }

    /**
     * A Handler built by the no-argument constructor uses the Looper of the thread that constructs
     * this object, so both listener callbacks run on that thread.
     */
    Handler mHandler = new Handler();
    private Runnable mOnServiceConnected = new Runnable() {
        @Override
        public void run() {
            mServiceListener.onServiceConnected();
        }
    };
    private Runnable mOnServiceDisconnected = new Runnable() {
        @Override
        public void run() {
            mServiceListener.onServiceDisconnected();
        }
    };

    private ServiceListener mServiceListener;
    private Object mBluetoothHeadset;

    public BluetoothHeadsetLegacy(Context context, ServiceListener listener) {
        mServiceListener = listener;

        // The proxy only reacts to the two listener method names; any other call on it returns
        // null and does nothing.
        Object serviceListenerProxy = Proxy.newProxyInstance(this.getClass().getClassLoader(),
                new Class[] { sServiceListenerClass }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals(ON_SERVICE_CONNECTED)) {
                            // Posting defers the callback until after the platform call returns,
                            // and moves it onto the handler's thread.
                            mHandler.post(mOnServiceConnected);
                        } else if (method.getName().equals(ON_SERVICE_DISCONNECTED)) {
                            mHandler.post(mOnServiceDisconnected);
                        }
                        return null;
                    }
                });

        try {
            // If construction fails, mBluetoothHeadset stays null. Later instance-method invokes
            // then throw NullPointerException, which is caught, so every method returns its
            // default.
            mBluetoothHeadset = sConstructor.newInstance(context, serviceListenerProxy);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Connect to remote headset's audio channel
     * 
     * @param device - BluetoothDevice object of the headset
     * @return boolean - TRUE if successful or FALSE if failed
     */
    public boolean connectHeadset(BluetoothDevice device) {
        // Stays false if the method is missing or the call throws, so false cannot tell "refused"
        // apart from "call failed".
        boolean status = false;
        try {
            if (sConnectHeadset != null) {
                status = (Boolean) sConnectHeadset.invoke(mBluetoothHeadset, device);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /*
     * Disconnect from a headset. Which variant works depends on whether the platform's disconnectHeadset() takes a
     * device argument.
     */

    // Variant for the platform method without arguments.
    public void disconnectHeadset() {
        try {
            if (sDisconnectHeadset != null) {
                sDisconnectHeadset.invoke(mBluetoothHeadset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Variant for the platform method taking a device argument.
    public void disconnectHeadset(BluetoothDevice connectedDevice) {
        try {
            if (sDisconnectHeadset != null) {
                sDisconnectHeadset.invoke(mBluetoothHeadset, connectedDevice);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To get the remote headset object of the phone
     * 
     * @return - the current headset's BluetoothDevice, or null
     */
    public BluetoothDevice getConnectedDevice() {
        BluetoothDevice device = null;
        try {
            if (sGetCurrentHeadset != null) {
                device = (BluetoothDevice) sGetCurrentHeadset.invoke(mBluetoothHeadset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return device;
    }

    /**
     * Get the current state of bluetooth headset
     * 
     * @return - Integer indicating the various states that can be set for headset
     */
    public int getState() {
        // Any exception leaves 0 here, so callers compare against the reflected STATE_ constants
        // without knowing whether the call succeeded.
        int state = 0;
        try {
            if (sGetStateRequiresDevice) {
                // getState() takes the current device as argument
                Object currentDevice = sGetCurrentHeadset.invoke(mBluetoothHeadset);
                state = (Integer) sGetState.invoke(mBluetoothHeadset, currentDevice);
            } else {
                // getState() takes no arguments
                state = (Integer) sGetState.invoke(mBluetoothHeadset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return state;
    }

    /**
     * Start voice recognition on the headset
     */
    public boolean startVoiceRecognition() {
        boolean started = false;
        try {
            // Unlike the methods above, there is no null check on the reflected method, so any
            // failure surfaces only as the caught exception and a false result.
            started = (Boolean) sStartVoiceRecognition.invoke(mBluetoothHeadset);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return started;
    }

    /**
     * Stop voice recognition on the headset
     */
    public boolean stopVoiceRecognition() {
        boolean stopped = false;
        try {
            stopped = (Boolean) sStopVoiceRecognition.invoke(mBluetoothHeadset);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stopped;
    }

    /**
     * Releases the platform headset object. Exceptions are printed and swallowed, so close always
     * returns normally.
     */
    public void close() {
        try {
            sClose.invoke(mBluetoothHeadset);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
