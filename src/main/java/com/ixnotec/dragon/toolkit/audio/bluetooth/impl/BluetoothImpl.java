/*
 * Adapts a headset profile wrapper to the Bluetooth base class and tracks connection and audio
 * state for mListener. createHeadset builds the wrapper with a lazily created service listener.
 * That listener sets mServiceConnected and the initial connection flag, then forwards service
 * events. A broadcast receiver updates the inherited mHeadsetConnected and mAudioConnected flags
 * from headset broadcasts and notifies mListener only when a flag actually changes. Both states
 * are exposed as 1 (connected) or 0, and close unregisters the receiver when it was registered and
 * releases the headset.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.reflect.Field;
import java.util.Set;

/** @hide */
class BluetoothImpl extends Bluetooth
{    
    /**
     * Null until createHeadset and again after close; getHeadsetState and the SCO methods
     * dereference it without a check.
     */
    private BluetoothHeadset mHeadset;    
    
    private BluetoothHeadset.ServiceListener mServiceListener;  
    
    private BroadcastReceiver mStateReceiver;
    
    public BluetoothImpl(Context context, HeadsetStateListener listener)
    {
        super(context, listener);
    }
    
    @Override
    protected void createHeadset()
    {
        mHeadset = new BluetoothHeadset(mContext, getServiceListener());
    }    
    
    @Override
    public int getHeadsetState()
    {
            // Polls the headset rather than trusting the cached flag, and stores the result so the
            // receiver's later change check compares against it.
            mHeadsetConnected = (mHeadset.getState() == BluetoothHeadset.STATE_CONNECTED);            
            return ((!mHeadsetConnected) ? 0 : 1);
    }

    @Override
    public int getAudioState()
    {
        return ((mAudioConnected) ? 1 : 0);
    }

    @Override
    public int getPlaybackStream()
    {
        // try to get the value of STREAM_BLUETOOTH_SCO from class android.media.AudioManager
        int iBt = Audio.VOICE_CALL_STREAM;
        
        // STREAM_BLUETOOTH_SCO is read reflectively as a static field, hence getInt(null); if the
        // lookup or read throws, Audio.VOICE_CALL_STREAM is kept.
        try
        {
            Field f = ReflectionFactory.getField("android.media.AudioManager", "STREAM_BLUETOOTH_SCO");
            
            iBt = f.getInt(null);
        }
        catch (Exception e)
        {
            LOGD("getPlaybackStream, problem finding field STREAM_BLUETOOTH_SCO in class AudioManager");
        }
        
        LOGD("getPlaybackStream returns = " + iBt);
        
        return iBt;
    }

    @Override
    public int getRecordingSource()
    {
        return Audio.DEFAULT_AUDIO_SOURCE;
    }

    @Override
    public boolean startBluetoothSco()
    {
        // The returned boolean only reports the wrapper call; mAudioConnected is updated
        // separately by the receiver's audio branch.
        boolean ret = mHeadset.startVoiceRecognition();

        LOGD("mHeadset.startVoiceRecognition() returned " + ret);
            
        return ret;
    }

    @Override
    public void stopBluetoothSco()
    {
        boolean ret = mHeadset.stopVoiceRecognition();

        LOGD("mHeadset.stopVoiceRecognition() returned " + ret);
    }

    @Override
    public void close()
    {
        LOGD("close()");
        // The flag is checked because unregisterReceiver throws IllegalArgumentException for a
        // receiver that is not registered; clearing it first makes a second close skip this block.
        if (mStateReceiverRegistered)
        {
            mStateReceiverRegistered = false;
            mContext.unregisterReceiver(mStateReceiver);
        }

        if (mHeadset != null)
        {
            // Any Throwable from the wrapper is swallowed, so mHeadset is always cleared.
            try { mHeadset.close(); } catch (Throwable t) {}
            mHeadset = null;
        }
    }
    
    /**
     * Returns each bonded device's name, or its address when the name is null. The result is null
     * when there is no adapter or the set is null, and an empty array when nothing is bonded.
     */
    @Override
    public String[] getBondedDevices()
    {
        String[] ret = null;
        
        BluetoothAdapter adapter = getBluetoothAdapter();
        
        if (adapter != null)
        {
            Set<BluetoothDevice> devices = adapter.getBondedDevices();

            if (devices != null)
            {
                ret = new String[devices.size()];
            
                int i = 0;
                
                for (BluetoothDevice bd : devices)
                {
                    String name = bd.getName();
                    ret[i++] = (name != null) ? name : bd.getAddress();
                }
            }
        }
        
        return ret;
    }
    
    private BluetoothHeadset.ServiceListener getServiceListener()
    {
        if (mServiceListener == null)
        {
            // Created once and cached, so every createHeadset call hands the same listener to the
            // wrapper.
            mServiceListener = new BluetoothHeadset.ServiceListener() {
                
                public void onServiceConnected(boolean statusSuccess)
                {
                    LOGD("onServiceConnected(), BluetoothHeadset service connected");
                    LOGD("onServiceConnected(), mHeadset = " + mHeadset + ", mListener = " + mListener);
                    
                    // The failure path reports false and leaves mServiceConnected unchanged; a
                    // callback that arrives after close finds mHeadset null and takes this path.
                    if ((mHeadset == null) || (statusSuccess == false))
                    {
                        if( mListener != null )
                        {
                            mListener.onServiceConnected(false);                        
                        }
                        return;
                    }
                    
                    mServiceConnected = true;
                    // The initial connection state is read directly, because no broadcast may
                    // arrive for a headset that was already connected.
                    mHeadsetConnected = (mHeadset.getState() == BluetoothHeadset.STATE_CONNECTED);            
                    
                    if( mListener != null )
                    {
                        mListener.onServiceConnected(true);
                        mListener.onConnectionStateChanged(getHeadsetState());
                    }
                }
                
                public void onServiceDisconnected()
                {
                    LOGD("BluetoothHeadset service disconnected");
                    
                    if( mListener != null )
                    {
                        mListener.onServiceDisconnected();
                    }
    
                    // Cleared only after mListener has been notified.
                    mServiceConnected = false;
                }    
                
            };
        }
        
        return mServiceListener;
    }
    
    @Override
    protected BroadcastReceiver getStateReceiver()
    {
        if (mStateReceiver == null)
        {
            mStateReceiver = new BroadcastReceiver() {
                
                public void onReceive(Context context, Intent intent)
                {
                    String action = intent.getAction();
                    
                    if (action.equals(BluetoothHeadset.ACTION_STATE_CHANGED))
                    {
                        // A missing extra gives -1, which is not STATE_CONNECTED, so it counts as
                        // disconnected and can flip mHeadsetConnected to false.
                        int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
                        
                        LOGD("Bluetooth state changed: " + state);
                        
                        boolean connected = (state == BluetoothHeadset.STATE_CONNECTED); 
                        
                        if (mHeadsetConnected != connected)
                        {                        
                            mHeadsetConnected = connected;
                            
                            if (mListener != null)
                            {
                                mListener.onConnectionStateChanged(getHeadsetState());
                            }                    
                        }
                    }
                    else if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED))
                    {
                        int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
                        
                        LOGD("Bluetooth audio state changed: " + state);
                        
                        // Values other than the three audio states, including -1 from a missing
                        // extra, return here without touching mAudioConnected.
                        if (state != BluetoothHeadset.AUDIO_STATE_DISCONNECTED
                                && state != BluetoothHeadset.AUDIO_STATE_CONNECTED
                                && state != BluetoothHeadset.AUDIO_STATE_CONNECTING)
                        {
                            return; // Unknown state. Do not call onAudioStateChanged().
                        }
    
                        // CONNECTING counts as not connected: for example, CONNECTING after
                        // CONNECTED sets mAudioConnected false and notifies mListener with 0.
                        boolean connected = (state == BluetoothHeadset.AUDIO_STATE_CONNECTED);
    
                        if (mAudioConnected != connected)
                        {                        
                            mAudioConnected = connected;
                            
                            if (mListener != null)
                            {
                                mListener.onAudioStateChanged(getAudioState());                     
                            }                    
                        }
                    }
                }
            };
        }
        
        return mStateReceiver;
    }
    
        
    @Override
    protected IntentFilter createFilter()
    {
        // The filter holds exactly the two actions the receiver handles.
        IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        
        return filter;
    }

}
