/*
 * Builds a fixed, ordered list of five permission entries, each carrying a key, a Chinese label, a
 * note on what stops working without that permission, and two function objects told apart by their
 * integer tags.
 */
package com.synenex.reader;

import java.util.List;
import kotlin.collections.CollectionsKt;

public abstract class PermissionChecklist {
    public static final List<PermissionItem> items = CollectionsKt.listOf(new PermissionItem[]{
        new PermissionItem("notification", "通知权限", "未授予则17:00未完成提醒、生成完成提醒发不出来。", new DispatchFunction(29), new DispatchFunction(0)),
        new PermissionItem("exact_alarm", "精确闹钟权限", "未授予时定时任务降级为非精确调度，后台被清理后可能不触发。", new DispatchFunction(1), new DispatchFunction(2)),
        new PermissionItem("battery", "电池优化白名单", "未忽略电池优化时，系统更容易在后台采集、生成和看门狗被清理。", new DispatchFunction(3), new DispatchFunction(4)),
        new PermissionItem("overlay", "悬浮窗权限", "未授予则今日状态小窗无法显示；不影响通知栏提醒。", new DispatchFunction(5), new DispatchFunction(6)),
        new PermissionItem("accessibility", "无障碍服务", "未启用则18点阅读限制层与只读保活无法生效；普通应用无法自行授予。", new DispatchFunction(7), new DispatchFunction(28))
    });
}
