/*
 * Turns public feed entries into article records. fetch makes size-limited conditional HTTP
 * requests and converts error statuses into readable messages. toArticle downloads each entry's
 * page, extracts the body text, filters by age, length and entertainment keywords, and assigns one
 * of four topics. fetchAll seeds the built-in sources, then runs per-source work on a four-thread
 * pool that shares one FetchStats. countArticles checks a source by fetching and parsing its feed
 * once.
 */
package com.synenex.reader

import android.content.Context
import org.jsoup.Jsoup
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.concurrent.Executors

class ArticleFetcher(val context: Context) {
    val database = SynenexDatabase.getInstance(context)
    val maxNewPerSource = 5

    companion object {
    @JvmStatic
    fun normalizeUrl(rawUrl: String): String {
        val uri = URI(rawUrl.trim())
        if (uri.scheme != "https" && uri.scheme != "http") throw IllegalArgumentException("只支持公开HTTP/HTTPS来源")
        return URI(uri.scheme, uri.authority, uri.path, uri.query, null).toString()
    }
    /**
     * Returns the first 20 hex characters of the SHA-256 digest; toArticle uses it on the
     * normalized URL as the article id.
     */
    @JvmStatic
    fun sha256(input: String): String = MessageDigest.getInstance("SHA-256").digest(input.toByteArray()).joinToString("") { "%02x".format(it) }.take(20)
    }
    /**
     * The If-None-Match and If-Modified-Since headers are sent only when the source has non-blank
     * stored values; maxBytes is passed to readLimitedText.
     */
    fun fetch(url: String, source: SourceEntity? = null, maxBytes: Int = 6_000_000): HttpResult {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 35_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "Synenex/0.4 (personal public-information reader)")
            setRequestProperty("Accept", "application/rss+xml, application/atom+xml, application/json, text/html;q=0.8, */*;q=0.5")
            source?.etag?.takeIf(String::isNotBlank)?.let { setRequestProperty("If-None-Match", it) }
            source?.lastModified?.takeIf(String::isNotBlank)?.let { setRequestProperty("If-Modified-Since", it) }
        }
        return try {
            val code = connection.responseCode
            // A 304 returns an empty body and echoes the stored validators, so the caller sees
            // them unchanged.
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) return HttpResult(code, "", source?.etag.orEmpty(), source?.lastModified.orEmpty())
            // Non-2xx bodies are read from errorStream so a snippet can go into the error message.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = AppUtils.readLimitedText(stream, maxBytes)
            if (code !in 200..299) {
                val snippet = body.replace(Regex("\\s+"), " ").take(120)
                // 把常见的错误状态码讲成人话；其余状态码附上响应片段，方便排查。
                val reason = when (code) {
                    403 -> "来源拒绝访问（HTTP 403）：该站点拦截了自动抓取，请关闭此来源或更换其他来源"
                    404 -> "订阅地址不存在（HTTP 404）：请核对此来源URL"
                    429 -> "服务限流（HTTP 429）：请求过于频繁，请降低采集频率、稍后重试；GDELT不能作为唯一来源"
                    in 500..599 -> "来源站点暂时故障（HTTP $code），请稍后重试"
                    else -> "HTTP $code：$snippet"
                }
                // Every non-2xx status except 304 ends in an exception; the finally block still
                // disconnects.
                throw IllegalStateException(reason)
            }
            HttpResult(code, body, connection.getHeaderField("ETag").orEmpty(), connection.getHeaderField("Last-Modified").orEmpty())
        } finally { connection.disconnect() }
    }
    fun toArticle(source: SourceEntity, item: DecodedFeedEntry): ArticleEntity? {
        // Entries whose publishedAt cannot be parsed by Instant.parse are dropped.
        val publishedAt = runCatching { Instant.parse(item.publishedAt) }.getOrNull() ?: return null
        val ageDays = Duration.between(publishedAt, Instant.now()).toDays()
        // toDays truncates toward zero, so an entry 7 days 23 hours old gives 7 and is kept, and a
        // time under a day ahead gives 0 and is also kept.
        if (ageDays < 0 || ageDays > 7) return null
        val url = normalizeUrl(item.url)
        val title = item.title
        // 先从文章页面提取正文：去掉脚本、导航等非正文节点，优先取 article，其次 main，最后整个 body。
        val pageText = runCatching {
            // Any page failure, including HTTP errors, leaves pageText empty through getOrDefault
            // instead of rejecting the entry.
            val full = Jsoup.parse(fetch(url, maxBytes = 8_000_000).body, url)
            full.select("script,style,noscript,nav,footer,header,aside,form,svg").forEach { it.remove() }
            val main = full.selectFirst("article") ?: full.selectFirst("main") ?: full.body()
            // 把段落、标题与列表项拼成多段正文；拼不出内容时退回整个节点的文本。
            val text = main.select("p,h1,h2,h3,li").joinToString("\n") { it.text() }
            text.ifBlank { main.text() }
        }.getOrDefault("")
        // Feed content, with tags stripped and whitespace collapsed, is used only when the page
        // gave blank text.
        val normalizedText = pageText.ifBlank { Jsoup.parse(item.content, "").text().replace(Regex("\\s+"), " ").trim() }.trim()
        // 正文不足 120 字的不收录。
        if (normalizedText.length < 120) return null
        // 娱乐分类过滤只看标题和正文开头（前 1000 字），不看尾部。
        val headIntro = ("${title}${normalizedText.take(1_000)}")
        if (TopicKeywords.entertainmentKeywords.any { it in headIntro }) return null
        // 来源已标注四个领域之一 → 直接采用；否则按标题与正文开头的关键词判定领域。
        val topic = when (val src = source.topic) {
            "economy", "technology", "ai", "energy" -> src
            else -> {
                val topicSample = "${title}\n${normalizedText.take(3_000)}"
                // Lowercasing and padding with spaces lets a keyword with surrounding spaces match
                // at the very start or end of the text.
                val paddedText = " ${topicSample.lowercase()} "
                // The order sets priority: text that matches both AI and economy keywords becomes
                // "ai".
                when {
                    TopicKeywords.aiKeywords.any { it in paddedText } -> "ai"
                    TopicKeywords.energyKeywords.any { it in paddedText } -> "energy"
                    TopicKeywords.technologyKeywords.any { it in paddedText } -> "technology"
                    TopicKeywords.economyKeywords.any { it in paddedText } -> "economy"
                    else -> "other"
                }
            }
        }
        if (topic == "other") return null
        // The first hash is the truncated URL id; the last field is the full 64-character hash of
        // the text before it is cut to 120,000 characters.
        return ArticleEntity(
            sha256(url), url, title.take(500), source.id, source.name, source.language, topic, item.publishedAt, Instant.now().toString(),
            normalizedText.take(120_000),
            MessageDigest.getInstance("SHA-256").digest(normalizedText.toByteArray()).joinToString("") { "%02x".format(it) }
        )
    }
    // 并发抓取所有已启用的来源；单个来源失败不影响其他来源。
    fun fetchAll(force: Boolean): FetchStats {
        // Seeding runs before reading the enabled sources so built-ins are included.
        SynenexDatabase.seedBuiltinSources(context)
        val stats = FetchStats()
        val sources = database.sources().enabled()
        val pool = Executors.newFixedThreadPool(4)
        try {
            sources.map { source -> pool.submit(SourceFetchTask(this, source, stats, force)) }
                .forEach { future -> runCatching { future.get() } }
        } finally { pool.shutdown() }
        RunLogger.logInfoTagged(context, "采集", "本地采集完成", mapOf("来源数" to sources.size, "新增" to stats.added, "重复" to stats.duplicates, "过滤" to stats.filtered, "限流" to stats.throttled, "失败源" to stats.failedSources.size))
        return stats
    }

    fun countArticles(source: SourceEntity): Result<Int> = runCatching {
        // For gdelt sources, the encoded query is appended with fixed parameters: at most 30
        // records from the last hour, as JSON.
        val feedUrl = if (source.type == "gdelt") {
            "${source.url}?query=${URLEncoder.encode(source.query, "UTF-8")}&mode=ArtList&maxrecords=30&format=json&timespan=1h"
        } else source.url
        val xml = this@ArticleFetcher.fetch(feedUrl, maxBytes = 6_000_000).body
        // A feed that parses to zero entries becomes a failed Result through require inside
        // runCatching.
        AppUtils.parseFeedArticles(source.type, xml, feedUrl).size.also { n ->
            require(n > 0) { "订阅地址有效，但没有解析到文章" }
        }
    }
}
