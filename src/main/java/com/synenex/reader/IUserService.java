/*
 * The command interface of the Shizuku user service, written out as aidl would generate it: the
 * Stub is the service side (ShizukuUserService extends it), IUserServiceProxy the client side.
 * Transaction codes: exec 2, execOutput 3, destroy 16777115 (the code Shizuku sends to end a user
 * service).
 */
package com.synenex.reader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUserService extends IInterface {
    String DESCRIPTOR = "com.synenex.reader.IUserService";

    void destroy() throws RemoteException;

    boolean exec(String[] command) throws RemoteException;

    String execOutput(String[] command) throws RemoteException;

    abstract class Stub extends Binder implements IUserService {
        static final int TRANSACTION_exec = 2;
        static final int TRANSACTION_execOutput = 3;
        static final int TRANSACTION_destroy = 16777115;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local service when the binder lives in this process, else a proxy over it. */
        public static IUserService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IUserService) {
                return (IUserService) local;
            }
            IUserServiceProxy proxy = new IUserServiceProxy();
            proxy.remote = obj;
            return proxy;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_exec: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = exec(data.createStringArray());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_execOutput: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = execOutput(data.createStringArray());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_destroy: {
                    data.enforceInterface(DESCRIPTOR);
                    destroy();
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
