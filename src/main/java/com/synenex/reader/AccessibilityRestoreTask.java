/*
 * Background runnable for two Shizuku helper calls, chosen by which constructor built it. The
 * (callback, context) form runs the keep-alive commands and hands their text result to the
 * callback. The (context, callback) form tries to restore accessibility, updates the
 * restore_attempts counter in shizuku_prefs, logs the outcome and reports a Boolean. Helper
 * exceptions become a fixed failure message or false, so a non-null callback always receives a
 * value.
 */
package com.synenex.reader;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function1;

public final class AccessibilityRestoreTask implements Runnable {
    public final int kind;
    public final Context context;
    public final Function1 callback;

    /**
     * Only the argument order tells the two constructors apart: this one sets kind 0, the
     * keep-alive path.
     */
    public AccessibilityRestoreTask(Function1 resultCallback, Context context) {
        this.kind = 0;
        this.callback = resultCallback;
        this.context = context;
    }

    /**
     * Sets kind 1, the restore path.
     */
    public AccessibilityRestoreTask(Context context, Function1 resultCallback) {
        this.kind = 1;
        this.context = context;
        this.callback = resultCallback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Context context = this.context;
                Object keepAliveOutcome;
                try {
                    keepAliveOutcome = ShizukuRestoreHelper.runKeepAliveCommands(context);
                } catch (Throwable keepAliveFailure) {
                    keepAliveOutcome = ResultKt.createFailure(keepAliveFailure);
                }
                // A thrown exception becomes a fixed failure message; otherwise the helper's
                // return value is cast to String and passed on.
                String keepAliveSummary = (String) (keepAliveOutcome instanceof Result.Failure ? "\u6267\u884c\u5931\u8d25\uff1a\u51fa\u73b0\u5f02\u5e38" : keepAliveOutcome);
                Function1 callback = this.callback;
                if (callback != null) {
                    callback.invoke(keepAliveSummary);
                }
                return;
            default:
                Context restoreContext = this.context;
                Object restoreOutcome;
                try {
                    restoreOutcome = Boolean.valueOf(ShizukuRestoreHelper.tryRestoreAccessibility(restoreContext));
                } catch (Throwable restoreFailure) {
                    restoreOutcome = ResultKt.createFailure(restoreFailure);
                }
                Boolean restoredResult = Boolean.FALSE;
                if (!(restoreOutcome instanceof Result.Failure)) {
                    restoredResult = (Boolean) restoreOutcome;
                }
                boolean restored = restoredResult.booleanValue();
                SharedPreferences.Editor attemptsEditor = restoreContext.getSharedPreferences("shizuku_prefs", 0).edit();
                // Success resets the counter to 0; failure stores the current count plus one, so 2
                // recorded failures become 3.
                int newAttempts = !restored ? ShizukuRestoreHelper.getRestoreAttempts(restoreContext) + 1 : 0;
                attemptsEditor.putInt("restore_attempts", newAttempts).apply();
                RunLogger runLogger = RunLogger.INSTANCE;
                String restoreLog = restored
                        ? "\u5df2\u901a\u8fc7Shizuku\u81ea\u52a8\u5199\u56de\u65e0\u969c\u788d\u5f00\u5173\uff08\u7cfb\u7edf\u518d\u6b21\u5173\u95ed\u65f6\u4f1a\u7ee7\u7eed\u91cd\u8bd5\uff09"
                        : "Shizuku\u81ea\u52a8\u5199\u56de\u65e0\u969c\u788d\u5f00\u5173\u5931\u8d25\uff08\u7d2f\u8ba1\u5931\u8d25" + ShizukuRestoreHelper.getRestoreAttempts(restoreContext) + "\u6b21\uff09\uff1b\u8bf7\u786e\u8ba4Shizuku\u4ecd\u5728\u8fd0\u884c\u4e14\u5df2\u6388\u6743\u77e5\u8861";
                runLogger.logInfo(restoreContext, restoreLog);
                Function1 restoreCallback = this.callback;
                // A null callback is allowed; the counter and the log are still updated before
                // returning.
                if (restoreCallback != null) {
                    Boolean restoredValue = Boolean.valueOf(restored);
                    restoreCallback.invoke(restoredValue);
                    return;
                }
                return;
        }
    }
}
