/*
 * Declares the push-service calls as a Binder interface, with hand-written Stub and Proxy classes
 * that carry them between processes. A client gets an implementation from asInterface: the
 * service's own object when it lives in the same process, otherwise a Proxy. The Proxy writes the
 * interface token, the string arguments in order, then any int flag and map into a Parcel, and
 * sends it under a numbered transaction code. The service extends Stub, whose onTransact checks
 * the token, reads the arguments back in the same order and calls the matching method;
 * isRegistered and isConnected send their boolean back as an int.
 */
package com.netease.pushservice.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * 后台消息服务接口（AIDL 接口，Binder 存根手写）
 */
public interface IMessageService extends IInterface
{
    void register(String msgId, String domain, String appKey, String productVersion, Map params) throws RemoteException;

    boolean isRegistered(String domain) throws RemoteException;

    void bindAccount(String msgId, String account, String domain, String productKey, String productVersion,
        String signature, String nonce, String expireTime, boolean isLogined, Map params) throws RemoteException;

    void cancelBind(String msgId, String domain, String account) throws RemoteException;

    void sendMessage(String msgId, String domain, Map params) throws RemoteException;

    void reportInfo(String msgId, String domain, Map params) throws RemoteException;

    boolean isConnected() throws RemoteException;

    abstract class Stub extends Binder implements IMessageService
    {
        /**
         * Interface token that the proxy writes first and onTransact checks; both sides must use
         * the same string.
         */
        private static final String DESCRIPTOR = "com.netease.pushservice.core.IMessageService";

        /**
         * Codes run one after another from FIRST_CALL_TRANSACTION; onTransact's range check treats
         * register as the lowest and isConnected as the highest, so any new code must keep to that
         * range or the check must change.
         */
        static final int TRANSACTION_register = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_isRegistered = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_bindAccount = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_cancelBind = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_sendMessage = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_reportInfo = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_isConnected = IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub()
        {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface finds
            // it within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when the binder belongs to this
         * process, and otherwise a new Proxy that forwards each call across the binder.
         */
        public static IMessageService asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMessageService)
            {
                return (IMessageService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            // The standard descriptor query is answered with the token alone.
            if (code == INTERFACE_TRANSACTION)
            {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside this interface's range go to Binder's default handling.
            if (code < TRANSACTION_register || code > TRANSACTION_isConnected)
            {
                return super.onTransact(code, data, reply, flags);
            }
            // Reads and checks the token the proxy wrote first; it must come before any argument
            // read.
            data.enforceInterface(DESCRIPTOR);
            // readHashMap uses this class loader to rebuild the map's values.
            ClassLoader cl = getClass().getClassLoader();
            switch (code)
            {
                case TRANSACTION_register:
                    // The read order must match what the proxy writes: the four strings in order,
                    // then the map.
                    register(data.readString(), data.readString(), data.readString(), data.readString(),
                        data.readHashMap(cl));
                    break;
                case TRANSACTION_isRegistered:
                    boolean registered = isRegistered(data.readString());
                    reply.writeNoException();
                    reply.writeInt(registered ? 1 : 0);
                    return true;
                // Eight strings, then the login flag sent as an int where any non-zero value means
                // true, then the map.
                case TRANSACTION_bindAccount:
                    bindAccount(data.readString(), data.readString(), data.readString(), data.readString(),
                        data.readString(), data.readString(), data.readString(), data.readString(),
                        data.readInt() != 0, data.readHashMap(cl));
                    break;
                case TRANSACTION_cancelBind:
                    cancelBind(data.readString(), data.readString(), data.readString());
                    break;
                case TRANSACTION_sendMessage:
                    sendMessage(data.readString(), data.readString(), data.readHashMap(cl));
                    break;
                case TRANSACTION_reportInfo:
                    reportInfo(data.readString(), data.readString(), data.readHashMap(cl));
                    break;
                // After the range check, the only code left here is isConnected.
                default:
                    boolean connected = isConnected();
                    reply.writeNoException();
                    reply.writeInt(connected ? 1 : 0);
                    return true;
            }
            // Void calls reply with only the no-exception header.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IMessageService
        {
            private final IBinder remote;

            Proxy(IBinder remote)
            {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return remote;
            }

            /**
             * Takes a fresh parcel, writes the token and then each string in the order given; with
             * no strings only the token is written.
             */
            private Parcel start(String... strings)
            {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                for (String s : strings)
                {
                    data.writeString(s);
                }
                return data;
            }

            /**
             * Sends the call synchronously and has readException rethrow any exception reported by
             * the service. The data parcel is recycled in every case, and the returned reply
             * belongs to the caller, who must recycle it.
             */
            private Parcel call(int code, Parcel data) throws RemoteException
            {
                Parcel reply = Parcel.obtain();
                try
                {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                }
                finally
                {
                    data.recycle();
                }
            }

            public void register(String msgId, String domain, String appKey, String productVersion, Map params)
                throws RemoteException
            {
                // The map goes after the strings, matching the order onTransact reads them.
                Parcel data = start(msgId, domain, appKey, productVersion);
                data.writeMap(params);
                call(TRANSACTION_register, data).recycle();
            }

            public boolean isRegistered(String domain) throws RemoteException
            {
                Parcel reply = call(TRANSACTION_isRegistered, start(domain));
                // Reads the 1 or 0 that onTransact wrote for isRegistered.
                boolean result = reply.readInt() != 0;
                reply.recycle();
                return result;
            }

            public void bindAccount(String msgId, String account, String domain, String productKey,
                String productVersion, String signature, String nonce, String expireTime, boolean isLogined,
                Map params) throws RemoteException
            {
                Parcel data = start(msgId, account, domain, productKey, productVersion, signature, nonce, expireTime);
                // The boolean is sent as 1 or 0 because the stub reads it back with readInt.
                data.writeInt(isLogined ? 1 : 0);
                data.writeMap(params);
                call(TRANSACTION_bindAccount, data).recycle();
            }

            public void cancelBind(String msgId, String domain, String account) throws RemoteException
            {
                call(TRANSACTION_cancelBind, start(msgId, domain, account)).recycle();
            }

            public void sendMessage(String msgId, String domain, Map params) throws RemoteException
            {
                Parcel data = start(msgId, domain);
                data.writeMap(params);
                call(TRANSACTION_sendMessage, data).recycle();
            }

            public void reportInfo(String msgId, String domain, Map params) throws RemoteException
            {
                Parcel data = start(msgId, domain);
                data.writeMap(params);
                call(TRANSACTION_reportInfo, data).recycle();
            }

            public boolean isConnected() throws RemoteException
            {
                Parcel reply = call(TRANSACTION_isConnected, start());
                boolean result = reply.readInt() != 0;
                reply.recycle();
                return result;
            }
        }
    }
}
