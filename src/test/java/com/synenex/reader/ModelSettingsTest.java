/*
 * Robolectric tests drive ModelSettingsActivity through its real view tree, finding widgets by
 * text prefix and clicking them, then check the state left in ModelConfigStore, ModelManager,
 * LlmRouter and LocalLlm, along with the latest toast. setUp resets shared state before each test:
 * free disk through ShadowDiskSpace, available memory through the ActivityManager shadow, a
 * JVM-wide URL handler that sends model-host https requests to a local ModelHost, and the keystore
 * provider. tearDown frees the LocalLlm singleton. Background work such as downloads and API tests
 * is awaited by polling the latest toast while idling the main looper.
 */
package com.synenex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import stubs.keystore.AndroidKeyStoreProvider;
import stubs.llm.ShadowLocalLlm;
import stubs.model.ChatCompletionServer;

/** Model settings and the local model (issue 12): online config, usage, API test, local tiers, LocalLlm. */
@RunWith(WorkTestSupport.Runner.class)
@Config(shadows = {ShadowLocalLlm.class, ModelSettingsTest.ShadowDiskSpace.class})
public class ModelSettingsTest {
    // Text prefix of the tier row that belongs to spec; buttonsAfter locates that row's buttons by
    // it, and the download and delete toasts embed it.
    private static final String TIER = "1.5B｜最快";
    private Application app;
    private ModelConfigStore store;
    private ModelManager manager;
    private ModelSpec spec;
    // Holds the activity most recently built by open(); every view lookup reads that activity's
    // window, so a recreate or a new open() changes what is found.
    private ActivityController<ModelSettingsActivity> controller;

    /** The device's free storage, which the test sets (a device reading, not app logic). */
    @Implements(value = ModelManager.class, isInAndroidSdk = false)
    public static class ShadowDiskSpace {
        static long freeMb = 100_000;

        @Implementation
        protected long availableSpaceMb() {
            return freeMb;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        store = new ModelConfigStore(app);
        manager = new ModelManager(app);
        spec = ModelCatalog.models.get(0);
        ShadowDiskSpace.freeMb = 100_000;
        // 8L << 30 is 8 GiB available, equal to the total that memory() reports, so local model
        // loads pass the memory check unless a test lowers it.
        memory(8L << 30);
        // Installs the URL handler only on the first call in the JVM; later calls land in its
        // catch block and keep the existing handler.
        routeModelHost();
        AndroidKeyStoreProvider.install();
    }

    @After
    public void tearDown() {
        // Unloads whatever model a test loaded into the singleton, so the next test's info()
        // checks start from an unloaded state.
        LocalLlm.INSTANCE.free();
    }

    @Test
    public void savingTheFormStoresConfigAndEncryptedKey() throws Exception {
        open();
        // Fields come back in view-tree order, so indexes 0 to 3 rely on the form's layout order:
        // base URL, model, key, then the numeric field.
        List<EditText> fields = all(EditText.class);
        fields.get(0).setText("https://api.example.com/v1");
        fields.get(1).setText("reader-model");
        fields.get(2).setText("sk-secret-1");
        fields.get(3).setText("7.5");
        click("保存模型配置");
        assertEquals("配置已保存，密钥不回显", ShadowToast.getTextOfLatestToast());
        String stored = store.settingsPrefs.getString("api_key", "");
        // The stored preference must be non-empty and must not contain the plaintext, while
        // loadApiKey still returns the original, which shows the key is stored in transformed form
        // through the installed keystore provider.
        assertFalse(stored.isEmpty() || stored.contains("sk-secret-1"));
        assertEquals("sk-secret-1", store.loadApiKey());

        // Reopened: the form shows the saved config, the key field stays empty.
        fields = all(EditText.class);
        // all() rereads the view tree after the save, so these values come from the activity's
        // refreshed form.
        assertEquals("https://api.example.com/v1", fields.get(0).getText().toString());
        assertEquals("reader-model", fields.get(1).getText().toString());
        assertEquals("", fields.get(2).getText().toString());
        assertEquals("已保存；不修改请留空", fields.get(2).getHint().toString());
        assertEquals("7.5", fields.get(3).getText().toString());

        // A blank key keeps the saved one.
        fields.get(1).setText("reader-model-2");
        click("保存模型配置");
        assertEquals("reader-model-2", store.loadConfig().model);
        assertEquals("sk-secret-1", store.loadApiKey());
    }

    @Test
    public void usageShowsAndResetClearsToday() {
        // Usage is recorded under today's Shanghai date string, so it falls into the activity's
        // today and month totals.
        String today = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString();
        store.recordUsage(today, 1200, 300, 0.012345);
        open();
        // 0.012345 is shown to four decimals as 0.0123, and one text view carries both the day
        // total and the month total.
        assertTrue(find("今日估算费用0.0123元").getText().toString().contains("本月估算费用0.0123元"));
        assertTrue(find("今日Token用量：输入1200／输出300") != null);
        click("重置今日估算费用");
        assertEquals(0L, store.getUsageForDay(today).inputTokens);
        assertTrue(find("今日估算费用0.0000元") != null);
    }

    @Test
    public void realApiTestReportsSuccessOrTheError() throws Exception {
        try (ChatCompletionServer server = ChatCompletionServer.start("sk-good", "m1", true)) {
            // The first save uses the key the server was started with, so the test call must
            // produce the success toast.
            store.saveConfig(new ModelConfig(server.baseUrl(), "m1", 0, 0, 100, 5, true, "custom"), "sk-good");
            open();
            click("测试真实模型接口");
            awaitToast(t -> t.equals("真实接口测试成功，可以开始采集和试跑"));

            // Only the key changes here, so the failure toast has to carry the server's rejection,
            // either the 401 status or its error text.
            store.saveConfig(new ModelConfig(server.baseUrl(), "m1", 0, 0, 100, 5, true, "custom"), "sk-bad");
            // Captured so awaitToast waits for a new toast instead of matching the success toast
            // that is still the latest.
            String before = ShadowToast.getTextOfLatestToast();
            click("测试真实模型接口");
            String error = awaitToast(t -> !t.equals(before));
            assertFalse(error.startsWith("真实接口测试成功"));
            assertTrue(error, error.contains("401") || error.contains("Incorrect API key"));
        }
    }

    @Test
    public void tierDownloadResumesFromPartFile() throws Exception {
        byte[] body = model(300_000);
        try (ModelHost host = new ModelHost(body, null)) {
            File part = manager.partFile(spec);
            // The first 100_000 bytes are put into the part file to mimic an interrupted download.
            Files.write(part.toPath(), Arrays.copyOf(body, 100_000));
            open();
            clickAfter(TIER, "下载");
            awaitToast(t -> t.equals(TIER + " 下载完成并已选中"));
            // A resume must send exactly one open-ended Range starting at the part file's length,
            // and the appended file must equal the body byte for byte.
            assertEquals(Collections.singletonList("bytes=100000-"), host.ranges);
            assertTrue(Arrays.equals(body, Files.readAllBytes(manager.modelFile(spec).toPath())));
            assertFalse(part.exists());
            assertEquals(spec.id, manager.getSelected());
            assertEquals("", manager.getDownloadingId());
        }
    }

    @Test
    public void tierDownloadRefusesNonGgufAndShortSpace() throws Exception {
        // An HTML body lacks the GGUF magic at its start, so the download must be rejected and
        // neither the part file nor the model file may remain.
        try (ModelHost host = new ModelHost("<html>rate limited</html>".getBytes(StandardCharsets.UTF_8), null)) {
            open();
            clickAfter(TIER, "下载");
            awaitToast(t -> t.startsWith("下载内容不是有效的 GGUF 模型文件"));
            assertFalse(manager.modelFile(spec).exists());
            assertFalse(manager.partFile(spec).exists());
            assertEquals("", manager.getSelected());

            // With 1000 MB free, the space check fails before any request is made, so ranges still
            // holds only the entry from the HTML attempt.
            ShadowDiskSpace.freeMb = 1000;
            clickAfter(TIER, "下载");
            awaitToast(t -> t.equals("存储空间不足：需要约1066MB，当前可用1000MB"));
            assertEquals(1, host.ranges.size());
        }
    }

    @Test
    public void runningDownloadCanBeCancelled() throws Exception {
        // The gate makes the server pause after FIRST bytes, keeping the download running while
        // cancel is clicked.
        CountDownLatch gate = new CountDownLatch(1);
        try (ModelHost host = new ModelHost(model(400_000), gate)) {
            open();
            clickAfter(TIER, "下载");
            // Proves the download has started writing before the activity is rebuilt.
            waitUntil(() -> manager.partFile(spec).length() >= ModelHost.FIRST);
            // The activity is rebuilt mid-download, and the tier row must still offer cancel, so
            // the running download's state has to outlive the activity instance.
            controller.recreate();
            clickAfter(TIER, "取消下载");
            assertEquals("已请求取消，正在停止…", ShadowToast.getTextOfLatestToast());
            // Releasing the gate lets the server finish or fail on the closed connection; the
            // kept, non-empty part file is what a later click resumes from.
            gate.countDown();
            awaitToast(t -> t.equals("已取消下载（已下载部分保留，再次点击可继续）"));
            assertTrue(manager.partFile(spec).length() > 0);
            assertFalse(manager.modelFile(spec).exists());
            assertEquals("", manager.getDownloadingId());
        }
    }

    @Test
    public void downloadedTierIsChosenAndDeleted() throws Exception {
        // placeModel creates a finished-looking file, so the tier shows as downloaded without any
        // network traffic.
        placeModel();
        open();
        // Choosing the tier also turns local generation on, checks its switch and relabels the
        // row's first button.
        clickAfter(TIER, "使用此档位");
        assertEquals(spec.id, manager.getSelected());
        assertTrue(store.isLocalEnabled());
        assertTrue(find("改用本地模型生成", Switch.class).isChecked());
        assertEquals("已选中", buttonAfter(TIER).getText().toString());

        // Deleting the selected tier clears the selection and the local flag, and the row's first
        // button returns to the download label.
        clickAfter(TIER, "删除");
        assertEquals("已删除 " + TIER, ShadowToast.getTextOfLatestToast());
        assertFalse(manager.modelFile(spec).exists());
        assertEquals("", manager.getSelected());
        assertFalse(store.isLocalEnabled());
        assertEquals("下载", buttonAfter(TIER).getText().toString());
    }

    @Test
    public void localSwitchNeedsTierAndFallbackSwitchIsStored() {
        open();
        Switch local = find("改用本地模型生成", Switch.class);
        // With no tier selected, the click is reverted, nothing is stored and a toast asks for a
        // tier first.
        local.performClick();
        assertFalse(local.isChecked());
        assertFalse(store.isLocalEnabled());
        assertEquals("请先下载并选择一个档位", ShadowToast.getTextOfLatestToast());

        Switch fallback = find("在线通道失败或超预算时", Switch.class);
        // The fallback switch starts checked because the preference defaults to true; one click
        // writes local_fallback=false.
        assertTrue(fallback.isChecked());
        fallback.performClick();
        assertFalse(store.settingsPrefs.getBoolean("local_fallback", true));
        assertEquals("已关闭自动兜底，在线失败时直接报错", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void localSelfTestRunsThroughLocalLlmAndFreeReleasesIt() throws Exception {
        placeModel();
        manager.setSelected(spec.id);
        open();
        click("测试本地模型");
        String report = awaitToast(t -> t.startsWith("本地自测"));
        assertTrue(report, report.startsWith("本地自测通过｜耗时"));
        // The thread count is available processors minus 2, clamped to the range 2 to 4: 8 cores
        // gives min(4, 6) = 4, and 4 cores gives max(2, 2) = 2.
        assertTrue(report, report.endsWith(spec.file + "｜上下文4096｜线程" + Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors() - 2))));
        assertTrue(LocalLlm.INSTANCE.info().startsWith(spec.file + "｜上下文4096"));

        click("释放本地模型内存");
        // After the release, info() reports that no model is loaded.
        assertEquals("未加载模型", LocalLlm.INSTANCE.info());
    }

    @Test
    public void localChannelAnswersThroughLocalLlmAndRefusesWithoutMemory() throws Exception {
        placeModel();
        manager.setSelected(spec.id);
        // With use_local on and a tier selected, the router describes the local tier and generate
        // loads the model into LocalLlm.
        store.settingsPrefs.edit().putBoolean("use_local", true).apply();
        LlmRouter router = new LlmRouter(app);
        assertEquals("本地模型（" + TIER + "）", router.describeModel());
        router.generate("只输出JSON。", 200, "把结果写成{\"topic\":\"能源\",\"n\":2}返回");
        assertTrue(LocalLlm.INSTANCE.info().startsWith(spec.file + "｜上下文4096"));

        LocalLlm.INSTANCE.free();
        // 512 MiB available against 8 GiB total; because the model was freed, the next generate
        // must load it again and fail the memory check with a ModelException.
        memory(512L << 20);
        try {
            router.generate("只输出JSON。", 200, "{\"a\":1}");
            // Reaching this line means generate returned; an AssertionError is not a
            // ModelException, so it escapes the catch and fails the test.
            throw new AssertionError("loaded without memory");
        } catch (ModelException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("本地模型加载失败：内存不足"));
        }
    }

    @Test
    public void onlineFailureFallsBackToTheLocalModelUnlessSwitchedOff() throws Exception {
        placeModel();
        manager.setSelected(spec.id);
        // The online channel has no saved config, so its call fails with ModelException.
        LlmRouter router = new LlmRouter(app);
        // Fallback defaults to on, so the online failure is answered by the local model, and the
        // result carries n = 2 from the prompt's JSON.
        assertEquals(2, router.generate("只输出JSON。", 200, "{\"n\":2}").getInt("n"));
        store.settingsPrefs.edit().putBoolean("local_fallback", false).apply();
        try {
            // A fresh router is built after the preference change, and the online channel's own
            // ModelException must now reach the caller.
            new LlmRouter(app).generate("只输出JSON。", 200, "{\"n\":2}");
            throw new AssertionError("fell back although switched off");
        } catch (ModelException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("请先在模型设置中"));
        }
    }

    // ── helpers ──

    private void open() {
        // setup() runs the activity through create, start and resume; each call replaces
        // controller.
        controller = Robolectric.buildActivity(ModelSettingsActivity.class).setup();
    }

    private void memory(long availBytes) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = availBytes;
        // Total memory stays at 8 GiB; only availMem varies between tests.
        info.totalMem = 8L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    /** A finished tier file: GGUF header, sparse up to the catalog size. */
    private void placeModel() throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(manager.modelFile(spec), "rw")) {
            f.write("GGUF".getBytes(StandardCharsets.US_ASCII));
            // After the 4-byte magic, the file is extended to sizeMb × 1024 × 1024 bytes without
            // writing the rest, so the file's length matches the catalog size.
            f.setLength((long) spec.sizeMb * 1024 * 1024);
        }
    }

    private static byte[] model(int size) {
        byte[] body = new byte[size];
        // Each byte is i * 31 truncated to a byte, so bytes appended at a wrong offset break the
        // equality check; the first four are then overwritten with the magic.
        for (int i = 0; i < size; i++) body[i] = (byte) (i * 31);
        System.arraycopy("GGUF".getBytes(StandardCharsets.US_ASCII), 0, body, 0, 4);
        return body;
    }

    private List<View> views() {
        // Idles first so work posted to the main thread, such as UI refreshes after background
        // tasks, is applied before the tree is read.
        idle();
        List<View> out = new ArrayList<>();
        collect(controller.get().getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private <T extends View> List<T> all(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (View v : views()) if (type.isInstance(v)) out.add(type.cast(v));
        return out;
    }

    private <T extends TextView> T find(String prefix, Class<T> type) {
        // This typed lookup throws when nothing matches, while the untyped one below returns null
        // for use in != null assertions.
        for (T v : all(type)) if (v.getText().toString().startsWith(prefix)) return v;
        throw new AssertionError("no view " + prefix);
    }

    private TextView find(String prefix) {
        for (TextView v : all(TextView.class)) if (v.getText().toString().startsWith(prefix)) return v;
        return null;
    }

    private void click(String prefix) {
        find(prefix, android.widget.Button.class).performClick();
        idle();
    }

    /** The first button of the tier whose description starts with tier. */
    private android.widget.Button buttonAfter(String tier) {
        return buttonsAfter(tier).get(0);
    }

    /** The buttons of the tier row below the description starting with tier. */
    private List<android.widget.Button> buttonsAfter(String tier) {
        List<android.widget.Button> out = new ArrayList<>();
        // Button extends TextView, so the button test comes first; a non-button label starting
        // with tier opens the row, and the next non-button label ends it.
        boolean seen = false;
        for (View v : views()) {
            boolean button = v instanceof android.widget.Button;
            if (!button && v instanceof TextView) {
                if (seen) break;
                // This relies on each tier's buttons following its description directly in tree
                // order.
                seen = ((TextView) v).getText().toString().startsWith(tier);
            } else if (seen && button) {
                out.add((android.widget.Button) v);
            }
        }
        return out;
    }

    private void clickAfter(String tier, String label) {
        for (android.widget.Button b : buttonsAfter(tier)) {
            if (b.getText().toString().equals(label)) {
                b.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no button " + label + " for " + tier);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds, idling the main looper each time so results
        // posted from background threads can run.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            idle();
        }
    }

    private static String awaitToast(java.util.function.Predicate<String> match) throws InterruptedException {
        // Only the latest toast is checked, so a toast replaced before a poll is never seen.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null && match.test(ShadowToast.getTextOfLatestToast()));
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Routes requests for the model host (https://modelscope.cn) to the local ModelHost; every
     * other https URL keeps the JDK's handler. The factory is JVM-wide and set once.
     */
    private static void routeModelHost() {
        try {
            // Created before the factory is installed, so it keeps the JDK's default https
            // handler; resolving other URLs against it reuses that handler instead of calling back
            // into the factory.
            URL jdkHttps = new URL("https://localhost/");
            // Returning null for non-https protocols leaves them to their default handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    if ("modelscope.cn".equals(u.getHost())) {
                        // Rewrites the request to plain http on loopback at the port the latest
                        // ModelHost published, keeping the path and query from getFile.
                        return new URL("http", "127.0.0.1", Integer.getInteger("test.modelhost.port"), u.getFile()).openConnection();
                    }
                    return new URL(jdkHttps, u.toExternalForm()).openConnection();
                }
            });
        } catch (Error | IOException alreadySet) {
            // Set by an earlier test in this JVM.
        }
    }

    /** Local stand-in for the model host: serves one file, honouring Range; optionally holds after FIRST bytes. */
    static final class ModelHost implements AutoCloseable {
        /**
         * 128 × 1024 = 131072 bytes are sent before a gated response waits.
         */
        static final int FIRST = 128 * 1024;
        /**
         * Synchronized because the server thread appends while the test thread reads; a request
         * without Range is recorded as the string "null".
         */
        final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
        private final HttpServer server;

        ModelHost(byte[] body, CountDownLatch gate) throws IOException {
            // Port 0 lets the system pick a free loopback port.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/api/v1/models/", ex -> {
                String range = ex.getRequestHeaders().getFirst("Range");
                ranges.add(String.valueOf(range));
                // Expects the open-ended form "bytes=N-": "bytes=100000-" drops the six-character
                // prefix and the trailing dash, giving 100000.
                int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
                // Answers 206 for a resume and 200 from the start, declaring only the bytes that
                // remain.
                ex.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
                try (OutputStream out = ex.getResponseBody()) {
                    // Ungated responses send the whole remainder at once; gated ones first send up
                    // to FIRST bytes past from.
                    int first = gate == null ? body.length : Math.min(body.length, from + FIRST);
                    out.write(body, from, first - from);
                    out.flush();
                    if (gate != null) {
                        // Waits for release or 10 seconds, then sends the rest; a write to a
                        // cancelled client fails into the catch.
                        gate.await(10, TimeUnit.SECONDS);
                        out.write(body, first, body.length - first);
                    }
                } catch (InterruptedException | IOException e) {
                    // The client went away (a cancelled download).
                }
            });
            server.start();
            // The URL handler reads this property on each connection, so a ModelHost must exist
            // before the download it serves starts.
            System.setProperty("test.modelhost.port", String.valueOf(server.getAddress().getPort()));
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
