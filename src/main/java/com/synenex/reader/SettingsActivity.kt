/*
 * Builds the settings screen as one long list of headings, cards, radio groups and buttons, and
 * connects each control to shared preferences, system settings pages, background job scheduling or
 * the Shizuku restore helper. render() rebuilds the whole layout from stored state every time it
 * runs, so onResume and any handler that changes a shown value call it again instead of updating
 * single views. Radio and dialog clicks go to listener objects built with this activity and a
 * small integer selector, and the companion's static methods take the activity explicitly, write
 * preferences and rerender. Document pickers report back through onActivityResult, where request
 * codes 42, 43 and 77 select content-pack import, content-pack export and wallpaper import.
 */
package com.synenex.reader

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import rikka.shizuku.Shizuku
import com.synenex.reader.ShizukuRestoreHelper as AccessibilityRestore

/**
 * Keeps no screen state between renders except root; every checked button, label and status line
 * is reread from preferences, TaskStateStore or system services each time render() runs.
 */
class SettingsActivity : BaseScreenActivity() {
    /**
     * Set by render() and then appended to by every addView call and by section(), so section()
     * must only run after render() has assigned it; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var root: LinearLayout

    /**
     * The layout is not built here; onResume, which follows onCreate, does the building.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        ReaderAlerts.checkAccessibilityState(this, "")
        // Rebuilding on every resume means permissions and states changed on a system page, such
        // as overlay access, battery exemption or the accessibility list, are reread when the user
        // comes back.
        render()
    }

    /**
     * Lays out every section from top to bottom. Each control captures its current value at build
     * time, so any handler that changes what a label, button text or status line shows must call
     * render() again.
     */
    @SuppressLint("BatteryLife")
    private fun render() {
        // One store per render, shared by the daily quiz mode group and its save button further
        // down.
        val state = TaskStateStore(this)
        root = screen("")
        root.addView(card().apply {
            addView(text("", 22f, true))
            // getString returns a nullable String, so the elvis turns a missing identity into an
            // empty string before concatenation.
            addView(text("" + (getSharedPreferences("identity_prefs", MODE_PRIVATE).getString("identity", "") ?: ""), 16f, true))
            addView(text(
                "决定每条新闻结尾“对我最实际的影响”怎么写；每条材料结尾固定三行：可能造成的影响、对我最实际的影响、跨领域影响。选好后重新生成今日内容即可生效。",
                12f
            ))
            addView(button("选择 / 修改我的身份") { showIdentityPicker() })
        })
        section(
            "一、阅读外观",
            "翻页方式、字号、壁纸对阅读页和首页同时生效；自定义壁纸只保存在本机，不上传。"
        )
        // Read once; every reading-mode button compares against this snapshot.
        val currentMode = ReadingPrefs.getReadingMode(this)
        root.addView(RadioGroup(this).apply {
            // Each button takes a fresh id from the shared AppUtils.nextViewId counter; the
            // RadioGroup relies on distinct ids to keep only one button checked.
            ReadingPreferences.Mode.entries.forEach { mode -> addView(RadioButton(this@SettingsActivity).apply {
                id = ++AppUtils.nextViewId
                text = mode.label
                isChecked = mode == currentMode
                setOnClickListener(ValueClickListener(this@SettingsActivity, mode, 1))
            }) }
        })
        // Font scale is stored as a float under font_scale in reading_prefs, with 1 as the default
        // when nothing is saved.
        val scale = getSharedPreferences("reading_prefs", MODE_PRIVATE).getFloat("font_scale", 1f)
        root.addView(RadioGroup(this).apply {
            listOf("" to 0.88f, "" to 1f, "" to 1.22f).forEach { (label, value) ->
                addView(RadioButton(this@SettingsActivity).apply {
                    // A 0.03 tolerance is used instead of equality, so a stored 0.8800001 still
                    // checks the 0.88 button, while a stored value such as 1.1 matches no preset
                    // and leaves all three unchecked.
                    id = ++AppUtils.nextViewId; text = label; isChecked = abs(scale - value) < 0.03f
                    // coerceIn keeps the saved value within 0.8 to 1.5; all three presets already
                    // lie inside that range, so the clamp leaves them unchanged. No rerender
                    // follows because the group has already moved its own check.
                    setOnClickListener { getSharedPreferences("reading_prefs", MODE_PRIVATE).edit().putFloat("font_scale", value.coerceIn(0.8f, 1.5f)).apply() }
                })
            }
        })

        root.addView(text("", 15f, true))
        root.addView(RadioGroup(this).apply {
            ReadingPreferences.CardStyle.entries.forEach { style ->
                addView(RadioButton(this@SettingsActivity).apply {
                    id = ++AppUtils.nextViewId
                    text = style.label
                    // The card style is reread from ReadingPrefs once per button, so each entry
                    // compares against the same stored value.
                    isChecked = ReadingPrefs.getCardStyle(this@SettingsActivity) == style
                    setOnClickListener(ValueClickListener(this@SettingsActivity, style, 2))
                })
            }
        })

        root.addView(text("", 15f, true))
        root.addView(RadioGroup(this).apply {
            ReadingPreferences.TextStyle.entries.forEach { style ->
                addView(RadioButton(this@SettingsActivity).apply {
                    id = ++AppUtils.nextViewId
                    text = style.label
                    isChecked = ReadingPrefs.getTextStyle(this@SettingsActivity) == style
                    setOnClickListener(ValueClickListener(this@SettingsActivity, style, 3))
                })
            }
        })
        root.addView(text("", 15f, true))
        root.addView(RadioGroup(this).apply {
            ReadingPreferences.MarginProfile.entries.forEach { profile ->
                addView(RadioButton(this@SettingsActivity).apply {
                    id = ++AppUtils.nextViewId
                    text = profile.label
                    isChecked = ReadingPrefs.getMarginProfile(this@SettingsActivity) == profile
                    setOnClickListener(ValueClickListener(this@SettingsActivity, profile, 4))
                })
            }
        })
        val currentWallpaper = ReadingPrefs.getWallpaperId(this)
        // The button text is built from the label the wallpaperLabels lookup returns for the
        // stored wallpaper id.
        root.addView(button("" + ReadingPrefs.wallpaperLabels[currentWallpaper]) { pickWallpaper() })
        root.addView(button("导入自定义壁纸（本机图片，不上传）") {
            runCatching {
                // Request code 77 routes the picked image to wallpaper import in onActivityResult;
                // runCatching catches the case where no activity can handle the picker intent.
                startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply { type = "image/*"; addCategory(Intent.CATEGORY_OPENABLE) }, 77)
            }.onFailure { toast("当前系统没有可用图片选择器") }
        })

        section(
            "",
            "采集、摘要、出题和存储均在本机完成；无需电脑、服务器地址或设备令牌。"
        )
        root.addView(button("信息源：大方向 → 细支 → 逐源开关与自定义RSS") { startActivity(Intent(this, SourcesActivity::class.java)) })
        root.addView(button("") { startActivity(Intent(this, ModelSettingsActivity::class.java)) })
        section(
            "三、后台运行与保活",
            "定时采集和07:30生成依赖系统后台调度；ColorOS默认省电策略较激进，建议按保活清单逐项核对。"
        )
        // Status lines for the collection and generation jobs are read once, when the screen is
        // built.
        root.addView(text("" + AppUtils.describeJobStatus(this, "collection") + "" + AppUtils.describeJobStatus(this, "generation"), 14f))
        root.addView(button("开启常驻状态通知") {
            // Android 13 and later need the notification runtime permission. The service is
            // started right after the request without waiting for the user's answer, which is why
            // the toast asks the user to check the shade.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), 33)
            }
            LocalJobsNotifier.startMonitorService(this)
            toast("已请求开启；请在通知栏核对真实状态")
        })
        // Stops MonitorService directly, without touching any stored flag.
        root.addView(button("") { stopService(Intent(this, MonitorService::class.java)) })
        root.addView(button("重新登记后台任务") {
            // Reregisters the repeating jobs and then the separate daily 18:00 one.
            AppUtils.scheduleAllJobs(this)
            AppUtils.scheduleDailyAt18(this)
            toast("小时采集、07:30生成、08:00检查、18点限制和无障碍看门狗已重新登记")
        })
        root.addView(button("") { requestBatteryExemption() })
        root.addView(button("") { requestExactAlarm() })
        root.addView(button("") { showNoticeDialog() })
        section(
            "",
            "开启后屏幕显示可拖动小窗：文章数、今日任务、无障碍状态；点击小窗回到知衡。与18点全屏限制层是两个独立功能。"
        )
        // Captured at build time and passed into toggleOverlay, which rechecks the permission
        // before starting the service.
        val overlayAllowed = Settings.canDrawOverlays(this)
        root.addView(text("" + (if (overlayAllowed) "" else "") + "｜当前状态：" + (if (OverlayLauncher.isOverlayEnabled(this)) "" else ""), 14f))
        root.addView(button("开启今日状态悬浮窗") { toggleOverlay(overlayAllowed, this, it) })
        root.addView(button("") {
            // The enabled flag is cleared before the service is stopped.
            getSharedPreferences("overlay_prefs", MODE_PRIVATE).edit().putBoolean("enabled", false).apply()
            stopService(Intent(this, StatusOverlayService::class.java))
            toast("")
        })

        section(
            "五、每日答题模式",
            "模式在当天内容包首次使用后固定，防止18点前临时降档；新选择从下一个内容包生效。"
        )
        // Uses the ReadingMode enum, which is separate from ReadingPreferences.Mode above; the
        // buttons are added in entries order.
        val modeGroup = RadioGroup(this).apply {
            ReadingMode.entries.forEach { mode ->
                addView(RadioButton(this@SettingsActivity).apply {
                    id = ++AppUtils.nextViewId; text = mode.label; isChecked = state.getConfiguredMode() == mode
                })
            }
        }
        root.addView(modeGroup)
        root.addView(button("") {
            // Maps the checked id back to an enum position. Because buttons were added in entries
            // order, the child index equals the ordinal. With nothing checked the id is -1,
            // findViewById returns null, indexOfChild returns -1, and nothing is saved.
            val selected = modeGroup.checkedRadioButtonId
            val index = modeGroup.indexOfChild(modeGroup.findViewById<RadioButton>(selected))
            if (index >= 0) {
                // Stores the enum name under configured_mode. Per the section text, a day whose
                // mode is already fixed keeps that mode, and the new value applies from the next
                // content pack.
                state.prefs.edit().putString("configured_mode", ReadingMode.entries[index].name).apply()
                toast("已保存；已锁定模式当天不变")
            }
        })

        section(
            "六、主力机：无障碍与受限设置",
            "知衡不能自行授予系统权限。侧载安装出现“系统已拒绝授予访问权限”时，请先在应用信息页允许受限设置。"
        )
        root.addView(button("第一步：打开知衡应用详情") {
            // The package: URI opens this app's own details page, where the restricted-settings
            // switch for sideloaded apps is found.
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        })
        root.addView(button("第二步：打开无障碍设置") { requestAccessibility() })
        root.addView(button("查看完整授权指引") { showAccessibilityGuide() })
        // accessibilityEnabled only reads the system's enabled list, so this line cannot confirm
        // that the service is actually connected.
        root.addView(text("当前无障碍服务：${if (accessibilityEnabled()) "系统列表已启用，仍需核对服务连接" else ""}\n看门狗：每15分钟自动检测；被系统关闭时发出高优先级恢复提醒（普通应用无法阻止系统关闭，只能及时发现并引导恢复）。", 14f))

        section("", "")
        // getPackageInfo throws when the package is absent; runCatching turns that into a failure,
        // and getOrDefault(false) below reads it as not installed.
        val hookInstalled = runCatching { packageManager.getPackageInfo("", 0) != null }
        // Checks in order: not installed, installed with its content provider resolving, and
        // otherwise installed but not active.
        val hookStatus = when {
            !hookInstalled.getOrDefault(false) -> ""
            runCatching { packageManager.resolveContentProvider("", 0) != null }.getOrDefault(false) -> ""
            else -> "已安装，未检测到激活"
        }
        root.addView(text("$hookStatus", 14f))
        root.addView(text(
            "自动写回无障碍：" + (if (AccessibilityRestore.isAutoRestoreEnabled(this)) "" else "") + "" +
                (if (AccessibilityRestore.isShizukuRunning()) "" else "") + "" +
                (if (AccessibilityRestore.isShizukuGranted()) "" else ""),
            14f
        ))
        root.addView(button("") { requestShizukuPermission() })
        // The label reflects the flag at build time; toggleAutoRestore rerenders, so the text
        // flips after each tap.
        root.addView(button(if (AccessibilityRestore.isAutoRestoreEnabled(this)) "关闭自动写回无障碍" else "开启自动写回无障碍") {
            toggleAutoRestore()
        })
        root.addView(button("") { startAccessibilityWriteBack() })
        // A time of 0 means no check has been recorded yet; otherwise the time is formatted in the
        // China locale and followed by the stored result text.
        val checkTime = AccessibilityRestore.lastCheckTime(this)
        val checkText = if (checkTime == 0L) "" else SimpleDateFormat("", Locale.CHINA).format(Date(checkTime)) + "" + AccessibilityRestore.lastCheckResult(this)
        root.addView(text("" + checkText + "｜逐条明细见运行日志", 13f))
        root.addView(button("") { runAccessibilityCheck() })
        root.addView(button("") { openHelperApp() })
        root.addView(button("") { openDownloadPage() })
        root.addView(button("") {
            // getSystemService can return null, in which case the safe call skips copying, but the
            // toast still shows.
            getSystemService(ClipboardManager::class.java)?.setPrimaryClip(
                ClipData.newPlainText("", "adb shell sh /sdcard/Android/data/moe.shizuku.privileged.api/start.sh")
            )
            toast("")
        })
        root.addView(button("查看激活步骤") { showActivationSteps() })

        val dpm = getSystemService(DevicePolicyManager::class.java)
        // Any exception from isDeviceOwnerApp counts as not device owner, as does a null
        // DevicePolicyManager.
        val isDeviceOwner = runCatching { dpm?.isDeviceOwnerApp(packageName) == true }.getOrDefault(false)
        section(
            "七、备用机：Device Owner",
            "Device Owner仍属于备用机专用路线，需要清空账号和ADB配置；它不是纯手机主力机的前置条件。当前状态：" + (if (isDeviceOwner) "" else "")
        )
        root.addView(button("") {
            // The component is written in relative form, so the receiver class is resolved inside
            // this app's package.
            val cmd = "adb shell dpm set-device-owner $packageName/.AdminReceiver"
            getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("Device Owner", cmd))
            toast("")
        })
        root.addView(button("") {
            // Uses a raw action string; if no activity handles it, the failure toast is shown.
            runCatching { startActivity(Intent("android.settings.DEVICE_ADMIN_SETTINGS")) }
                .onFailure { toast("当前系统没有独立设备管理设置页") }
        })

        section("", "任务异常时把“运行日志＋真机自检”截图发给维护者。")
        root.addView(button("") { showImportExportDialog() })
        root.addView(button("") { showDiagnostics() })
        root.addView(button("") { startActivity(Intent(this, LogsActivity::class.java)) })
        root.addView(text("版本：0.6.2（24）｜构建2026-12-10", 11f))
    }

    /**
     * Compares this service's short component name with each colon-separated entry in
     * ENABLED_ACCESSIBILITY_SERVICES. Each entry is unflattened and reflattened, so
     * pkg/pkg.ReadingAccessibilityService and pkg/.ReadingAccessibilityService both reduce to the
     * short form and match. A null setting, an empty entry or an entry that cannot be parsed gives
     * false.
     */
    private fun accessibilityEnabled(): Boolean {
        val flat = ComponentName(this, ReadingAccessibilityService::class.java).flattenToShortString()
        val value = Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        return value?.split(':')?.any { ComponentName.unflattenFromString(it.trim())?.flattenToShortString() == flat } == true
    }

    /**
     * Adds a large heading with top padding; a blank subtitle adds no second view at all.
     */
    private fun section(title: String, subtitle: String = "") {
        val view = text(title, 21f, true)
        view.setPadding(0, dp(20), 0, 0)
        root.addView(view)
        if (subtitle.isNotBlank()) root.addView(text(subtitle, 13f))
    }

    /**
     * Items appear in IdentityStore.occupations order, so the tapped index points back into that
     * same list.
     */
    private fun showIdentityPicker() {
        AlertDialog.Builder(this)
            .setTitle("选择你的身份")
            .setItems(IdentityStore.occupations.toTypedArray(), DialogClickListener(this, 0))
            .show()
    }

    private fun pickWallpaper() {
        // The custom wallpaper is only offered once an image has been imported
        val ids = ReadingPrefs.wallpaperIds.filter { it != "custom" || ReadingPrefs.customWallpaperFile(this).length() > 0L }
        // The filtered ids list, not the full wallpaperIds, is handed to the listener, so a tapped
        // index always matches the list that was shown.
        AlertDialog.Builder(this)
            .setTitle("")
            .setItems(ids.map { ReadingPrefs.wallpaperLabels[it] }.toTypedArray(), SettingsDialogClickListener(this, ids, 0))
            .show()
    }

    private fun requestAccessibility() {
        startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
    }

    private fun showActivationSteps() {
        AlertDialog.Builder(this)
            .setTitle("")
            .setMessage("")
            .setPositiveButton("", null)
            .show()
    }

    private fun showAccessibilityGuide() {
        AlertDialog.Builder(this)
            .setTitle("")
            .setMessage("")
            .setPositiveButton("", null)
            .show()
    }

    /**
     * Before Android 12 (S), exact alarms need no separate grant, so only a toast is shown.
     */
    private fun requestExactAlarm() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) { toast("当前系统无需单独授权"); return }
        runCatching { startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:$packageName"))) }
            .onFailure { toast("当前系统没有独立精确闹钟设置页") }
    }

    /**
     * Returns early if the app is already exempt. Otherwise it tries the per-app request dialog,
     * then falls back to the general optimization list. If both fail, nothing is shown to the
     * user.
     */
    private fun requestBatteryExemption() {
        val power = getSystemService(PowerManager::class.java)
        if (power?.isIgnoringBatteryOptimizations(packageName) == true) { toast("当前已忽略电池优化"); return }
        runCatching {
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
        }.onFailure {
            runCatching { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
        }
    }

    private fun openDownloadPage() {
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(""))) }
            .onFailure { toast("无法打开下载页") }
    }

    /**
     * getLaunchIntentForPackage returns null when the package is missing or has no launcher
     * activity, and that case leads to the toast.
     */
    private fun openHelperApp() {
        val launchIntent = packageManager.getLaunchIntentForPackage("")
        if (launchIntent != null) {
            startActivity(launchIntent)
        } else {
            toast("")
        }
    }

    /**
     * pingBinder is false when the Shizuku service is not running, and any exception also counts
     * as not ready. Exceptions from requestPermission are swallowed, and the final toast runs
     * either way.
     */
    private fun requestShizukuPermission() {
        val ready = runCatching { Shizuku.pingBinder() }.getOrDefault(false)
        if (!ready) {
            toast("")
            return
        }
        runCatching { Shizuku.requestPermission(2026) }
        toast("")
    }

    /**
     * Secure-settings write access is a precondition. The write itself runs on a new thread so the
     * UI thread is not blocked, and the toast only says the write has started.
     */
    private fun startAccessibilityWriteBack() {
        if (!AccessibilityRestore.canWriteSecureSettings(this)) { toast(""); return }
        toast("正在后台写回，请稍后到系统无障碍设置确认；结果见运行日志")
        Thread(SettingsActivityTask(this, 0)).start()
    }

    /**
     * An unset flag reads as true, so the first tap stores false. render() follows so the button
     * label and status line show the new value.
     */
    private fun toggleAutoRestore() {
        val next = !getSharedPreferences("shizuku_prefs", MODE_PRIVATE).getBoolean("auto_restore", true)
        getSharedPreferences("shizuku_prefs", MODE_PRIVATE).edit().putBoolean("auto_restore", next).apply()
        render()
    }

    /**
     * Requires Shizuku to be both running and granted. The check runs on a worker thread, and its
     * callback is posted back with runOnUiThread because refreshing rebuilds views, which must
     * happen on the main thread.
     */
    private fun runAccessibilityCheck() {
        if (!AccessibilityRestore.isShizukuRunning() || !AccessibilityRestore.isShizukuGranted()) { toast(""); return }
        toast("正在后台执行，完成后本页会更新结果，明细见运行日志")
        Thread {
            AccessibilityRestore.runShizukuCheck(this) { runOnUiThread(SettingsActivityTask(this, 1)) }
        }.start()
    }

    private fun showNoticeDialog() {
        AlertDialog.Builder(this)
            .setTitle("")
            .setMessage("")
            .setPositiveButton("", null)
            .show()
    }

    /**
     * Index 0 is import and any other index is export, as handled by onImportExportChosen.
     */
    private fun showImportExportDialog() {
        AlertDialog.Builder(this)
            .setTitle("")
            .setItems(arrayOf("", "导出当前内容包"), DialogClickListener(this, 1))
            .show()
    }

    /**
     * Request code 42 sends the picked JSON document to content-pack import in onActivityResult.
     */
    private fun openImport() {
        runCatching {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.type = "application/json"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            startActivityForResult(intent, 42)
        }.onFailure { toast("当前系统没有可用文件选择器") }
    }

    /**
     * Checks that a pack exists before opening the picker, so the user is not asked for a file
     * that could never be written; request code 43 then routes to export.
     */
    private fun openExport() {
        if (TaskStateStore(this).loadTask() == null) {
            toast("当前没有可导出的内容包")
            return
        }
        runCatching {
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            intent.type = "application/json"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.putExtra(Intent.EXTRA_TITLE, "" + TaskStateStore.today() + "")
            startActivityForResult(intent, 43)
        }.onFailure { toast("当前系统没有可用文件选择器") }
    }

    /**
     * Collects a plain-text health report, logs it, and shows it in a dialog. It runs database
     * queries directly on the calling (UI) thread. Built-in sources are seeded first so the source
     * counts below include them.
     */
    private fun showDiagnostics() {
        val builder = AlertDialog.Builder(this).setTitle("")
        SynenexDatabase.seedBuiltinSources(this)
        val task = TaskStateStore(this).loadTask()
        val db = SynenexDatabase.getInstance(this)
        val report = mutableListOf<String>()
        report += if (task == null) {
            "○ 内容包：尚未生成"
        } else {
            // validate returns the missing parts; an empty list means the pack is complete.
            val missing = task.validate()
            if (missing.isEmpty()) "" + task.summaryCharCount else "" + missing.joinToString("")
        }
        // The safe call makes a missing task count as not today.
        report += if (task?.date == TaskStateStore.today()) "✓ 任务日期：今天" else "○ 任务日期：不是今天，限制不会启用"
        // Every question count must need exactly the rounded-up share of correct answers
        var thresholdsOk = true
        // Covers totals 5 through 10 and levels 0 through 4, which is 30 pairs. The test requires
        // (required−1)·100 < scaled ≤ required·100. For example, if backoffPercent gave 70 for
        // some level, a total of 7 gives scaled 490, and only required 5 passes (400 < 490 ≤ 500).
        // A failing pair only clears the flag and is not named.
        for (total in 5 until 11) {
            for (level in 0 until 5) {
                val required = AppUtils.roundQuota(total, level)
                val scaled = AppUtils.backoffPercent(level) * total
                if (required * 100 < scaled || (required - 1) * 100 >= scaled) {
                    thresholdsOk = false
                }
            }
        }
        report += if (thresholdsOk) "✓ 30组题数×门槛向上取整：通过" else ""
        report += "○ 本地数据：" + db.articles().count() + "篇文章｜启用" + db.sources().enabled().size + ""
        val sources = db.sources().all()
        // Sources are counted as distinct subfields by their topic/subfield pair, so the same
        // subfield name under two topics counts twice.
        val subfieldCount = sources.map { it.topic + "/" + it.subfield }.toSet().size
        val customCount = sources.count { !it.builtIn }
        report += "" + sources.size + "" + subfieldCount + "" + customCount + ""
        report += "" + (if (OverlayLauncher.isOverlayEnabled(this)) "" else "") + "" + (if (Settings.canDrawOverlays(this)) "" else "")
        val modelStore = ModelConfigStore(this)
        val config = modelStore.load()
        val provider = ModelPresets.findPreset(config.providerId)
        report += if (modelStore.isConfigured()) "" + provider.label + "" + config.model + "" else ""
        // The usage day key uses the Asia/Shanghai date regardless of the device's time zone.
        val costs = modelStore.getUsageForDay(LocalDate.now(ZoneId.of("Asia/Shanghai")).toString())
        val todayCost = String.format(Locale.CHINA, "", costs.dayCost)
        val monthCost = String.format(Locale.CHINA, "", costs.monthCost)
        val pricingNote = if (config.hasPricing()) "" else "（无参考价，仅记录用量）"
        report += "○ 预算：每日" + config.dailyBudget + "元｜今日估算" + todayCost + "元｜本月估算" + monthCost + "" + pricingNote
        // Only sources with a non-blank lastError count, and only the first two errors are quoted
        // in the report.
        val failing = db.sources().all().filter { it.lastError.isNotBlank() }
        report += if (failing.isEmpty()) {
            "✓ 来源错误：无记录"
        } else {
            "" + failing.size + "" + failing.take(2).joinToString("") { it.lastError }
        }
        report += "○ 采集执行：" + AppUtils.describeJobStatus(this, "collection")
        report += "○ 试跑执行：" + AppUtils.describeJobStatus(this, "trial")
        report += "○ 生成执行：" + AppUtils.describeJobStatus(this, "generation")
        report += if (accessibilityEnabled()) "✓ 无障碍：系统列表已启用" else ""
        report += if (AccessibilityStatus.isServiceAlive()) "✓ 无障碍服务：已连接" else ""
        report += if (getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(packageName) == true) "" else ""
        // canScheduleExactAlarms exists only from Android 12, so older systems get no line for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            report += if (getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms() == true) "" else ""
        }
        val dpm = getSystemService(DevicePolicyManager::class.java)
        val isDeviceOwner = runCatching { dpm?.isDeviceOwnerApp(packageName) == true }.getOrDefault(false)
        report += if (isDeviceOwner) "" else "○ Device Owner：未激活（主力机可忽略）"
        // The whole report is written to the run log as well, which the section text asks users to
        // send along with a screenshot.
        RunLogger.logInfo(this, "" + report.joinToString(""))
        builder
            .setMessage("版本0.6.2（24）｜构建2026-12-10\n\n" + report.joinToString("\n"))
            .setPositiveButton("", null)
            .show()
    }

    /**
     * Returns silently when no URI came back or the result is not OK. Inside, every failure,
     * including the deliberate IllegalStateExceptions, goes to the single onFailure toast, so
     * those exception messages are the text the user sees.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data ?: return
        if (resultCode != RESULT_OK) return
        runCatching {
            val state = TaskStateStore(this)
            if (requestCode == 42) {
                val restrictionOn = state.isRestrictionActive()
                val completedToday = state.isTaskDateToday() && state.isTaskComplete()
                // Blocks replacing the pack while the restriction is active or after today's pack
                // is finished.
                if (restrictionOn || completedToday) throw IllegalStateException("限制期间或今日完成后不能更换内容包")
                // The read is capped at 20_000_000 by readLimitedText before the text reaches
                // saveTask.
                state.saveTask(AppUtils.readLimitedText(contentResolver.openInputStream(uri), 20_000_000))
                toast("")
            } else if (requestCode == 43) {
                val pack = state.loadTask() ?: throw IllegalStateException("没有可导出的内容包")
                val output = contentResolver.openOutputStream(uri) ?: throw IllegalStateException("无法打开导出文件")
                // use closes the stream even if the write throws; the pack is written as UTF-8
                // JSON text.
                output.use { it.write(pack.toJson().toString().toByteArray(Charsets.UTF_8)) }
                toast("内容包已导出")
            } else if (requestCode == 77) {
                val imported = ReadingPrefs.importCustomWallpaper(this, uri)
                toast(if (imported) "壁纸已导入并应用" else "")
                // Rerenders only on success, so the wallpaper button label updates.
                if (imported) render()
            }
        }.onFailure { toast(it.message ?: "") }
    }

    companion object {
        /** Writes the accessibility switch back through Shizuku; runs on a background thread. */
        @JvmStatic
        fun writeBackAccessibility(activity: SettingsActivity) {
            AccessibilityRestore.restoreNow(activity)
        }

        @JvmStatic
        fun refreshScreen(activity: SettingsActivity) {
            activity.render()
        }

        @JvmStatic
        fun onIdentityChosen(activity: SettingsActivity, dialog: DialogInterface, which: Int) {
            val choice = IdentityStore.occupations[which]
            if (choice == "其他（自定义）") {
                val input = EditText(activity).apply { hint = "填写你的身份，如：大学生、网店店主" }
                AlertDialog.Builder(activity)
                    .setTitle("")
                    .setView(input)
                    .setPositiveButton("", SettingsDialogClickListener(activity, input, 1))
                    .setNegativeButton("", null)
                    .show()
            } else {
                IdentityStore.saveIdentity(activity, choice)
                activity.render()
            }
        }

        @JvmStatic
        fun onCustomIdentityEntered(activity: SettingsActivity, input: EditText, dialog: DialogInterface, which: Int) {
            IdentityStore.saveIdentity(activity, input.text.toString())
            activity.render()
        }

        @JvmStatic
        fun onImportExportChosen(activity: SettingsActivity, dialog: DialogInterface, which: Int) {
            if (which == 0) activity.openImport() else activity.openExport()
        }

        @JvmStatic
        fun onWallpaperChosen(activity: SettingsActivity, ids: List<String>, dialog: DialogInterface, which: Int) {
            ReadingPrefs.setWallpaper(activity, ids[which])
            activity.render()
        }

        @JvmStatic
        fun setReadingMode(activity: SettingsActivity, mode: ReadingPreferences.Mode, view: View) {
            activity.getSharedPreferences("reading_prefs", MODE_PRIVATE).edit().putString("mode", mode.name).apply()
        }

        @JvmStatic
        fun setCardStyle(activity: SettingsActivity, style: ReadingPreferences.CardStyle, view: View) {
            activity.getSharedPreferences("reading_prefs", MODE_PRIVATE).edit().putString("card_style", style.name).apply()
            activity.render()
        }

        @JvmStatic
        fun setTextStyle(activity: SettingsActivity, style: ReadingPreferences.TextStyle, view: View) {
            activity.getSharedPreferences("reading_prefs", MODE_PRIVATE).edit().putString("text_style", style.name).apply()
            activity.render()
        }

        @JvmStatic
        fun setMarginProfile(activity: SettingsActivity, profile: ReadingPreferences.MarginProfile, view: View) {
            activity.getSharedPreferences("reading_prefs", MODE_PRIVATE).edit().putString("margin", profile.name).apply()
            activity.render()
        }

        /** The overlay switch-on button; overlayAllowed is the permission state when the screen was built. */
        @JvmStatic
        fun toggleOverlay(overlayAllowed: Boolean, activity: SettingsActivity, view: View) = with(activity) {
            if (!overlayAllowed) {
                toast("请先在系统页面允许知衡“显示在其他应用上层”，返回后再点开启")
                runCatching { startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))) }.onFailure { toast("当前系统没有悬浮窗授权页") }
            } else {
                if (Settings.canDrawOverlays(this)) {
                    getSharedPreferences("overlay_prefs", MODE_PRIVATE).edit().putBoolean("enabled", true).apply()
                    runCatching { startForegroundService(Intent(this, StatusOverlayService::class.java)) }.exceptionOrNull()
                        ?.let { RunLogger.logInfo(this, "" + it::class.java.simpleName) }
                }
                toast("悬浮窗已请求开启；若未出现请查看运行日志")
            }
        }
    }
}
