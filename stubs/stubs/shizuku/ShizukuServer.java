/*
 * Stand-in for the Shizuku service: the privileged host program (started by adb on a phone) that
 * the dev.rikka.shizuku API talks to over a binder. These machines lack it, so this plain
 * in-process replacement answers the binder calls the API makes for the members the app uses:
 * attach (version, uid, permission state), version, uid, permission check and request (the user's
 * answer to Shizuku's dialog is given to start()), and user-service binding, which creates the
 * requested service class (ShizukuUserService) in this process and hands its binder to the API's
 * connection. The binder reaches the app the way the host sends it: a "sendBinder" call on the
 * app's ShizukuProvider. Commands run by the user service run on this machine as they are.
 * Removing a user service drops it without the destroy transaction, because the service would end
 * the process it lives in (the real host runs it in a process of its own).
 */
package stubs.shizuku;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import moe.shizuku.api.BinderContainer;
import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;
import rikka.shizuku.Shizuku;

public final class ShizukuServer extends IShizukuService.Stub {
    public static final int VERSION = 13;

    private final Context context;
    private final boolean allowOnRequest;
    private volatile boolean granted;
    private volatile boolean alive = true;
    private IShizukuApplication application;
    private final Map<String, IBinder> userServices = new HashMap<>();
    private final Map<String, List<IShizukuServiceConnection>> connections = new HashMap<>();

    private ShizukuServer(Context context, boolean granted, boolean allowOnRequest) {
        this.context = context.getApplicationContext();
        this.granted = granted;
        this.allowOnRequest = allowOnRequest;
    }

    /**
     * Starts the stand-in and sends its binder to the app's ShizukuProvider. granted: the app is
     * already authorized; allowOnRequest: how the user answers a permission request.
     */
    public static ShizukuServer start(Context context, boolean granted, boolean allowOnRequest) {
        ShizukuServer server = new ShizukuServer(context, granted, allowOnRequest);
        Bundle extras = new Bundle();
        extras.putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", new BinderContainer(server));
        context.getContentResolver().call(Uri.parse("content://" + context.getPackageName() + ".shizuku"), "sendBinder", null, extras);
        return server;
    }

    /** Ends the service: its binder stops answering and the API is told it died. */
    public void stop() {
        alive = false;
        synchronized (userServices) {
            userServices.clear();
        }
        Shizuku.onBinderReceived(null, context.getPackageName());
    }

    @Override
    public boolean pingBinder() {
        return alive;
    }

    @Override
    public int getVersion() {
        return VERSION;
    }

    /** The commands run with this process's identity, so that is the uid reported. */
    @Override
    public int getUid() {
        return android.os.Process.myUid();
    }

    @Override
    public boolean checkSelfPermission() {
        return granted;
    }

    @Override
    public boolean shouldShowRequestPermissionRationale() {
        return false;
    }

    @Override
    public void requestPermission(int requestCode) throws RemoteException {
        granted = allowOnRequest;
        Bundle reply = new Bundle();
        reply.putBoolean("shizuku:request-permission-reply-allowed", granted);
        if (application != null) application.dispatchRequestPermissionResult(requestCode, reply);
    }

    @Override
    public void attachApplication(IShizukuApplication application, Bundle args) throws RemoteException {
        this.application = application;
        Bundle reply = new Bundle();
        reply.putInt("shizuku:attach-reply-uid", getUid());
        reply.putInt("shizuku:attach-reply-version", VERSION);
        reply.putInt("shizuku:attach-reply-patch-version", 0);
        reply.putString("shizuku:attach-reply-secontext", "u:r:shell:s0");
        reply.putBoolean("shizuku:attach-reply-permission-granted", granted);
        reply.putBoolean("shizuku:attach-reply-should-show-request-permission-rationale", false);
        application.bindApplication(reply);
    }

    /** Creates the named service class here (or reuses it for the same tag) and connects it. */
    @Override
    public int addUserService(IShizukuServiceConnection connection, Bundle options) throws RemoteException {
        if (!granted) throw new SecurityException("Shizuku permission not granted to " + context.getPackageName());
        ComponentName component = options.getParcelable("shizuku:user-service-arg-component");
        String key = options.getString("shizuku:user-service-arg-tag", component.getClassName());
        IBinder binder;
        synchronized (userServices) {
            binder = userServices.get(key);
            if (binder == null) {
                try {
                    Object service = Class.forName(component.getClassName()).getDeclaredConstructor().newInstance();
                    binder = ((android.os.IInterface) service).asBinder();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create user service " + component, e);
                }
                userServices.put(key, binder);
            }
            connections.computeIfAbsent(key, k -> new ArrayList<>()).add(connection);
        }
        connection.connected(binder);
        return 0;
    }

    @Override
    public int removeUserService(IShizukuServiceConnection connection, Bundle options) throws RemoteException {
        ComponentName component = options.getParcelable("shizuku:user-service-arg-component");
        String key = options.getString("shizuku:user-service-arg-tag", component.getClassName());
        List<IShizukuServiceConnection> bound;
        synchronized (userServices) {
            userServices.remove(key);
            bound = connections.remove(key);
        }
        // Removing ends the service's process: each connection to it hears that it died.
        if (bound != null) {
            for (IShizukuServiceConnection c : bound) c.died();
        }
        return 0;
    }

    @Override
    public int checkPermission(String permission) {
        throw new UnsupportedOperationException("not provided by the stand-in");
    }

    @Override
    public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) {
        throw new UnsupportedOperationException("not provided by the stand-in");
    }

    @Override
    public String getSELinuxContext() {
        return "u:r:shell:s0";
    }

    @Override
    public String getSystemProperty(String name, String defaultValue) {
        throw new UnsupportedOperationException("not provided by the stand-in");
    }

    @Override
    public void setSystemProperty(String name, String value) {
        throw new UnsupportedOperationException("not provided by the stand-in");
    }

    @Override
    public void exit() {
        stop();
    }

    @Override
    public void attachUserService(IBinder binder, Bundle options) {
        throw new UnsupportedOperationException("not provided by the stand-in");
    }

    @Override
    public void dispatchPackageChanged(Intent intent) {
        throw new UnsupportedOperationException("not provided by the stand-in");
    }

    @Override
    public boolean isHidden(int uid) {
        return false;
    }

    @Override
    public void dispatchPermissionConfirmationResult(int requestUid, int requestPid, int requestCode, Bundle data) {
        throw new UnsupportedOperationException("not provided by the stand-in");
    }

    @Override
    public int getFlagsForUid(int uid, int mask) {
        throw new UnsupportedOperationException("not provided by the stand-in");
    }

    @Override
    public void updateFlagsForUid(int uid, int mask, int value) {
        throw new UnsupportedOperationException("not provided by the stand-in");
    }
}
