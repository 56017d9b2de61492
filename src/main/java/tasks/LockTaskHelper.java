/*
 * One helper class, two kinds chosen by the constructor's second argument.
 * Kind 2 is the device-owner restriction: as device owner it pins the trusted packages
 * (AppUtils.trustedPackages) as the only lock-task packages and blocks uninstalling the app;
 * TaskStateStore.markTaskComplete lifts both again. Without device ownership it does nothing.
 * Kind 3 is the on-device model client LlmRouter uses: store is the ModelManager holding the
 * selected tier, and lock keeps loading and inference from interleaving.
 */
package tasks;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.synenex.reader.AdminReceiver;
import com.synenex.reader.AppUtils;
import com.synenex.reader.LocalLlm;
import com.synenex.reader.ModelException;
import com.synenex.reader.ModelManager;
import com.synenex.reader.ModelSpec;
import com.synenex.reader.RunLogger;

import org.json.JSONObject;

import java.util.Set;

import kotlin.text.StringsKt;

public final class LockTaskHelper {
    public final int kind;
    public final Context context;
    /** Kind 3: the local model store; null for kind 2. */
    public final ModelManager store;
    public final Object lock = new Object();

    public LockTaskHelper(Context context, int kind) {
        this.kind = kind;
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.store = kind == 3 ? new ModelManager(this.context) : null;
    }

    /** Kind 2: applies the restriction; false when the app is not device owner or it failed. */
    public boolean execute() {
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        if (dpm == null) {
            return false;
        }
        try {
            // A throw from the owner check counts as not being owner, as in markTaskComplete.
            if (!dpm.isDeviceOwnerApp(context.getPackageName())) {
                return false;
            }
            ComponentName admin = new ComponentName(context, AdminReceiver.class);
            Set<String> trusted = AppUtils.trustedPackages(context);
            dpm.setLockTaskPackages(admin, trusted.toArray(new String[0]));
            dpm.setUninstallBlocked(admin, context.getPackageName(), true);
            RunLogger.INSTANCE.logInfo(context, "已启用设备所有者限制（" + trusted.size() + "个可信应用）");
            return true;
        } catch (Throwable restrictionError) {
            RunLogger.INSTANCE.logInfo(context, "设备所有者限制失败：" + restrictionError.getClass().getSimpleName());
            return false;
        }
    }

    public boolean enforce() {
        return execute();
    }

    public boolean start() {
        return execute();
    }

    /**
     * Kind 3: one completion from the on-device model. Loads the selected tier (kept loaded between
     * calls) and parses the reply as the JSON object the prompt asks for; any failure is a
     * ModelException.
     */
    public JSONObject generate(String system, int maxTokens, String user) {
        synchronized (lock) {
            ModelSpec selected = store.resolveSelected();
            if (selected == null) {
                throw new ModelException("本地模型尚未下载或未选择档位", 0);
            }
            LocalLlm llm = LocalLlm.INSTANCE;
            // Same settings as LlmRouter.selfTest: 4096 context, two to four threads, temperature 0.2.
            String loadError = llm.load(context, store.modelFile(selected).getAbsolutePath(), 4096,
                    Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors() - 2)), 0.2F);
            if (!loadError.isEmpty()) {
                throw new ModelException("本地模型加载失败：" + StringsKt.removePrefix(loadError, "ERROR:"), 0);
            }
            String output = llm.complete(system == null ? "" : system, user, maxTokens);
            if (output.startsWith("ERROR:")) {
                throw new ModelException("本地模型推理失败：" + StringsKt.removePrefix(output, "ERROR:"), 0);
            }
            return AppUtils.extractJsonObject(output);
        }
    }
}
