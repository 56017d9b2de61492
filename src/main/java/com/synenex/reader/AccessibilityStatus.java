/*
 * Lets screens check on and trigger the running ReadingAccessibilityService through its static
 * instance reference, without holding the service themselves.
 */
package com.synenex.reader;

import java.lang.ref.Reference;

// 设置页/Activity 可直接调用的快捷方法
public final class AccessibilityStatus {
    /** 当前是否已有无障碍服务实例在运行 */
    public static boolean isServiceAlive() {
        Reference<ReadingAccessibilityService> reference = ReadingAccessibilityService.instance;
        // The service counts as alive only when the reference exists and its referent has not been
        // cleared. Either one being null reads as not running.
        ReadingAccessibilityService service = reference == null ? null : (ReadingAccessibilityService) reference.get();
        return service != null;
    }

    /** 让正在运行的服务实例执行一次评估 */
    public static void runEvaluation() {
        Reference<ReadingAccessibilityService> reference = ReadingAccessibilityService.instance;
        if (reference != null) {
            ReadingAccessibilityService service = (ReadingAccessibilityService) reference.get();
            if (service != null) {
                // Does nothing when no service is running. The call passes null to evaluate.
                service.evaluate(null);
            }
        }
    }
}
