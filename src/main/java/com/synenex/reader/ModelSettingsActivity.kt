/*
 * Builds the model settings screen, which covers the online provider, endpoint, model name, API
 * key, daily budget, JSON mode, usage display and the local model tiers. The screen first loads
 * the stored config from ModelConfigStore and fills the form from it. Choosing a provider
 * overwrites the URL, model name and hint through applyProvider. Saving rebuilds a ModelConfig
 * with readConfig and stores it together with the key. The local section reads and writes the
 * "use_local" and "local_fallback" preferences, and downloads run through ModelManager on a worker
 * thread. Most actions end in recreate(), so the screen is rebuilt from stored state rather than
 * patched in place.
 */
package com.synenex.reader

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale

@SuppressLint("SetTextI18n")
class ModelSettingsActivity : BaseScreenActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = ModelConfigStore(this)
        val config = store.loadConfig()
        screen("模型与预算").apply {
            addView(
                text(
                    "第一步：选择常用服务商，接口和模型名会自动填好；第二步：填写该服务商的API Key；第三步：设置每日人民币预算并保存。小众模型选最后一项自定义。",
                    15f,
                ),
            )
            val providers = ModelPresets.ALL
            val spinner =
                Spinner(this@ModelSettingsActivity).apply {
                    adapter =
                        ArrayAdapter(
                            this@ModelSettingsActivity,
                            android.R.layout.simple_spinner_dropdown_item,
                            providers.map(ModelProvider::label),
                        )
                }
            addView(text("模型服务商", 14f, true))
            addView(spinner)
            val hint = text("", 13f).also { addView(it) }
            val base = input(this@ModelSettingsActivity, "HTTPS接口地址（预设已填好，一般不用改）", config.baseUrl)
            val model = input(this@ModelSettingsActivity, "模型名（预设已填好，一般不用改）", config.model)
            addView(text("API Key（首次配置或更换接口地址时必填，只保存在本机）", 14f, true))
            val key =
                EditText(this@ModelSettingsActivity).apply {
                    this.hint = if (store.loadApiKey().isNotBlank()) "已保存；不修改请留空" else "仅在手机本机填写"
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                }
            addView(key)
            val budget = input(this@ModelSettingsActivity, "每日预算上限（人民币元）", config.dailyBudget.toString(), decimal = true)
            val json =
                Switch(this@ModelSettingsActivity).apply {
                    text = "请求JSON模式（接口报400时会自动关闭重试，一般保持开启）"
                    isChecked = config.jsonMode
                }
            addView(json)
            // indexOfFirst returns -1 when no preset matches the stored providerId, and takeIf
            // turns that into null, so an unknown id falls back to the first preset.
            val currentIndex = providers.indexOfFirst { it.id == config.providerId }.takeIf { it >= 0 } ?: 0
            spinner.setSelection(currentIndex)
            spinner.onItemSelectedListener =
                ProviderSelectListener(providers, base, model, hint, currentIndex)
            // Runs synchronously so the hint shows the preset note straight away. The next two
            // lines then put the saved URL and model name back over the preset defaults, so edited
            // values survive a reopen.
            applyProvider(providers, base, model, hint, currentIndex)
            base.setText(config.baseUrl)
            model.setText(config.model)
            // LocalDate.toString gives an ISO yyyy-MM-dd key in the Asia/Shanghai zone. The reset
            // button builds its key the same way, so both read and clear the same day's row.
            val today = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()
            val status = store.getUsageForDay(today)
            // "%.4f" rounds to four decimals with Locale.CHINA, so a cost of 0.012345 shows as
            // 0.0123.
            addView(text("今日估算费用${"%.4f".format(Locale.CHINA, status.dayCost)}元／每日预算${config.dailyBudget}元｜本月估算费用${"%.4f".format(Locale.CHINA, status.monthCost)}元（月度保护线默认100元）", 14f))
            addView(text("今日Token用量：输入${status.inputTokens}／输出${status.outputTokens}。只有成功返回的模型调用才会计入，失败请求不计费。", 13f))
            addView(button("重置今日估算费用（只清本机估算，不影响服务商真实账单）", ModelSettingsClickListener(store, this@ModelSettingsActivity, 0)))
            addView(button("保存模型配置") { saveConfigFromForm(store, providers, spinner, model, base, config, budget, json, key) })
            addView(button("测试真实模型接口", ModelSettingsClickListener(store, this@ModelSettingsActivity, 1)))
            addView(text("费用口径：按预设官方刊例参考价在本机估算，不等于真实账单；缓存命中、空闲时段或降价时实际更低。达到预算的80%记录警告，95%停止新增模型任务。自定义预设无参考价时只记录Token用量，不触发费用停止线。", 13f))
            addView(text("补充说明：估算值只累计本机成功返回的模型调用，与服务商后台的请求次数、消费金额不是同一口径；后台按自然日统计，跨天后本机“今日”会自动归零。更换服务商后，历史估算金额不会重新换算。", 13f))

            /* ── 本地模型（免 API）── */
            addView(text("本地模型（免 API 费用）", 18f, true))
            addView(text("在手机本地运行 Qwen2.5 小模型：不调用任何在线接口，因此不产生 API 费用，也不需要 API Key。代价是速度慢很多、单篇正文会被截断到约 1500 字、产出质量弱于在线模型。模型文件来自 ModelScope（国内直连），下载完成后可离线使用。", 13f))
            val localManager = ModelManager(this@ModelSettingsActivity)
            // 分级展示：先看内存与空间，再按内存给推荐档位。
            val ramMb = RunLogger.totalDeviceMemoryMb(this@ModelSettingsActivity)
            val spaceMb = localManager.availableSpaceMb()
            // Picks the last catalog entry in list order whose minRamMb fits the device. For
            // example, with tiers needing 2048, 4096 and 8192 MB and 6000 MB of RAM, the 4096 tier
            // is chosen. If nothing fits, the first entry is suggested.
            val suggested = ModelCatalog.models.lastOrNull { it.minRamMb <= ramMb } ?: ModelCatalog.models.first()
            addView(text("本机总内存${ramMb}MB｜可用存储${spaceMb}MB｜按内存推荐：${suggested.label}", 13f))
            val localSwitch = Switch(this@ModelSettingsActivity).apply {
                text = "改用本地模型生成（关闭则仍使用上面的在线服务商）"
                isChecked = store.isLocalEnabled()
                // Turning the switch on is refused unless resolveSelected finds a usable tier.
                // Resetting isChecked to false runs this listener again with checked false, so the
                // stored flag ends up false.
                setOnCheckedChangeListener { btn, checked ->
                    if (checked && localManager.resolveSelected() == null) {
                        btn.isChecked = false
                        toast("请先下载并选择一个档位")
                    } else {
                        store.settingsPrefs.edit().putBoolean("use_local", checked).apply()
                        toast(if (checked) "已切换到本地模型通道" else "已回到在线通道")
                    }
                }
            }
            addView(localSwitch)
            val localFallback = Switch(this@ModelSettingsActivity).apply {
                text = "在线通道失败或超预算时，自动改用本地模型"
                // A missing preference counts as enabled, so fallback is on until the user turns
                // it off.
                isChecked = store.settingsPrefs.getBoolean("local_fallback", true)
                setOnCheckedChangeListener(CheckedChangeDispatcher(0, store, this@ModelSettingsActivity))
            }
            addView(localFallback)
            val localStatus = text("", 13f).also { addView(it) }
            ModelCatalog.models.forEach { spec ->
                val downloaded = localManager.isDownloaded(spec)
                // A tier counts as selected only if its file is also downloaded, so a stale
                // selected id for a deleted file shows "下载" instead.
                val selected = localManager.getSelected() == spec.id && downloaded
                // The range starts at 1, so a reported RAM of 0 never shows a warning. For
                // example, 3000 MB against a minRamMb of 4096 adds the warning.
                val memHint = if (ramMb in 1 until spec.minRamMb) "｜本机内存低于建议值，可能加载失败或很慢" else ""
                addView(text("${spec.label}｜约${spec.sizeMb}MB｜建议内存${spec.minRamMb}MB起${memHint}\n${spec.note}", 13f))
                addView(
                    LinearLayout(this@ModelSettingsActivity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        addView(
                            button(
                                if (localManager.downloadingId == spec.id) "取消下载"
                                else if (downloaded && selected) "已选中" else if (downloaded) "使用此档位" else "下载",
                                ModelSettingsClickListener2(localManager, spec, this@ModelSettingsActivity, downloaded, selected, store, localStatus),
                            ),
                            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
                        )
                        if (downloaded) {
                            addView(
                                button("删除") {
                                    val wasSelected = localManager.getSelected() == spec.id
                                    val modelFile = localManager.modelFile(spec)
                                    val partialFile = localManager.partFile(spec)
                                    // && binds tighter than ||, so ok is false only when a file
                                    // that exists fails to delete. Missing model or partial files
                                    // count as success.
                                    val ok = !(modelFile.exists() && !modelFile.delete() || partialFile.exists() && !partialFile.delete())
                                    var message = ""
                                    // The selection is cleared even if deletion failed, so a
                                    // half-deleted tier is no longer selected.
                                    if (localManager.getSelected() == spec.id) {
                                        localManager.setSelected("")
                                    }
                                    RunLogger.logInfoTagged(localManager.appContext, "本地模型", "删除模型文件", mapOf("档位" to spec.label, "成功" to ok))
                                    if (!ok) {
                                        message = "删除失败：文件被占用或无权限"
                                    }
                                    // wasSelected was captured before the selection was cleared
                                    // above, so use_local is only turned off when the deleted tier
                                    // was the active one.
                                    if (wasSelected) {
                                        store.settingsPrefs.edit().putBoolean("use_local", false).apply()
                                    }
                                    toast(if (message.isEmpty()) "已删除 ${spec.label}" else message)
                                    recreate()
                                },
                                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
                            )
                        }
                    },
                )
            }
            addView(
                button("测试本地模型（加载并跑一次短指令）") {
                    if (localManager.resolveSelected() == null) {
                        toast("请先下载并选择一个档位")
                        return@button
                    }
                    it.isEnabled = false
                    (it as? Button)?.text = "正在加载并测试…"
                    Thread {
                        val message =
                            runCatching { LlmRouter(this@ModelSettingsActivity).selfTest() }
                                .getOrElse { error -> "本地自测失败：" + (error.message ?: error.javaClass.simpleName) }
                        runOnUiThread {
                            it.isEnabled = true
                            (it as? Button)?.text = "测试本地模型（加载并跑一次短指令）"
                            toast(message)
                        }
                    }.start()
                },
            )
            addView(
                button("释放本地模型内存") {
                    val app = applicationContext
                    ModelConfigStore(app)
                    ModelManager(app.applicationContext)
                    synchronized(Any()) { LocalLlm.free() }
                    toast("已释放本地模型占用的内存；下次生成会自动重新加载")
                },
            )
            addView(text("本地模型说明：安装包只内置 arm64-v8a 架构；模型加载后常驻内存，切换档位或不再使用时点上面的按钮释放。本地生成不计入预算，费用区显示的估算值只统计在线调用。", 12f))
        }
    }

    companion object {
        /** "重置今日估算费用": clears today's usage row and redraws the figures. */
        @JvmStatic
        fun resetTodayUsage(store: ModelConfigStore, activity: ModelSettingsActivity, view: View): Unit? = with(activity) {
            val dayKey = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()
            // The day key is recomputed at click time rather than reusing today, so a
            // screen left open past midnight clears the new day. recreate() then redraws
            // the zeroed figures.
            SynenexDatabase.Companion.getInstance(store.appContext).usage().clearDay(dayKey)
            toast("已清零本机今日估算费用与Token用量")
            recreate()
        }

        /** "测试真实模型接口": runs one short generation against the saved online config. */
        @JvmStatic
        fun testRealApi(store: ModelConfigStore, activity: ModelSettingsActivity, view: View): Unit? = with(activity) {
            // Checks the saved config, not the form, so unsaved edits are not what gets
            // tested.
            if (!store.isConfigured()) {
                toast("请先保存完整模型配置")
                return@with
            }
            // The button is disabled while the worker thread runs, so repeated taps cannot
            // start parallel test calls. The button is re-enabled on the UI thread when
            // the thread finishes.
            view.isEnabled = false
            (view as? Button)?.text = "正在测试真实接口…"
            // The network call runs off the main thread. runCatching captures any failure,
            // including the one thrown below, and only runOnUiThread touches the views.
            Thread {
                val result =
                    runCatching {
                        val smoke =
                            LlmRouter(activity).generate(
                                "你是接口连通性检查器。",
                                256,
                                "只返回JSON对象{\"ok\":true}，不要返回其他内容。",
                            )
                        // A response that parses but lacks an "ok" member is turned into a
                        // ModelException with code 0, so it reaches the toast as a
                        // failure.
                        if (!smoke.has("ok")) throw ModelException("接口已响应，但JSON结构不符合OpenAI兼容约定", 0)
                    }
                runOnUiThread {
                    view.isEnabled = true
                    (view as? Button)?.text = "测试真实模型接口"
                    val error = result.exceptionOrNull()
                    toast(if (error == null) "真实接口测试成功，可以开始采集和试跑" else error.message ?: "接口测试失败")
                }
            }.start()
        }

        /** The fallback switch stores its state under "local_fallback". */
        @JvmStatic
        fun onLocalFallbackChanged(store: ModelConfigStore, activity: ModelSettingsActivity, button: android.widget.CompoundButton, checked: Boolean) = with(activity) {
            store.settingsPrefs.edit().putBoolean("local_fallback", checked).apply()
            toast(if (checked) "已开启自动兜底" else "已关闭自动兜底，在线失败时直接报错")
        }

        /** A tier's main button: cancel its running download, select it, or start its download. */
        @JvmStatic
        fun onModelTierClick(localManager: ModelManager, spec: ModelSpec, activity: ModelSettingsActivity, downloaded: Boolean, selected: Boolean, store: ModelConfigStore, localStatus: TextView, view: View): Unit? = with(activity) {
            if (localManager.downloadingId == spec.id) {
                // Only sets the flag on the manager; nothing here stops the
                // running download thread directly.
                localManager.cancelled = true
                toast("已请求取消，正在停止…")
            } else if (downloaded && selected) {
                toast("当前已使用该档位")
            } else if (downloaded) {
                localManager.setSelected(spec.id)
                store.settingsPrefs.edit().putBoolean("use_local", true).apply()
                toast("已选择 ${spec.label}，并切换到本地模型通道")
                recreate()
            } else {
                // The button stays disabled until onDone calls recreate(). The
                // working cancel button is the one built when downloadingId
                // already equals this tier.
                view.isEnabled = false
                (view as? Button)?.text = "取消下载"
                localStatus.text = "正在下载 ${spec.label}…"
                val onProgress: (Long, Long) -> Unit = { done, total ->
                    runOnUiThread {
                        // Multiplying before dividing keeps Long precision, so
                        // 50 MB of 200 MB gives 25. An unknown total of 0
                        // shows 0% instead of dividing by zero.
                        val percent = if (total > 0L) (100 * done / total).toInt() else 0
                        // Integer division truncates, so 1,572,864 bytes
                        // displays as 1MB.
                        localStatus.text = "下载中 ${spec.label}：${done / 1024 / 1024}MB／${total / 1024 / 1024}MB（$percent%）"
                    }
                }
                val onDone: (String) -> Unit = { error ->
                    runOnUiThread {
                        // An empty error string is the success signal; any
                        // other text is shown as the failure message.
                        if (error.isEmpty()) {
                            localManager.setSelected(spec.id)
                            toast("${spec.label} 下载完成并已选中")
                        } else {
                            toast(error)
                        }
                        recreate()
                    }
                }
                // 同一时间只允许一个下载任务
                if (localManager.downloadingId.isNotEmpty()) {
                    onDone("已有下载任务在进行，请先等待完成或取消")
                } else {
                    // The id and the cleared cancel flag are set before the
                    // thread starts. That way a rebuilt screen already shows
                    // "取消下载", and an earlier cancel does not stop this new
                    // download.
                    localManager.downloadingId = spec.id
                    localManager.cancelled = false
                    Thread { localManager.download(spec, onProgress, onDone) }.start()
                }
            }
        }
    }

    /**
     * Saves the form and rebuilds the screen on success. Any exception from readConfig or
     * saveConfig is caught and shown as a toast, so nothing is stored partially from here.
     */
    private fun saveConfigFromForm(
        store: ModelConfigStore,
        providers: List<ModelProvider>,
        spinner: Spinner,
        model: EditText,
        base: EditText,
        config: ModelConfig,
        budget: EditText,
        json: Switch,
        key: EditText,
    ) {
        runCatching {
            // The raw key text is passed even when blank, and saveConfig decides what a blank key
            // means.
            store.saveConfig(readConfig(providers, spinner, model, base, config, budget, json), key.text.toString())
        }
            .onSuccess {
                toast("配置已保存，密钥不回显")
                // recreate() rebuilds the form, so the key field comes back empty and the saved
                // key is never shown.
                recreate()
            }
            .onFailure { toast(it.message ?: "保存失败") }
    }

    /**
     * Assembles a ModelConfig from the form. Prices come from the selected preset rather than from
     * any field, and monthlyBudget is copied unchanged from the loaded config.
     */
    private fun readConfig(
        providers: List<ModelProvider>,
        spinner: Spinner,
        model: EditText,
        base: EditText,
        config: ModelConfig,
        budget: EditText,
        json: Switch,
    ): ModelConfig {
        val provider = providers[spinner.selectedItemPosition]
        return ModelConfig(
            base.text.toString().trim(),
            model.text.toString().trim(),
            provider.inputPrice,
            provider.outputPrice,
            config.monthlyBudget,
            budget.text.toString().toDoubleOrNull() ?: 5.0,
            json.isChecked,
            provider.id,
        )
    }

    /**
     * Adds a bold label and then the field to this layout, and returns the field. The decimal flag
     * switches the keyboard to numeric input with a decimal point.
     */
    private fun LinearLayout.input(activity: ModelSettingsActivity, label: String, value: String, decimal: Boolean = false): EditText {
        addView(activity.text(label, 14f, true))
        return EditText(activity).apply {
            setText(value)
            if (decimal) {
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            }
        }.also(::addView)
    }
}

/**
 * Overwrites both fields and the hint from the preset at index. It is used for the initial fill
 * and for every later spinner change.
 */
fun applyProvider(providers: List<ModelProvider>, base: EditText, model: EditText, hint: TextView, index: Int) {
    val provider = providers[index]
    base.setText(provider.baseUrl)
    model.setText(provider.model)
    hint.text = provider.note
}

