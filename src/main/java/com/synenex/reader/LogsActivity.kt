/*
 * Shows the app's run log with a filter by level, and lets the user copy, export, share or clear
 * it. The button handlers and the toggle all call render, which reads the log through RunLogger
 * again each time and rebuilds the stats line and the body text. Exporting goes through the system
 * document picker and is written in onActivityResult under EXPORT_REQUEST. Sharing writes a
 * temporary file that a FileProvider serves.
 */
package com.synenex.reader

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.AtomicFile
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.FileProvider

import java.io.File
import java.time.LocalDate
import java.time.ZoneId

/** 运行日志查看：按级别筛选、复制、导出、分享与清空。 */
class LogsActivity : BaseScreenActivity() {
    private lateinit var body: TextView
    private lateinit var statsView: TextView
    private lateinit var filterButton: Button
    /**
     * When true, render raises the threshold from DEBUG to WARN and flips the filter button's
     * label.
     */
    private var onlyProblems = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = screen("运行日志")
        root.addView(text("出问题不用描述：把这里的日志导出或分享出来即可定位。日志含时间、级别、阶段、关键参数与异常摘要。", 14f))
        statsView = text("", 13f).also(root::addView)
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(button("刷新") { render() }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            filterButton = button("只看警告与错误") {
                // The flag is flipped before render, so the label and the list always match the
                // new state.
                onlyProblems = !onlyProblems; render()
            }
            addView(filterButton, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
        root.addView(button("复制全文") {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("知衡运行日志", RunLogger.exportLogs(this)))
            toast("日志全文已复制")
        })
        root.addView(button("导出为文件") { openExport() })
        root.addView(button("分享日志文件") { shareLog() })
        root.addView(button("清空日志") {
            AlertDialog.Builder(this)
                .setTitle("清空运行日志")
                .setMessage("清空后无法恢复；排查问题期间建议先导出或分享一份。")
                .setPositiveButton("清空", DialogClickListener(this, 2))
                .setNegativeButton("取消", null)
                .show()
        })
        body = TextView(this).apply {
            typeface = Typeface.MONOSPACE
            textSize = 12f
            setTextIsSelectable(true)
            setTextColor(0xff19202f.toInt())
            setPadding(0, dp(8), 0, dp(8))
        }
        root.addView(body)
        // Must come after body is assigned, because render writes body.text and a lateinit read
        // before assignment throws.
        render()
    }

    private fun render() {
        val threshold = if (onlyProblems) LogLevel.WARN else LogLevel.DEBUG
        filterButton.text = if (onlyProblems) "显示全部级别" else "只看警告与错误"
        val lines = RunLogger.readLogs(this)
        val size = RunLogger.runLogFile(this).length() +
            File(RunLogger.logsDir(this), "run-prev.log").length()
        // The count uses all lines, not the filtered ones, and the size is integer-divided, so
        // 1500 bytes shows as 1KB.
        statsView.text = "当前${lines.size}条｜占用${size / 1024}KB｜单文件上限2MB，超出后自动滚动保留上一份" +
            if (onlyProblems) "｜当前仅显示警告与错误" else ""
        val filtered = RunLogger.readLogs(this).filter { line ->
            val bracketEnd = line.indexOf(']')
            val level = if (line.startsWith("[") && bracketEnd >= 0) {
                val rest = line.substring(bracketEnd + 1).trim()
                if (rest.length >= 2 && rest[1] == '/') LogLevel.entries.find { it.key == rest[0].toString() } else null
            } else null
            // 无法解析级别的行始终显示
            level == null || level.value >= threshold.value
        }
        // Keeps only the newest 600 lines; with 1000 filtered lines it shows indices 400 through
        // 999.
        val shown = if (filtered.size > 600) filtered.subList(filtered.size - 600, filtered.size) else filtered.toList()
        body.text = if (shown.isEmpty()) "暂无运行记录" else shown.joinToString("\n")
    }

    private fun shareLog() {
        runCatching {
            val directory = RunLogger.logsDir(this)
            // Overwritten on each share, so the file always holds the log as it was at the moment
            // of sharing.
            val shareFile = File(directory, "export.log")
            shareFile.writeText(RunLogger.exportLogs(this))
            // The authority has to match a FileProvider declared for the logs directory, or
            // getUriForFile throws; that failure lands in onFailure below.
            val uri = FileProvider.getUriForFile(this, "$packageName.logs", shareFile)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "知衡运行日志")
                // Lets the chosen receiving app read the content URI without any storage
                // permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, "分享运行日志"))
        }.onFailure { error ->
            RunLogger.logError(this, "日志", "分享日志失败", error, emptyMap())
            toast("分享失败：${error.message ?: error.javaClass.simpleName}；可改用“导出为文件”")
        }
    }

    private fun openExport() {
        runCatching {
            val appContext = applicationContext
            appContext.getSharedPreferences("task_state", Context.MODE_PRIVATE)
            AtomicFile(File(appContext.filesDir, "daily_package.json"))
            // The suggested file name uses the calendar date in Asia/Shanghai, not the device
            // zone.
            val today = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                type = "text/plain"
                addCategory(Intent.CATEGORY_OPENABLE)
                putExtra(Intent.EXTRA_TITLE, "知衡-运行日志-$today.log")
            }
            // Throws when no activity can handle the request; runCatching turns that into the
            // toast.
            startActivityForResult(intent, EXPORT_REQUEST)
        }.onFailure { toast("当前系统没有可用文件选择器") }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Ignores other requests, a cancel, and results that carry no URI.
        if (requestCode != EXPORT_REQUEST || resultCode != RESULT_OK || data?.data == null) return
        runCatching {
            contentResolver.openOutputStream(data.data!!)?.use {
                it.write(RunLogger.exportLogs(this).toByteArray())
            } ?: error("无法打开导出文件")
            toast("日志已导出")
        }.onFailure { error ->
            RunLogger.logError(this, "日志", "导出日志失败", error, emptyMap())
            toast("导出失败：${error.message ?: error.javaClass.simpleName}")
        }
    }

    companion object {
        /**
         * Ties the picker result back to openExport in onActivityResult.
         */
        const val EXPORT_REQUEST = 44

        @JvmStatic
        fun confirmClearClick(activity: LogsActivity, dialog: DialogInterface, which: Int) = with(activity) {
            synchronized(RunLogger.LOCK) {
                // Held under RunLogger.LOCK so other code that takes the same lock never
                // sees a half-cleared state. The current file, the rolled "run-prev.log"
                // and the "entries" preference string are all emptied.
                RunLogger.runLogFile(applicationContext).delete()
                File(RunLogger.logsDir(applicationContext), "run-prev.log").delete()
                applicationContext.getSharedPreferences("run_logs", Context.MODE_PRIVATE)
                    .edit().putString("entries", "").apply()
            }
            toast("日志已清空")
            render()
        }
    }
}
