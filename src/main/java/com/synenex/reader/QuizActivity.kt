/*
 * Gates a daily quiz on today's synced and fully read task, then draws 5 to 10 random questions,
 * preferring ones not shown in the previous round of the same task. renderQuiz builds one radio
 * group per question and records choices in answers; submit scores them and, in STRICT mode,
 * compares the score with a threshold that depends on the stored failure count. A strict failure
 * raises that count, capped at 4. A pass marks the task complete and leaves lock task mode.
 * showResult lists every answer, and retrying recreates the activity so a fresh draw runs.
 */
package com.synenex.reader

import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import kotlin.math.ceil
import kotlin.math.min
import kotlin.random.Random

class QuizActivity : BaseScreenActivity() {
    private lateinit var store: TaskStateStore
    private var daily: DailyPackage? = null
    private lateinit var questions: List<Question>
    /**
     * Maps a question's position in questions to the chosen option's position, and is complete
     * only when its size equals questions.size.
     */
    private val answers = LinkedHashMap<Int, Int>()
    /**
     * Blocks a second scoring of the same round; renderQuiz resets it.
     */
    private var submitted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = TaskStateStore(this)
        val task = store.loadTask()
        // The quiz opens only when a task exists, is dated today, and the stored read_key matches
        // the current task key.
        if (task == null || task.taskDate != TaskStateStore.today() || store.prefs.getString("read_key", "") != store.getTaskKey()) {
            setContentView(text("请先同步今天的内容并阅读到正文末尾。"))
            return
        }
        daily = task
        val random = Random.Default
        val current = store.loadTask()
        var picked: List<Question> = emptyList()
        if (current != null) {
            val key = store.getTaskKey()
            if (key != null) {
                val prefs = store.prefs
                // Questions from the previous round of the same task are skipped while enough others remain
                var previous: Set<String> = emptySet()
                if (prefs.getString("previous_key", "") == key) {
                    previous = prefs.getStringSet("previous_questions", previous) ?: previous
                }
                @Suppress("UNCHECKED_CAST")
                var pool: List<Question> = current.questions as List<Question>
                // Throws when the task has fewer than 10 questions; the draw below relies on such
                // a pool.
                require(pool.size >= 10) { "有效题库不足10题" }
                val fresh = pool.filter { it.id !in previous }
                // Last round's questions are dropped only if at least 5 others remain; for
                // example, with 12 questions and 8 previous, only 4 are fresh, so the full 12 are
                // used.
                if (fresh.size >= 5) pool = fresh
                // nextInt's upper bound is exclusive, giving 5 to 10; the pool always holds at
                // least 5, so count stays in that range.
                val count = min(random.nextInt(5, 11), pool.size)
                picked = pool.shuffled(random).take(count)
                // Saving the drawn ids lets the next round of this task, such as a retry, skip
                // them.
                prefs.edit().putString("previous_key", key).putStringSet("previous_questions", picked.map { it.id }.toSet()).apply()
            }
        }
        questions = picked
        // picked stays empty when the task or key was missing, which lands here.
        if (picked.size !in 5..10) {
            setContentView(text("题库随机抽取失败；系统异常，不计为未通过。"))
            return
        }
        renderQuiz()
    }

    private fun renderQuiz() {
        submitted = false
        answers.clear()
        val root = screen("本轮 ${questions.size} 题")
        val mode = store.resolveMode()
        val failed = store.getFailedCount()
        if (mode == ReadingMode.STRICT) {
            val percent = AppUtils.backoffPercent(failed)
            val correctNeeded = AppUtils.roundQuota(questions.size, failed)
            root.addView(text("当前门槛 $percent%，至少答对${correctNeeded}题。\n本轮为第${failed + 1}次作答；失败后最低降到39%。", 18f, true))
        } else {
            root.addView(text("标准模式必须作答并提交，不设正确率门槛。", 17f))
        }
        questions.forEachIndexed { idx, q ->
            root.addView(text("${idx + 1}. ${q.prompt}", 18f, true))
            val group = RadioGroup(this)
            q.options.forEachIndexed { i, option -> group.addView(RadioButton(this).apply { id = View.generateViewId(); text = getString(R.string.quiz_option, ('A' + i), option); textSize = 16f }) }
            group.setOnCheckedChangeListener { g, checked ->
                val selected = g.indexOfChild(g.findViewById<RadioButton>(checked))
                if (selected >= 0) answers[idx] = selected
            }
            root.addView(group)
        }
        root.addView(button("提交本轮答案", QuizOptionListener(this, 0)))
    }

    private fun submit() {
        if (submitted) return
        // An incomplete sheet leaves submitted false, so the user can finish and submit again.
        if (answers.size != questions.size) { toast("还有${questions.size - answers.size}题未作答"); return }
        submitted = true
        val correct = questions.count { answers[questions.indexOf(it)] == it.correctIndex }
        val mode = store.resolveMode()
        val old = store.getFailedCount()
        val passed = when (mode) {
            ReadingMode.LENIENT, ReadingMode.STANDARD -> true
            ReadingMode.STRICT -> {
                val size = questions.size
                require(correct in 0..size) { "答对题数超出范围" }
                require(size in 5..10) { "每轮题数必须为5到10" }
                require(old >= 0) { "失败次数不能为负数" }
                // With an entry of 60 for the current failure count and 7 questions, 420 / 100.0 =
                // 4.2 rounds up to 5 correct answers required.
                val required = ceil(AppUtils.failurePercents[min(old, 4)] * size / 100.0).toInt()
                correct >= required
            }
        }
        var nextFailed = old
        if (mode == ReadingMode.STRICT && !passed) {
            var recorded = 0
            val key = store.getTaskKey()
            if (key != null) {
                // The count is re-read, raised by one and capped at 4; failed_key ties it to this
                // task.
                recorded = min(store.getFailedCount() + 1, 4)
                store.prefs.edit().putString("failed_key", key).putInt("failed_count", recorded).apply()
                require(recorded >= 0) { "失败次数不能为负数" }
                RunLogger.logInfo(store.appContext, "本轮未通过；下一轮门槛${AppUtils.failurePercents[min(recorded, 4)]}%")
            }
            // If there is no task key, nothing is stored and the shown count drops to 0.
            nextFailed = recorded
        }
        if (passed) {
            store.markTaskComplete()
            // Any exception from stopLockTask is swallowed so the result screen still appears.
            runCatching { stopLockTask() }
        }
        showResult(correct, passed, nextFailed)
    }

    private fun showResult(correct: Int, passed: Boolean, failedCount: Int) {
        val root = screen(if (passed) "本轮完成" else "本轮未通过")
        // For example, 7 correct out of 9 gives 77.78 after formatting.
        val percent = correct.toDouble() * 100.0 / questions.size
        root.addView(text("答对 $correct / ${questions.size}，正确率${"%.2f".format(percent)}%", 24f, true))
        if (store.resolveMode() == ReadingMode.STRICT) {
            val message = if (passed) {
                "已达到当前门槛，今日限制解除。"
            } else {
                require(failedCount >= 0) { "失败次数不能为负数" }
                "下一次门槛为${AppUtils.failurePercents[min(failedCount, 4)]}%；39%后不再下降。"
            }
            root.addView(text(message, 18f, true))
        }
        questions.forEachIndexed { index, q ->
            val selected = answers[index] ?: -1
            root.addView(text("${index + 1}. ${q.prompt}\n你的答案：${if (selected >= 0) q.options[selected] else "未答"}\n正确答案：${q.options[q.correctIndex]}\n解析：${q.explanation}", 16f))
        }
        // recreate reruns onCreate, which draws a new set that avoids the questions just shown.
        if (!passed) root.addView(button("重新随机抽题", QuizOptionListener(this, 1))) else root.addView(button("返回今日任务", QuizOptionListener(this, 2)))
    }

    companion object {
        @JvmStatic
        fun onSubmitClick(activity: QuizActivity, view: View): Unit? = activity.submit()

        @JvmStatic
        fun onRetryClick(activity: QuizActivity, view: View): Unit? = activity.recreate()

        @JvmStatic
        fun onBackClick(activity: QuizActivity, view: View): Unit? = activity.finish()
    }
}
