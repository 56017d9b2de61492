/*
 * Shows a daily package for reading: today's package from TaskStateStore, or, with the extra
 * history_file, an archived one from files/package_history. Each section becomes a PageData page
 * (title, body and its citations). The reading_prefs mode picks one scrolling column (SCROLL) or one
 * section per page (PAGE) with previous/next buttons and horizontal flings; font_scale, card style,
 * text style and margin profile are applied to every page. The read-end button appears only after
 * the last section. For today's package it stores read_key = the task key and then follows the
 * reading mode: LENIENT completes the task, STANDARD and STRICT open QuizActivity. An archive or a
 * package dated another day is read without touching the task.
 */
package com.synenex.reader

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import java.io.File

class ReaderActivity : BaseScreenActivity() {
    private lateinit var store: TaskStateStore
    private lateinit var gestures: GestureDetector
    private var daily: DailyPackage? = null
    /**
     * True for an archive or a package whose task date is not today: such a package is only read.
     */
    private var detached = false
    private var pages: List<PageData> = emptyList()
    private var pageIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = TaskStateStore(this)
        gestures = GestureDetector(this, GestureTurnListener(this))
        val historyFile = intent.getStringExtra("history_file")
        // HistoryActivity passes the bare file name; only its name part is resolved, inside
        // package_history.
        val pkg = if (historyFile != null) {
            runCatching { AppUtils.parseContentPack(File(File(filesDir, "package_history"), File(historyFile).name).readText()) }.getOrNull()
        } else store.loadTask()
        if (pkg == null) {
            screen("阅读").addView(text(if (historyFile != null) "这份留档无法读取。" else "今天的内容还没有同步，请回到首页生成或导入。"))
            return
        }
        daily = pkg
        detached = historyFile != null || pkg.taskDate != TaskStateStore.today()
        pages = pkg.sections.map { val section = it as Section; PageData(section.title, section.body, section.citations) }
        render()
    }

    private fun render() {
        val pkg = daily ?: return
        val root = screen(pkg.title)
        val margin = ReadingPrefs.getMarginProfile(this)
        root.setPadding(dp(margin.h), dp(margin.v), dp(margin.h), dp(28))
        root.addView(text("任务日期：${pkg.taskDate}｜内容日期：${pkg.date}" + if (detached) "｜历史内容，不计入今日任务" else "", 13f))
        if (ReadingPrefs.getReadingMode(this) == ReadingPreferences.Mode.PAGE) {
            pages.getOrNull(pageIndex)?.let { root.addView(pageView(it)) }
            root.addView(text("第${pageIndex + 1} / ${pages.size}页（左右滑动也可翻页）", 13f))
            root.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(button("上一页", ReaderClickHandler(this@ReaderActivity, 0)).apply { isEnabled = pageIndex > 0 }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(button("下一页", ReaderClickHandler(this@ReaderActivity, 1)).apply { isEnabled = pageIndex < pages.size - 1 }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            })
            // Only the last section's page carries the read-end button.
            if (pageIndex >= pages.size - 1) root.addView(readEndButton())
        } else {
            pages.forEach { root.addView(pageView(it)) }
            root.addView(readEndButton())
        }
    }

    private fun pageView(page: PageData): LinearLayout {
        val card = card()
        val margin = ReadingPrefs.getMarginProfile(this)
        card.setPadding(dp(margin.h), dp(margin.v), dp(margin.h), dp(margin.v))
        // AUTO leaves the card clear over a dark wallpaper and white over a light one.
        val clear = when (StyleSwitchMaps.`$SwitchMap$com$synenex$reader$ReadingPreferences$CardStyle`[ReadingPrefs.getCardStyle(this).ordinal]) {
            1 -> true
            2 -> false
            else -> themed
        }
        if (clear) {
            card.background = null
            card.elevation = 0f
        }
        // AUTO picks light text only where a clear card shows a dark wallpaper.
        val light = when (StyleSwitchMaps.`$SwitchMap$com$synenex$reader$ReadingPreferences$TextStyle`[ReadingPrefs.getTextStyle(this).ordinal]) {
            1 -> false
            2 -> true
            else -> clear && themed
        }
        val color = if (light) Color.rgb(232, 236, 234) else Color.rgb(25, 32, 47)
        val scale = getSharedPreferences("reading_prefs", MODE_PRIVATE).getFloat("font_scale", 1f)
        card.addView(text(page.title, 21f * scale, true).apply { setTextColor(color) })
        card.addView(text(page.body, 17f * scale).apply { setTextColor(color) })
        page.citations.forEach {
            val citation = it as Citation
            card.addView(text("来源：${citation.source}｜${citation.url}\n证据：“${citation.evidenceQuote}”", 12f * scale).apply { setTextColor(color) })
        }
        return card
    }

    private fun readEndButton() = button(if (detached) "读完了" else "已读到末尾", ReaderClickHandler(this, 2))

    /**
     * Moves one section forward (1) or back (-1) in PAGE mode and stays within the first and last
     * page; in SCROLL mode there is nothing to turn.
     */
    fun turnPage(direction: Int) {
        if (daily == null || ReadingPrefs.getReadingMode(this) != ReadingPreferences.Mode.PAGE) return
        val next = (pageIndex + direction).coerceIn(0, maxOf(pages.size - 1, 0))
        if (next == pageIndex) return
        pageIndex = next
        render()
    }

    private fun finishReading() {
        if (detached) {
            toast("已读完；历史内容不计入今日任务。")
            finish()
            return
        }
        val key = store.getTaskKey() ?: return
        store.prefs.edit().putString("read_key", key).apply()
        RunLogger.logInfo(this, "今日摘要已读到末尾")
        when (ReadingModeSwitchMap.`$SwitchMap$com$synenex$reader$ReadingMode`[store.resolveMode().ordinal]) {
            // LENIENT: reading to the end completes the task.
            2 -> {
                store.markTaskComplete()
                runCatching { stopLockTask() }
                toast("已读到末尾，今日任务完成。")
                finish()
            }
            else -> startActivity(Intent(this, QuizActivity::class.java))
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The detector sees every touch first, so a fling turns the page wherever it starts.
        val flung = ::gestures.isInitialized && gestures.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev) || flung
    }

    companion object {
        @JvmStatic
        fun onPrevPageClick(activity: ReaderActivity, view: View): Unit? = activity.turnPage(-1)

        @JvmStatic
        fun onNextPageClick(activity: ReaderActivity, view: View): Unit? = activity.turnPage(1)

        @JvmStatic
        fun onReadEndClick(activity: ReaderActivity, view: View): Unit? = activity.finishReading()
    }
}
