/*
 * Forwards calls made on a dynamic proxy to a BtServiceListener. onServiceConnected and
 * onServiceDisconnected are matched by name, and their raw arguments are wrapped in
 * BtServiceListenerParams. Any other method is invoked by reflection on the listener with the
 * original arguments. The proxy always gets null back.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BtListenerInvocationHandler implements InvocationHandler {
	public static final String TAG = "BtListenerInvocationHandler";

	public static final boolean DEBUG = true;

	protected BtServiceListener mBtServiceListener;

	public BtListenerInvocationHandler(BtServiceListener listener) {
		mBtServiceListener = listener;
	}

	public Object invoke(Object proxy, Method method, Object[] args) {
		if (DEBUG) Log.d(TAG, "BtListenerInvocationHandler.invoke() mBtServiceListener = " + mBtServiceListener + " method = " + method);
		// If the method or the listener is null, the call is dropped.
		if ((method == null) || (mBtServiceListener == null)) {
			return null;
		}
		if (method.getName().equals("onServiceConnected")) {
			mBtServiceListener.onServiceConnected(new BtServiceListenerParams(args));
		} else if (method.getName().equals("onServiceDisconnected")) {
			mBtServiceListener.onServiceDisconnected(new BtServiceListenerParams(args));
		} else {
			try {
				// An exception thrown by the listener arrives wrapped in InvocationTargetException
				// and is logged, not rethrown.
				method.invoke(mBtServiceListener, args);
			}
			catch (IllegalAccessException iae) {
				Log.e(TAG, "ListenerInvocationHandler.invoke() IllegalAccessException calling " + method, iae);
			}
			catch (InvocationTargetException ite) {
				Log.e(TAG, "ListenerInvocationHandler.invoke() InvocationTargetException calling " + method, ite);
			}
		}
		// Any value from the reflective call is discarded.
		return null;
	}
}
