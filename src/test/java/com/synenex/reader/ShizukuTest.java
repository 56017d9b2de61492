/*
 * Exercises the app's Shizuku integration from several sides: the home-screen card as a Shizuku
 * server appears and the grant button is clicked, ShizukuRestoreHelper's refusals and results with
 * and without a server, the accessibility write-back with and without WRITE_SECURE_SETTINGS, the
 * start-up watchdog, ShizukuUserService's process runner and UserServiceConnection's callbacks.
 * The tests share the application and the shizuku_prefs preferences from setUp. A server a test
 * starts is kept in a field so tearDown can stop it. Helper calls that block go through offMain so
 * the main looper keeps delivering callbacks while they wait.
 */
package com.synenex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import kotlin.Unit;
import kotlin.jvm.internal.Ref;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import stubs.shizuku.ShizukuServer;

/** Shizuku keep-alive and accessibility write-back (issue 14), through the Shizuku API and its stand-in. */
@RunWith(WorkTestSupport.Runner.class)
public class ShizukuTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Holds the server a test started, or null; tearDown stops it so a later test does not find it
     * still running.
     */
    private ShizukuServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The helper's diag_at and auto_restore keys live in this file, as the tests below read
        // and write them.
        prefs = app.getSharedPreferences("shizuku_prefs", 0);
        // The start-up watchdog would otherwise run its own write-back beside the test's.
        prefs.edit().putBoolean("auto_restore", false).commit();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /** Runs a helper call off the main thread, as the screens do, while the main looper delivers Shizuku's callbacks. */
    private static <T> T offMain(Callable<T> job) throws Exception {
        // The job runs on a new thread while this thread idles the main looper every 5 ms; if the
        // job waited on a callback posted to the main looper and nothing idled it, isDone would
        // never become true.
        FutureTask<T> task = new FutureTask<>(job);
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // get rethrows any exception from the job wrapped in ExecutionException, so a failure
        // inside the helper fails the test.
        return task.get();
    }

    /**
     * Depth-first walk that collects the text of every TextView in child order; Buttons extend
     * TextView, so their labels are collected too.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * Joins every text in the window's view tree with newlines, so an assertion can look for a
     * phrase anywhere on the screen.
     */
    private static String screen(MainActivity activity) {
        List<String> out = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), out);
        return String.join("\n", out);
    }

    /**
     * Returns the first view in depth-first order whose text equals label exactly, or null if none
     * does.
     */
    private static View button(View view, String label) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = button(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void homeCardShowsNotRunningThenNotAuthorizedAndTheRequestIsAnswered() {
        // Installing a package under Shizuku's name makes the app see Shizuku as installed while
        // no server runs yet, which is the first card state checked.
        PackageInfo shizuku = new PackageInfo();
        shizuku.packageName = "moe.shizuku.privileged.api";
        shadowOf(app.getPackageManager()).installPackage(shizuku);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(screen(controller.get()).contains("Shizuku 已安装但服务未运行"));

        // The server starts after the activity is set up, so the card is checked again only after
        // a pause and resume and an idle of the main looper.
        server = ShizukuServer.start(app, false, true);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(controller.get()).contains("尚未授权知衡"));
        // The click sends the permission request; idling lets the server's answer arrive before
        // the permission and the ready text are checked.
        button(controller.get().getWindow().getDecorView(), "授予知衡 Shizuku 权限").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShizukuRestoreHelper.hasShizukuPermission());
        assertTrue(screen(controller.get()).contains("保活已就绪"));
    }

    @Test
    public void withoutShizukuTheHelperReportsNotRunningAndRefusesTheWork() throws Exception {
        // With no server, every query is false and the blocking calls return their refusal text
        // instead of waiting; no keep-alive time is stored, so it reads 0.
        assertFalse(ShizukuRestoreHelper.isShizukuRunning());
        assertFalse(ShizukuRestoreHelper.isShizukuGranted());
        assertFalse(ShizukuRestoreHelper.canWriteSecureSettings(app));
        assertEquals("未执行：Shizuku 服务未运行", offMain(() -> ShizukuRestoreHelper.runKeepAliveCommands(app)));
        assertEquals(0L, ShizukuRestoreHelper.getKeepAliveTime(app));
        assertEquals("通道异常：Shizuku 服务未运行", offMain(() -> ShizukuRestoreHelper.runDiagnostics(app)));

        // With a server running but this app not authorised, Shizuku counts as available, yet the
        // keep-alive work is refused for lack of permission.
        server = ShizukuServer.start(app, false, false);
        assertTrue(ShizukuRestoreHelper.isShizukuAvailable());
        assertFalse(ShizukuRestoreHelper.hasShizukuPermission());
        assertEquals("未执行：Shizuku 未授权本应用", offMain(() -> ShizukuRestoreHelper.runKeepAliveCommands(app)));
    }

    @Test
    public void diagnosticsRunsIdAndKeepAliveStoresItsTimeAndScore() throws Exception {
        server = ShizukuServer.start(app, true, false);
        // The array slots let the lambdas record each callback's result; the test reads them after
        // offMain returns.
        String[] fromCallback = new String[2];
        offMain(() -> {
            ShizukuRestoreHelper.runShizukuCheck(app, s -> { fromCallback[0] = s; return Unit.INSTANCE; });
            ShizukuRestoreHelper.runKeepAliveCommands(app, s -> { fromCallback[1] = s; return Unit.INSTANCE; });
            return null;
        });
        assertTrue(fromCallback[0], fromCallback[0].startsWith("通道正常：exit=0｜uid="));
        assertEquals(fromCallback[0], ShizukuRestoreHelper.lastCheckResult(app));
        // diag_at stays 0 until a diagnostic has stored its time.
        assertTrue(prefs.getLong("diag_at", 0) > 0);
        // The three keep-alive commands run on this machine as they are; the score counts those that exited 0.
        List<String> ran = new ArrayList<>();
        // Counts the keep-alive command lines in RunLogger's log. Three are expected, and the
        // expected summary is built from how many exited 0: two of three gives "2/3" followed by
        // the summary suffix.
        for (String line : RunLogger.INSTANCE.readLogs(app)) if (line.contains("保活命令 ")) ran.add(line);
        assertEquals(3, ran.size());
        assertEquals(ran.stream().filter(line -> line.contains("→ exit=0")).count() + "/3 项成功", fromCallback[1]);
        assertEquals(fromCallback[1], ShizukuRestoreHelper.getKeepAliveSummary(app));
        assertTrue(ShizukuRestoreHelper.getKeepAliveTime(app) > 0);
    }

    @Test
    public void writeBackReportsItsRealOutcomeAndCountsAttempts() throws Exception {
        server = ShizukuServer.start(app, true, false);
        Boolean[] restored = new Boolean[1];
        // Through Shizuku the `settings` command runs on this machine, which has no Android settings to write.
        offMain(() -> { ShizukuRestoreHelper.scheduleRestoreCheck(app); return null; });
        offMain(() -> { ShizukuRestoreHelper.scheduleRestoreCheck(app, r -> { restored[0] = r; return Unit.INSTANCE; }); return null; });
        assertFalse(restored[0]);
        assertEquals(2, ShizukuRestoreHelper.getRestoreAttempts(app));

        // Once WRITE_SECURE_SETTINGS is granted, the write-back reports true and the attempt count
        // is reset to 0.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        offMain(() -> { ShizukuRestoreHelper.scheduleRestoreCheck(app, r -> { restored[0] = r; return Unit.INSTANCE; }); return null; });
        assertTrue(restored[0]);
        assertEquals(0, ShizukuRestoreHelper.getRestoreAttempts(app));
        // The enabled-services setting must hold exactly this one component in short form, and
        // ACCESSIBILITY_ENABLED must be 1.
        String component = new ComponentName(app, ReadingAccessibilityService.class).flattenToShortString();
        assertEquals(component, Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
        assertEquals(1, Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0));
    }

    @Test
    public void watchdogAsksForAWriteBackWhenAutoRestoreIsOn() throws Exception {
        // With the permission granted and auto_restore switched back on, the check started by
        // checkAccessibilityState is what performs the write-back.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        prefs.edit().putBoolean("auto_restore", true).commit();
        String component = new ComponentName(app, ReadingAccessibilityService.class).flattenToShortString();
        ReaderAlerts.checkAccessibilityState(app, "测试");
        // Polls up to 2000 times at 5 ms, about 10 s, idling the main looper each round until the
        // setting holds the component; the assertion below fails if it never does.
        for (int i = 0; i < 2000 && !component.equals(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(component, Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
        assertTrue(ReaderAlerts.isAccessibilityEnabled(app));
    }

    @Test
    public void userServiceReportsExitCodeAndOutputOrFailure() throws Exception {
        ShizukuUserService service = new ShizukuUserService();
        // Standard output and error are joined after the exit code, so stderr is captured as well.
        // exec maps exit 0 to true and any other code to false, and a command that cannot start
        // yields the failure text instead of throwing.
        assertEquals("exit=3｜out\nerr", service.execOutput(new String[]{"sh", "-c", "echo out; echo err >&2; exit 3"}));
        assertTrue(service.exec(new String[]{"true"}));
        assertFalse(service.exec(new String[]{"false"}));
        assertEquals("执行异常", service.execOutput(new String[]{"/nonexistent/command"}));
        // Much output, on either stream, must not leave the call waiting on a full pipe.
        FutureTask<String> chatty = new FutureTask<>(() -> service.execOutput(new String[]{"sh", "-c", "head -c 200000 /dev/zero | tr '\\0' ' ' >&2; echo done"})
                + service.exec(new String[]{"head", "-c", "200000", "/dev/zero"}));
        new Thread(chatty).start();
        assertEquals("exit=0｜donetrue", chatty.get(30, java.util.concurrent.TimeUnit.SECONDS));
    }

    @Test
    public void connectionReportsDeadOrEmptyBindingAndHandsOnALiveOne() {
        // The Kotlin Ref holders let the connection write its outcome and state where the test can
        // read them; the latch starts at 3.
        Ref.ObjectRef<String> outcome = new Ref.ObjectRef<>();
        Ref.BooleanRef state = new Ref.BooleanRef();
        CountDownLatch latch = new CountDownLatch(3);
        IUserService[] bridged = new IUserService[1];
        UserServiceConnection connection = new UserServiceConnection(outcome, state, latch, s -> { bridged[0] = (IUserService) s; return Unit.INSTANCE; });
        connection.onBindingDied(null);
        assertTrue(outcome.element.startsWith("绑定已失效"));
        // A null binder is reported as an empty binding and leaves state false.
        connection.onServiceConnected(null, null);
        assertEquals("Shizuku 返回的绑定为空", outcome.element);
        assertFalse(state.element);
        // Clearing the outcome shows that a live connection writes no message.
        outcome.element = null;
        ShizukuUserService service = new ShizukuUserService();
        // The live service reaches the callback as the same instance and state becomes true; the
        // latch, started at 3, is 0 after these three callbacks.
        connection.onServiceConnected(null, service);
        assertSame(service, bridged[0]);
        assertTrue(state.element);
        assertNull(outcome.element);
        assertEquals(0, latch.getCount());
    }
}
