/*
 * Holds a fixed list of suggested identity labels and saves the user's identity under the
 * "identity" key of the "identity_prefs" SharedPreferences file.
 */
package com.synenex.reader;

import android.content.SharedPreferences;

import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class IdentityStore {

    // 预设身份建议
    public static final List<String> occupations = CollectionsKt.listOf(new String[]{"学生", "教师/教育工作者", "公务员/事业单位", "医护人员", "工人/一线操作岗", "服务员/门店基层", "销售/业务人员", "程序员/互联网从业", "产品/运营", "设计师", "财务/会计", "人力资源/HR", "法务/律师", "项目经理", "公司主管/部门经理", "公司高管/总监", "董事长/创始人", "创业者/个体户", "自由职业者", "科研/技术人员", "农民/农业从业", "司机/物流从业", "媒体/内容创作", "投资/金融从业", "退休", "待业/求职中", "其他（自定义）"});

    public static void saveIdentity(SettingsActivity context, String value) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(value, "value");
        // The input is trimmed and cut to its first 30 characters. When the result is
        // blank, "学生" is stored instead.
        String trimmed = StringsKt.take(StringsKt.trim(value).toString(), 30);
        SharedPreferences.Editor identityEditor = context.getSharedPreferences("identity_prefs", 0).edit();
        String storedIdentity = StringsKt.isBlank(trimmed) ? "学生" : trimmed;
        // apply() writes in the background, so the caller is not blocked.
        identityEditor.putString("identity", storedIdentity).apply();
    }
}
