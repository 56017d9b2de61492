/*
 * This class serves several unrelated jobs, and the constructor used picks one of them by storing
 * a kind number plus a target and an extra value. The main job is requestCompletion: it reads
 * settings through ModelConfigStore, applies the budget stop and warning rules, sends one chat
 * request through postChatCompletion (retrying once if needed), records token usage and cost, and
 * returns the reply parsed as JSON. The other job is the package history archive: saveEntry
 * writes a DailyPackage as taskDate_producer_digest.json into the directory given to
 * ModelClient(File). Each method casts target and extra to whatever its own constructor stored, so
 * calling it on an instance built by the other constructor throws ClassCastException.
 */
package app.llm

import android.content.Context
import com.synenex.reader.ApiErrorException
import com.synenex.reader.BudgetException
import com.synenex.reader.DailyPackage
import com.synenex.reader.ModelConfigStore
import com.synenex.reader.ModelException
import com.synenex.reader.ModelPresets
import com.synenex.reader.AppUtils
import com.synenex.reader.RunLogger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.NoSuchAlgorithmException
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import java.util.regex.Pattern
import javax.net.ssl.SSLException

class ModelClient private constructor(val kind: Int, val target: Any?, var extra: Any?) {

    constructor(dir: File) : this(4, dir, Regex("[0-9A-Za-z_.-]+\\.json"))

    constructor(context: Context) : this(3, context, ModelConfigStore(context))

    @Synchronized
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun saveEntry(entry: DailyPackage): String {
        val dir = target as File
        dir.mkdirs()
        val file = fileFor(entry)
        file.writeText(entry.toJson().toString())
        return file.name
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun fileFor(entry: DailyPackage): File {
        // The name takes the form taskDate_producer_digest.json, where digest is the first eight
        // characters of contentDigest() and every character outside letters, digits, underscore and
        // hyphen in the producer becomes "_"; for example, producer "a b/c" becomes "a_b_c".
        val digest = entry.contentDigest().take(8)
        val safeProducer = Pattern.compile("[^0-9A-Za-z_-]").matcher(entry.producer).replaceAll("_")
        val name = "${entry.taskDate}_${safeProducer}_$digest.json"
        return File(target as File, name)
    }

    /**
     * Steps run in this order: settings check, budget stop, budget warning, HTTP call, usage
     * recording, JSON extraction; maxTokens reaches postChatCompletion as its sixth argument.
     */
    fun requestCompletion(systemPrompt: String, maxTokens: Int, user: String): JSONObject {
        val config = (extra as ModelConfigStore).loadConfig()
        val apiKey = (extra as ModelConfigStore).loadApiKey()
        val baseUrl = config.baseUrl
        if (baseUrl.isBlank()) {
            // Missing settings throw ModelException with code 0 before any budget check or network
            // call.
            throw ModelException("请先在模型设置中选择服务商、填写API Key并保存", 0)
        }
        val model = config.model
        if (model.isBlank() || apiKey.isBlank()) {
            throw ModelException("请先在模型设置中选择服务商、填写API Key并保存", 0)
        }
        // Usage is keyed by the date string in a fixed zone, so the day rolls over at the same
        // moment whatever the phone's time zone.
        val today = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()
        val todayUsage = (extra as ModelConfigStore).getUsageForDay(today)
        val hasPricing = config.hasPricing()
        val preset = ModelPresets.findPreset(config.providerId)
        // Only presets with pricing can be stopped; the daily limit is checked first, so its
        // message wins when both limits are reached; for example, a daily budget of 10 and a day
        // cost of 9.5 meets 9.5 ≥ 9.5 and stops.
        val messageText: String? = if (!hasPricing) {
            null
        } else {
            val maxMonthlyBudget = config.monthlyBudget
            val dailyBudget = config.dailyBudget
            val dayCost = todayUsage.dayCost
            val monthCost = todayUsage.monthCost
            var result: String? = null
            val estimateNote = "这是本机按${preset.name}刊例价估算的累计值，不等于服务商真实账单；可在「我的→模型与预算」核对明细，或点“重置今日估算费用”后继续。"
            if (dayCost >= dailyBudget * 0.95) {
                result = "今日估算费用" + AppUtils.formatFourDecimals(dayCost) + "元已达每日预算" + AppUtils.formatFourDecimals(dailyBudget) + "元的95%，停止新增模型任务。" + estimateNote
            } else if (monthCost >= 0.95 * maxMonthlyBudget) {
                result = "本月估算费用" + AppUtils.formatFourDecimals(monthCost) + "元已达月度预算" + AppUtils.formatFourDecimals(maxMonthlyBudget) + "元的95%，停止新增模型任务。" + estimateNote
            }
            result
        }
        // BudgetException is thrown before the try block, so none of the error handlers below log
        // it.
        messageText?.let { throw BudgetException(it) }
        // At 80% a warning is only logged and the call goes ahead; for example, 8.2 against a
        // daily budget of 10.
        val budgetWarning = if (!hasPricing) {
            null
        } else {
            val spentToday = todayUsage.dayCost
            val dailyLimit = config.dailyBudget
            val spentThisMonth = todayUsage.monthCost
            when {
                spentToday >= dailyLimit * 0.8 -> "今日模型估算费用已达每日预算80%"
                spentThisMonth >= config.monthlyBudget * 0.8 -> "本月模型估算费用已达月度预算80%"
                else -> null
            }
        }
        val loggerContext = target as Context
        budgetWarning?.let { RunLogger.logInfo(loggerContext, it) }
        if (!hasPricing) {
            RunLogger.logInfo(loggerContext, "当前预设无参考价：只记录Token用量，人民币预算停止线不生效")
        }
        // The prompt character count is the input token estimate used when the response reports no
        // prompt_tokens.
        val promptTokens = systemPrompt.length.toLong() + user.length
        val baseUrl2 = baseUrl.trimEnd('/')
        // A base ending in "/v1/" loses its trailing slash and becomes ".../v1/chat/completions";
        // a base that already ends in that suffix is used as is.
        val url = if (baseUrl2.endsWith("/chat/completions")) baseUrl2 else "$baseUrl2/chat/completions"
        val started = System.currentTimeMillis()
        try {
            val response = try {
                postChatCompletion(url, apiKey, model, systemPrompt, user, maxTokens, config.jsonMode)
            } catch (error: ApiErrorException) {
                // Retry once without JSON mode when the endpoint answers 400
                if (config.jsonMode && error.code == 400) {
                    RunLogger.logInfo(loggerContext, "接口返回400，已自动关闭JSON模式参数重试一次")
                    // An ApiErrorException from this retry is not caught by the surrounding catch;
                    // it goes to the outer ApiErrorException handler.
                    postChatCompletion(url, apiKey, config.model, systemPrompt, user, maxTokens, false)
                } else {
                    // Any other API error becomes ModelException, which the ModelException handler
                    // logs once and rethrows.
                    throw ModelException(AppUtils.httpErrorMessage(error.message, error.code))
                }
            }
            val content = AppUtils.extractModelText(response)
            val usageJson = response.optJSONObject("usage")
            // optLong falls back when a key is missing; with no usage object at all, the output
            // token count becomes the reply's character count.
            val inputTokens = usageJson?.optLong("prompt_tokens", promptTokens) ?: promptTokens
            val outputTokens = usageJson?.optLong("completion_tokens", content.length.toLong()) ?: content.length.toLong()
            // Prices are per million tokens; for example, 2000 input at 4 plus 500 output at 16
            // gives 16000 / 1,000,000 = 0.016.
            val cost = (inputTokens.toDouble() * config.inputPrice + outputTokens.toDouble() * config.outputPrice) / 1_000_000.0
            (extra as ModelConfigStore).recordUsage(today, inputTokens, outputTokens, cost)
            RunLogger.logInfoTagged(
                loggerContext, "在线模型", "调用成功",
                mapOf(
                    "服务商" to preset.name,
                    "模型" to model,
                    "耗时ms" to System.currentTimeMillis() - started,
                    "输入Token" to inputTokens,
                    "输出Token" to outputTokens,
                    "估算费用元" to String.format(Locale.CHINA, "%.4f", cost),
                    "用量来源" to if (usageJson == null) "字符数估算" else "接口返回"
                )
            )
            // Usage is recorded before extraction, so a reply that has no valid JSON object is
            // still counted and charged.
            return AppUtils.extractJsonObject(content)
        } catch (error: ModelException) {
            val message = "调用失败：" + (error.message ?: "未知原因")
            RunLogger.logError(
                loggerContext, "在线模型", message, error,
                mapOf(
                    "模型" to model,
                    "耗时ms" to System.currentTimeMillis() - started,
                    "提示词字符" to systemPrompt.length + user.length
                )
            )
            throw error
        } catch (error: ApiErrorException) {
            val statusCode = error.code
            val detail = error.message
            RunLogger.logError(
                loggerContext, "在线模型", "接口返回HTTP $statusCode", null,
                mapOf(
                    "模型" to model,
                    "耗时ms" to System.currentTimeMillis() - started,
                    "详情" to detail.take(200)
                )
            )
            throw ModelException(AppUtils.httpErrorMessage(detail, statusCode))
        } catch (error: Exception) {
            val elapsed = System.currentTimeMillis() - started
            RunLogger.logError(loggerContext, "在线模型", "网络调用失败", error, mapOf("模型" to model, "耗时ms" to elapsed))
            // Common network failures become setup hints, and any other failure keeps its message
            // or, if it has none, its class name.
            val message = when (error) {
                is UnknownHostException -> "找不到接口服务器：请检查手机网络，以及接口地址域名是否填错"
                is SocketTimeoutException -> "模型接口响应超时：请检查网络后重试；长文生成可能需要更长时间"
                is SSLException -> "安全连接失败：请确认接口地址为正规HTTPS服务"
                else -> "网络调用失败：" + (error.message ?: error.javaClass.simpleName)
            }
            throw ModelException(message)
        }
    }

    companion object {
        @JvmStatic
        @Throws(ApiErrorException::class, IOException::class, JSONException::class)
        fun postChatCompletion(url: String, apiKey: String, model: String, systemPrompt: String, userPrompt: String, maxOutputTokens: Int, jsonObjectMode: Boolean): JSONObject {
            val body = JSONObject()
                .put("model", model)
                .put("messages", JSONArray()
                    .put(JSONObject().put("role", "system").put("content", systemPrompt))
                    .put(JSONObject().put("role", "user").put("content", userPrompt)))
                .put("temperature", 0.2)
                .put("max_tokens", maxOutputTokens)
            if (jsonObjectMode) {
                body.put("response_format", JSONObject().put("type", "json_object"))
            }
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                // 20 seconds to connect and 180 seconds to read, which leaves room for long
                // generations.
                connection.connectTimeout = 20_000
                connection.readTimeout = 180_000
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("Authorization", "Bearer $apiKey")
                // use() closes the writer, which flushes the whole body before responseCode is
                // read.
                BufferedWriter(OutputStreamWriter(connection.outputStream, Charsets.UTF_8), 8192).use { writer ->
                    writer.write(body.toString())
                }
                val statusCode = connection.responseCode
                // Non-2xx responses are read from errorStream, and any body is read up to a limit
                // of 20,000,000.
                val inputStream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
                val responseText = AppUtils.readLimitedText(inputStream, 20_000_000)
                if (statusCode !in 200..299) {
                    // The message is error.message from the JSON body; if that is blank, or the
                    // body is not JSON, the raw text is used instead.
                    val message = try {
                        JSONObject(responseText).getJSONObject("error").optString("message").let {
                            if (it.isBlank()) responseText else it
                        }
                    } catch (e: Throwable) {
                        responseText
                    }
                    throw ApiErrorException(message, statusCode)
                }
                val result = runCatching { JSONObject(responseText) }
                if (result.exceptionOrNull() != null) {
                    // A 2xx body that is not JSON throws ModelException with code 0 and a message
                    // saying the address may be a web page rather than the API.
                    throw ModelException("接口返回的不是JSON，可能填成了网页地址而非API地址", 0)
                }
                return result.getOrThrow()
            } finally {
                // The connection is disconnected on every path, including when an exception is
                // thrown.
                connection.disconnect()
            }
        }
    }
}
