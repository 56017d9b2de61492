/*
 * Builds the source-management screen: per-topic digest switches, built-in and custom feeds
 * grouped by topic and subfield with bulk and per-source enable controls, and a form for adding a
 * custom feed. Built-in sources are seeded before the first render. Every bulk change, deletion or
 * successful add writes to the database and then calls render again, so counts and cards come from
 * fresh rows. Feed tests run on a background thread with the triggering button disabled, and
 * results are posted back with runOnUiThread.
 */
package com.synenex.reader

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import java.util.UUID

@SuppressLint("SetTextI18n")
class SourcesActivity : BaseScreenActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); SynenexDatabase.seedBuiltinSources(this); render()
    }

    /**
     * Reads all sources and the article count once per call, then lays out the topic switches,
     * grouped source cards and the add form in that order.
     */
    private fun render() {
        val db = SynenexDatabase.getInstance(this)
        val root = screen("信息源")
        root.addView(text("结构：大方向 → 细支 → 具体网站。大方向总开关决定哪些主题进入每日摘要；细支可整组启停；逐源开关控制采集。正文不足或证据校验失败的文章不会进入题库。", 14f))
        val topics = mapOf("economy" to "经济·金融·国际局势", "energy" to "能源", "technology" to "科技·科学", "ai" to "人工智能与AI前沿")
        topics.forEach { (topic, label) ->
            root.addView(Switch(this).apply {
                text = "${label}进入摘要"
                isChecked = TopicPreferences.isTopicEnabled(this@SourcesActivity, topic)
                // The switch reads through TopicPreferences but writes its boolean directly into
                // the "topic_preferences" file under the topic key.
                setOnCheckedChangeListener(CheckedChangeDispatcher(1, this@SourcesActivity, topic))
            })
        }
        val sources = db.sources().all(); val count = db.articles().count()
        val active = sources.count { it.enabled }
        root.addView(text("已保存${count}篇文章｜内置+自定义共${sources.size}个来源，当前启用${active}个。首轮全量采集需要数分钟，之后按小时增量。", 13f))
        listOf("economy", "energy", "technology", "ai", "auto").forEach { topic ->
            val group = sources.filter { if (topic == "auto") it.topic !in listOf("economy", "energy", "technology", "ai") else it.topic == topic }
            // Topics with no sources get no header at all.
            if (group.isEmpty()) return@forEach
            root.addView(text("【${topicLabel(topic)}】${group.size}个来源", 20f, true).apply { setPadding(0, dp(18), 0, 0) })
            // Sources with a blank subfield are shown together under the "未分组" label.
            val subgroups = group.groupBy { it.subfield.ifBlank { "未分组" } }
            // Copying into a sorted map orders subgroups by natural string order instead of
            // groupBy's first-seen order.
            sortedMapOf<String, List<SourceEntity>>().apply { putAll(subgroups) }.forEach { (sub, items) ->
                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    addView(text("▸ $sub（${items.size}源，启用${items.count { it.enabled }}）", 16f, true).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) })
                    // Each source is updated one by one. The re-render afterwards refreshes the
                    // enabled counts in this row and in the cards.
                    addView(button("全启") { items.forEach { db.sources().setEnabled(it.id, true) }; render() })
                    addView(button("全停") { items.forEach { db.sources().setEnabled(it.id, false) }; render() })
                }
                root.addView(row)
                items.forEach { source -> root.addView(sourceCard(db, source)) }
            }
        }
        root.addView(text("添加自定义RSS／Atom", 22f, true).apply { setPadding(0, dp(20), 0, 0) })
        val name = EditText(this).apply { hint = "来源名称" }; val url = EditText(this).apply { hint = "https://公开订阅地址" }
        val topicSpinner = Spinner(this).apply { adapter = ArrayAdapter(this@SourcesActivity, android.R.layout.simple_spinner_dropdown_item, listOf("auto", "economy", "energy", "technology", "ai")) }
        root.addView(name); root.addView(url); root.addView(topicSpinner)
        root.addView(button("测试并添加来源") { val enteredName = name.text.toString().trim(); val enteredUrl = url.text.toString().trim(); if (enteredName.isBlank() || !enteredUrl.startsWith("https://")) return@button toast("请填写名称和HTTPS订阅地址"); val newSource = SourceEntity("custom-${UUID.randomUUID()}", enteredName, enteredUrl, topic = topicSpinner.selectedItem.toString(), builtIn = false, subfield = "自定义"); it.isEnabled = false; Thread {
            // Only a source that parsed successfully is stored.
            val result = ArticleFetcher(this).countArticles(newSource); if (result.isSuccess) db.sources().insert(newSource); runOnUiThread {
                // The button is re-enabled in both outcomes. On success the toast shows the parsed
                // item count and the screen is rebuilt to show the new card.
                it.isEnabled = true; val e = result.exceptionOrNull(); toast(if (e == null) "已添加，解析到${result.getOrThrow()}条内容" else "未添加：" + (e.message ?: "测试失败")); if (result.isSuccess) render()
            }
        }.start()
        })
    }

    private fun sourceCard(db: SynenexDatabase, source: SourceEntity) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(0, dp(8), 0, dp(8))
        // Toggling writes straight to the database without re-rendering, so the subgroup header
        // counts update only on the next render.
        addView(Switch(this@SourcesActivity).apply { text = source.name; isChecked = source.enabled; textSize = 16f; setOnCheckedChangeListener(CheckedChangeDispatcher(2, db, source)) })
        addView(text(source.url, 11f))
        val status = text("", 12f); status.text = sourceCardStatusText(source); addView(status)
        addView(button("测试此来源") {
            it.isEnabled = false; Thread {
                val result = ArticleFetcher(this@SourcesActivity).countArticles(source); runOnUiThread {
                    // A test from a card only rewrites this card's status line and shows a toast.
                    // The source object itself is not re-read.
                    it.isEnabled = true; val e = result.exceptionOrNull(); status.text = if (e != null) "测试失败：${e.message ?: "未知原因"}" else "测试成功，解析到${result.getOrThrow()}条内容"; toast(if (e != null) e.message ?: "测试失败" else "测试成功，解析到${result.getOrThrow()}条内容")
                }
            }.start()
        })
        // Only custom sources offer deletion. Built-in ones have no delete button.
        if (!source.builtIn) addView(button("删除自定义来源") { db.sources().deleteCustom(source.id); toast("已删除"); render() })
    }

    /**
     * A recorded error outranks a success time. A source with both values shows the error, and one
     * with neither shows "尚未采集".
     */
    private fun sourceCardStatusText(source: SourceEntity): String {
        return when {
            !source.lastError.isNullOrBlank() -> "最近错误：${source.lastError}"
            !source.lastSuccessAt.isNullOrBlank() -> "最近成功：${source.lastSuccessAt}"
            else -> "尚未采集"
        }
    }

    /**
     * Any topic other than the four named ones, including "auto", gets the
     * automatic-classification label.
     */
    private fun topicLabel(topic: String) = when (topic) {"economy" -> "经济 · 金融 · 国际局势"; "energy" -> "能源"; "technology" -> "科技 · 科学 · 航天生医"; "ai" -> "人工智能与AI前沿"; else -> "自动分类（按文章内容归入四大方向）"}

    companion object {
        @JvmStatic
        fun saveTopicPreference(activity: SourcesActivity, topic: String, buttonView: CompoundButton, enabled: Boolean) {
            activity.getSharedPreferences("topic_preferences", Context.MODE_PRIVATE).edit().putBoolean(topic, enabled).apply()
        }

        @JvmStatic
        fun setSourceEnabled(db: SynenexDatabase, source: SourceEntity, buttonView: CompoundButton, enabled: Boolean) {
            db.sources().setEnabled(source.id, enabled)
        }
    }
}
