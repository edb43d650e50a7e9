/*
 * Wraps the platform Bluetooth headset profile entirely through reflection: the static initializer
 * resolves headset, adapter and profile methods and copies the platform's action, extra and state
 * constants into public fields. The constructor passes a dynamic proxy, implementing the platform
 * service-listener interface, to the adapter's getProfileProxy. When the platform calls back, the
 * proxy stores or clears the profile object and posts the matching callback to the caller's
 * ServiceListener through a Handler. The connect, state and voice-recognition methods all act on
 * that stored profile object, so they give meaningful results only after the connected callback.
 * Reflective failures in them are caught and printed, and the method's default result is returned.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

/** @hide */
public class BluetoothHeadset_4_3
{	
    /** Intent used to broadcast the change in connection state of the Headset profile. */
    public static final String ACTION_STATE_CHANGED;

    /** Intent used to broadcast the change in the Audio connection state of the Headset
     *  service.
     */
    public static final String ACTION_AUDIO_STATE_CHANGED;

    /** Extra for ACTION_STATE_CHANGED intent */
    public static final String EXTRA_STATE;

    /** Extra for ACTION_AUDIO_STATE_CHANGED intent */
    public static final String EXTRA_AUDIO_STATE;

    // Headset states
    public static final int STATE_DISCONNECTED;

    public static final int STATE_CONNECTING;

    public static final int STATE_CONNECTED;

    /**
     * Audio states are read from the headset class, while the connection states above are read
     * from the profile class; all are assigned in the static initializer.
     */
    public static final int AUDIO_STATE_DISCONNECTED;

    public static final int AUDIO_STATE_CONNECTED;

    public static final int AUDIO_STATE_CONNECTING;
    
    /** @hide*/
    protected static final String HEADSET_CLASSNAME = "android.bluetooth.BluetoothHeadset";               
    /** @hide*/
    protected static final String DEVICE_CLASSNAME = "android.bluetooth.BluetoothDevice";                  
    /** @hide*/
    protected static final String ADAPTER_CLASSNAME = "android.bluetooth.BluetoothAdapter";
    /** @hide*/
    protected static final String LISTENER_CLASSNAME = "android.bluetooth.BluetoothProfile$ServiceListener";
    /** @hide*/
    protected static final String PROFILE_CLASSNAME = "android.bluetooth.BluetoothProfile";
        
    
    private static final String TAG = "BluetoothHeadset_4_3";
        
    // Names of the service listener callbacks
    private static final String ON_SERVICE_CONNECTED = "onServiceConnected";
    /**
     * Together with the name above, this is compared with Method.getName() in the proxy's handler
     * to tell the two platform callbacks apart; any other method name falls through and returns
     * null.
     */
    private static final String ON_SERVICE_DISCONNECTED = "onServiceDisconnected";

    //From Bluetooth Headset
    private static final Method sGetConnectionState;
    private static final Method sGetCurrentHeadset;
    private static final Method sConnectHeadset;
    private static final Method sDisconnectHeadset;    
    /**
     * Despite their names, these two handles resolve startScoUsingVirtualVoiceCall and
     * stopScoUsingVirtualVoiceCall, looked up from class-name strings rather than Class objects.
     */
    private static final Method sStartVoiceRecognition;
    private static final Method sStopVoiceRecognition;

    //From Bluetooth Adapter
    private static final Method sGetProfileProxy;
    /**
     * Invoked by close with the profile id and the stored profile object, in that argument order.
     */
    private static final Method sCloseProfileProxy;

    /**
     * Callback interface for the owner of this wrapper; its methods run on the thread that owns
     * mHandler.
     */
    public interface ServiceListener
    {        
        /**
         * statusSuccess is true when the platform's callback delivered a non-null profile object,
         * false otherwise.
         */
        void onServiceConnected(boolean statusSuccess);

        void onServiceDisconnected();
    }    
    
    /**
     * The platform listener interface, used as the single interface the dynamic proxy implements.
     */
    private static final Class<?> sServiceListenerClass;

    /**
     * Profile id read from BluetoothProfile.HEADSET; the same value goes to getProfileProxy and
     * closeProfileProxy so both calls address the same profile.
     */
    private static final int sProfile;

    /**
     * Runs once at class load and must assign every static final field. Each (Integer) cast is
     * unboxed into an int, so a null or non-Integer result from getFieldValue throws here and the
     * class fails to initialize.
     */
    static
    {
        Reflection reflection = new Reflection();
        Class<?> headsetClass = reflection.getClassForName(HEADSET_CLASSNAME);
        Class<?> listenerClass = reflection.getClassForName(LISTENER_CLASSNAME);
        Class<?> profileClass = reflection.getClassForName(PROFILE_CLASSNAME);

        sGetConnectionState = reflection.getMethod(headsetClass, "getConnectionState", BluetoothDevice.class);
        sGetCurrentHeadset = reflection.getMethod(headsetClass, "getConnectedDevices");
        sConnectHeadset = reflection.getMethod(headsetClass, "connect", BluetoothDevice.class);
        sDisconnectHeadset = reflection.getMethod(headsetClass, "disconnect", BluetoothDevice.class);
        sStartVoiceRecognition = ReflectionFactory.getMethodFromStrings(HEADSET_CLASSNAME, "startScoUsingVirtualVoiceCall", DEVICE_CLASSNAME);
        sStopVoiceRecognition = ReflectionFactory.getMethodFromStrings(HEADSET_CLASSNAME, "stopScoUsingVirtualVoiceCall", DEVICE_CLASSNAME);

        // The literal "int" names the primitive parameter type; the order Context, listener, int
        // matches the arguments passed in the constructor's invoke call.
        sGetProfileProxy = ReflectionFactory.getMethodFromStrings(ADAPTER_CLASSNAME, "getProfileProxy", "android.content.Context", LISTENER_CLASSNAME, "int");
        // closeProfileProxy takes the int profile id first and the profile object second, matching
        // the call in close.
        sCloseProfileProxy = ReflectionFactory.getMethod(ADAPTER_CLASSNAME, "closeProfileProxy", int.class, profileClass);

        sServiceListenerClass = listenerClass;
        sProfile = (Integer) reflection.getFieldValue(profileClass, "HEADSET");

        ACTION_STATE_CHANGED = (String) reflection.getFieldValue(headsetClass, "ACTION_CONNECTION_STATE_CHANGED");
        ACTION_AUDIO_STATE_CHANGED = (String) reflection.getFieldValue(headsetClass, "ACTION_AUDIO_STATE_CHANGED");
        EXTRA_STATE = (String) reflection.getFieldValue(headsetClass, "EXTRA_STATE");
        EXTRA_AUDIO_STATE = (String) reflection.getFieldValue(headsetClass, "EXTRA_STATE");

        STATE_DISCONNECTED = (Integer) reflection.getFieldValue(profileClass, "STATE_DISCONNECTED");
        STATE_CONNECTING = (Integer) reflection.getFieldValue(profileClass, "STATE_CONNECTING");
        STATE_CONNECTED = (Integer) reflection.getFieldValue(profileClass, "STATE_CONNECTED");
        AUDIO_STATE_DISCONNECTED = (Integer) reflection.getFieldValue(headsetClass, "STATE_AUDIO_DISCONNECTED");
        AUDIO_STATE_CONNECTED = (Integer) reflection.getFieldValue(headsetClass, "STATE_AUDIO_CONNECTED");
        AUDIO_STATE_CONNECTING = (Integer) reflection.getFieldValue(headsetClass, "STATE_AUDIO_CONNECTING");
    }
    
    
    /**
     * Created during construction, so it is bound to the constructing thread's Looper and all
     * listener callbacks are posted there; the constructing thread needs a Looper for this to
     * work.
     */
    Handler mHandler = new Handler();
    /**
     * Platform profile object taken from the connected callback; null before that callback and
     * again after the disconnected callback.
     */
    private Object mBluetoothHeadset;
    private ServiceListener mServiceListener;
    private BluetoothAdapter mAdapter;
    
    /**
     * Registration is asynchronous: the constructor returns once getProfileProxy accepts the
     * listener, and the result arrives later through serviceListener. It throws RuntimeException
     * when there is no default adapter, when getProfileProxy returns false, or when the reflective
     * call itself fails.
     */
    public BluetoothHeadset_4_3(Context c, ServiceListener serviceListener)
    {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mServiceListener = serviceListener;
        
        InvocationHandler proxyHandler = new InvocationHandler() {
            
            public Object invoke(Object proxy, Method method, Object[] args)
                    throws Throwable {
                
                Log.i(TAG, "onService_Callback: method.getName() is <" + method.getName() + ">");
                
                // The platform's onServiceConnected(int profile, BluetoothProfile proxy) puts the
                // profile id in args[0] and the profile object in args[1].
                if (method.getName().equals(ON_SERVICE_CONNECTED)) 
                {
                    // This is going to cause us to emulate an async call
                    mBluetoothHeadset = args[1]; // the BluetoothProfile proxy
                    
                    // check whether 'mBluetoothHeadset' is valid or not from this context
                    Log.i(TAG, "onServiceConnected: mBluetoothHeadset<" + mBluetoothHeadset + ">");
                    if (mBluetoothHeadset != null) 
                    {
                        mHandler.post( mOnServiceConnectedSuccess );
                    } 
                    else
                    {
                        mHandler.post(mOnServiceConnectedFailure);
                    }
                }
                else if (method.getName().equals(ON_SERVICE_DISCONNECTED))
                {
                    // Cleared so later calls see no profile; close then skips closeProfileProxy
                    // and getConnectedDevice returns null.
                    mBluetoothHeadset = null;
                    Log.i(TAG, "onServiceDisconnected: mBluetoothHeadset<" + mBluetoothHeadset + ">");
                    mHandler.post( mOnServiceDisconnected );
                }
                
                return null;
            }
        };
        
        // The proxy is built with this class's loader and implements only the listener interface,
        // so the platform can call it as an ordinary listener.
        Object t = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {sServiceListenerClass}, proxyHandler);
        
        try 
        {
            // A null adapter short-circuits before invoke. Otherwise the Boolean result is
            // unboxed, and false from the platform means the listener will not be called.
            if (mAdapter == null || !(Boolean)sGetProfileProxy.invoke(mAdapter, c, t, sProfile)) 
            {
                throw new RuntimeException("Failed to get BT profile proxy");
            }
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException("IllegalAccessException calling sGetProfileProxy");
        }
        catch (InvocationTargetException e)
        {
            throw new RuntimeException("InvocationTargetException calling sGetProfileProxy");
        }  
        
    }
    
    /**
     * Each of these three Runnables is created once and re-posted on every callback, so callbacks
     * add no allocations.
     */
    private Runnable mOnServiceConnectedSuccess = new Runnable()
    {
        public void run()
        {
            mServiceListener.onServiceConnected(true);
        }
    };
    
    private Runnable mOnServiceConnectedFailure = new Runnable()
    {
        public void run()
        {
            mServiceListener.onServiceConnected(false);
        }        
    };
    
    private Runnable mOnServiceDisconnected = new Runnable()
    {
        public void run()
        {
            mServiceListener.onServiceDisconnected();
        }        
    };
    
    /**
     * Returns the platform connect result. It returns false when the handle is missing or the call
     * throws, including when no profile object has been stored yet.
     */
    public boolean connectHeadset(BluetoothDevice device){
        
        boolean rval = false; 
        
        try {
            if( sConnectHeadset != null )
            {
                rval = (Boolean)sConnectHeadset.invoke(mBluetoothHeadset, device);
            }
        }
        catch (Exception e)
        {
        		e.printStackTrace();
        }
        return rval;
    
    }
    
    /**
     * Looked up with a BluetoothDevice parameter, so it is called with the first connected
     * device; failures are only printed.
     */
    public void disconnectHeadset(){
        
        try {
            if( sDisconnectHeadset != null )
            {
                // getConnectedDevice returns null when nothing is connected, and that null is then
                // passed as the device argument.
                sDisconnectHeadset.invoke(mBluetoothHeadset, getConnectedDevice());
            }
        }
        catch (Exception e)
        {
        		e.printStackTrace();
        }
        
    }
    
    
    public void disconnectHeadset(BluetoothDevice device)
    {
    	try {
    		
    		if (sDisconnectHeadset != null) {
    			sDisconnectHeadset.invoke(mBluetoothHeadset, device);
    		}
    	
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Returns the first element of the platform's connected-device list. It returns null when no
     * profile is stored, the handle is missing, the list is null or empty, or the call throws.
     */
    public BluetoothDevice getConnectedDevice()
    {
        BluetoothDevice bd = null;
        try 
        {
            if ( mBluetoothHeadset != null && (sGetCurrentHeadset != null) )
            {
                List<BluetoothDevice> list = (List<BluetoothDevice>) sGetCurrentHeadset.invoke(mBluetoothHeadset);
                if(list != null && list.size() > 0)
                    bd = list.get(0); 
            }
        }
        catch (Exception e)
        {
        		e.printStackTrace();
        }
        
        return bd;
    }

    /**
     * Defaults to STATE_DISCONNECTED, and asks the platform only when a profile and a connected
     * device exist. For example, with two connected devices the result is the state of
     * list.get(0).
     */
    public int getState()
    {
        int ret = STATE_DISCONNECTED;
        
        BluetoothDevice dev = null;
        
        try 
        {
            dev = getConnectedDevice();
            
            if ( mBluetoothHeadset != null && (dev != null) )
            {
                ret = (Integer)sGetConnectionState.invoke(mBluetoothHeadset, dev);
            }
        }
        catch (Exception e)
        {
        		e.printStackTrace();
        }
        
        Log.i(TAG, "getState: state = <" + ret + ">" +
        		", device = <" + ((dev != null) ? dev.getName() : null) + ">" +
        		", mBluetoothHeadset = <" + mBluetoothHeadset + ">");
        
        return ret;
    }
        
    /**
     * No null check on the handle here: a null Method makes invoke throw NullPointerException,
     * which is caught, so the result is false.
     */
    public boolean startVoiceRecognition() 
    {
        boolean ret = false;

        try 
        {
            ret = (Boolean)sStartVoiceRecognition.invoke(mBluetoothHeadset, getConnectedDevice());
        }
        catch (Exception e)
        {
        		e.printStackTrace();
        }

        return ret;
    }

    public boolean stopVoiceRecognition() 
    {
        boolean ret = false;
        
        try 
        {
            // As in startVoiceRecognition, any failure, including a missing handle, yields false.
            ret = (Boolean)sStopVoiceRecognition.invoke(mBluetoothHeadset, getConnectedDevice());
        }
        catch (Exception e)
        {
        		e.printStackTrace();
        }
        
        return ret;
    }
    
    /**
     * Close the connection to the backing service.
     * 
     */
    public void close() 
    {
        Log.d(TAG, "close()");
        try
        {
            // Skipped when the service never connected or has already disconnected, because there
            // is then no profile object to release.
            if ( (mBluetoothHeadset != null) && (mAdapter != null) )
            {
                Log.d(TAG, "close(), calling closeProfileProxy()");
                sCloseProfileProxy.invoke(mAdapter, sProfile, mBluetoothHeadset);
            }
        }
        catch (Exception e)
        {
            // it's OK if closeProfileProxy fails.
            Log.d(TAG, "close(), exception()");
            e.printStackTrace();
        }
    }
}
