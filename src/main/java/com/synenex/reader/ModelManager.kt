/*
 * Keeps local model files under the app's files/models directory, downloads them with resume
 * support, and persists which catalog entry is selected. download() checks free space, continues a
 * partial .part file through an HTTP Range request, and reports progress to the listener. It
 * checks the file header and only then renames the .part to the final file that isDownloaded() and
 * resolveSelected() look at. User-facing errors come back as a message string, and an empty string
 * means success or already present.
 */
package com.synenex.reader

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** 本地模型存储与下载管理 */
class ModelManager(context: Context) {
    val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("local_model", Context.MODE_PRIVATE)
    /** 置为 true 时下载循环在下一次读取前停止 */
    // Kept per process, like downloadingId, so the cancel button of a rebuilt screen (a new
    // ModelManager) reaches the running download.
    var cancelled: Boolean
        get() = downloadCancelled
        set(value) { downloadCancelled = value }
    /** 正在下载的档位 id，空串表示没有下载；同样进程内共享 */
    var downloadingId: String
        get() = activeDownloadId
        set(value) { activeDownloadId = value }
    @Volatile var statusText: String = ""

    /**
     * Creates the directory on every call if it is missing, so callers never have to.
     */
    fun modelsDir(): File = File(appContext.filesDir, "models").apply { if (!exists()) mkdirs() }
    /**
     * Partial data lives under a separate name so modelFile() only ever points at a finished
     * download.
     */
    fun partFile(spec: ModelSpec) = File(modelsDir(), spec.file + ".part")

    /**
     * Falls back to 0 when the query throws, which makes download() refuse to start.
     */
    fun availableSpaceMb(): Long = runCatching { modelsDir().usableSpace / (1024 * 1024) }.getOrDefault(0)

    /**
     * For a 1000 MB entry the threshold is 1000 * 1048576 * 98 / 100 = 1,027,604,480 bytes.
     */
    fun isDownloaded(spec: ModelSpec): Boolean {
        val f = modelFile(spec)
        // 要求文件不小于标称大小的 98%，防止下到一半的半截文件被当成可用模型
        return f.exists() && f.length() >= spec.sizeMb.toLong() * 1024 * 1024 * 98 / 100
    }

    fun modelFile(spec: ModelSpec): File = File(modelsDir(), spec.file)

    @Throws(IOException::class)
    fun download(spec: ModelSpec, listener: ProgressListener): String {
        if (isDownloaded(spec)) return ""
        // 下载前空间预检（额外留200MB）
        val freeMb = availableSpaceMb()
        // For a 1500 MB model at least 1700 MB must be free.
        if (freeMb < spec.sizeMb + 200) {
            return "存储空间不足：需要约${spec.sizeMb}MB，当前可用${freeMb}MB"
        }
        // 支持断点续传：已下部分写到 .part，断点处用 HTTP Range 续传
        val tmp = partFile(spec)
        var downloaded = if (tmp.exists()) tmp.length() else 0L
        // 直连 ModelScope 仓库下载
        val url = "https://modelscope.cn/api/v1/models/${spec.repo}/repo?Revision=master&FilePath=${spec.file}"
        RunLogger.logInfoTagged(
            appContext, "本地模型", "开始下载",
            mapOf("档位" to spec.label, "地址" to url, "已有MB" to downloaded / 1024 / 1024),
        )
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 30_000
        conn.readTimeout = 60_000
        if (downloaded > 0) conn.setRequestProperty("Range", "bytes=$downloaded-")
        try {
            val code = conn.responseCode
            if (code != 200 && code != 206) {
                return "下载失败：HTTP $code（稍后重试，或检查网络）"
            }
            // 206 续传在原有基础上继续；200 为服务端不支持 Range，从头覆盖
            val resume = code == 206 && downloaded > 0
            // Without resume the offset drops to 0, so the progress total and the append flag
            // below start fresh.
            if (!resume) downloaded = 0L
            val remaining = conn.contentLengthLong
            // When resuming, the body length is only the remainder, so 300 MB left after 200 MB
            // already written gives a 500 MB total; without a usable Content-Length the catalog
            // size is assumed.
            val total = if (remaining > 0 && resume) remaining + downloaded
            else if (remaining > 0) remaining else spec.sizeMb.toLong() * 1024 * 1024
            // Appends only when resuming; otherwise the .part is overwritten from the start.
            FileOutputStream(tmp, resume).use { out ->
                conn.inputStream.use { input ->
                    val buf = ByteArray(64 * 1024)
                    var read: Int
                    var lastStep = -1
                    while (true) {
                        // Returning here closes both streams through use and the connection
                        // through finally, and the bytes so far stay in the .part for the next
                        // attempt.
                        if (cancelled) return "已取消下载（已下载部分保留，再次点击可继续）"
                        read = input.read(buf)
                        if (read < 0) break
                        out.write(buf, 0, read)
                        downloaded += read
                        val pct = if (total > 0) ((downloaded * 100) / total).toInt() else 0
                        // 每 5% 回调一次进度
                        if (pct / 5 != lastStep) {
                            lastStep = pct / 5
                            listener.onProgress(downloaded, total)
                            // Logs only when the first percentage seen in a new 5% band is a
                            // multiple of 25, so a jump from 24 to 26 logs nothing.
                            if (pct % 25 == 0) {
                                RunLogger.logDebug(
                                    appContext, "本地模型", "下载进度",
                                    mapOf("档位" to spec.label, "百分比" to pct),
                                )
                            }
                        }
                    }
                    out.flush()
                }
            }
            // 下载完整性校验：文件前4字节须为 GGUF 魔数
            val isGguf = runCatching {
                FileInputStream(tmp).use { fis ->
                    val header = ByteArray(4)
                    // Any open or read failure counts as invalid through getOrDefault(false).
                    fis.read(header) == 4 && String(header) == "GGUF"
                }
            }.getOrDefault(false)
            if (!isGguf) {
                tmp.delete()
                return "下载内容不是有效的 GGUF 模型文件（前4字节不符）；已删除，可重新下载"
            }
            // 校验通过才改名为正式文件
            val target = modelFile(spec)
            if (target.exists()) target.delete()
            if (!tmp.renameTo(target)) return "无法把下载文件改名为正式模型文件"
            return ""
        } finally {
            conn.disconnect()
        }
        // availableSpaceMb() 检查在下载前执行，未防撞底
    }

    /**
     * Runs download() on the calling thread, clears downloadingId when it ends and hands its
     * message (empty on success) to onDone; an IOException becomes a failure message.
     */
    fun download(spec: ModelSpec, onProgress: (Long, Long) -> Unit, onDone: (String) -> Unit) {
        val error = try {
            download(spec, ProgressListener(onProgress))
        } catch (e: IOException) {
            "下载失败：${e.message ?: e.javaClass.simpleName}（稍后重试，或检查网络）"
        } finally {
            downloadingId = ""
        }
        onDone(error)
    }

    /** 已选档位持久化 */
    fun setSelected(id: String) = prefs.edit().putString("selected", id).apply()

    fun getSelected(): String = prefs.getString("selected", "") ?: ""

    /** 解析出当前可用的本地模型：找不到已选档位时退回首个档位，已下载才返回 */
    fun resolveSelected(): ModelSpec? {
        val sel = getSelected()
        if (sel.isBlank()) return null
        // An id no longer in the catalog falls back to the first entry, which is then returned
        // only if its file is downloaded.
        val spec = ModelCatalog.models.firstOrNull { it.id == sel } ?: ModelCatalog.models.first()
        return spec.takeIf { isDownloaded(it) }
    }
}

/** 下载进度回调：已下载字节数与总字节数 */
fun interface ProgressListener {
    fun onProgress(done: Long, total: Long)
}

@Volatile private var downloadCancelled = false
@Volatile private var activeDownloadId = ""
