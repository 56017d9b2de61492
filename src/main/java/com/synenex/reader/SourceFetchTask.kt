/*
 * Runnable that polls one feed source once, stores its new articles and writes the poll outcome
 * back onto the source row. Unless force is set, it returns early when fewer than
 * minIntervalSeconds have passed since lastPolledAt. Otherwise it fetches, and on any reply except
 * 304 it parses the feed, dedupes by a hash of the normalized URL and inserts. Each outcome is
 * tallied into the shared FetchStats, with every update under stats.lock. Any exception stores an
 * error message in stats.failedSources and on the source instead of the success fields.
 */
package com.synenex.reader

import java.net.HttpURLConnection
import java.net.URLEncoder
import java.time.Instant

class SourceFetchTask(
    val fetcher: ArticleFetcher,
    val source: SourceEntity,
    val stats: FetchStats,
    val force: Boolean,
) : Runnable {
    override fun run() {
        val ctx = fetcher.context
        val now = Instant.now()
        // 非强制采集时检查最短轮询间隔
        if (!force) {
            val lastPolledAt = source.lastPolledAt
            if (!lastPolledAt.isBlank()) {
                val lastPrev = lastPolledAt
                // An unparsable timestamp gives null, so the source is polled as if never polled.
                // With minIntervalSeconds 300 and a last poll 120 seconds ago, the task returns
                // without touching the source.
                val prevInstant = runCatching { Instant.parse(lastPrev) }.getOrNull()
                if (prevInstant != null && now.getEpochSecond() - prevInstant.getEpochSecond() < source.minIntervalSeconds) return
            }
        }
        try {
            // GDELT 需拼接查询参数，其他来源直接使用 URL
            val fetchUrl = if ("gdelt" == source.type) {
                // The encoded query goes into a GDELT URL with fixed parameters asking for up to
                // 30 JSON articles from the last hour.
                val encoded = URLEncoder.encode(source.query, "UTF-8")
                "${source.url}?query=$encoded&mode=ArtList&maxrecords=30&format=json&timespan=1h"
            } else {
                source.url
            }

            // 发起 HTTP 请求
            val resp = fetcher.fetch(fetchUrl, source)
            var newCount = 0

            // HTTP 304 表示源无更新，无需处理
            if (resp.status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                RunLogger.logDebug(
                    ctx,
                    "采集",
                    "来源无更新（HTTP 304缓存）",
                    mapOf("来源" to source.name),
                )
            } else {
                val parsed = AppUtils.parseFeedArticles(source.type, resp.body, fetchUrl)
                // Only the first 30 parsed entries are considered, whatever the source type.
                val batch = parsed.take(30)
                for (parsedArticle in batch) {
                    // Stops once newCount reaches fetcher.maxNewPerSource and adds one to
                    // stats.throttled for the cut-off. With a value of 5, a sixth insert is never
                    // attempted.
                    if (newCount >= fetcher.maxNewPerSource) {
                        synchronized(stats.lock) { stats.throttled++ }
                        break
                    }
                    // 根据 URL 计算去重 ID，重复则跳过
                    val id = runCatching { ArticleFetcher.sha256(ArticleFetcher.normalizeUrl(parsedArticle.url)) }.getOrNull()
                    if (id != null && fetcher.database.articles().byId(id) != null) {
                        synchronized(stats.lock) { stats.duplicates++ }
                        continue
                    }
                    // 转换为文章实体，失败则跳过
                    val article = runCatching { fetcher.toArticle(source, parsedArticle) }.getOrNull()
                    if (article == null) {
                        synchronized(stats.lock) { stats.filtered++ }
                        continue
                    }
                    // 写入数据库，返回值小于 0 视为已存在
                    if (fetcher.database.articles().insert(article) >= 0L) {
                        synchronized(stats.lock) { stats.added++ }
                        newCount++
                    } else {
                        synchronized(stats.lock) { stats.duplicates++ }
                    }
                }
                RunLogger.logDebug(
                    ctx,
                    "采集",
                    "来源成功",
                    mapOf(
                        "来源" to source.name,
                        "新增" to newCount,
                    ),
                )
            }
            // 更新来源的轮询状态和缓存验证头（ETag/Last-Modified）
            fetcher.database.sources().update(
                source.copy(
                    lastPolledAt = now.toString(),
                    lastSuccessAt = now.toString(),
                    lastError = "",
                    etag = resp.etag,
                    lastModified = resp.lastModified,
                ),
            )
        } catch (fetchError: Exception) {
            // 失败时记录错误
            val msg = "${fetchError.javaClass.simpleName}: ${fetchError.message ?: "采集失败"}".take(500)
            val sourceId = source.id
            synchronized(stats.lock) { stats.failedSources[sourceId] = msg }
            fetcher.database.sources().update(source.copy(lastPolledAt = now.toString(), lastError = msg))
            RunLogger.logWarn(
                ctx,
                "采集",
                "来源失败：$msg",
                mapOf("来源" to source.name),
            )
        }
    }
}
