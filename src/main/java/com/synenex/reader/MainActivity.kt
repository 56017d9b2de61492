/*
 * Builds the home screen of the reading app entirely in code and keeps it in sync with task state,
 * permission state and Shizuku state. render() throws away and rebuilds the whole view tree,
 * storing fresh references to the few views that updateDynamic() later rewrites from
 * TaskStateStore, the database and job status. The card builders each read current system or
 * preference state on every call, so rebuilding the screen is how any change becomes visible. The
 * Shizuku permission callback, the background thread callbacks and onResume all call render(),
 * while the main-thread handler re-posts the refresher task only while the activity is in the
 * foreground.
 */
package com.synenex.reader

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import rikka.shizuku.Shizuku

class MainActivity : BaseScreenActivity() {
    /**
     * Main-thread handler shared with the refresher task; onPause and onResume add and remove
     * callbacks on it.
     */
    @JvmField internal val handler = Handler(Looper.getMainLooper())
    /**
     * Posted on resume and removed on pause, so it only runs while the screen is visible.
     */
    private val refresher = DynamicUpdateTask(this)
    /**
     * The Shizuku result can arrive on another thread and before the first render, so the rebuild
     * is moved to the UI thread and skipped until root exists.
     */
    private val permissionListener = Shizuku.OnRequestPermissionResultListener { _, _ ->
        runOnUiThread(MainActivityTask(this, 0))
    }
    /**
     * Reassigned on every render to the new scroll body, so it always points at the views
     * currently on screen.
     */
    private lateinit var root: LinearLayout
    /**
     * These references are replaced each time render() builds new cards; updateDynamic() writes to
     * whichever set is current, and the null-safe calls skip views that do not exist yet.
     */
    private var packageInfo: TextView? = null
    private var dynamicStatus: TextView? = null
    private var taskHeadline: TextView? = null
    private var readButton: Button? = null
    private var quizButton: Button? = null

    /**
     * Returns null when every checklist item is granted, so render() leaves the card out entirely.
     */
    private fun buildPermissionCard(): LinearLayout? {
        val missing = PermissionChecklist.items.filterNot { it.granted(this) }
        if (missing.isEmpty()) return null
        return homeCard().apply {
            addView(text("权限待开通（影响定时提醒与后台运行）", 20f, true))
            missing.forEach { item ->
                addView(text("${item.label}：${item.reason}", 12f))
                addView(button("去开启${item.label}") {
                    // A null intent opens nothing and shows no message; only a thrown launch
                    // failure falls back to the toast.
                    runCatching { item.intent(this@MainActivity)?.let { startActivity(it) } }
                        .onFailure { toast("当前系统没有对应设置页") }
                })
            }
        }
    }

    /** 18点按钮限制层当前未生效时给警示卡，引导用户把无障碍开回来 */
    private fun buildRestrictionBrokenCard(): LinearLayout? {
        // If the stored state cannot be read, the restriction counts as inactive and no warning is
        // shown.
        val restrictionActive = runCatching { TaskStateStore(this).isRestrictionActive() }.getOrDefault(false)
        if (!restrictionActive) return null
        // The card is shown only when the restriction is active and the service is either disabled
        // in settings or enabled but not connected.
        if (ReaderAlerts.isAccessibilityEnabled(this) && AccessibilityStatus.isServiceAlive()) return null
        return homeCard().apply {
            addView(text("18点限制当前未生效", 20f, true))
            addView(text("无障碍服务已被系统关闭或未连接，限制层无法显示。知衡不能自行开启无障碍，请点下面按钮到系统设置重新打开。", 12f))
            addView(button("去重新开启无障碍") {
                runCatching { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
                    .onFailure { toast("当前系统没有无障碍设置页") }
            })
        }
    }

    /** Shizuku 保活卡，按未安装/未运行/未授权/已就绪分状态引导。 */
    private fun buildShizukuCard(): LinearLayout {
        return homeCard().apply {
            // getPackageInfo throws when the package is absent, and runCatching turns that into
            // false.
            val installed = runCatching {
                packageManager.getPackageInfo("moe.shizuku.privileged.api", 0)
                true
            }.getOrDefault(false)
            val running = ShizukuRestoreHelper.isShizukuAvailable()
            // Checked only when the service is running, so an unreachable service is never queried
            // for permission.
            val authorized = running && ShizukuRestoreHelper.hasShizukuPermission()
            addView(text("Shizuku 保活 · 自动写回无障碍", 20f, true))
            // The branches are ordered so the earliest missing step wins, e.g. installed but not
            // running shows the "not running" text even though it is also unauthorized.
            addView(text(when {
                !installed -> "未安装 Shizuku：安装并激活后可减少后台被冻结，并在无障碍被系统关闭后自动写回。"
                !running -> "Shizuku 已安装但服务未运行：每次重启手机后都要重新激活一次（无线调试或电脑adb）。"
                !authorized -> "Shizuku 服务运行中，但尚未授权知衡：点下面按钮授权后保活与自动写回才会生效。"
                else -> "保活已就绪：后台被冻结的概率降低；无障碍被系统关闭后会自动写回。"
            }, 13f, true))
            if (authorized) {
                val last = ShizukuRestoreHelper.getKeepAliveTime(this@MainActivity)
                // A stored time of 0 means keep-alive has never run, so no date is formatted.
                addView(text(if (last == 0L) "尚未执行过一键保活" else "最近保活：${SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(last))}｜${ShizukuRestoreHelper.getKeepAliveSummary(this@MainActivity)}", 12f))
                addView(text("一键保活会执行：省电白名单、解除后台限制、活跃待机分桶；每12小时自动补做一次。", 12f))
                val diagAt = getSharedPreferences("shizuku_prefs", MODE_PRIVATE).getLong("diag_at", 0)
                // A diagnostic time of 0 means no self-check has been recorded, and the self-check
                // line is left out.
                if (diagAt != 0L) {
                    val timeText = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(diagAt))
                    val summary = getSharedPreferences("shizuku_prefs", MODE_PRIVATE).getString("diag_summary", "") ?: ""
                    // 卡片上只显示自检结论，明细留在运行日志
                    val plainSummary = when {
                        summary.isBlank() -> "尚未自检"
                        summary.startsWith("通道正常") -> "通道正常"
                        else -> "通道异常"
                    }
                    addView(text("通道自检（${timeText}）：${plainSummary}｜明细见运行日志", 12f))
                }
                addView(button("一键保活（减少后台被冻结）") {
                    toast("正在后台执行，完成后本卡会更新结果，明细见运行日志")
                    // The commands run off the main thread; the completion callback posts back to
                    // the UI thread before showing the score and rebuilding the card.
                    Thread {
                        ShizukuRestoreHelper.runKeepAliveCommands(this@MainActivity) {
                            runOnUiThread(MainActivityTask(this@MainActivity, 3))
                        }
                    }.start()
                })
                addView(button("通道自检（诊断 Shizuku 连接）") {
                    toast("正在后台自检：只绑定并执行一条 id，不修改任何设置")
                    Thread {
                        ShizukuRestoreHelper.runDiagnostics(this@MainActivity) {
                            MainActivityTask(this@MainActivity, 4).run()
                        }
                    }.start()
                })
                addView(button("立即写回无障碍开关") {
                    // The auto-restore preference defaults to true, so a device that never saved
                    // it still allows writing the setting back.
                    val enabled = getSharedPreferences("shizuku_prefs", MODE_PRIVATE).getBoolean("auto_restore", true)
                    if (!enabled) {
                        toast("自动写回开关已关闭，请到“我的→设置→七”开启")
                    } else {
                        toast("正在后台写回并验证，结果见运行日志")
                        // No callback is passed here, so the card is not rebuilt; the result
                        // appears only in the run log.
                        Thread(MainActivityTask(this@MainActivity, 2)).start()
                    }
                })
            } else {
                addView(text("激活步骤见下方“查看激活步骤”；不Root无法免激活。", 12f))
                // The permission button appears only while the service runs, because a request
                // cannot reach a stopped service.
                if (running) {
                    addView(button("授予知衡 Shizuku 权限") {
                        // The request is wrapped because Shizuku can throw when its binder is
                        // unavailable; the toast shows either way.
                        runCatching { Shizuku.requestPermission(2026) }
                        toast("请在 Shizuku 弹窗中允许知衡，然后回到首页刷新状态")
                    })
                }
                // Installed but not authorized offers the launch and command-copy buttons;
                // otherwise only the download link is offered.
                if (installed) {
                    addView(button("打开 Shizuku（查看激活状态）") {
                        val launch = packageManager.getLaunchIntentForPackage("moe.shizuku.privileged.api")
                        if (launch != null) startActivity(launch) else toast("无法打开 Shizuku")
                    })
                    addView(button("复制无线调试激活命令") {
                        getSystemService(ClipboardManager::class.java)
                            ?.setPrimaryClip(ClipData.newPlainText("Shizuku激活", "adb shell sh /sdcard/Android/data/moe.shizuku.privileged.api/start.sh"))
                        toast("激活命令已复制；在开启无线调试后用电脑或另一台设备执行")
                    })
                } else {
                    addView(button("下载 Shizuku") {
                        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://shizuku.rikka.app/"))) }
                            .onFailure { toast("无法打开下载页") }
                    })
                }
                addView(button("查看激活步骤") {
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("Shizuku 激活步骤（每次重启后一次）")
                        .setMessage("1. 安装并打开 Shizuku。\n2. 手机开启开发者选项 → 无线调试。\n3. 在 Shizuku 内点“通过无线调试启动”，按提示配对并启动。\n4. 启动成功后回到知衡首页，点“授予知衡 Shizuku 权限”并允许。\n\n说明：\n• 每次重启手机后需重新执行一次启动；不Root无法免激活。\n• Shizuku 服务本身不联网，但激活这一步需要无线调试或电脑。\n• 它能减少后台被冻结，并在无障碍被系统关闭后自动写回；但系统主动关闭无障碍仍可能发生。")
                        .setPositiveButton("知道了", null).show()
                })
                // The self-check button is also offered when unauthorized, so connection problems
                // can be diagnosed before permission is granted.
                addView(button("通道自检（诊断 Shizuku 连接）") {
                    toast("正在后台自检：只绑定并执行一条 id，不修改任何设置")
                    Thread {
                        ShizukuRestoreHelper.runDiagnostics(this@MainActivity) {
                            MainActivityTask(this@MainActivity, 4).run()
                        }
                    }.start()
                })
            }
        }
    }

    /**
     * Maps the stored diagnostic summary to one of three labels: blank means not yet checked, the
     * "normal" prefix means normal, anything else means abnormal.
     */
    private fun selfCheckStatus(): String {
        val summary = getSharedPreferences("shizuku_prefs", MODE_PRIVATE).getString("diag_summary", "") ?: ""
        return when {
            summary.isBlank() -> "尚未自检"
            summary.startsWith("通道正常") -> "通道正常"
            else -> "通道异常"
        }
    }

    /**
     * Alpha 235 of 255 keeps the white card nearly opaque while letting a wallpaper show faintly
     * through.
     */
    private fun homeCard(): LinearLayout = card().apply {
        background = GradientDrawable().apply {
            setCornerRadius(dp(16).toFloat())
            setColor(Color.argb(235, 255, 255, 255))
        }
    }

    /** 主Tab底栏 */
    private fun navBar(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setBackgroundColor(Color.WHITE)
        elevation = dp(8).toFloat()
        setPadding(0, dp(10), 0, dp(12))
        // Each entry holds label, selected flag and click action; only the first one is selected,
        // and clicking it just rebuilds this screen.
        val entries = listOf(
            Triple("今日", true, MainActivitySupplier(this@MainActivity, 0)),
            Triple("内容库", false, MainActivitySupplier(this@MainActivity, 1)),
            Triple("信息源", false, MainActivitySupplier(this@MainActivity, 2)),
            Triple("我的", false, MainActivitySupplier(this@MainActivity, 3))
        )
        entries.forEach { (label, selected, onClick) ->
            addView(TextView(this@MainActivity).apply {
                text = label
                textSize = 18f
                gravity = Gravity.CENTER
                setTextColor(if (selected) Color.rgb(7, 193, 96) else Color.rgb(60, 68, 80))
                setTypeface(typeface, if (selected) Typeface.BOLD else Typeface.NORMAL)
                // Zero width with weight 1 gives each of the four tabs an equal share of the bar.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                setOnClickListener(ClickHandler(onClick, 1))
            })
        }
    }

    private fun render() {
        // Re-read on every rebuild, so a theme change made in another screen takes effect when
        // this screen resumes.
        themed = ReadingPrefs.isDarkWallpaper(this)
        val frame = FrameLayout(this)
        val wallpaper = ReadingPrefs.getWallpaperDrawable(this)
        if (wallpaper != null) {
            // Added first so it stays behind the page layer that is added to the same frame later.
            frame.addView(ZoomImageView(this).apply { setImage(wallpaper, false) }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        // A solid color is set only when no background image type is selected; the color depends
        // on the theme flag.
        if (ReadingPrefs.getWallpaperId(this) == "none") {
            frame.setBackgroundColor(if (themed) Color.rgb(20, 28, 26) else Color.rgb(244, 245, 247))
        }
        val pageLayer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val scroll = ScrollView(this)
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(18), dp(16), dp(20)) }
        root = body
        scroll.addView(body)
        // Zero height with weight 1 lets the scroll area take all space left above the nav bar.
        pageLayer.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        pageLayer.addView(navBar())
        frame.addView(pageLayer)
        setContentView(frame)
        val content = root
        content.addView(text("知衡", 28f, true))
        content.addView(text("纯手机运行 · 每日真实公开信息 · 可溯源答题", 13f))
        content.addView(buildShizukuCard())
        // The optional cards are added only when their builders return non-null.
        buildPermissionCard()?.let { content.addView(it) }
        buildRestrictionBrokenCard()?.let { content.addView(it) }
        content.addView(homeCard().apply {
            addView(text("今日任务", 20f, true))
            taskHeadline = text("", 16f, true)
            addView(taskHeadline)
            packageInfo = text("", 12f)
            addView(packageInfo)
            readButton = button("阅读今日摘要") { startActivity(Intent(this@MainActivity, ReaderActivity::class.java)) }
            addView(readButton)
            quizButton = button("开始答题") { startActivity(Intent(this@MainActivity, QuizActivity::class.java)) }
            addView(quizButton)
        })
        content.addView(homeCard().apply {
            addView(text("内容生产", 20f, true))
            addView(text("顺序：采集 → 快速试跑 → 正式生成。状态每2秒自动刷新，详细过程见运行日志。", 12f))
            dynamicStatus = text("", 12f)
            addView(dynamicStatus)
            addView(button("立即采集公开信息") { enqueueCollection() })
            addView(button("快速试跑（8篇真实文章验证）") {
                if (!ModelConfigStore(this@MainActivity).isConfigured) toast("请先在“我的→模型与预算”中保存服务商和API Key")
                else { AppUtils.enqueueManualGeneration(this@MainActivity, true); toast("试跑已提交：结果看“试跑”状态与运行日志；试跑包会覆盖当前内容包") }
            })
            addView(button("手机生成今日内容（正式·前一自然日）") {
                if (!ModelConfigStore(this@MainActivity).isConfigured) toast("请先在“我的→模型与预算”中保存服务商和API Key")
                else { AppUtils.enqueueManualGeneration(this@MainActivity, false); toast("生成已提交；完成后会发通知提醒阅读，失败不会生成虚假内容或启用限制") }
            })
        })
        // Fills the freshly created status views right away instead of waiting for the next
        // refresher pass.
        updateDynamic()
    }

    private fun enqueueCollection() {
        // The job state is written before enqueueing, so the status line shows "submitted" with
        // the finish time and error cleared even before the worker starts.
        applicationContext.getSharedPreferences("local_jobs", MODE_PRIVATE).edit()
            .putString("collection_state", "submitted").putLong("collection_started", System.currentTimeMillis()).putLong("collection_finished", 0L).putString("collection_error", "").apply()
        val request = OneTimeWorkRequestBuilder<CollectionWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInputData(workDataOf("force" to true))
            .build()
        // REPLACE cancels any earlier manual collection still pending or running; the network
        // constraint keeps the request waiting until a connection exists.
        WorkManager.getInstance(this).enqueueUniqueWork("manual-collection", ExistingWorkPolicy.REPLACE, request)
        RunLogger.logInfo(this, "手动采集已提交（强制刷新全部启用来源）")
        toast("采集已提交：已提交→执行中→成功/失败；首轮60+来源需要数分钟")
    }

    fun updateDynamic() {
        // Called by the refresher too, which may run before render() has created the views.
        if (!::root.isInitialized) return
        // Any database or store failure is swallowed, leaving the previous texts on screen until
        // the next pass.
        runCatching {
            val database = SynenexDatabase.getInstance(this)
            val store = TaskStateStore(this)
            val task = store.getSnapshot()
            val modeName = task.mode
            val contentPackage = store.loadTask()
            val readDone = task.readDone
            val completed = task.completed
            val packageAvailable = task.packageAvailable
            // The first matching case wins: no package at all, then a package that is not today's,
            // then completed, then reading done, otherwise not started.
            taskHeadline?.text = when {
                contentPackage == null -> "今天内容尚未生成。没有可读内容时不会启用限制。"
                !packageAvailable -> "今天${TaskStateStore.today()}尚无有效内容；可点“手机生成今日内容”，用已采集的昨日文章立即生成。最近内容（${contentPackage.taskDate}）可在下方或内容库阅读，不会用旧内容冒充今日任务。"
                completed -> "今日任务已完成，限制已解除。"
                readDone -> "正文已读完，下一步完成答题。"
                else -> "今日任务未完成，请在18:00前阅读。"
            }
            dynamicStatus?.text = buildString {
                appendLine("本地文章：${database.articles().count()}篇｜启用来源：${database.sources().enabled().size}个")
                appendLine("采集：${AppUtils.describeJobStatus(this@MainActivity, "collection")}")
                appendLine("试跑：${AppUtils.describeJobStatus(this@MainActivity, "trial")}")
                append("生成：${AppUtils.describeJobStatus(this@MainActivity, "generation")}")
            }
            packageInfo?.text = if (contentPackage == null) "暂无内容包" else buildString {
                appendLine("最近内容：任务${contentPackage.taskDate}｜内容${contentPackage.date}")
                appendLine("摘要字符：${contentPackage.summaryCharCount}｜有效题库：${contentPackage.questions.size}题")
                append("当前模式：${modeName.label}")
                if (modeName == ReadingMode.STRICT) {
                    val failures = task.failedAttempts
                    require(failures >= 0) { "失败次数不能为负数" }
                    // The failure count is capped at 4 when indexing the thresholds, e.g. 2
                    // failures uses entry 2 and 7 failures uses entry 4.
                    append("\n已失败${failures}次；当前门槛${AppUtils.failurePercents[failures.coerceAtMost(4)]}%")
                }
            }
            readButton?.apply {
                // Reading is allowed whenever any package exists; when it is not today's, the
                // label names its task date and says it does not count.
                isEnabled = contentPackage != null
                text = if (packageAvailable) "阅读今日摘要" else "阅读最近内容（${contentPackage?.taskDate ?: "无"}，不计今日任务）"
            }
            // Quiz is enabled only for today's package, after reading is done and before the task
            // is completed.
            quizButton?.isEnabled = packageAvailable && readDone && !completed
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The database and utilities are initialized before render(), because updateDynamic()
        // reads from both.
        SynenexDatabase.getInstance(this)
        AppUtils.initialize(this)
        ReaderAlerts.record(this, "首页启动")
        // Registered before the first render; the listener checks root itself, so an early result
        // is ignored safely.
        runCatching { Shizuku.addRequestPermissionResultListener(permissionListener) }
        // Runtime notification permission exists only from Android 13, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 33)
        }
        MonitorService.start(this)
        OverlayLauncher.startOverlayService(this)
        render()
    }

    override fun onDestroy() {
        // Unregisters the listener added in onCreate so Shizuku no longer holds this activity;
        // failures are ignored, as they were at registration.
        runCatching { Shizuku.removeRequestPermissionResultListener(permissionListener) }
        super.onDestroy()
    }

    override fun onPause() {
        // Stops the periodic refresh while the screen is hidden.
        handler.removeCallbacks(refresher)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Skipped on the first resume, because onCreate has just rendered.
        if (::root.isInitialized) render()
        // Removing before posting keeps at most one pending copy of the refresher in the queue.
        handler.removeCallbacks(refresher)
        handler.post(refresher)
    }

    companion object {
        /** The Shizuku permission result's rebuild, skipped until the first render has made root. */
        @JvmStatic
        fun refreshIfAttached(activity: MainActivity) {
            if (activity::root.isInitialized) activity.render()
        }

        @JvmStatic
        fun showSelfCheckResult(activity: MainActivity) {
            activity.toast("自检完成：${activity.selfCheckStatus()}｜明细见运行日志")
            activity.render()
        }

        /** Writes the accessibility switch back through Shizuku; runs on a background thread. */
        @JvmStatic
        fun restoreAccessibility(activity: MainActivity) {
            ShizukuRestoreHelper.scheduleRestoreCheck(activity)
        }

        @JvmStatic
        fun showKeepAliveDone(activity: MainActivity) {
            activity.toast("保活已完成：${ShizukuRestoreHelper.getKeepAliveSummary(activity)}｜明细见运行日志")
            activity.render()
        }

        /** Called when the self-check finishes, on its thread: shows the result on the UI thread. */
        @JvmStatic
        fun showSelfCheckResultAfterRun(activity: MainActivity) {
            activity.runOnUiThread(MainActivityTask(activity, 1))
        }

        /** "今日" only rebuilds this screen. */
        @JvmStatic
        fun renderFromNav(activity: MainActivity) {
            activity.render()
        }

        @JvmStatic
        fun openHistory(activity: MainActivity) {
            activity.startActivity(Intent(activity, HistoryActivity::class.java))
        }

        @JvmStatic
        fun openSources(activity: MainActivity) {
            activity.startActivity(Intent(activity, SourcesActivity::class.java))
        }

        @JvmStatic
        fun openSettings(activity: MainActivity) {
            activity.startActivity(Intent(activity, SettingsActivity::class.java))
        }

        @JvmStatic
        fun invokeNavAction(onClick: Function0<*>, view: android.view.View) {
            onClick()
        }
    }
}
