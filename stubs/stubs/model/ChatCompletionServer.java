/*
 * Stands in for an online model provider's OpenAI-compatible chat-completions server (the
 * providers' hosts are out of reach here). A plain in-process HTTP server on 127.0.0.1 that serves
 * POST <base>/chat/completions, with <base> = http://127.0.0.1:<port>/v1, the address to save in
 * the custom preset. It checks the Bearer key and the model name as a provider would (401, 404),
 * answers 400 to response_format when started without JSON-mode support, and otherwise answers
 * each request from the text of its last user message:
 *   - "文章标题：… 原文：…" (an article): one event whose evidence_quote is a sentence copied verbatim
 *     from the article text, its topic read from the text's words;
 *   - "事件标题：… 证据：…" (an event): three questions whose correct option is a clause of the
 *     evidence and whose prompts ask about impact/meaning (QuestionValidator's rules);
 *   - "事件：" followed by "N. [topic] title｜summary" lines: links between events of different topics;
 *   - any other text embedding a JSON object: that object;
 *   - anything else: a plain-text reply with no JSON.
 * Every reply reports usage (prompt and completion tokens counted from the texts); totals are kept.
 * Run standalone: java stubs.model.ChatCompletionServer <port> <apiKey> <model>.
 */
package stubs.model;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatCompletionServer implements Closeable {
    private static final Pattern SENTENCE = Pattern.compile("[^。！？!?\\n]*[。！？!?]|[^.\\n]+\\.(?=\\s|$)|[^。！？!?\\n]+$", Pattern.MULTILINE);
    private static final Pattern CLAUSE = Pattern.compile("[^，,；;、。！？!?.]+");
    private static final Pattern EVENT_LINE = Pattern.compile("^(\\d+)\\. \\[([^\\]]+)\\] (.*)$", Pattern.MULTILINE);
    private static final Map<String, String[]> TOPIC_WORDS = new LinkedHashMap<>();

    static {
        TOPIC_WORDS.put("ai", new String[]{"人工智能", "大模型", "ai ", "artificial intelligence", "machine learning", "foundation model", "language model"});
        TOPIC_WORDS.put("energy", new String[]{"能源", "电力", "电网", "石油", "天然气", "光伏", "energy", "electricity", "grid", "solar", "oil", "gas", "battery"});
        TOPIC_WORDS.put("economy", new String[]{"经济", "央行", "利率", "通胀", "市场", "关税", "economy", "central bank", "inflation", "rate", "market", "bond", "trade"});
        TOPIC_WORDS.put("technology", new String[]{"科技", "科学", "航天", "芯片", "science", "technology", "space", "chip", "research"});
    }

    public final String apiKey;
    public final String model;
    public final boolean jsonModeSupported;
    public final AtomicLong requests = new AtomicLong();
    public final AtomicLong promptTokens = new AtomicLong();
    public final AtomicLong completionTokens = new AtomicLong();
    /** Bodies of the requests received, in order. */
    public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    private ChatCompletionServer(int port, String apiKey, String model, boolean jsonModeSupported) throws IOException {
        this.apiKey = apiKey;
        this.model = model;
        this.jsonModeSupported = jsonModeSupported;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    public static ChatCompletionServer start(String apiKey, String model, boolean jsonModeSupported) throws IOException {
        return new ChatCompletionServer(0, apiKey, model, jsonModeSupported);
    }

    public static void main(String[] args) throws IOException {
        ChatCompletionServer s = new ChatCompletionServer(Integer.parseInt(args[0]), args[1], args[2], true);
        System.out.println("chat-completions stand-in at " + s.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().equals("/v1/chat/completions")) {
                send(ex, 404, error("Not found: " + ex.getRequestURI().getPath()));
                return;
            }
            // A body that is not a JSON object throws here and falls to the catch, which answers
            // 500, where the public API answers 400.
            JSONObject body = new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            received.add(body);
            requests.incrementAndGet();
            if (!("Bearer " + apiKey).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, error("Incorrect API key provided"));
                return;
            }
            if (!model.equals(body.optString("model"))) {
                send(ex, 404, error("The model `" + body.optString("model") + "` does not exist"));
                return;
            }
            // With JSON-mode support on, a request carrying response_format can still get the
            // plain-text fallbacks of answer(), which a real JSON-mode model would not return.
            if (body.has("response_format") && !jsonModeSupported) {
                send(ex, 400, error("response_format is not supported by this model"));
                return;
            }
            JSONArray messages = body.getJSONArray("messages");
            String system = "";
            String user = "";
            // Only the last system and the last user message are kept; earlier turns and assistant
            // messages are dropped. So both the reply and prompt_tokens ignore them, unlike a real
            // provider, whose prompt count covers every message.
            for (int i = 0; i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                if ("system".equals(m.optString("role"))) system = m.optString("content");
                if ("user".equals(m.optString("role"))) user = m.optString("content");
            }
            // max_tokens, temperature and stream are never read, so the reply is never cut or
            // streamed. finish_reason below is therefore always stop, where a real server can stop
            // with length or send server-sent events.
            String reply = answer(user);
            long in = tokens(system) + tokens(user);
            long out = tokens(reply);
            promptTokens.addAndGet(in);
            completionTokens.addAndGet(out);
            // The response has no created timestamp, a field the public API includes, and its id
            // is just the running request count.
            JSONObject response = new JSONObject()
                    .put("id", "chatcmpl-" + requests.get())
                    .put("object", "chat.completion")
                    .put("model", model)
                    .put("choices", new JSONArray().put(new JSONObject().put("index", 0)
                            .put("message", new JSONObject().put("role", "assistant").put("content", reply))
                            .put("finish_reason", "stop")))
                    .put("usage", new JSONObject().put("prompt_tokens", in).put("completion_tokens", out).put("total_tokens", in + out));
            send(ex, 200, response.toString());
        } catch (Exception e) {
            send(ex, 500, error("stand-in failure: " + e));
        }
    }

    /** Builds the reply text from the user message. */
    static String answer(String user) throws JSONException {
        if (user.contains("证据：") && user.contains("事件标题：")) {
            return questions(field(user, "证据："), field(user, "事件标题：")).toString();
        }
        int titleAt = user.indexOf("文章标题：");
        int textAt = titleAt < 0 ? -1 : user.indexOf("\n原文：", titleAt);
        if (textAt > 0) {
            JSONObject event = event(user.substring(titleAt + 5, textAt), user.substring(textAt + 4));
            return event == null ? "原文里没有可作为证据的完整句子。" : event.toString();
        }
        if (user.contains("事件：\n")) {
            return links(user.substring(user.indexOf("事件：\n"))).toString();
        }
        int start = user.indexOf('{');
        int end = user.lastIndexOf('}');
        if (start >= 0 && end > start) {
            try {
                return new JSONObject(user.substring(start, end + 1)).toString();
            } catch (JSONException ignored) {
                // not an object: fall through to the plain reply
            }
        }
        return "我没有在请求中找到可以回答的内容。";
    }

    private static JSONObject event(String title, String text) throws JSONException {
        String quote = null;
        Matcher m = SENTENCE.matcher(text);
        while (m.find()) {
            String s = m.group().trim();
            if (s.length() >= 12) {
                quote = s.length() > 160 ? s.substring(0, 160) : s;
                break;
            }
        }
        if (quote == null) {
            return null;
        }
        String topic = topic(title + " " + text);
        String lower = quote.toLowerCase(Locale.ROOT);
        String significance = lower.matches(".*(趋势|持续|连续|增长|下降|trend|rising|falling|growth|decline).*") ? "trend" : "none";
        return new JSONObject()
                .put("title", title.trim())
                .put("summary", "报道称：" + quote)
                .put("topic", topic)
                .put("evidence_quote", quote)
                .put("significance", significance)
                .put("impact", "依据原文，此事会影响" + topic + "领域的相关各方。")
                .put("personal_impact", "关联有限，可留意后续进展。")
                .put("cross_impact", topic + "领域变化→相关产业调整→公众决策受影响");
    }

    private static String topic(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        String best = "technology";
        int bestHits = 0;
        for (Map.Entry<String, String[]> e : TOPIC_WORDS.entrySet()) {
            int hits = 0;
            for (String w : e.getValue()) {
                if (lower.contains(w)) hits++;
            }
            if (hits > bestHits) {
                best = e.getKey();
                bestHits = hits;
            }
        }
        return best;
    }

    private static JSONObject questions(String quote, String title) throws JSONException {
        List<String> clauses = new ArrayList<>();
        Matcher m = CLAUSE.matcher(quote);
        while (m.find()) {
            String c = m.group().trim();
            if (c.length() >= 2 && c.length() <= 60) clauses.add(c);
        }
        if (clauses.isEmpty()) {
            clauses.add(quote.length() <= 60 ? quote : quote.substring(0, 60).trim());
        }
        String[] prompts = {
                "这条报道中的事件会带来影响，原文给出的关键依据是哪一项？",
                "判断这一事件的走向时，原文中最核心的事实依据是哪一项？",
                "这则消息意味着怎样的变化，原文用哪句话作为依据？"};
        JSONArray out = new JSONArray();
        for (int k = 0; k < prompts.length; k++) {
            String correct = clauses.get(k % clauses.size());
            JSONArray options = new JSONArray()
                    .put(correct)
                    .put("报道称「" + shorten(title) + "」一事已被官方否认")
                    .put("报道没有给出与此相关的任何事实")
                    .put("报道认为此事对各方没有任何作用");
            out.put(new JSONObject()
                    .put("prompt", prompts[k])
                    .put("options", options)
                    .put("correct_index", 0)
                    .put("explanation", "原文写道：" + quote)
                    .put("evidence_quote", quote));
        }
        return new JSONObject().put("questions", out);
    }

    private static JSONObject links(String eventBlock) throws JSONException {
        Map<String, Integer> firstByTopic = new LinkedHashMap<>();
        Map<Integer, String> titles = new LinkedHashMap<>();
        Matcher m = EVENT_LINE.matcher(eventBlock);
        while (m.find()) {
            int index = Integer.parseInt(m.group(1));
            firstByTopic.putIfAbsent(m.group(2), index);
            String rest = m.group(3);
            titles.put(index, rest.contains("｜") ? rest.substring(0, rest.indexOf('｜')) : rest);
        }
        JSONArray links = new JSONArray();
        List<Map.Entry<String, Integer>> firsts = new ArrayList<>(firstByTopic.entrySet());
        for (int i = 0; i + 1 < firsts.size(); i++) {
            Map.Entry<String, Integer> a = firsts.get(i);
            Map.Entry<String, Integer> b = firsts.get(i + 1);
            links.put(new JSONObject()
                    .put("event_indexes", new JSONArray().put(a.getValue()).put(b.getValue()))
                    .put("title", a.getKey() + "与" + b.getKey() + "的联动")
                    .put("body", "「" + titles.get(a.getValue()) + "」与「" + titles.get(b.getValue()) + "」分属" + a.getKey() + "与" + b.getKey() + "两个领域，二者的变化可能相互传导。"));
        }
        return new JSONObject().put("links", links);
    }

    /** The rest of the line after the label. */
    private static String field(String text, String label) {
        int start = text.indexOf(label) + label.length();
        int end = text.indexOf('\n', start);
        return (end < 0 ? text.substring(start) : text.substring(start, end)).trim();
    }

    private static String shorten(String s) {
        return s.length() > 20 ? s.substring(0, 20) : s;
    }

    /** Counts CJK characters and Latin/digit words, as a rough token count. */
    static long tokens(String text) {
        long n = 0;
        boolean inWord = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean word = Character.isLetterOrDigit(c) && c < 0x2E80;
            if (word && !inWord) n++;
            if (c >= 0x2E80) n++;
            inWord = word;
        }
        return n;
    }

    private static String error(String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("message", message).put("type", "invalid_request_error")).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
