/*
 * Shows a library of archived daily packages. render reads every .json file in package_history
 * under the app files directory, parses each with parseContentPack into a HistoryEntry summary,
 * and lists them as cards. Each card's button calls openReader, which starts ReaderActivity with
 * only the file name as the history_file extra. Rendering happens once, from onCreate, so archives
 * added later appear only when the screen is created again.
 */
package com.synenex.reader

import android.content.Intent
import android.os.Bundle
import android.util.AtomicFile
import java.io.File
import app.llm.ModelClient

class HistoryActivity : BaseScreenActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    render()
  }

  private fun render() {
    val root = screen("内容库")
    root.addView(text("每次生成、试跑、导入都会自动留档。历史摘要随时可读，不占用今日任务，也不会触发或解除18点限制。", 14f))
    val appContext = applicationContext
    appContext.getSharedPreferences("task_state", 0)
    AtomicFile(File(appContext.filesDir, "daily_package.json"))
    val historyDir = File(appContext.filesDir, "package_history")
    // Archived packages that fail to parse are skipped
    val packages = synchronized(ModelClient::class.java) {
      (historyDir.listFiles(JsonFileFilter()) ?: emptyArray())
        .mapNotNull { file ->
          runCatching {
            val pkg = AppUtils.parseContentPack(file.readText())
            HistoryEntry(
              file.name,
              pkg.taskDate,
              pkg.date,
              pkg.title,
              pkg.producer,
              pkg.summaryCharCount,
              pkg.questions.size,
              pkg.generatedAt,
            )
          }.getOrNull()
        }
        .sortedWith(compareByDescending { it.fileName })
    }
    // Reached both when the directory is missing, because listFiles returns null and an empty
    // array is used instead, and when every file failed to parse.
    if (packages.isEmpty()) {
      root.addView(text("还没有历史内容包。回到“今日”生成或试跑后会自动出现在这里。", 16f))
      return
    }
    // The list is ordered by file name as a string, descending, so b.json is listed before a.json.
    root.addView(text("共${packages.size}份留档", 13f))
    packages.forEach { item ->
      val card = card()
      card.addView(text(item.title, 17f, true))
      // Producer codes that aren't recognised are shown as they are.
      val producer = when (item.producer) {
        "phone-local-trial" -> "手机试跑（非正式摘要）"
        "phone-local" -> "手机正式生成"
        else -> item.producer
      }
      card.addView(text("任务日期：${item.taskDate}｜内容日期：${item.contentDate}\n$producer｜${item.chars}字符｜${item.questions}道有效题", 13f))
      // The lambda captures this item, so each card opens its own archive.
      card.addView(button("阅读这份内容") { openReader(item) })
      root.addView(card)
    }
  }

  /**
   * Only the bare file name is passed, so ReaderActivity must resolve it against its own
   * directory.
   */
  private fun openReader(item: HistoryEntry) {
    startActivity(
      Intent(this, ReaderActivity::class.java)
        .putExtra("history_file", item.fileName),
    )
  }
}
