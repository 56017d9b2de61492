package com.synenex.reader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The real WorkManager under Robolectric, started the way the manifest starts it on a device:
 * androidx.startup's InitializationProvider runs WorkManagerInitializer.
 * <ul>
 * <li>Tests whose Application is ReaderApp (it schedules work in onCreate) use
 * {@code @RunWith(WorkTestSupport.Runner.class)}: it installs the manifest's providers before
 * Application.onCreate, as the host does, after resetting the JVM-wide singletons.</li>
 * <li>Tests on a plain Application call {@link #start(Context)} instead (reset + run the provider).</li>
 * <li>Robolectric reports no usable network to WorkManager, so work with a CONNECTED constraint
 * waits until {@link #connect(Context)} plays the device's part (call it while waiting: WorkManager
 * registers its network callbacks only once such work is scheduled).</li>
 * <li>{@link #await(Context, UUID)} / {@link #awaitUnique(Context, String)} idle the main looper
 * and poll until the work is finished.</li>
 * </ul>
 */
public final class WorkTestSupport {
    private WorkTestSupport() {
    }

    public static final class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
            sandbox.bootstrappedClass(WorkTestSupport.class).getMethod("reset").invoke(null);
            Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
            environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
            super.beforeTest(sandbox, method, bootstrappedMethod);
        }
    }

    /**
     * Forgets the previous test's WorkManager, androidx.startup and database singletons (one
     * instance per JVM, bound to the previous test's application).
     */
    public static void reset() throws Exception {
        SynenexDatabase database = SynenexDatabase.instance;
        SynenexDatabase.instance = null;
        if (database != null) {
            database.close();
        }
        Field defaultInstance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        defaultInstance.setAccessible(true);
        WorkManagerImpl previous = (WorkManagerImpl) defaultInstance.get(null);
        if (previous != null) {
            previous.closeDatabase();
        }
        WorkManagerImpl.setDelegate(null);
        defaultInstance.set(null, null);
        Field initializer = AppInitializer.class.getDeclaredField("sInstance");
        initializer.setAccessible(true);
        initializer.set(null, null);
    }

    /** For tests on a plain Application: resets, then runs the startup provider as the host would. */
    public static WorkManager start(Context context) throws Exception {
        reset();
        // A fresh provider each time: a resolver may still hold one created for an earlier test.
        Robolectric.setupContentProvider(InitializationProvider.class, context.getPackageName() + ".androidx-startup");
        return WorkManager.getInstance(context);
    }

    /** A validated internet network becomes active and every registered callback hears of it. */
    public static void connect(Context context) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork() != null ? connectivity.getActiveNetwork() : ShadowNetwork.newInstance(1);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            callback.onAvailable(network);
            callback.onCapabilitiesChanged(network, capabilities);
        }
    }

    public static WorkInfo await(Context context, UUID id) throws Exception {
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            WorkInfo info = WorkManager.getInstance(context).getWorkInfoById(id).get();
            if (info != null && info.getState().isFinished()) {
                return info;
            }
        }
        throw new AssertionError("work " + id + " did not finish");
    }

    /** Waits until the unique work exists and its latest request is finished. */
    public static WorkInfo awaitUnique(Context context, String name) throws Exception {
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get();
            if (!infos.isEmpty() && infos.get(infos.size() - 1).getState().isFinished()) {
                return infos.get(infos.size() - 1);
            }
        }
        throw new AssertionError("unique work " + name + " did not finish");
    }

    /**
     * Until closed, ZonedDateTime.now(zone) on this thread reads today at hour:minute Shanghai time,
     * so the 18:00 restriction is checked on the side a test is about whatever the hour.
     */
    public static MockedStatic<ZonedDateTime> shanghaiAt(int hour, int minute) {
        ZoneId shanghai = ZoneId.of("Asia/Shanghai");
        ZonedDateTime at = LocalDate.now(shanghai).atTime(hour, minute).atZone(shanghai);
        MockedStatic<ZonedDateTime> clock = Mockito.mockStatic(ZonedDateTime.class, Mockito.CALLS_REAL_METHODS);
        clock.when(() -> ZonedDateTime.now(Mockito.any(ZoneId.class))).thenAnswer(call -> at.withZoneSameInstant(call.getArgument(0)));
        return clock;
    }
}
