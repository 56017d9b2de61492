/*
 * The kind field picks one of many small behaviours. Some branches are permission checks that take
 * a Context and return a Boolean; others build the settings Intents for those same permissions.
 * The rest are string formatters for sources, entries and bytes, and read queries over the sources
 * table. Each branch casts the parameter to the type it expects, so a caller must pair the kind
 * with the matching argument type or get a ClassCastException. The query branches close their
 * statement in finally, so it is released even when reading a row throws.
 */
package com.synenex.reader;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

// One function object shared by several callbacks; kind selects the behaviour.
public final class DispatchFunction implements kotlin.jvm.functions.Function1 {
    public final int kind;

    public DispatchFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object param) {
        switch (kind) {
            // Builds the app's notification-settings Intent, with this package named in the extra.
            case 0: {
                Context ctx = (Context) param;
                Intrinsics.checkNotNullParameter(ctx, "ctx");
                Intent intent = new android.content.Intent(
                        "android.settings.APP_NOTIFICATION_SETTINGS")
                        .putExtra("android.provider.extra.APP_PACKAGE", ctx.getPackageName());
                Intrinsics.checkNotNullExpressionValue(intent, "putExtra(...)");
                return intent;
            }

            case 1: {
                Context ctx = (Context) param;
                Intrinsics.checkNotNullParameter(ctx, "ctx");
                boolean ok;
                // Before API 31 there is no exact-alarm permission to check, so the answer is
                // true; from API 31 on, a missing AlarmManager counts as not granted.
                if (Build.VERSION.SDK_INT < 31) {
                    ok = true;
                } else {
                    AlarmManager am = ctx.getSystemService(AlarmManager.class);
                    ok = am != null && am.canScheduleExactAlarms();
                }
                return Boolean.valueOf(ok);
            }

            case 2: {
                Context ctx = (Context) param;
                Intrinsics.checkNotNullParameter(ctx, "ctx");
                // Below API 31 there is no request screen, so null is returned instead of an
                // Intent.
                if (Build.VERSION.SDK_INT < 31) return null;
                Object r;
                try {
                    r = new android.content.Intent(
                            "android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
                            Uri.parse("package:" + ctx.getPackageName()));
                } catch (Throwable t) {
                    r = kotlin.ResultKt.createFailure(t);
                }
                // A result that is a Result.Failure becomes null, so the caller gets either the Intent or
                // null.
                return ((r instanceof kotlin.Result.Failure) ? null : r);
            }

            case 3: {
                Context ctx = (Context) param;
                Intrinsics.checkNotNullParameter(ctx, "ctx");
                PowerManager pm = ctx.getSystemService(PowerManager.class);
                // A missing PowerManager counts as not exempt from battery optimizations.
                return Boolean.valueOf(pm != null
                        && pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
            }

            case 4: {
                Context ctx = (Context) param;
                Intrinsics.checkNotNullParameter(ctx, "ctx");
                Object r;
                try {
                    r = new android.content.Intent(
                            "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                            Uri.parse("package:" + ctx.getPackageName()));
                } catch (Throwable t) {
                    r = kotlin.ResultKt.createFailure(t);
                }
                // Falls back to the general settings screen when the direct request cannot be built.
                if (r instanceof kotlin.Result.Failure) {
                    r = new android.content.Intent(
                            "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                }
                return r;
            }

            case 5: {
                Context ctx = (Context) param;
                Intrinsics.checkNotNullParameter(ctx, "ctx");
                // Settings.canDrawOverlays reports whether this app may draw over other apps.
                return Boolean.valueOf(Settings.canDrawOverlays(ctx));
            }

            case 6: {
                Context ctx = (Context) param;
                Intrinsics.checkNotNullParameter(ctx, "ctx");
                return new android.content.Intent(
                        "android.settings.action.MANAGE_OVERLAY_PERMISSION",
                        Uri.parse("package:" + ctx.getPackageName()));
            }

            case 7: {
                Context ctx = (Context) param;
                Intrinsics.checkNotNullParameter(ctx, "ctx");
                return ReaderAlerts.isEnabled(ctx);
            }

            case 8: {
                String s = (String) param;
                Intrinsics.checkNotNullParameter(s, "it");
                return StringsKt.take(s, 24);
            }

            case 9: {
                SourceEntity e = (SourceEntity) param;
                Intrinsics.checkNotNullParameter(e, "it");
                // Joins the source name and its last error around an arrow; the error first passes
                // through StringsKt.take with 80.
                return e.getName() + "→" + StringsKt.take(e.getLastError(), 80);
            }

            case 10: {
                kotlin.Pair e = (kotlin.Pair) param;
                Intrinsics.checkNotNullParameter(e, "it");
                // Appends a check mark after the first value when the second is true and a cross otherwise; it must
                // be a Boolean or the cast fails.
                return e.getFirst() + (((Boolean) e.getSecond()).booleanValue() ? "✓" : "✗");
            }

            case 11: {
                SQLiteConnection db = (SQLiteConnection) param;
                Intrinsics.checkNotNullParameter(db, "_connection");
                // builtIn DESC puts rows with builtIn 1 ahead of rows with 0, and names are sorted
                // within each group.
                SQLiteStatement st = db.prepare("SELECT * FROM sources ORDER BY builtIn DESC, name");
                try {
                    // Column positions are looked up by name once, before the row loop, so the
                    // mapping does not depend on the column order of SELECT *.
                    int idx_id = SQLiteStatementUtil.getColumnIndexOrThrow(st, "id");
                    int idx_name = SQLiteStatementUtil.getColumnIndexOrThrow(st, "name");
                    int idx_url = SQLiteStatementUtil.getColumnIndexOrThrow(st, "url");
                    int idx_type = SQLiteStatementUtil.getColumnIndexOrThrow(st, "type");
                    int idx_topic = SQLiteStatementUtil.getColumnIndexOrThrow(st, "topic");
                    int idx_language = SQLiteStatementUtil.getColumnIndexOrThrow(st, "language");
                    int idx_enabled = SQLiteStatementUtil.getColumnIndexOrThrow(st, "enabled");
                    int idx_builtIn = SQLiteStatementUtil.getColumnIndexOrThrow(st, "builtIn");
                    int idx_minIntervalSeconds = SQLiteStatementUtil.getColumnIndexOrThrow(st, "minIntervalSeconds");
                    int idx_query = SQLiteStatementUtil.getColumnIndexOrThrow(st, "query");
                    int idx_lastPolledAt = SQLiteStatementUtil.getColumnIndexOrThrow(st, "lastPolledAt");
                    int idx_lastSuccessAt = SQLiteStatementUtil.getColumnIndexOrThrow(st, "lastSuccessAt");
                    int idx_lastError = SQLiteStatementUtil.getColumnIndexOrThrow(st, "lastError");
                    int idx_etag = SQLiteStatementUtil.getColumnIndexOrThrow(st, "etag");
                    int idx_lastModified = SQLiteStatementUtil.getColumnIndexOrThrow(st, "lastModified");
                    int idx_subfield = SQLiteStatementUtil.getColumnIndexOrThrow(st, "subfield");
                    ArrayList list = new ArrayList();
                    while (st.step()) {
                        // enabled and builtIn are stored as integers and become booleans by
                        // comparison with zero; every other column is passed through as read.
                        list.add(new SourceEntity(
                                st.getText(idx_id), st.getText(idx_name), st.getText(idx_url),
                                st.getText(idx_type), st.getText(idx_topic), st.getText(idx_language),
                                ((int) st.getLong(idx_enabled)) != 0, ((int) st.getLong(idx_builtIn)) != 0,
                                st.getLong(idx_minIntervalSeconds), st.getText(idx_query),
                                st.getText(idx_lastPolledAt), st.getText(idx_lastSuccessAt),
                                st.getText(idx_lastError), st.getText(idx_etag),
                                st.getText(idx_lastModified), st.getText(idx_subfield)));
                    }
                    return list;
                } finally {
                    st.close();
                }
            }

            case 12: {
                SQLiteConnection db = (SQLiteConnection) param;
                Intrinsics.checkNotNullParameter(db, "_connection");
                // Same row mapping as kind 11, restricted to rows whose enabled column equals 1.
                SQLiteStatement st = db.prepare("SELECT * FROM sources WHERE enabled = 1 ORDER BY builtIn DESC, name");
                try {
                    int idx_id = SQLiteStatementUtil.getColumnIndexOrThrow(st, "id");
                    int idx_name = SQLiteStatementUtil.getColumnIndexOrThrow(st, "name");
                    int idx_url = SQLiteStatementUtil.getColumnIndexOrThrow(st, "url");
                    int idx_type = SQLiteStatementUtil.getColumnIndexOrThrow(st, "type");
                    int idx_topic = SQLiteStatementUtil.getColumnIndexOrThrow(st, "topic");
                    int idx_language = SQLiteStatementUtil.getColumnIndexOrThrow(st, "language");
                    int idx_enabled = SQLiteStatementUtil.getColumnIndexOrThrow(st, "enabled");
                    int idx_builtIn = SQLiteStatementUtil.getColumnIndexOrThrow(st, "builtIn");
                    int idx_minIntervalSeconds = SQLiteStatementUtil.getColumnIndexOrThrow(st, "minIntervalSeconds");
                    int idx_query = SQLiteStatementUtil.getColumnIndexOrThrow(st, "query");
                    int idx_lastPolledAt = SQLiteStatementUtil.getColumnIndexOrThrow(st, "lastPolledAt");
                    int idx_lastSuccessAt = SQLiteStatementUtil.getColumnIndexOrThrow(st, "lastSuccessAt");
                    int idx_lastError = SQLiteStatementUtil.getColumnIndexOrThrow(st, "lastError");
                    int idx_etag = SQLiteStatementUtil.getColumnIndexOrThrow(st, "etag");
                    int idx_lastModified = SQLiteStatementUtil.getColumnIndexOrThrow(st, "lastModified");
                    int idx_subfield = SQLiteStatementUtil.getColumnIndexOrThrow(st, "subfield");
                    ArrayList list = new ArrayList();
                    while (st.step()) {
                        list.add(new SourceEntity(
                                st.getText(idx_id), st.getText(idx_name), st.getText(idx_url),
                                st.getText(idx_type), st.getText(idx_topic), st.getText(idx_language),
                                ((int) st.getLong(idx_enabled)) != 0, ((int) st.getLong(idx_builtIn)) != 0,
                                st.getLong(idx_minIntervalSeconds), st.getText(idx_query),
                                st.getText(idx_lastPolledAt), st.getText(idx_lastSuccessAt),
                                st.getText(idx_lastError), st.getText(idx_etag),
                                st.getText(idx_lastModified), st.getText(idx_subfield)));
                    }
                    return list;
                } finally {
                    st.close();
                }
            }

            case 13: {
                SQLiteConnection db = (SQLiteConnection) param;
                Intrinsics.checkNotNullParameter(db, "_connection");
                SQLiteStatement st = db.prepare("SELECT COUNT(*) FROM sources");
                try {
                    // If no row comes back, the result is 0 rather than an error.
                    return st.step() ? (int) st.getLong(0) : 0;
                } finally {
                    st.close();
                }
            }

            case 14: {
                SourceEntity e = (SourceEntity) param;
                Intrinsics.checkNotNullParameter(e, "it");
                // Builds a key by joining id, type, url, topic and query with pipes, e.g. a, rss,
                // u, t and q give a|rss|u|t|q.
                return e.getId() + "|" + e.getType() + "|" + e.getUrl()
                        + "|" + e.getTopic() + "|" + e.getQuery();
            }

            case 15: {
                Map.Entry entry = (Map.Entry) param;
                Intrinsics.checkNotNullParameter(entry, "it");
                // Produces one fragment per map entry; for example, key news with value 3 gives
                // |topic:news=3.
                return "|topic:" + entry.getKey() + "=" + entry.getValue();
            }

            case 16: {
                Byte b = (Byte) param;
                Object[] args = new Object[1];
                args[0] = b;
                b.byteValue();
                // Formats one byte as two lowercase hex digits, e.g. 10 becomes 0a; Formatter adds
                // 256 to a negative Byte, so -1 becomes ff.
                String formatted = String.format("%02x", Arrays.copyOf(args, 1));
                return formatted;
            }

            case 17: {
                SQLiteConnection db = (SQLiteConnection) param;
                Intrinsics.checkNotNullParameter(db, "_connection");
                SQLiteStatement st = db.prepare("SELECT COUNT(*) FROM articles");
                try {
                    // If no row comes back, the result is 0 rather than an error.
                    return st.step() ? (int) st.getLong(0) : 0;
                } finally {
                    st.close();
                }
            }

            case 28: {
                Context ctx = (Context) param;
                Intrinsics.checkNotNullParameter(ctx, "ctx");
                // Opens the system accessibility list; no app can switch its own service on.
                return new android.content.Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            }

            case 29: {
                Context ctx = (Context) param;
                Intrinsics.checkNotNullParameter(ctx, "ctx");
                // Before API 33 notifications need no runtime permission, so the answer is true.
                return Boolean.valueOf(Build.VERSION.SDK_INT < 33
                        || ctx.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == android.content.pm.PackageManager.PERMISSION_GRANTED);
            }

            default:
                throw new IllegalArgumentException("unknown kind " + kind);
        }
    }
}
