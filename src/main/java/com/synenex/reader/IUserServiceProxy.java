/*
 * Client-side proxy for IUserService that turns each call into a binder transaction on the remote
 * IBinder. Every method obtains a request Parcel and a reply Parcel and writes the interface token
 * first. It then transacts synchronously with flags 0, rethrows any exception the service wrote
 * into the reply, reads the result, and recycles both parcels in finally.
 */
package com.synenex.reader;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class IUserServiceProxy implements IUserService {

    /**
     * Must be set before any call: every method transacts through it, and asBinder returns it.
     */
    public IBinder remote;

    // destroy
    @Override
    public final void destroy() throws android.os.RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.synenex.reader.IUserService");
            // 服务端约定的 destroy 事务码
            this.remote.transact(IUserService.Stub.TRANSACTION_destroy, data, reply, 0);
            // readException must run before any result is read, so that a failure reported by the
            // service surfaces here as an exception.
            reply.readException();
        } finally {
            // Recycling in finally returns both parcels even when transact or readException
            // throws.
            reply.recycle();
            data.recycle();
        }
    }

    // exec
    @Override
    public final boolean exec(String[] command) throws android.os.RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.synenex.reader.IUserService");
            data.writeStringArray(command);
            this.remote.transact(IUserService.Stub.TRANSACTION_exec, data, reply, 0);
            reply.readException();
            // The service replies with an int, and any non-zero value is read as success.
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    // execOutput
    @Override
    public final String execOutput(String[] command) throws android.os.RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.synenex.reader.IUserService");
            data.writeStringArray(command);
            // Transaction code 3 returns the command's output as a string, while code 2 returns
            // only a success flag.
            this.remote.transact(IUserService.Stub.TRANSACTION_execOutput, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }
}
