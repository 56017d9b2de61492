/*
 * Shizuku helper for the home-screen card and the settings section. Commands run in
 * ShizukuUserService, which Shizuku starts under its shell identity; this class binds it through
 * the Shizuku API and waits on UserServiceConnection's latch for at most BIND_TIMEOUT_SECONDS.
 * Times, summaries, the auto-restore switch and the restore counter live in shizuku_prefs.
 */
package com.synenex.reader;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import rikka.shizuku.Shizuku;

public final class ShizukuRestoreHelper {
    public static final String PREFS = "shizuku_prefs";
    public static final long BIND_TIMEOUT_SECONDS = 15;
    public static final String NOT_RUNNING = "Shizuku 服务未运行";
    public static final String NOT_GRANTED = "Shizuku 未授权本应用";

    private ShizukuRestoreHelper() {
    }

    /** The Shizuku binder was received and is alive. */
    public static boolean isShizukuAvailable() {
        try {
            return Shizuku.pingBinder();
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isShizukuRunning() {
        return isShizukuAvailable();
    }

    public static boolean hasShizukuPermission() {
        if (!isShizukuAvailable()) return false;
        try {
            return Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isShizukuGranted() {
        return hasShizukuPermission();
    }

    /** The app holds WRITE_SECURE_SETTINGS itself, or Shizuku's shell identity writes for it. */
    public static boolean canWriteSecureSettings(Context context) {
        if (context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return hasShizukuPermission();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isAutoRestoreEnabled(Context context) {
        return prefs(context).getBoolean("auto_restore", true);
    }

    public static long lastCheckTime(Context context) {
        return prefs(context).getLong("diag_at", 0L);
    }

    public static String lastCheckResult(Context context) {
        return prefs(context).getString("diag_summary", "");
    }

    public static long getKeepAliveTime(Context context) {
        return prefs(context).getLong("keepalive_at", 0L);
    }

    public static String getKeepAliveSummary(Context context) {
        return prefs(context).getString("keepalive_summary", "");
    }

    public static int getRestoreAttempts(Context context) {
        return prefs(context).getInt("restore_attempts", 0);
    }

    /** Null when Shizuku can run commands for this app, else why it cannot. */
    private static String unavailableReason() {
        if (!isShizukuAvailable()) return NOT_RUNNING;
        if (!hasShizukuPermission()) return NOT_GRANTED;
        return null;
    }

    /**
     * Binds ShizukuUserService, hands the live service to bridge (on the thread Shizuku delivers
     * the connection on) and unbinds. Returns null on success, else the failure message. Must not
     * be called on the main thread: it waits for the connection.
     */
    public static String withUserService(Context context, Function1<IUserService, Unit> bridge) {
        String reason = unavailableReason();
        if (reason != null) return reason;
        Ref.ObjectRef<String> outcome = new Ref.ObjectRef<>();
        Ref.BooleanRef state = new Ref.BooleanRef();
        CountDownLatch latch = new CountDownLatch(1);
        UserServiceConnection connection = new UserServiceConnection(outcome, state, latch, bridge);
        Shizuku.UserServiceArgs args = new Shizuku.UserServiceArgs(
                new ComponentName(context.getPackageName(), ShizukuUserService.class.getName()))
                .daemon(false)
                .processNameSuffix("shizuku_cmd")
                .tag("reader_cmd")
                .version(1);
        // Shizuku keeps its connections in plain sets that its callbacks walk on the main thread, so
        // binding and unbinding run there too; this method itself runs off the main thread.
        Handler main = new Handler(Looper.getMainLooper());
        try {
            FutureTask<Unit> bind = new FutureTask<>(() -> {
                Shizuku.bindUserService(args, connection);
                return Unit.INSTANCE;
            });
            main.post(bind);
            bind.get();
            if (!latch.await(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                return "绑定超时（" + BIND_TIMEOUT_SECONDS + "秒内未收到 Shizuku 用户服务）";
            }
        } catch (Throwable t) {
            if (t instanceof ExecutionException) t = t.getCause();
            return "绑定失败：" + t.getClass().getSimpleName() + " " + (t.getMessage() == null ? "" : t.getMessage());
        } finally {
            FutureTask<Unit> unbind = new FutureTask<>(() -> {
                Shizuku.unbindUserService(args, connection, true);
                return Unit.INSTANCE;
            });
            main.post(unbind);
            try {
                unbind.get();
            } catch (Throwable ignored) {
                // The service may already be gone; nothing is left to release.
            }
        }
        if (outcome.element != null) return outcome.element;
        return state.element ? null : "未收到可用的 Shizuku 用户服务";
    }

    /** Battery whitelist, background restriction and standby bucket; returns the score summary. */
    public static String runKeepAliveCommands(Context context) {
        String pkg = context.getPackageName();
        final String[][] commands = {
                {"dumpsys", "deviceidle", "whitelist", "+" + pkg},
                {"cmd", "appops", "set", pkg, "RUN_ANY_IN_BACKGROUND", "allow"},
                {"am", "set-standby-bucket", pkg, "active"},
        };
        final List<String> outputs = new ArrayList<>();
        String failure = withUserService(context, service -> {
            for (String[] command : commands) {
                try {
                    outputs.add(service.execOutput(command));
                } catch (Exception e) {
                    outputs.add("执行异常");
                }
            }
            return Unit.INSTANCE;
        });
        if (failure != null) {
            RunLogger.INSTANCE.logInfo(context, "一键保活未执行：" + failure);
            return "未执行：" + failure;
        }
        int ok = 0;
        for (int i = 0; i < commands.length; i++) {
            String output = i < outputs.size() ? outputs.get(i) : "未执行";
            if (output.startsWith("exit=0")) ok++;
            RunLogger.INSTANCE.logInfo(context, "保活命令 " + String.join(" ", commands[i]) + " → " + output);
        }
        String summary = ok + "/" + commands.length + " 项成功";
        prefs(context).edit().putLong("keepalive_at", System.currentTimeMillis()).putString("keepalive_summary", summary).apply();
        return summary;
    }

    public static void runKeepAliveCommands(Context context, Function1<? super String, Unit> callback) {
        new AccessibilityRestoreTask(callback, context).run();
    }

    /** Binds and runs only `id`; stores diag_at and diag_summary (通道正常… or 通道异常…). */
    public static String runDiagnostics(Context context) {
        final String[] output = new String[1];
        String failure = withUserService(context, service -> {
            try {
                output[0] = service.execOutput(new String[]{"id"});
            } catch (Exception e) {
                output[0] = "执行异常";
            }
            return Unit.INSTANCE;
        });
        String summary;
        if (failure != null) {
            summary = "通道异常：" + failure;
        } else if (output[0] != null && output[0].startsWith("exit=0")) {
            summary = "通道正常：" + output[0];
        } else {
            summary = "通道异常：id 返回 " + output[0];
        }
        prefs(context).edit().putLong("diag_at", System.currentTimeMillis()).putString("diag_summary", summary).apply();
        RunLogger.INSTANCE.logInfo(context, "Shizuku 通道自检：" + summary);
        return summary;
    }

    public static void runDiagnostics(Context context, Function1<? super String, Unit> callback) {
        String summary = runDiagnostics(context);
        if (callback != null) callback.invoke(summary);
    }

    public static void runShizukuCheck(Context context, Function1<? super String, Unit> callback) {
        runDiagnostics(context, callback);
    }

    /**
     * Adds ReadingAccessibilityService to the enabled services, turns accessibility on and reads
     * both back; true only when the setting now holds them.
     */
    public static boolean tryRestoreAccessibility(Context context) {
        String component = new ComponentName(context, ReadingAccessibilityService.class).flattenToShortString();
        String current = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        String value = component;
        if (current != null && !current.isEmpty()) {
            value = containsService(current, component) ? current : current + ":" + component;
        }
        if (context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, value);
            Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        } else {
            final String services = value;
            final List<String> outputs = new ArrayList<>();
            String failure = withUserService(context, service -> {
                try {
                    outputs.add(service.execOutput(new String[]{"settings", "put", "secure", Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, services}));
                    outputs.add(service.execOutput(new String[]{"settings", "put", "secure", Settings.Secure.ACCESSIBILITY_ENABLED, "1"}));
                } catch (Exception e) {
                    outputs.add("执行异常");
                }
                return Unit.INSTANCE;
            });
            RunLogger.INSTANCE.logInfo(context, "写回无障碍：" + (failure != null ? failure : String.join("；", outputs)));
            if (failure != null) return false;
        }
        String after = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        int enabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        return after != null && containsService(after, component) && enabled == 1;
    }

    private static boolean containsService(String list, String component) {
        ComponentName wanted = ComponentName.unflattenFromString(component);
        for (String part : list.split(":")) {
            if (wanted.equals(ComponentName.unflattenFromString(part.trim()))) return true;
        }
        return false;
    }

    /** Writes back, verifies, counts restore_attempts and logs (AccessibilityRestoreTask). */
    public static void scheduleRestoreCheck(Context context) {
        scheduleRestoreCheck(context, null);
    }

    public static void scheduleRestoreCheck(Context context, Function1<? super Boolean, Unit> callback) {
        new AccessibilityRestoreTask(context, callback).run();
    }

    public static void restoreNow(Context context) {
        scheduleRestoreCheck(context);
    }
}
