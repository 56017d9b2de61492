/*
 * Checks the accessibility state through ReaderAlerts, using the service's application context and
 * a fixed label string. It then reposts itself on the service's handler, so the check repeats
 * every minute for as long as that handler keeps running it.
 */
package com.synenex.reader;

import android.content.Context;
import kotlin.jvm.internal.Intrinsics;

public final class MonitorTask implements Runnable {
    public final MonitorService service;

    public MonitorTask(MonitorService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        MonitorService monitorService = this.service;
        try {
            Context applicationContext = monitorService.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
            ReaderAlerts.accessWatch.checkAccessibilityState(
                    applicationContext,
                    "常驻服务每分钟检测");
        } catch (Throwable error) {
            // The error is handed off here rather than rethrown, so control always reaches the
            // repost and one failed check does not end the cycle.
            kotlin.ResultKt.createFailure(error);
        }
        // Runs again one minute later.
        monitorService.handler.postDelayed(this, 60000L);
    }
}
