/*
 * Gathers the reader's static helpers: parsing GDELT JSON and RSS/Atom feeds into DecodedFeedEntry lists,
 * turning model replies into text, JSON objects and validated DailyPackage objects, checking quiz
 * quotes, and decrypting the model API key with an AES-GCM key held in AndroidKeyStore. It also
 * books background work: WorkManager requests that share defaultWorkConstraints, and AlarmManager
 * broadcasts at fixed Asia/Shanghai times. Manual job progress lives in the "local_jobs"
 * SharedPreferences under "<job>_state", "_started", "_finished" and "_error" keys.
 * enqueueManualGeneration and markJobDone write those keys and describeJobStatus reads them back.
 * Feed dates all pass through normalizeDateToIso, and roundQuota depends on backoffPercent and the
 * failurePercents table.
 */
package com.synenex.reader;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Telephony;
import android.security.keystore.KeyGenParameterSpec;
import android.telecom.TelecomManager;
import android.util.Base64;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * Every member is static, so the class is only used through its name and never instantiated.
 */
public abstract class AppUtils {
    /**
     * 标记本地任务（手动生成/试跑）的真实完成态，供诊断面板显示。
     */
    public static final void markJobDone(Context context, String job, long startedAt, String error) {
        // One editor writes all four keys under the job prefix. For example, job "trial" sets
        // trial_state to "done", trial_started to the given start, trial_finished to now and
        // trial_error to the error. A null error is stored as an empty string, which
        // describeJobStatus reports as success. apply() updates the in-memory values at once, so a
        // following describeJobStatus read sees them.
        context.getApplicationContext().getSharedPreferences("local_jobs", 0).edit().putString(job.concat("_state"), "done").putLong(job.concat("_started"), startedAt).putLong(job.concat("_finished"), System.currentTimeMillis()).putString(job.concat("_error"), error != null ? error : "").apply();
    }

    /** 解析模型响应中的文本内容，兼容 OpenAI content 为字符串或数组的格式。 */
    public static String extractModelText(JSONObject response) throws JSONException {
        // Only choices[0].message.content is read. A missing choices array, an empty array or a
        // missing message throws JSONException rather than ModelException.
        Object content = response.getJSONArray("choices").getJSONObject(0).getJSONObject("message").get("content");
        if (content instanceof String) {
            return (String) content;
        }
        // Array content: each index from 0 to the array length is mapped by the lambda, and
        // CollectionsKt.joinToString joins the results with newlines.
        if (content instanceof JSONArray) {
            JSONArray parts = (JSONArray) content;
            return CollectionsKt.joinToString(kotlin.ranges.RangesKt.until(0, parts.length()), "\n", "", "", -1, "...", (Integer index) -> parts.optJSONObject(index) != null ? parts.optJSONObject(index).optString("text") : parts.optString(index));
        }
        // Any other content type lands here, including JSON null, which get returns as
        // JSONObject.NULL.
        throw new ModelException("模型响应没有文本内容，可能不是OpenAI兼容格式", 0);
    }

    /** 使用 AndroidKeyStore 中的密钥解密模型 API Key。 */
    public static String decryptText(String encoded) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // Expected layout is a 12-byte IV followed by the GCM ciphertext with its tag, all
        // Base64-encoded.
        byte[] decoded = Base64.decode(encoded, 2);
        // Inputs of 13 bytes or fewer are refused up front. A 14-byte input passes this check but
        // leaves only 2 bytes after the IV, so doFinal still refuses it because the 128-bit tag
        // alone is 16 bytes.
        if (decoded.length <= 13) {
            throw new IllegalArgumentException("加密密钥数据不完整");
        }
        byte[] iv = Arrays.copyOfRange(decoded, 0, 12);
        int length = decoded.length;
        byte[] cipherText = Arrays.copyOfRange(decoded, 12, length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The key comes from getOrCreateSecretKey. If the alias was missing it is generated on the
        // spot, and ciphertext made under any earlier key then fails tag authentication in
        // doFinal.
        cipher.init(2, getOrCreateSecretKey(), new GCMParameterSpec(128, iv));
        byte[] plainBytes = cipher.doFinal(cipherText);
        // The plaintext bytes are decoded as UTF-8.
        return new String(plainBytes, kotlin.text.Charsets.UTF_8);
    }

    /**
     * 解析 GDELT JSON 或 RSS/Atom 文档为文章列表，并把相对链接按 baseUrl 解析为绝对地址。
     * 使用Android内置XmlPullParser。
     */
    public static ArrayList<DecodedFeedEntry> parseFeedArticles(String sourceType, String body, String baseUrl) throws IOException,
            JSONException, XmlPullParserException {
        ArrayList parsedItems;
        // GDELT branch: the body must hold a JSON object with an "articles" array, and each
        // entry's seendate goes through normalizeDateToIso.
        if (sourceType.equals("gdelt")) {
            String trimmed = StringsKt.trimStart(StringsKt.removePrefix(StringsKt.trim(body).toString(), "\ufeff")).toString();
            // When the body does not start with "{", the error quotes its first 80 characters.
            // It uses the empty-content wording instead when StringsKt.isBlank flags that head.
            if (!StringsKt.startsWith(trimmed, "{", false)) {
                throw new IllegalArgumentException(("GDELT返回的不是JSON，开头为：" + (!StringsKt.isBlank(StringsKt.take(trimmed, 80)) ? StringsKt.take(trimmed, 80) : "空内容") + "；若是限流提示请降低采集频率").toString());
            }
            JSONArray articles = new JSONObject(trimmed).getJSONArray("articles");
            // RangesKt.until(0, length) supplies the indices, walked with hasNext and nextInt;
            // collectionSizeOrDefault gives the list's starting capacity.
            kotlin.ranges.IntRange indices = kotlin.ranges.RangesKt.until(0, articles.length());
            ArrayList items = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
            Iterator articleIterator = indices.iterator();
            while (articleIterator.hasNext()) {
                JSONObject article = articles.getJSONObject(((kotlin.ranges.IntProgressionIterator) articleIterator).nextInt());
                String title = article.optString("title");
                String url = article.optString("url");
                String publishedAt = normalizeDateToIso(article.optString("seendate"));
                String content = article.optString("title");
                items.add(new DecodedFeedEntry(title, url, publishedAt, content));
            }
            parsedItems = items;
        } else {
            String trimmed = StringsKt.trimStart(StringsKt.removePrefix(StringsKt.trim(body).toString(), "\ufeff")).toString();
            // Bare ampersands are escaped so the pull parser does not fail on entity references it
            // does not know. "AT&T" becomes "AT&amp;T" and "&nbsp;" becomes "&amp;nbsp;", while
            // "&amp;", "&lt;", "&gt;", "&quot;", "&apos;" and "&#" references are left alone.
            String escaped = Pattern.compile("&(?!amp;|lt;|gt;|quot;|apos;|#)").matcher(trimmed).replaceAll("&amp;");
            // The check runs on the escaped text, so a body not opening with '<' is refused before
            // any parsing.
            if (!escaped.startsWith("<")) {
                throw new IllegalArgumentException(("返回内容不是RSS/Atom订阅，开头为：" + (!StringsKt.isBlank(StringsKt.take(escaped, 80)) ? StringsKt.take(escaped, 80) : "空内容")).toString());
            }
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(escaped));
            ArrayList items = new ArrayList();
            int eventType = parser.getEventType();
            // name holds the lowercased tag of the latest start tag. title, published, link and
            // content collect text for the current item or entry. inItem keeps channel-level
            // title, link and date text out of the items.
            String name = "";
            String title = "";
            String published = "";
            String link = "";
            String content = "";
            boolean inItem = false;
            // The loop runs until the end of the document. The branches handle start tags, end
            // tags, and text or CDATA events.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String startName = parser.getName();
                    // Locale.ROOT lowercasing lets "pubDate" hit the "pubdate" case and keeps
                    // matching independent of the device locale.
                    name = startName.toLowerCase(Locale.ROOT);
                    // Both RSS item and Atom entry reset every buffer, so text from one item never
                    // leaks into the next.
                    if (name.equals("item") || name.equals("entry")) {
                        title = "";
                        published = "";
                        link = "";
                        content = "";
                        inItem = true;
                    } else if (inItem && name.equals("link")) {
                        // An href attribute sets the link directly. If several link tags in one
                        // entry carry href, the last one seen is kept.
                        String attributeValue = parser.getAttributeValue(null, "href");
                        if (attributeValue == null) {
                            attributeValue = "";
                        }
                        if (!StringsKt.isBlank(attributeValue)) {
                            link = attributeValue;
                        }
                    } else if (inItem && !StringsKt.isBlank(published)
                            && Arrays.asList("pubdate", "updated", "date", "dc:date", "published").contains(name)) {
                        // Once one date element has given text, a later one in the same item is
                        // skipped, so an Atom entry with both published and updated keeps the first.
                        name = "";
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    String endName = parser.getName();
                    String endNameLower = endName.toLowerCase(Locale.ROOT);
                    // A closed item is kept only if StringsKt.isBlank flags neither the collected title nor
                    // the link. Otherwise it is dropped without error.
                    if (endNameLower.equals("item") || endNameLower.equals("entry")) {
                        if (!StringsKt.isBlank(title) && !StringsKt.isBlank(link)) {
                            // The title goes through Jsoup.parse(title, "").text(), and then each
                            // whitespace run becomes one space. For example, "Breaking\n   news"
                            // becomes "Breaking news".
                            String plainTitle = org.jsoup.Jsoup.parse(title, "").text();
                            Pattern whitespace = Pattern.compile("\\s+");
                            Matcher matcher = whitespace.matcher(plainTitle);
                            String cleanTitle = StringsKt.trim(matcher.replaceAll(" ")).toString();
                            String cleanLink = StringsKt.trim(link).toString();
                            String publishedAt = normalizeDateToIso(published);
                            items.add(new DecodedFeedEntry(cleanTitle, cleanLink, publishedAt, content));
                        }
                        inItem = false;
                    }
                    // name is cleared on every end tag, so text that follows a nested element's
                    // close inside the same parent is not appended.
                    name = "";
                } else if ((eventType == XmlPullParser.TEXT || eventType == XmlPullParser.CDSECT) && inItem) {
                    // The hash case only narrows the choice, and each case still confirms the name
                    // with equals. Text is appended because the parser may split one element's
                    // text across several text or CDATA events.
                    switch (name.hashCode()) {
                        case -1857640538:
                            if (name.equals("summary")) {
                                content = content + parser.getText();
                            }
                            break;
                        case -1724546052:
                            if (name.equals("description")) {
                                content = content + parser.getText();
                            }
                            break;
                        case -1607367410:
                            // Both "encoded" and the prefixed "content:encoded" feed content, so
                            // the tag matches whether getName reports it with or without its
                            // prefix.
                            if (name.equals("encoded")) {
                                content = content + parser.getText();
                            }
                            break;
                        case -1244570867:
                            if (name.equals("content:encoded")) {
                                content = content + parser.getText();
                            }
                            break;
                        case -235611093:
                            // pubdate, updated, date, dc:date and published all append to the one
                            // published buffer. A second one in the same item was cleared at its
                            // start tag, so normalizeDateToIso gets the first date alone.
                            if (name.equals("pubdate")) {
                                published = published + parser.getText();
                            }
                            break;
                        case -234430277:
                            if (name.equals("updated")) {
                                published = published + parser.getText();
                            }
                            break;
                        case 3076014:
                            if (name.equals("date")) {
                                published = published + parser.getText();
                            }
                            break;
                        case 3321850:
                            // 仅在没有 href 属性时使用 <link> 的文本
                            if (name.equals("link") && StringsKt.isBlank(link)) {
                                link = link + parser.getText();
                            }
                            break;
                        case 110371416:
                            if (name.equals("title")) {
                                title = title + parser.getText();
                            }
                            break;
                        case 951530617:
                            if (name.equals("content")) {
                                content = content + parser.getText();
                            }
                            break;
                        case 1446981065:
                            if (name.equals("dc:date")) {
                                published = published + parser.getText();
                            }
                            break;
                        case 1447404014:
                            if (name.equals("published")) {
                                published = published + parser.getText();
                            }
                            break;
                        default:
                            break;
                    }
                }
                // next() also reports text between tags, which is why inItem and name gate every
                // append.
                eventType = parser.next();
            }
            parsedItems = items;
        }
        // Second pass, for both source types: each item's url is resolved against baseUrl.
        ArrayList resolvedItems = new ArrayList(CollectionsKt.collectionSizeOrDefault(parsedItems, 10));
        Iterator itemIterator = parsedItems.iterator();
        while (itemIterator.hasNext()) {
            DecodedFeedEntry feedItem = (DecodedFeedEntry) itemIterator.next();
            String url = StringsKt.trim(feedItem.url).toString();
            Object chosenUrl = url;
            Object resolvedUrl;
            try {
                // Absolute URLs are kept as they are, and relative ones go through URI.resolve.
                // For example, "../img/a.png" against a base whose path is "/feed/rss.xml" yields
                // the path "/img/a.png".
                if (new URI(url).isAbsolute()) {
                    resolvedUrl = url;
                } else {
                    resolvedUrl = new URI(baseUrl).resolve(url).toString();
                }
            } catch (Throwable urlError) {
                resolvedUrl = kotlin.ResultKt.createFailure(urlError);
            }
            if (!(resolvedUrl instanceof kotlin.Result.Failure)) {
                chosenUrl = resolvedUrl;
            }
            String finalUrl = (String) chosenUrl;
            String title = feedItem.title;
            String publishedAt = feedItem.publishedAt;
            String content = feedItem.content;
            // A new DecodedFeedEntry is built instead of changing the old one. Title, publishedAt and
            // content carry over unchanged.
            resolvedItems.add(new DecodedFeedEntry(title, finalUrl, publishedAt, content));
        }
        return resolvedItems;
    }

    /** 将 HTTP 状态转成前端可直接执行的指导文案。 */
    public static String httpErrorMessage(String detail, int statusCode) {
        // Whitespace runs in detail collapse to single spaces before StringsKt.take(…, 160). That
        // shortened detail appears only for 400, 403 and the unmatched fallback.
        Matcher matcher = Pattern.compile("\\s+").matcher(detail);
        String truncated = StringsKt.take(matcher.replaceAll(" "), 160);
        // Specific codes are tried first, then any code from 500 to 599, then the fallback. For
        // example, 503 gets the provider-fault text with its code, while 418 gets the generic text
        // with its code and detail.
        return statusCode == 400 ? "请求被接口拒绝（HTTP 400）：通常是模型名不存在或参数不兼容。请核对模型名；JSON模式不兼容时已自动重试。详情：".concat(truncated) : statusCode == 401 ? "API Key无效或已过期（HTTP 401）。请到对应服务商后台检查Key后重新填写" : statusCode == 402 ? "账户余额不足或欠费（HTTP 402）。请充值后重试" : statusCode == 403 ? "接口拒绝访问（HTTP 403）：Key没有该模型权限，或服务商要求单独开通。详情：".concat(truncated) : statusCode == 404 ? "接口地址或模型名不存在（HTTP 404）。请核对HTTPS接口地址是否到/v1或/api/v3，以及模型名拼写" : statusCode == 413 ? "单次请求内容过长（HTTP 413）。请减少单篇正文长度或更换支持长上下文的模型" : statusCode == 429 ? "模型接口限流（HTTP 429）：请求太频繁或额度受限，请稍后重试" : 500 <= statusCode && statusCode < 600 ? "模型服务商暂时故障（HTTP " + statusCode + "），请稍后重试" : "模型接口返回HTTP " + statusCode + "：" + truncated;
    }

    /** 判断一行是否为证据摘录/来源标注行，或不含汉字且至少有8个英文字母。 */
    public static boolean isUsableQuote(String line) {
        String trimmed = StringsKt.trim(line).toString();
        // A line matched by StringsKt.startsWith against the excerpt label, or starting with the source label,
        // is accepted before any character counting.
        if (StringsKt.startsWith(trimmed, "证据摘录：", false) || trimmed.startsWith("来源标注：")) {
            return true;
        }
        if (StringsKt.isBlank(trimmed)) {
            return false;
        }
        int cjkCount = 0;
        for (int i = 0; i < trimmed.length(); i++) {
            char ch = trimmed.charAt(i);
            // Counts characters from U+4E00 up to, but not including, U+A000.
            if ('一' <= ch && ch < 40960) {
                cjkCount++;
            }
        }
        int latinCount = 0;
        for (int i = 0; i < trimmed.length(); i++) {
            char ch = trimmed.charAt(i);
            // '[' and '{' are the characters right after 'Z' and 'z', so these ranges are exactly
            // A–Z and a–z. Digits and punctuation do not count.
            if (('A' <= ch && ch < '[') || ('a' <= ch && ch < '{')) {
                latinCount++;
            }
        }
        // For example, "Revenue rose sharply" has 18 letters and no CJK, so it is usable. "GDP 5%"
        // has only 3 letters, so it is not. A single CJK character anywhere makes the line
        // unusable.
        return cjkCount == 0 && latinCount >= 8;
    }

    /**
     * 获取或创建 Keystore 中的 AES-256-GCM 对称密钥。
     */
    public static SecretKey getOrCreateSecretKey() throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException {
        SecretKey secretKey;
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded, here with a null parameter, before getKey may be called.
        keyStore.load(null);
        Key key = keyStore.getKey("synenex_model_key_v1", null);
        // An entry under the alias that is not a SecretKey is treated as missing, and a new key is
        // generated under the same alias.
        if (key instanceof SecretKey) {
            secretKey = (SecretKey) key;
        } else {
            secretKey = null;
        }
        if (secretKey != null) {
            return secretKey;
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // Because randomized encryption is required, encryption with this key has to let the
        // cipher choose the IV. That IV must then be stored ahead of the ciphertext in the layout
        // decryptText reads.
        keyGenerator.init(new KeyGenParameterSpec.Builder("synenex_model_key_v1", 3).setKeySize(256).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setRandomizedEncryptionRequired(true).build());
        // The generated key stays in AndroidKeyStore under the alias, so later calls find it
        // through getKey instead of generating again.
        SecretKey generatedKey = keyGenerator.generateKey();
        return generatedKey;
    }

    /** 所有 WorkManager 作业共用的约束：要求网络已连接。 */
    public static Constraints defaultWorkConstraints() {
        // Apart from the CONNECTED network type, the builder's defaults stand: no charging, idle,
        // battery or storage requirement and no content-URI triggers.
        return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    }

    /** 归一化文本：转小写并去掉所有空白，用于引用匹配。 */
    public static String normalizeForMatch(String value) {
        // Locale.ROOT keeps lowercasing the same on every device. After the regex, "Hello World\n"
        // is "helloworld", so spacing and case differences never block a match.
        String lowered = value.toLowerCase(Locale.ROOT);
        Matcher matcher = Pattern.compile("\\s+").matcher(lowered);
        String trimmed = StringsKt.trim(matcher.replaceAll("")).toString();
        return trimmed;
    }

    /** 将源站时间统一为 ISO 字符串；无法解析时原样返回。 */
    public static String normalizeDateToIso(String value) {
        // Blank input gives "". Otherwise four formats are tried in order and the first success
        // wins, each returned as Instant.toString in UTC: ISO instants, RFC 1123 strings, ISO
        // offset date-times, then the compact pattern. If all four fail, fallback is returned.
        String trimmed = StringsKt.trim(value).toString();
        Object fallback = trimmed;
        if (StringsKt.isBlank(trimmed)) {
            return "";
        }
        Object isoResult;
        try {
            isoResult = Instant.parse(trimmed).toString();
        } catch (Throwable parseError) {
            isoResult = kotlin.ResultKt.createFailure(parseError);
        }
        // A Result.Failure as the previous attempt's outcome means that format failed, so the
        // next one is tried.
        if (isoResult instanceof kotlin.Result.Failure) {
            Object rfcResult;
            try {
                rfcResult = ZonedDateTime.parse(trimmed, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toString();
            } catch (Throwable parseError) {
                rfcResult = kotlin.ResultKt.createFailure(parseError);
            }
            if (rfcResult instanceof kotlin.Result.Failure) {
                Object offsetResult;
                try {
                    offsetResult = OffsetDateTime.parse(trimmed).toInstant().toString();
                } catch (Throwable parseError) {
                    offsetResult = kotlin.ResultKt.createFailure(parseError);
                }
                if (offsetResult instanceof kotlin.Result.Failure) {
                    Object compactResult;
                    try {
                        // The X letter requires an offset such as Z at the end of the compact
                        // form. A value without an offset fails here and falls back to the input.
                        compactResult = Instant.from(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmssX").withZone(ZoneOffset.UTC).parse(trimmed)).toString();
                    } catch (Throwable parseError) {
                        compactResult = kotlin.ResultKt.createFailure(parseError);
                    }
                    offsetResult = (String) (!(compactResult instanceof kotlin.Result.Failure) ? compactResult : fallback);
                }
                rfcResult = (String) offsetResult;
            }
            isoResult = (String) rfcResult;
        }
        return (String) isoResult;
    }

    /** 将失败转成不超过400字符的说明。 */
    public static String describeFailure(Throwable failureCause) {
        String description;
        // Checks run in the order BudgetException, ModelException, then any other type, and a null
        // message gets a fixed default in the first two.
        if (failureCause instanceof BudgetException) {
            String message = failureCause.getMessage();
            if (message == null) {
                message = "已达预算停止线";
            }
            description = "预算停止：".concat(message);
        } else if (failureCause instanceof ModelException) {
            String message = failureCause.getMessage();
            if (message == null) {
                message = "未知原因";
            }
            description = "模型调用失败：".concat(message);
        } else {
            // Other throwables show their simple class name and message, for example "IOException:
            // timeout", or the no-details wording when the message is null.
            String simpleName = failureCause.getClass().getSimpleName();
            String message = failureCause.getMessage();
            description = simpleName + ": " + (message == null ? "无详细信息" : message);
        }
        // StringsKt.take with 400 is applied to the full text, so the prefixes count toward that figure.
        return StringsKt.take(description, 400);
    }

    /** 将 JSON 内容包解析并校验为 DailyPackage。 */
    public static DailyPackage parseContentPack(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        // Only schema versions 1 and 2 pass. A missing schema_version throws JSONException before
        // this check.
        int schemaVersion = root.getInt("schema_version");
        if (schemaVersion != 1 && schemaVersion != 2) {
            throw new IllegalArgumentException("不支持的内容包版本");
        }
        JSONArray sectionsJson = root.getJSONArray("sections");
        kotlin.ranges.IntRange sectionIndices = kotlin.ranges.RangesKt.until(0, sectionsJson.length());
        ArrayList sections = new ArrayList(CollectionsKt.collectionSizeOrDefault(sectionIndices, 10));
        Iterator sectionIterator = sectionIndices.iterator();
        while (sectionIterator.hasNext()) {
            JSONObject sectionJson = sectionsJson.getJSONObject(((kotlin.ranges.IntProgressionIterator) sectionIterator).nextInt());
            // Every section needs a citations array, and every citation needs all five string
            // fields. Any missing one throws JSONException, so a partly malformed pack is rejected
            // whole.
            JSONArray citationsJson = sectionJson.getJSONArray("citations");
            kotlin.ranges.IntRange citationIndices = kotlin.ranges.RangesKt.until(0, citationsJson.length());
            ArrayList citations = new ArrayList(CollectionsKt.collectionSizeOrDefault(citationIndices, 10));
            Iterator citationIterator = citationIndices.iterator();
            while (citationIterator.hasNext()) {
                JSONObject citationJson = citationsJson.getJSONObject(((kotlin.ranges.IntProgressionIterator) citationIterator).nextInt());
                String articleId = citationJson.getString("article_id");
                String citationTitle = citationJson.getString("title");
                String url = citationJson.getString("url");
                String source = citationJson.getString("source");
                String evidenceQuote = citationJson.getString("evidence_quote");
                citations.add(new Citation(articleId, citationTitle, url, source, evidenceQuote));
            }
            String sectionId = sectionJson.getString("id");
            String sectionTitle = sectionJson.getString("title");
            String sectionBody = sectionJson.getString("body");
            sections.add(new Section(sectionId, sectionTitle, sectionBody, citations));
        }
        JSONArray questionsJson = root.getJSONArray("questions");
        kotlin.ranges.IntRange questionIndices = kotlin.ranges.RangesKt.until(0, questionsJson.length());
        ArrayList questions = new ArrayList(CollectionsKt.collectionSizeOrDefault(questionIndices, 10));
        Iterator questionIterator = questionIndices.iterator();
        while (questionIterator.hasNext()) {
            JSONObject questionJson = questionsJson.getJSONObject(((kotlin.ranges.IntProgressionIterator) questionIterator).nextInt());
            JSONArray optionsJson = questionJson.getJSONArray("options");
            String questionId = questionJson.getString("id");
            String prompt = questionJson.getString("prompt");
            kotlin.ranges.IntRange optionIndices = kotlin.ranges.RangesKt.until(0, optionsJson.length());
            ArrayList options = new ArrayList(CollectionsKt.collectionSizeOrDefault(optionIndices, 10));
            Iterator optionIterator = optionIndices.iterator();
            while (optionIterator.hasNext()) {
                // Options keep their JSON order, which correct_index refers to.
                options.add(optionsJson.getString(((kotlin.ranges.IntProgressionIterator) optionIterator).nextInt()));
            }
            int correctIndex = questionJson.getInt("correct_index");
            String explanation = questionJson.getString("explanation");
            String sectionId = questionJson.getString("section_id");
            String sourceUrl = questionJson.getString("source_url");
            String evidenceQuote = questionJson.getString("evidence_quote");
            questions.add(new Question(questionId, prompt, options, correctIndex, explanation, sectionId, sourceUrl, evidenceQuote));
        }
        String date = root.getString("date");
        String taskDate = root.getString("task_date");
        String generatedAt = root.getString("generated_at");
        String title = root.getString("title");
        int summaryCharCount = root.getInt("summary_char_count");
        // Only producer, source_selection_digest and generator_version are optional. producer
        // defaults to "legacy" for version 1 and "local" for version 2.
        String producer = root.optString("producer", schemaVersion == 1 ? "legacy" : "local");
        String selectionDigest = root.optString("source_selection_digest", "");
        String generatorVersion = root.optString("generator_version", "");
        DailyPackage contentPack = new DailyPackage(date, taskDate, generatedAt, title, summaryCharCount, sections, questions, producer, selectionDigest, generatorVersion);
        // validate() returns the list of problems. A non-empty list is joined with the full-width
        // semicolon into the exception message, and no pack is returned.
        ArrayList problems = contentPack.validate();
        if (problems.isEmpty()) {
            return contentPack;
        }
        throw new IllegalArgumentException(CollectionsKt.joinToString(problems, "；", "", "", -1, "...", null).toString());
    }

    /** 从模型响应中提取首个 JSON 对象，兼容 Markdown 代码围栏。 */
    public static JSONObject extractJsonObject(String text) {
        // The fence markers are handed to StringsKt.removePrefix in the order "```json", "```JSON", "```". A
        // trailing "```" still present is cut off by the substring below.
        String stripped = StringsKt.removePrefix(StringsKt.removePrefix(StringsKt.removePrefix(StringsKt.trim(text).toString(), "```json"), "```JSON"), "```");
        if (stripped.endsWith("```")) {
            stripped = stripped.substring(0, stripped.length() - 3);
        }
        String candidate = StringsKt.trim(stripped).toString();
        Object parsed;
        try {
            // The whole candidate is tried first as a single JSON object.
            parsed = new JSONObject(candidate);
        } catch (Throwable parseError) {
            parsed = kotlin.ResultKt.createFailure(parseError);
        }
        JSONObject jsonObject = (JSONObject) (parsed instanceof kotlin.Result.Failure ? null : parsed);
        if (jsonObject != null) {
            return jsonObject;
        }
        // Fallback: slice from start to end inclusive, with start from indexOf for '{' and end
        // from lastIndexOf for '}'. For example, "Result: {\"ok\":true} done" yields the object
        // between the braces.
        int start = candidate.indexOf('{');
        int end = candidate.lastIndexOf('}');
        // A negative start, or an end not after start, is reported as a model problem rather than
        // a JSON error, so the message can point at JSON-mode settings.
        if (start < 0 || end <= start) {
            throw new ModelException("模型没有返回JSON对象，请确认模型支持结构化输出，或在模型设置中关闭JSON模式后重试", 0);
        }
        Object sliced;
        try {
            sliced = new JSONObject(candidate.substring(start, end + 1));
        } catch (Throwable parseError) {
            sliced = kotlin.ResultKt.createFailure(parseError);
        }
        // A slice that still fails to parse becomes a ModelException carrying the parser message,
        // or the generic wording when there is none.
        Throwable failure = sliced instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) sliced).exception : null;
        if (failure != null) {
            String message = failure.getMessage();
            if (message == null) {
                message = "格式错误";
            }
            throw new ModelException("模型返回的JSON无法解析：".concat(message));
        }
        return (JSONObject) sliced;
    }

    /**
     * 读取流中文本内容，超过 limit 字节时抛出异常；读取结束后关闭流。
     */
    public static String readLimitedText(InputStream inputStream, int limit) throws IOException {
        // A null stream fails at once instead of returning empty text.
        if (inputStream == null) {
            throw new IllegalStateException("无法读取内容");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int total = 0;
        try {
            while (true) {
                int read = inputStream.read(buffer);
                if (read < 0) {
                    break;
                }
                total += read;
                // The check runs before write, so output never holds more than limit bytes, and
                // the read that crosses the limit fails. For example, with limit 10000 and full
                // 8192-byte reads, the second read fails at 16384.
                if (total > limit) {
                    throw new IllegalStateException("内容超过" + limit + "字节限制");
                }
                output.write(buffer, 0, read);
            }
        } catch (Throwable readError) {
            // The caught Throwable is rethrown, and finally hands the stream and that failure to
            // CloseableKt.closeFinally.
            try {
                throw readError;
            } finally {
                kotlin.io.CloseableKt.closeFinally(inputStream, readError);
            }
        }
        // On the normal path, CloseableKt.closeFinally gets the stream with null before decoding.
        kotlin.io.CloseableKt.closeFinally(inputStream, null);
        // Decoding happens only after the full read, so a multi-byte character split across two
        // buffers still decodes correctly.
        return output.toString(kotlin.text.Charsets.UTF_8.name());
    }

    /** 按失败次数对应的百分比计算题数配额，向上取整。 */
    public static int roundQuota(int questionCount, int failureCount) {
        // Only 5 to 10 questions per round are allowed.
        if (5 > questionCount || questionCount >= 11) {
            throw new IllegalArgumentException("每轮题数必须为5到10");
        }
        // The int product is divided by 100.0 and rounded up. For example, 10 questions at 0
        // failures gives ceil(590/100.0) = 6, and 5 questions at 4 or more failures gives
        // ceil(195/100.0) = 2.
        return (int) Math.ceil(backoffPercent(failureCount) * questionCount / 100.0d);
    }

    /**
     * 返回可信 package 集合：自身、系统界面、电话、紧急服务以及默认拨号/短信应用。
     * 查询默认组件可能抛异常，失败时忽略。
     */
    public static Set trustedPackages(Context context) {
        String[] basePackages = {context.getPackageName(), "com.android.systemui", "com.android.phone"};
        // LinkedHashSet keeps insertion order and drops duplicates, so a default dialer equal to
        // com.android.phone appears once.
        LinkedHashSet trustedSet = new LinkedHashSet(kotlin.collections.MapsKt.mapCapacity(3));
        for (int i = 0; i < 3; i++) {
            trustedSet.add(basePackages[i]);
        }
        // Each lookup has its own try, so a failing dialer query still lets the SMS package be
        // added. Failures go to ResultKt.createFailure and are otherwise dropped.
        try {
            TelecomManager telecomManager = context.getSystemService(TelecomManager.class);
            // A null TelecomManager simply means no dialer entry is added.
            String defaultDialerPackage = telecomManager != null ? telecomManager.getDefaultDialerPackage() : null;
            if (defaultDialerPackage != null) {
                trustedSet.add(defaultDialerPackage);
            }
        } catch (Throwable lookupError) {
            kotlin.ResultKt.createFailure(lookupError);
        }
        try {
            String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);
            if (defaultSmsPackage != null) {
                trustedSet.add(defaultSmsPackage);
            }
        } catch (Throwable lookupError) {
            kotlin.ResultKt.createFailure(lookupError);
        }
        trustedSet.add("com.android.emergency");
        // Blank entries are filtered out before CollectionsKt.toSet builds the returned set.
        ArrayList nonBlank = new ArrayList();
        for (Object packageName : trustedSet) {
            if (!StringsKt.isBlank((String) packageName)) {
                nonBlank.add(packageName);
            }
        }
        Set set = CollectionsKt.toSet(nonBlank);
        return set;
    }

    /**
     * 立即排队执行生成任务；trial 为 true 时作为试跑提交。
     */
    public static void enqueueManualGeneration(MainActivity context, boolean trial) {
        // The job name picks the SharedPreferences prefix that describeJobStatus and markJobDone
        // share.
        String job = trial ? "trial" : "generation";
        // Before enqueuing, the state is reset to "submitted", with start now, finished 0 and an
        // empty error. The panel then shows the waiting text until another state is written, for
        // example by markJobDone.
        context.getApplicationContext().getSharedPreferences("local_jobs", 0).edit().putString(job.concat("_state"), "submitted").putLong(job.concat("_started"), System.currentTimeMillis()).putLong(job.concat("_finished"), 0L).putString(job.concat("_error"), "").apply();
        OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(GenerationWorker.class);
        requestBuilder.setConstraints(defaultWorkConstraints());
        // The single pair becomes the worker input under the key "trial", carrying the boolean.
        kotlin.Pair pair = new kotlin.Pair("trial", Boolean.valueOf(trial));
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.put((String) pair.getFirst(), pair.getSecond());
        requestBuilder.setInputData(dataBuilder.build());
        OneTimeWorkRequest request = requestBuilder.build();
        // The request is handed to WorkManager under the unique name "manual-generation". REPLACE,
        // as for the manual collection and the 07:30 generation, leaves a single request instead of
        // a queue when the buttons are pressed repeatedly.
        WorkManager.getInstance(context).enqueueUniqueWork("manual-generation", ExistingWorkPolicy.REPLACE, request);
        RunLogger.INSTANCE.logInfo(context, (trial ? "试跑" : "手动生成") + "已提交到WorkManager");
    }

    /** Registers the 18:00 alarm and all other jobs, as the app's start does. */
    public static void initialize(Context context) {
        scheduleDailyAt18(context);
        scheduleAllJobs(context);
    }

    /** 登记下一次 Asia/Shanghai 18 点的闹钟。 */
    public static void scheduleDailyAt18(Context context) {
        ZoneId zoneId = ZoneId.of("Asia/Shanghai");
        ZonedDateTime now = ZonedDateTime.now(zoneId);
        // This is today's 18:00:00.000 in Asia/Shanghai. A call at or after that moment moves the
        // trigger to the next day, so a call at exactly 18:00 fires tomorrow.
        ZonedDateTime triggerTime = now.withHour(18).withMinute(0).withSecond(0).withNano(0);
        if (!triggerTime.isAfter(now)) {
            triggerTime = triggerTime.plusDays(1L);
        }
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        if (alarmManager == null) {
            return;
        }
        // Request code 1800 with AlarmReceiver identifies this alarm. Scheduling again with an
        // equal PendingIntent replaces the pending alarm instead of adding a second one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 1800, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Object outcome;
        try {
            // This is an inexact, idle-allowed alarm in wall-clock time. Any exception is caught
            // and only its class name is logged.
            alarmManager.setAndAllowWhileIdle(0, triggerTime.toInstant().toEpochMilli(), alarmIntent);
            outcome = kotlin.Unit.INSTANCE;
        } catch (Throwable alarmError) {
            outcome = kotlin.ResultKt.createFailure(alarmError);
        }
        Throwable failure = outcome instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) outcome).exception : null;
        if (failure != null) {
            RunLogger.INSTANCE.logInfo(context, "18点调度失败：".concat(failure.getClass().getSimpleName()));
        }
    }

    /**
     * 登记每小时采集、每15分钟访问检查作业，以及 07:30 生成、08:00 检查、17:00 提醒的闹钟。
     */
    public static void scheduleAllJobs(Context context) {
        // Hourly collection carries the shared network constraint, with exponential backoff
        // starting at 10 minutes after a failed run.
        PeriodicWorkRequest.Builder collectionBuilder = new PeriodicWorkRequest.Builder(CollectionWorker.class, 1L, TimeUnit.HOURS);
        collectionBuilder.setConstraints(defaultWorkConstraints());
        TimeUnit timeUnit = TimeUnit.MINUTES;
        collectionBuilder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10L, timeUnit);
        PeriodicWorkRequest collectionRequest = collectionBuilder.build();
        // This runs on every start, boot, time change and daily broadcast, so KEEP leaves an
        // already registered periodic job and its timing alone.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("hourly-local-collection", ExistingPeriodicWorkPolicy.KEEP, collectionRequest);
        // The access-watch request repeats every 15 minutes and is built without
        // defaultWorkConstraints, so it is not tied to network state.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("access-watch", ExistingPeriodicWorkPolicy.KEEP, new PeriodicWorkRequest.Builder(AccessWatchWorker.class, 15L, timeUnit).build());
        // Request codes 730, 800 and 1700, together with distinct actions, give each daily alarm
        // its own PendingIntent so they never replace one another.
        scheduleDailyAlarm(context, 7, 30, 730, "generate");
        scheduleDailyAlarm(context, 8, 0, 800, "check");
        scheduleDailyAlarm(context, 17, 0, 1700, "remind");
    }

    /**
     * 登记每日指定时刻的闹钟，无法使用精确闹钟时降级。
     * 用 requestCode 区分不同动作以互不覆盖。
     */
    public static void scheduleDailyAlarm(Context context, int hour, int minute, int requestCode, String action) {
        ZoneId zoneId = ZoneId.of("Asia/Shanghai");
        // Seconds and nanos are zeroed so the trigger lands exactly on hour:minute Shanghai time.
        // A time not after now moves to tomorrow.
        ZonedDateTime todayAtTime = ZonedDateTime.now(zoneId).withHour(hour).withMinute(minute).withSecond(0);
        ZonedDateTime triggerTime = todayAtTime.withNano(0);
        if (!triggerTime.isAfter(ZonedDateTime.now(zoneId))) {
            triggerTime = triggerTime.plusDays(1L);
        }
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        if (alarmManager == null) {
            return;
        }
        // The action becomes "com.synenex.reader." plus action. Rescheduling the same step with
        // the same requestCode replaces its earlier alarm.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, requestCode, new Intent(context, DailyPipelineReceiver.class).setAction("com.synenex.reader.".concat(action)), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Object outcome;
        try {
            boolean exact = true;
            // Before API 31, exact alarms are always used. From 31 on they are used only when
            // canScheduleExactAlarms allows, otherwise the inexact setAndAllowWhileIdle takes
            // over.
            if (Build.VERSION.SDK_INT >= 31 && !alarmManager.canScheduleExactAlarms()) {
                exact = false;
            }
            if (exact) {
                alarmManager.setExactAndAllowWhileIdle(0, triggerTime.toInstant().toEpochMilli(), alarmIntent);
            } else {
                alarmManager.setAndAllowWhileIdle(0, triggerTime.toInstant().toEpochMilli(), alarmIntent);
            }
            // Minutes are not zero-padded, so the log reads "8:0" for 08:00 and "7:30" for 07:30.
            RunLogger.INSTANCE.logInfo(context, hour + ":" + minute + " 调度已登记（" + (exact ? "精确" : "降级") + "）");
            outcome = kotlin.Unit.INSTANCE;
        } catch (Throwable alarmError) {
            outcome = kotlin.ResultKt.createFailure(alarmError);
        }
        Throwable failure = outcome instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) outcome).exception : null;
        if (failure != null) {
            RunLogger.INSTANCE.logInfo(context, hour + ":" + minute + " 调度失败：" + failure.getClass().getSimpleName());
        }
    }

    /** 根据本地持久化的任务状态，给诊断面板生成状态描述。 */
    public static String describeJobStatus(Context context, String job) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("local_jobs", 0);
        long startedAt = sharedPreferences.getLong(job.concat("_started"), 0L);
        long finishedAt = sharedPreferences.getLong(job.concat("_finished"), 0L);
        // A zero start means the job was never recorded, whatever the other keys hold.
        if (startedAt == 0) {
            return "尚未执行";
        }
        // A missing state is read as "done".
        String state = sharedPreferences.getString(job.concat("_state"), "done");
        if (state == null) {
            state = "done";
        }
        if (state.equals("submitted")) {
            String submittedText = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(new Date(startedAt));
            return "已提交，等待系统调度｜提交" + submittedText + "（超过2分钟未开始请查看运行日志）";
        }
        if (state.equals("running")) {
            String startedText = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(new Date(startedAt));
            return "执行中｜开始" + startedText + "（采集与真实模型生成可能需要数分钟）";
        }
        // For "done" or any unknown state, an empty error means success. Errors over 36 characters
        // go through StringsKt.take(error, 36), with a pointer to the run log appended.
        String error = sharedPreferences.getString(job.concat("_error"), "");
        if (error == null) {
            error = "";
        }
        String shortError = error.length() > 36 ? StringsKt.take(error, 36).concat("…（详情见运行日志）") : error;
        String result = StringsKt.isBlank(error) ? "成功" : "失败：" + shortError;
        String startedText = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(new Date(startedAt));
        // Both times use the MM-dd HH:mm:ss pattern in Locale.CHINA with the device's default time
        // zone, not Asia/Shanghai.
        String finishedText = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(new Date(finishedAt));
        return result + "｜开始" + startedText + "｜结束" + finishedText;
    }

    /** 按失败次数返回百分比，超过4次按第4次计。 */
    public static int backoffPercent(int failureCount) {
        if (failureCount >= 0) {
            // Counts above 4 reuse the last entry, so 0 gives 59, 2 gives 49 and 7 gives 39.
            return failurePercents[failureCount > 4 ? 4 : failureCount];
        }
        throw new IllegalArgumentException("失败次数不能为负数");
    }

    /** 复核题目：四个互不相同的选项、有效的答案索引、引用出自正文且包含正确选项。 */
    public static boolean isQuoteValid(Question question, ArticleEntity articleEntity) {
        List options = question.options;
        // Exactly four options are required, and any other count fails at once.
        if (options.size() == 4) {
            ArrayList normalizedOptions = new ArrayList(CollectionsKt.collectionSizeOrDefault(options, 10));
            Iterator it = options.iterator();
            while (it.hasNext()) {
                normalizedOptions.add(normalizeForMatch((String) it.next()));
            }
            // The normalized options must still number four after CollectionsKt.distinct, and correctIndex must
            // be 0 to 3. evidenceQuote is tested against the raw article content with StringsKt.contains, so
            // case and spacing matter in that check.
            if (CollectionsKt.distinct(normalizedOptions).size() == 4 && question.correctIndex >= 0 && question.correctIndex < 4 && StringsKt.contains(articleEntity.getContent(), question.evidenceQuote, false)) {
                String normalizedAnswer = normalizeForMatch((String) options.get(question.correctIndex));
                // The answer is tested against the normalized quote, so "New York" matches a quote
                // containing "new york". An answer that normalizes to empty is refused.
                if (normalizedAnswer.length() > 0 && StringsKt.contains(normalizeForMatch(question.evidenceQuote), normalizedAnswer, false)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 固定四位小数的格式化。 */
    public static String formatFourDecimals(double value) {
        // Locale.CHINA fixes '.' as the decimal separator, so 1.5 gives "1.5000".
        return String.format(Locale.CHINA, "%.4f", Arrays.copyOf(new Object[]{Double.valueOf(value)}, 1));
    }

    /**
     * Percent per failure count 0 to 4, falling by 5 each step. It is read only through
     * backoffPercent, which clamps the index.
     */
    public static final int[] failurePercents = {59, 54, 49, 44, 39};
    /** Last id handed to a view built in code; screens take the next one with ++nextViewId. */
    public static int nextViewId = 0;
    public static int maxWaitMillis = 1000;
    public static final Object keystoreLock = new Object();
    public static final Object schedulerLock = new Object();
}
