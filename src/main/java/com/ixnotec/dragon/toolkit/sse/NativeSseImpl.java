/*
 * Wraps a native speech signal enhancement engine behind the NativeSse interface. The static
 * initialiser loads the shared library once, and afterwards a single native handle in _sse carries
 * all engine state. Calls therefore follow a fixed order: createSse, then initialize, then the
 * process methods or getVoconConfiguration, and finally destroySse. The initialise, process and
 * configuration methods return false or null when no handle exists or when the native call reports
 * a non-zero status.
 */
package com.ixnotec.dragon.toolkit.sse;

import android.content.Context;

import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.util.internal.NativeUtils;

import java.util.Arrays;

import junit.framework.Assert;

class NativeSseImpl implements NativeSse {
    static boolean LOAD_LIBRARY_SUCCESS = true;

    static {
        // Runs once at class initialisation, before any native method can be called; x86 is only
        // written to the log, and the library choice below depends on ARMv7 and NEON alone.
        final boolean armV7 = NativeUtils.isArmV7();
        final boolean neonSupported = NativeUtils.isNeonSupported();
        final boolean x86 = NativeUtils.isX86();
        Logger.debug(NativeSseImpl.class, "armV7:" + armV7 + ", neonSupported:" + neonSupported + ", x86:" + x86);
        try {
            // Load the appropriate SSE version
            if ((armV7 && neonSupported)) {
                System.loadLibrary("dmt_sse_neon");
            } else {
                System.loadLibrary("dmt_sse");
            }
        } catch (Exception e) {
            Logger.error(NativeSseImpl.class, "Failed to load native library.", e);
        }
    }

    /**
     * Native engine handle; 0 means no engine exists, and the methods below then skip the native
     * call.
     */
    private long _sse;

    public NativeSseImpl(Context context) {
    }

    @Override
    public boolean createSse() {
        // Frees an earlier engine before its handle is overwritten, so calling createSse twice
        // replaces the old native instance.
        if (_sse != 0) {
            sseDestroy(_sse);
        }
        _sse = sseCreate();
        // sseCreate signals failure with 0, which also leaves _sse in the no-engine state.
        return _sse != 0;
    }

    @Override
    public void destroySse() {
        if (_sse != 0) {
            sseDestroy(_sse);
            // Zeroing the handle makes a second destroySse a no-op, and later process calls return
            // null instead of passing a destroyed handle.
            _sse = 0;
        }
    }

    @Override
    public boolean initialize(final int sampleRate,
            final int micNum,
            final boolean useEchoCancel,
            final boolean useNoiseSuppression,
            final boolean useBeamForming,
            final boolean usePic,
            final byte[] rawConfigData) {

        boolean result = false;
        if (_sse != 0) {
            int ret = sseInitialize(_sse,
                    sampleRate,
                    micNum,
                    useEchoCancel,
                    useNoiseSuppression,
                    useBeamForming,
                    usePic,
                    rawConfigData);

            // A native status of 0 means success; any other value gives false.
            result = ret == 0;
        }
        return result;
    }

    @Override
    public short[][] processRecv(final short[] microphoneIn, final short[] receiveIn) {
        if (receiveIn != null) {
            // Fails with a junit AssertionFailedError when the lengths differ; a null receive
            // signal skips the check and is passed to native code as null.
            Assert.assertEquals(microphoneIn.length, receiveIn.length);
        }
        if (_sse != 0) {
            short[] microphoneOut = new short[microphoneIn.length];
            short[] receiveOut = new short[microphoneIn.length];
            int ret = sseProcessWithRecv(_sse,
                    microphoneIn,
                    receiveIn,
                    microphoneOut,
                    receiveOut);
            if (ret == 0) {
                // Index 0 holds the processed microphone signal and index 1 the processed receive
                // signal.
                return new short[][] { microphoneOut, receiveOut };
            }
        }
        return null;
    }

    @Override
    public short[] processRef(final short[] microphoneIn, final short[] referenceIn) {
        // Input must be whole frames: with a required frame size of 160, 480 samples pass (480 %
        // 160 = 0) while 500 fail (remainder 20).
        Assert.assertTrue(microphoneIn.length % Sse.getRequiredFrameSize() == 0);
        if (referenceIn != null) {
            Assert.assertEquals(microphoneIn.length, referenceIn.length);
        }
        if (_sse != 0) {
            short[] out = new short[microphoneIn.length];
            int ret;
            // A null reference selects the reference-free native path.
            if (referenceIn != null) {
                ret = sseProcessWithRef(_sse, microphoneIn, referenceIn, out);
            } else {
                ret = sseProcessWithoutRef(_sse, microphoneIn, out);
            }
            if (ret == 0) {
                return out;
            }
        }
        return null;
    }

    @Override
    public short[] processPic(final short[][] microphoneIns) {
        // Only the first channel is checked, and it sets the output length; an empty outer array
        // fails here with an index error.
        Assert.assertTrue(microphoneIns[0].length % Sse.getRequiredFrameSize() == 0);
        if (_sse != 0) {
            short[] out = new short[microphoneIns[0].length];
            int ret = sseProcessPic(_sse, microphoneIns, out);
            if (ret == 0) {
                return out;
            }
        }
        return null;
    }

    @Override
    public byte[] getVoconConfiguration() {
        if (_sse != 0) {
            // Two-step query: the size comes first, then a buffer of exactly that size is filled;
            // a size of 0 or less returns null without the second native call.
            int configLen = sseGetVoconConfigurationSize(_sse);
            if (configLen > 0) {
                byte[] bs = new byte[configLen];
                Arrays.fill(bs, (byte) 0);
                int ret = sseGetVoconConfiguration(_sse, bs);
                if (ret == 0) {
                    return bs;
                }
            }
        }
        return null;
    }

    @Override
    public String getVersion() {
        // Static native call, so the version is available even before createSse.
        return sseGetVersion();
    }

    private static native long sseCreate();

    private static native void sseDestroy(long sse);

    private static native int sseInitialize(long sse,
            int sampleRate,
            int micNum,
            boolean useEchoCancel,
            boolean useNoiseSuppression,
            boolean useBeamForming,
            boolean usePic,
            byte[] rawConfigData);

    private static native int sseProcessWithRecv(long sse,
            short[] microphoneIn,
            short[] receiveIn,
            short[] microphoneOut,
            short[] receiveOut);

    private static native int sseProcessWithRef(long sse,
            short[] microphoneIn,
            short[] referenceIn,
            short[] out);

    private static native int sseProcessWithoutRef(long sse, short[] microphoneIn, short[] out);

    private static native int sseProcessPic(long sse, short[][] microphoneIns, short[] out);

    private static native int sseGetVoconConfigurationSize(long sse);

    private static native int sseGetVoconConfiguration(long sse, byte[] buf);

    private static native String sseGetVersion();

}
