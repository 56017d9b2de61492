/*
 * Appends one-line log entries to files/logs/run.log, rotates it to run-prev.log past 2 MB, and
 * reads both back for the log screen and a plain-text export. Every public log call funnels into
 * writeEntry, which formats the entry and writes it under a shared lock, and readLogs takes the
 * same lock. Before each write or read, entries staged in SharedPreferences are merged into
 * run.log so they appear ahead of newer lines.
 */
package com.synenex.reader

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import java.io.File
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/** 本地运行日志，可在日志页查看与导出 */
object RunLogger {
    private val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss.SSS")
    /**
     * Guards run.log, its rotation and the staged-entry migration so concurrent writers and
     * readers never interleave.
     */
    val LOCK = Any()

    /** 单条运行日志（结构化：级别 TAG 上下文 → 消息 | 堆栈摘要） */
    fun logInfo(context: Context, message: String) {
        writeEntry(context, LogLevel.INFO, "通用", message)
    }

    fun logInfoTagged(context: Context, category: String, message: String, extras: Map<String, Any?> = emptyMap()) {
        writeEntry(context, LogLevel.INFO, category, message, extras)
    }

    fun logDebug(context: Context, category: String, message: String, extras: Map<String, Any?> = emptyMap()) {
        writeEntry(context, LogLevel.DEBUG, category, message, extras)
    }
    fun logWarn(context: Context, category: String, message: String, extras: Map<String, Any?> = emptyMap()) {
        writeEntry(context, LogLevel.WARN, category, message, extras, tr = null)
    }
    @JvmStatic
    fun logError(context: Context, category: String, message: String, tr: Throwable? = null, extras: Map<String, Any?> = emptyMap()) {
        writeEntry(context, LogLevel.ERROR, category, message, extras, tr)
    }

    private fun writeEntry(context: Context, level: LogLevel, category: String, message: String, extras: Map<String, Any?> = emptyMap(), tr: Throwable? = null) {
        val time = ZonedDateTime.now().format(TIME_FORMAT)
        var msg = message
        if (tr != null) {
            // Follows cause links until null, joining each as "Name: message" with " <- ".
            val cause = generateSequence(tr.cause) { it.cause }
                .joinToString(" <- ") { it.javaClass.simpleName + ": " + (it.message ?: "") }
            // Only the top eight frames are kept.
            val frames = tr.stackTrace.take(8).joinToString(" | ") { it.toString() }
            msg = message + "｜" + (tr.javaClass.simpleName + ": " + (tr.message ?: "无详细信息")) +
                (if (cause.isBlank()) "" else " <- $cause") +
                (if (frames.isBlank()) "" else " ｜ $frames")
        }
        // Collapsing all whitespace, including the newlines between stack frames, keeps each entry
        // on a single line, which readLogs relies on when splitting by newline; the text is then
        // cut to 1200 characters.
        msg = msg.replace(Regex("\\s+"), " ").trim().take(1200)
        // Null extras are dropped, so mapOf("a" to 1, "b" to null) renders as "a=1".
        val ctx = extras.filterValues { it != null }.entries.joinToString(" ") { "${it.key}=${it.value}" }
        // The category is cut to 12 characters, and the context pairs follow it only when there
        // are any.
        val prefix = "[$time] ${level.label}/${category.replace(Regex("\\s+"), " ").trim().take(12)}"
            .let { p -> if (ctx.isBlank()) p else "$p $ctx" }
        val line = "$prefix $msg"
        synchronized(LOCK) {
            val applicationContext = context.applicationContext
            // Migration runs first so staged entries precede this line.
            migratePendingEntries(applicationContext)
            val file = runLogFile(applicationContext)
            // A failure inside is rethrown to the caller by getOrThrow.
            runCatching {
                file.appendText(line + "\n")
                // 超过 2MB 时轮转为 run-prev.log
                if (file.length() > 2 * 1024 * 1024) {
                    // Any earlier run-prev.log is discarded, so at most one rotated file of
                    // history is kept.
                    val old = File(logsDir(applicationContext), "run-prev.log")
                    if (old.exists()) old.delete()
                    file.renameTo(old)
                }
            }.getOrThrow()
        }
    }

    fun readLogs(context: Context): ArrayList<String> {
        synchronized(LOCK) {
            val applicationContext = context.applicationContext
            migratePendingEntries(applicationContext)
            val rotatedFile = File(logsDir(applicationContext), "run-prev.log")
            val fileCurrent = runLogFile(applicationContext)
            val content = buildString {
                // The rotated file is read first so older lines come before current ones.
                if (rotatedFile.exists()) append(rotatedFile.readText())
                if (fileCurrent.exists()) append(fileCurrent.readText())
            }
            // Blank lines, such as the empty piece after the final newline, are left out.
            return content.split("\n").filter { it.isNotBlank() }.toCollection(ArrayList())
        }
    }

    fun exportLogs(context: LogsActivity): String {
        val applicationContext = context.applicationContext
        // readLogs takes the lock itself, so the export needs none.
        val entries = readLogs(applicationContext)
        val rt = Runtime.getRuntime()
        val mb = 1024 * 1024L
        // Heap in use is the allocated heap minus the free heap of this process.
        val usedMb = (rt.totalMemory() - rt.freeMemory()) / mb
        val maxMb = rt.maxMemory() / mb
        val deviceTotalMb = totalDeviceMemoryMb(applicationContext)
        return buildString {
            appendLine("知衡运行日志导出")
            appendLine("版本：0.6.2（24）")
            appendLine("导出时间：${ZonedDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))}")
            appendLine("机型：${Build.MANUFACTURER} ${Build.MODEL}｜Android ${Build.VERSION.RELEASE}（API ${Build.VERSION.SDK_INT}）")
            appendLine("内存：本进程已用${usedMb}MB／上限${maxMb}MB｜设备总内存${deviceTotalMb}MB")
            appendLine("日志条数：${entries.size}")
            appendLine("----")
            append(entries.joinToString("\n"))
        }
    }

    /** 把暂存在 SharedPreferences 中的日志并入 run.log，随后清空暂存 */
    private fun migratePendingEntries(context: Context) {
        val prefs = context.getSharedPreferences("run_logs", Context.MODE_PRIVATE)
        // Staged entries are held as one string; blank means there is nothing to merge.
        val entries = prefs.getString("entries", "") ?: ""
        if (entries.isBlank()) return
        val file = runLogFile(context)
        runCatching {
            file.appendText(entries.trimEnd() + "\n")
        }
        prefs.edit().putString("entries", "").apply()
    }

    fun runLogFile(context: Context): File = File(logsDir(context), "run.log")

    fun logsDir(context: Context): File {
        return File(context.applicationContext.filesDir, "logs").apply {
            if (!exists()) mkdirs()
        }
    }

    fun totalDeviceMemoryMb(context: Context): Long = runCatching {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        am.getMemoryInfo(memInfo)
        // Returns 0 in the export header if the system service query throws.
        memInfo.totalMem / (1024 * 1024)
    }.getOrDefault(0L)
}
