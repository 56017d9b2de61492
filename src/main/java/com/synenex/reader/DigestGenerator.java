/*
 * Builds a dated DailyPackage from recently stored articles by asking LlmRouter for one
 * quote-backed event per article, then for quiz questions per event, and optionally for links that
 * join events across topics. generateDigest drives the run: it picks articles from
 * SynenexDatabase, keeps only events whose quote is checked against the source text, and turns
 * them into a signals section, one section per core topic and an optional fusion section. It then
 * gathers deduplicated questions and hashes the enabled sources and topic switches. formatSignal
 * and toArticleRef render events and citations for every section, and rejectedCount carries state
 * across calls.
 */
package com.synenex.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * One instance holds a single LlmRouter and database handle; generateDigest is the entry point,
 * and buildCrossTopicFusion works on the events and article map that generateDigest has already
 * built.
 */
public final class DigestGenerator {
    /**
     * Incremented only when QuestionValidator rejects a question. Nothing in this class resets it,
     * so repeated generateDigest calls on the same instance keep adding to it, and the totals in
     * the error and log messages include those earlier runs.
     */
    public int rejectedCount;
    /**
     * Used both to read the topic and identity preferences and as the target for every RunLogger
     * log call below.
     */
    public final Context context;
    public final SynenexDatabase database;
    /**
     * The only model channel: event extraction, question writing and fusion all go through it, and
     * its describeModel text appears in failure and success messages.
     */
    public final LlmRouter llmClient;

    public DigestGenerator(Context context) {
        this.context = context;
        this.database = SynenexDatabase.Companion.getInstance(context);
        this.llmClient = new LlmRouter(context);
    }

    /**
     * Renders one event as a title line, a summary line and up to three labelled impact lines. The
     * significance key is looked up in KeywordFilter.SIGNIFICANCE_TAGS, and a missing entry becomes an
     * empty tag. The tag is wrapped in 【】 only when StringsKt.isBlank(signalTag) is false. Example: no tag,
     * title "X", summary "Y" and only impact "Z" gives "X\nY\n可能造成的影响：Z".
     */
    public static String formatSignal(EvidenceEvent e) {
        String signalTag = KeywordFilter.SIGNIFICANCE_TAGS.get(e.significance);
        if (signalTag == null) {
            signalTag = "";
        }
        String prefix = !StringsKt.isBlank(signalTag) ? "【" + signalTag + "】" : "";
        StringBuilder baseLines = new StringBuilder();
        baseLines.append(prefix);
        baseLines.append(e.title);
        baseLines.append("\n");
        baseLines.append(e.summary);
        // Impact lines are kept in a separate builder and appended after the summary, so their
        // order is always impact, personal impact, then cross impact.
        StringBuilder rest = new StringBuilder();
        if (!StringsKt.isBlank(e.impact)) {
            rest.append("\n可能造成的影响：".concat(e.impact));
        }
        if (!StringsKt.isBlank(e.personalImpact)) {
            rest.append("\n对我最实际的影响：".concat(e.personalImpact));
        }
        if (!StringsKt.isBlank(e.crossImpact)) {
            rest.append("\n跨领域影响：".concat(e.crossImpact));
        }
        return baseLines.toString() + rest.toString();
    }

    /**
     * Pairs the article's id, title, url and source name with the event's own evidence quote, so
     * every citation points at the article the quote was taken from.
     */
    public static Citation toArticleRef(EvidenceEvent e, ArticleEntity a) {
        return new Citation(a.getId(), a.getTitle(), a.getUrl(), a.getSourceName(), e.evidenceQuote);
    }

    /**
     * Returns a section only when the model links events from at least two different topics. It
     * returns null when the input spans too few topics, when no link survives the checks, or when
     * the model call or JSON parsing fails. BudgetException is the one failure that escapes, so a
     * spent budget stops the whole digest instead of only this section.
     */
    public final Section buildCrossTopicFusion(String date, ArrayList<EvidenceEvent> eventsOut, LinkedHashMap<String, ArticleEntity> articleById) {
        LlmRouter llm = this.llmClient;
        List<String> topics = new ArrayList<>();
        for (EvidenceEvent it : eventsOut) {
            topics.add(it.topic);
        }
        // Without at least two entries here no cross-topic link is possible, so the model is never
        // called and no budget is spent.
        if (CollectionsKt.distinct(topics).size() < 2) {
            return null;
        }
        // The prompt numbers these events from 1, and the model's event_indexes are checked
        // against this same list, so both must come from this one value.
        List<EvidenceEvent> events = CollectionsKt.take(eventsOut, 12);
        List<String> numberedEvents = new ArrayList<>();
        int idx = 0;
        for (EvidenceEvent e : events) {
            int lineNumber = idx + 1;
            numberedEvents.add(lineNumber + ". [" + e.topic + "] " + e.title + "｜" + e.summary);
            idx = lineNumber;
        }
        String part1 = StringDecoder.getString(144);
        String part2 = StringDecoder.getString(145);
        String part3 = StringDecoder.getString(146);
        String part4 = StringDecoder.getString(147);
        String part5 = StringDecoder.getString(148);
        // The joined event lines are placed after the fixed prompt parts under the 事件 heading, one
        // numbered event per line.
        String eventLines = CollectionsKt.joinToString(numberedEvents, "\n", "", "", -1, "...", null);
        StringBuilder promptBuilder = new StringBuilder("\n");
        promptBuilder.append(part1);
        promptBuilder.append("\n");
        promptBuilder.append(part2);
        promptBuilder.append("\n");
        promptBuilder.append(part3);
        promptBuilder.append("\n");
        promptBuilder.append(part4);
        promptBuilder.append("\n");
        String prompt = StringsKt.trimIndent(promptBuilder.append(part5).append("\n事件：\n").append(eventLines).append("\n        ")
                .toString());
        try {
            // The reply must contain a links array. A missing key or any malformed entry throws a
            // JSONException inside this try, which drops the entire fusion section, including
            // links that were already accepted.
            JSONArray links = llm.generate(StringDecoder.getString(124), llm.clampTokens(2000), prompt).getJSONArray("links");
            List<String> paragraphs = new ArrayList<>();
            List<Citation> fusionCitations = new ArrayList<>();
            int length = links.length();
            for (int i = 0; i < length; i++) {
                JSONObject item = links.getJSONObject(i);
                JSONArray idxArr = item.getJSONArray("event_indexes");
                // Reads every event_indexes entry in order; getInt throws on a non-numeric entry,
                // and that also abandons the section through the catch below.
                kotlin.ranges.IntRange indexRange = kotlin.ranges.RangesKt.until(0, idxArr.length());
                List<Integer> indexes = new ArrayList<>();
                Iterator rangeIterator = indexRange.iterator();
                while (((kotlin.ranges.IntProgressionIterator) rangeIterator).hasNext()) {
                    indexes.add(idxArr.getInt(((kotlin.ranges.IntProgressionIterator) rangeIterator).nextInt()));
                }
                // Keep only distinct indexes that point at a listed event (1-based)
                List<Integer> connected = new ArrayList<>();
                for (Object index : CollectionsKt.distinct(indexes)) {
                    int value = ((Number) index).intValue();
                    // Example with 12 events: indexes 0 and 13 are dropped, and index 3 maps to
                    // events.get(2) below.
                    if (1 <= value && value <= events.size()) {
                        connected.add((Integer) index);
                    }
                }
                List<EvidenceEvent> connectedEvents = new ArrayList<>();
                for (Integer index : connected) {
                    connectedEvents.add(events.get(index - 1));
                }
                // A link must rest on at least two events, and those events must cover at least
                // two distinct topics, so two events from the economy topic alone are not enough.
                if (connectedEvents.size() >= 2) {
                    List<String> connectedTopics = new ArrayList<>();
                    for (EvidenceEvent it : connectedEvents) {
                        connectedTopics.add(it.topic);
                    }
                    if (CollectionsKt.distinct(connectedTopics).size() >= 2) {
                        String title = item.getString("title");
                        String body = item.getString("body");
                        if (!StringsKt.isBlank(title) && !StringsKt.isBlank(body)) {
                            // Numbering uses the count of paragraphs already kept, so the
                            // paragraphs stay 1, 2, 3 even when links in between were skipped. The
                            // event titles are appended as the 依据事件 line.
                            paragraphs.add(paragraphs.size() + 1 + ". " + title + "\n" + body + "\n依据事件："
                                    + CollectionsKt.joinToString(connectedEvents, "；", "", "", -1, "...", event -> ((EvidenceEvent) event).title));
                            for (EvidenceEvent connectedEvent : connectedEvents) {
                                fusionCitations.add(toArticleRef(connectedEvent, (ArticleEntity) kotlin.collections.MapsKt.getValue(articleById, connectedEvent.sourceId)));
                            }
                        }
                    }
                }
            }
            if (!paragraphs.isEmpty()) {
                String id = date + "-fusion";
                String content = CollectionsKt.joinToString(paragraphs, "\n\n", "", "", -1, "...", null);
                HashSet<String> seen = new HashSet<>();
                List<Citation> accepted = new ArrayList<>();
                // Several links can cite the same article, so only the first citation per
                // articleId is kept, in the order the links came.
                for (Citation citation : fusionCitations) {
                    if (seen.add(citation.articleId)) {
                        accepted.add(citation);
                    }
                }
                return new Section(id, "多领域交叉融合（基于已核验事件）", content, accepted);
            }
        } catch (BudgetException e) {
            throw e;
        } catch (Exception e) {
            String message = e.getMessage();
            if (message == null) {
                message = "模型错误";
            }
            RunLogger.INSTANCE.logWarn(this.context, "推理", "跨主题融合章节生成失败，已跳过", kotlin.collections.MapsKt.mapOf(new Pair("原因", message)));
        }
        return null;
    }

    /**
     * Runs the whole pipeline: select articles, extract events, build sections, write questions,
     * hash the settings, validate the pack. It throws IllegalStateException when no articles
     * match, no event passes, fewer than 10 questions survive, or pack.validate reports problems.
     * Trial mode uses the 8 latest articles, at most 8 events and at most 10 questions. Otherwise
     * it uses up to 120 articles published in the window, at most 40 events and at most 40
     * questions.
     */
    public final DailyPackage generateDigest(boolean trialMode) {
        try {
            int eventLimit;
            int questionCap;
            // Dates are taken in the Asia/Shanghai zone whatever the device zone is. If today
            // there is day D, the pack is dated D-1 and the window runs from D-3 to D-1.
            LocalDate today = LocalDate.now(ZoneId.of("Asia/Shanghai"));
            String date = today.minusDays(1L).toString();
            String windowFrom = today.minusDays(3L).toString();
            List candidates = trialMode ? this.database.articles().latest(8) : this.database.articles().recentByPublished(windowFrom, date, 120);
            Context context = this.context;
            List<ArticleEntity> candidateArticles = new ArrayList<>();
            for (Object candidate : candidates) {
                ArticleEntity article = (ArticleEntity) candidate;
                // Articles whose topic is switched off are dropped before any model call, so they
                // neither cost budget nor count as attempted.
                if (TopicPreferences.isTopicEnabled(context, article.getTopic())) {
                    candidateArticles.add(article);
                }
            }
            if (candidateArticles.isEmpty()) {
                throw new IllegalStateException(trialMode ? "本地还没有已启用主题的文章，请先点击“立即采集公开信息”，成功后再试跑" : "最近三天（" + windowFrom + " 至 " + date + "）没有已启用主题的有效文章，拒绝生成空摘要");
            }
            if (trialMode) {
                eventLimit = 8;
            } else {
                eventLimit = 40;
            }
            LlmRouter llm = this.llmClient;
            // Keyed by article id so each event's sourceId can be turned back into its
            // article for citations and question URLs. If two candidates share an id, the later
            // one replaces the earlier in this map.
            LinkedHashMap<String, ArticleEntity> articleById = new LinkedHashMap<>();
            for (ArticleEntity article : candidateArticles) {
                articleById.put(article.getId(), article);
            }
            ArrayList<EvidenceEvent> eventsOut = new ArrayList<>();
            for (ArticleEntity article : candidateArticles) {
                // The reader identity is read again for every article, defaulting to 学生 when unset
                // or null, and is written into the personal_impact instruction of the prompt.
                SharedPreferences prefs = context.getSharedPreferences("identity_prefs", 0);
                String userIdentity = prefs.getString("identity", "学生");
                if (userIdentity == null) {
                    userIdentity = "学生";
                }
                String promptPart1 = StringDecoder.getString(125);
                String promptPart2 = StringDecoder.getString(126);
                String promptPart3 = StringDecoder.getString(127);
                String promptPart4 = StringDecoder.getString(128);
                String promptPart5 = StringDecoder.getString(129);
                String promptPart6 = StringDecoder.getString(130);
                String promptPart7 = StringDecoder.getString(131);
                String promptPart8 = StringDecoder.getString(132);
                String promptPart9 = StringDecoder.getString(133);
                String articleTitle = article.getTitle();
                String articleContent = article.getContent();
                // Models with a small context window only get a short excerpt
                int contentLimit;
                if (llm.settings.isLocalEnabled()) {
                    contentLimit = 1500;
                } else {
                    contentLimit = 24000;
                }
                String excerpt = StringsKt.take(articleContent, contentLimit);
                StringBuilder promptBuilder = new StringBuilder("\n");
                promptBuilder.append(promptPart1);
                promptBuilder.append("\n");
                promptBuilder.append(promptPart2);
                promptBuilder.append("\n");
                promptBuilder.append(promptPart3);
                promptBuilder.append("\n");
                promptBuilder.append(promptPart4);
                promptBuilder.append("\n");
                promptBuilder.append(promptPart5);
                promptBuilder.append("\n");
                promptBuilder.append(promptPart6);
                promptBuilder.append("\n");
                promptBuilder.append(promptPart7);
                promptBuilder.append("\n");
                promptBuilder.append(promptPart8);
                promptBuilder.append("\n");
                promptBuilder.append(promptPart9);
                promptBuilder.append("\n额外输出三个影响字段：\n- impact：这条事件可能对行业、市场、社会或公众造成的客观影响，2句以内，只依据原文事实推断，不夸大、不做无依据预测。\n- personal_impact：这条事件对一位身份为“");
                promptBuilder.append(userIdentity);
                promptBuilder.append("”的读者最实际的影响，2句以内，要具体到该身份的学习、工作、收入、消费或决策，不写空泛套话；若关联很弱就直说关联有限，不硬凑。\n- cross_impact：跨领域影响，把这条事件的影响从它本身所在的领域延伸到其他领域，写出两条不同的连锁链并分开写，每条用“A→B→C”的箭头形式（例如“AI使用增加→算力与电力消耗上升→电价、电网投资与能源结构受影响”），3句以内、约80字；可延伸到经济、电力、能源、就业、产业链、政策、民生等不同领域；只依据原文事实推断，不夸大、不做无依据预测；若确实延伸不出明显连锁，就直说没有明显跨领域影响，不硬凑。\n文章标题：");
                String eventPrompt = StringsKt.trimIndent(promptBuilder.append(articleTitle).append("\n原文：").append(excerpt)
                        .append("\n        ").toString());
                EvidenceEvent ev;
                try {
                    // A missing title, summary, topic or evidence_quote throws and skips only this
                    // article. significance, impact, personal_impact and cross_impact fall back to
                    // "none" or empty text instead. The significance is passed through
                    // KeywordFilter.normalizeSignificance together with the quote before the event
                    // is stored.
                    JSONObject json = llm.generate(StringDecoder.getString(122), llm.clampTokens(3800), eventPrompt);
                    String title = json.getString("title");
                    String summary = json.getString("summary");
                    String topic = json.getString("topic");
                    String id = article.getId();
                    String evidenceQuote = json.getString("evidence_quote");
                    String significance = json.optString("significance", "none");
                    String impact = json.optString("impact", "");
                    String personalImpact = json.optString("personal_impact", "");
                    String crossImpact = json.optString("cross_impact", "");
                    ev = new EvidenceEvent(title, summary, topic, id, evidenceQuote, KeywordFilter.normalizeSignificance(significance, evidenceQuote), impact, personalImpact, crossImpact);
                    // Only core topics whose quote really appears in the source article pass
                    if (!CollectionsKt.listOf(new String[]{"economy", "energy", "technology", "ai"}).contains(ev.topic) || !Objects.equals(ev.sourceId, article.getId()) || ev.evidenceQuote.length() < 8 || !StringsKt.contains(article.getContent(), ev.evidenceQuote, false)) {
                        ev = null;
                    }
                } catch (BudgetException e) {
                    throw e;
                } catch (Exception e) {
                    String shortTitle = StringsKt.take(article.getTitle(), 60);
                    String message = e.getMessage();
                    if (message == null) {
                        message = "模型或证据错误";
                    }
                    RunLogger.INSTANCE.logWarn(context, "推理", "事件未通过", kotlin.collections.MapsKt.mapOf(new Pair("标题", shortTitle), new Pair("原因", message)));
                    ev = null;
                }
                if (ev != null) {
                    eventsOut.add(ev);
                }
                // Checked after every article, so extraction stops once the event limit is reached
                // even if candidates remain. Example: in trial mode the ninth article is never
                // sent.
                if (eventsOut.size() >= eventLimit) {
                    break;
                }
            }
            if (eventsOut.isEmpty()) {
                // The message reports the channel and how many candidates there were, which is the
                // full candidate count and not how far the loop actually got.
                throw new IllegalStateException("没有事件通过原文证据校验（当前通道：" + this.llmClient.describeModel() + "，已尝试" + candidateArticles.size() + "篇）；请查看运行日志中的模型调用原因");
            }
            // Chinese titles for the four topic keys that the event gate accepts; the topic
            // sections below look up their titles here.
            Map cnLabel = kotlin.collections.MapsKt.mapOf(new Pair("economy", "经济·金融·国际局势"), new Pair("energy", "能源"), new Pair("technology", "科技·科学·航天生医"), new Pair("ai", "人工智能与AI前沿"));
            ArrayList<Section> sections = new ArrayList<>();
            List<EvidenceEvent> signals = new ArrayList<>();
            for (EvidenceEvent ev : eventsOut) {
                // Any significance other than "none" marks the event as a signal. The same test is
                // used to count flagged events in the final log.
                if (!ev.significance.equals("none")) {
                    signals.add(ev);
                }
            }
            List emptyList = CollectionsKt.emptyList();
            Section signalsSection;
            // The signals section is always added and always comes first. When no event is flagged
            // it holds a fixed notice and an empty citation list rather than being left out.
            if (signals.isEmpty()) {
                signalsSection = new Section(date + "-signals", "方向与趋势", "今日无原文明确支持的方向性、战略性或趋势性事件。不把模型推测标成趋势。", emptyList);
            } else {
                List<String> numbered = new ArrayList<>();
                int idx = 0;
                for (EvidenceEvent ev : signals) {
                    int lineNumber = idx + 1;
                    numbered.add(lineNumber + ". " + formatSignal(ev));
                    idx = lineNumber;
                }
                List<Citation> signalCitations = new ArrayList<>();
                for (EvidenceEvent ev : signals) {
                    signalCitations.add(toArticleRef(ev, (ArticleEntity) kotlin.collections.MapsKt.getValue(articleById, ev.sourceId)));
                }
                signalsSection = new Section(date + "-signals", "方向与趋势（原文明确证据）", CollectionsKt.joinToString(numbered, "\n\n", "", "", -1, "...", null), signalCitations);
            }
            sections.add(signalsSection);
            // Records which topic section each event was shown in, so its questions can carry that
            // section id. Every event passed the topic gate, so each one gets an entry here.
            Map<EvidenceEvent, String> sectionIdByEvent = new LinkedHashMap<>();
            // Topic sections always follow this fixed order, economy, energy, technology and ai,
            // whatever order the events arrived in. Topics with no events produce no section.
            for (String topic : (List<String>) CollectionsKt.listOf(new String[]{"economy", "energy", "technology", "ai"})) {
                List<EvidenceEvent> eventsByTopic = new ArrayList<>();
                for (EvidenceEvent ev : eventsOut) {
                    if (ev.topic.equals(topic)) {
                        eventsByTopic.add(ev);
                    }
                }
                if (!eventsByTopic.isEmpty()) {
                    String sectionId = date + '-' + topic;
                    List<Citation> citations = new ArrayList<>();
                    List<String> content = new ArrayList<>();
                    int idx = 0;
                    for (EvidenceEvent topicEvent : eventsByTopic) {
                        int lineNumber = idx + 1;
                        ArticleEntity article = (ArticleEntity) kotlin.collections.MapsKt.getValue(articleById, topicEvent.sourceId);
                        sectionIdByEvent.put(topicEvent, sectionId);
                        content.add(lineNumber + ". " + formatSignal(topicEvent));
                        citations.add(toArticleRef(topicEvent, article));
                        idx = lineNumber;
                    }
                    sections.add(new Section(sectionId, (String) kotlin.collections.MapsKt.getValue(cnLabel, topic), CollectionsKt.joinToString(content, "\n\n", "", "", -1, "...", null), citations));
                }
            }
            // Fusion is attempted after the topic sections, so when it succeeds it is always the
            // last section.
            Section fusionSection = buildCrossTopicFusion(date, eventsOut, articleById);
            if (fusionSection != null) {
                sections.add(fusionSection);
            }
            if (trialMode) {
                questionCap = 10;
            } else {
                questionCap = 40;
            }
            // The linked set keeps the dedup keys of every question kept so far, across all
            // events.
            ArrayList<Question> questions = new ArrayList<>();
            Set<String> seen = new LinkedHashSet<>();
            for (EvidenceEvent questionEvent : eventsOut) {
                ArticleEntity article = (ArticleEntity) kotlin.collections.MapsKt.getValue(articleById, questionEvent.sourceId);
                String sid = (String) kotlin.collections.MapsKt.getValue(sectionIdByEvent, questionEvent);
                String questionPart1 = StringDecoder.getString(134);
                String questionPart2 = StringDecoder.getString(135);
                String questionPart3 = StringDecoder.getString(136);
                String questionPart4 = StringDecoder.getString(149);
                String questionPart5 = StringDecoder.getString(137);
                String questionPart6 = StringDecoder.getString(138);
                String questionPart7 = StringDecoder.getString(139);
                String questionPart8 = StringDecoder.getString(140);
                String questionPart9 = StringDecoder.getString(141);
                String questionPart10 = StringDecoder.getString(142);
                String questionPart11 = StringDecoder.getString(143);
                StringBuilder questionPromptBuilder = new StringBuilder("\n");
                questionPromptBuilder.append(questionPart1);
                questionPromptBuilder.append("\n");
                questionPromptBuilder.append(questionPart2);
                questionPromptBuilder.append("\n");
                questionPromptBuilder.append(questionPart3);
                questionPromptBuilder.append("\n");
                questionPromptBuilder.append(questionPart4);
                questionPromptBuilder.append("\n【选项规则】\n");
                questionPromptBuilder.append(questionPart5);
                questionPromptBuilder.append("\n");
                questionPromptBuilder.append(questionPart6);
                questionPromptBuilder.append("\n");
                questionPromptBuilder.append(questionPart7);
                questionPromptBuilder.append("\n");
                questionPromptBuilder.append(questionPart8);
                questionPromptBuilder.append("\n");
                questionPromptBuilder.append(questionPart9);
                questionPromptBuilder.append("\n");
                questionPromptBuilder.append(questionPart10);
                questionPromptBuilder.append("\n");
                questionPromptBuilder.append(questionPart11);
                questionPromptBuilder.append("\n事件标题：");
                questionPromptBuilder.append(questionEvent.title);
                questionPromptBuilder.append("\n事件摘要：");
                questionPromptBuilder.append(questionEvent.summary);
                questionPromptBuilder.append("\n证据：");
                questionPromptBuilder.append(questionEvent.evidenceQuote);
                questionPromptBuilder.append("\n        ");
                String questionPrompt = StringsKt.trimIndent(questionPromptBuilder.toString());
                List<Question> eventQuestions;
                try {
                    // Each question needs prompt, options, correct_index, explanation and
                    // evidence_quote. Any missing field throws and discards this event's entire
                    // batch, including questions already accepted from it.
                    JSONArray qs = llm.generate(StringDecoder.getString(123), llm.clampTokens(4000), questionPrompt).getJSONArray("questions");
                    List<Question> accepted = new ArrayList<>();
                    int length = qs.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject item = qs.getJSONObject(i);
                        String prompt = item.getString("prompt");
                        JSONArray optionArray = item.getJSONArray("options");
                        kotlin.ranges.IntRange optionRange = kotlin.ranges.RangesKt.until(0, optionArray.length());
                        List<String> options = new ArrayList<>();
                        Iterator rangeIterator = optionRange.iterator();
                        while (((kotlin.ranges.IntProgressionIterator) rangeIterator).hasNext()) {
                            options.add(optionArray.getString(((kotlin.ranges.IntProgressionIterator) rangeIterator).nextInt()));
                        }
                        int correctIndex = item.getInt("correct_index");
                        String explanation = item.getString("explanation");
                        String url = article.getUrl();
                        String evidenceQuote = item.getString("evidence_quote");
                        Question cand = new Question("pending", prompt, options, correctIndex, explanation, sid, url, evidenceQuote);
                        // Questions that fail AppUtils.isQuoteValid against the article are
                        // dropped silently. Only failures reported by QuestionValidator are
                        // counted in rejectedCount and logged.
                        if (AppUtils.isQuoteValid(cand, article)) {
                            String rejectReason = QuestionValidator.validateQuestion(cand);
                            if (rejectReason == null) {
                                // Only questions that pass validation are shuffled, and the
                                // shuffled copy is what is kept.
                                accepted.add(QuestionValidator.shuffleOptions(cand));
                            } else {
                                this.rejectedCount++;
                                String shortPrompt = StringsKt.take(prompt, 50);
                                RunLogger.INSTANCE.logWarn(context, "出题", "题目质量拒绝", kotlin.collections.MapsKt.mapOf(new Pair("原因", rejectReason), new Pair("题干", shortPrompt)));
                            }
                        }
                    }
                    eventQuestions = accepted;
                } catch (BudgetException e) {
                    throw e;
                } catch (Exception e) {
                    String shortTitle = StringsKt.take(questionEvent.title, 60);
                    String message = e.getMessage();
                    if (message == null) {
                        message = "模型或证据错误";
                    }
                    RunLogger.INSTANCE.logWarn(context, "出题", "题目未通过", kotlin.collections.MapsKt.mapOf(new Pair("事件", shortTitle), new Pair("原因", message)));
                    eventQuestions = emptyList;
                }
                for (Question newQuestion : eventQuestions) {
                    String lowerPrompt = newQuestion.prompt.toLowerCase(Locale.ROOT);
                    // Lower-casing and removing all whitespace make prompts such as "A  b" and "a
                    // b" give the same key part.
                    Pattern whitespaceRun = Pattern.compile("\\s+");
                    String compact = whitespaceRun.matcher(lowerPrompt).replaceAll("");
                    // Duplicate check: whitespace-free prompt plus sorted options
                    String key = StringsKt.trim(compact).toString() + CollectionsKt.joinToString(CollectionsKt.sorted(newQuestion.options), "", "", "", -1, "...", option -> StringsKt.trim(String.valueOf(option)));
                    if (!seen.add(key)) {
                        continue;
                    }
                    // The final id counts accepted questions across all events. Example: the third
                    // question kept gets the suffix 3, so ids stay consecutive even when
                    // duplicates were skipped.
                    questions.add(Question.copyWith(newQuestion, "q-" + date + "-" + (questions.size() + 1), null, 0, 254));
                    if (questions.size() >= questionCap) {
                        break;
                    }
                }
                // The inner loop stops at the cap, and this second check then stops any further
                // model calls for the remaining events.
                if (questions.size() >= questionCap) {
                    break;
                }
            }
            // Ten questions are the floor in both modes, so a trial run needs every one of its up
            // to 10 slots filled.
            if (questions.size() < 10) {
                throw new IllegalStateException("只有" + questions.size() + "道题通过证据与质量校验（质量拒绝" + this.rejectedCount + "道），不足10题；请检查运行日志中的出题原因");
            }
            // The character count covers every section's content, including the signals notice and
            // the fusion section.
            int totalChars = 0;
            for (Section section : sections) {
                totalChars += section.body.length();
            }
            String generatedOn = today.toString();
            String instant = Instant.now().toString();
            String packTitle = date.concat(trialMode ? " 公开信息链路试跑（非正式每日摘要）" : " 全球公开信息摘要（最近三天）");
            String mode = trialMode ? "phone-local-trial" : "phone-local";
            List sources = this.database.sources().enabled();
            Map<String, Boolean> enabledTopics = new LinkedHashMap<>();
            // Every known topic id is recorded with its current switch, not only the enabled ones,
            // so switching a topic off also changes the fingerprint.
            for (Object topicId : (Iterable) TopicPreferences.topicIds) {
                enabledTopics.put((String) topicId, TopicPreferences.isTopicEnabled(context, (String) topicId));
            }
            List<SourceEntity> enabledSources = new ArrayList<>();
            for (Object element : sources) {
                SourceEntity source = (SourceEntity) element;
                // The list from sources().enabled() is filtered again here, and only sources whose
                // getEnabled is true feed the fingerprint.
                if (source.getEnabled()) {
                    enabledSources.add(source);
                }
            }
            // Fingerprint of the enabled sources and topic switches behind this pack
            String materialText = CollectionsKt.joinToString(CollectionsKt.sortedWith(enabledSources, (left, right) -> ((SourceEntity) left).getId().compareTo(((SourceEntity) right).getId())), "\n", "", "", -1, "...", new DispatchFunction(14)) + CollectionsKt.joinToString(new TreeMap<>(enabledTopics).entrySet(), "\n", "", "", -1, "...", new DispatchFunction(15));
            // The material text is hashed with SHA-256, and its 32-byte digest is turned into hex
            // with %02x per byte by ArraysKt.joinToString.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = materialText.getBytes(kotlin.text.Charsets.UTF_8);
            byte[] digest = messageDigest.digest(bytes);
            String sourceDigestHex = kotlin.collections.ArraysKt.joinToString(digest, "", "", "", -1, "...", value -> String.format("%02x", value));
            DailyPackage pack = new DailyPackage(date, generatedOn, instant, packTitle, totalChars, sections, questions, mode, sourceDigestHex, "0.6.2");
            // A pack that fails its own validation is never returned; the problems are joined with
            // ； into the exception message below.
            List problems = pack.validate();
            if (problems.isEmpty()) {
                String runLabel = trialMode ? "试跑" : "手机生成";
                int flaggedCount = 0;
                // This counts the same events that were put in the signals section, for the
                // summary log line only.
                for (EvidenceEvent ev : eventsOut) {
                    if (!ev.significance.equals("none")) {
                        flaggedCount++;
                    }
                }
                Pair[] logFields = new Pair[6];
                logFields[0] = new Pair("日期", date);
                logFields[1] = new Pair("字符", Integer.valueOf(totalChars));
                logFields[2] = new Pair("有效题", Integer.valueOf(questions.size()));
                logFields[3] = new Pair("质量拒绝", Integer.valueOf(this.rejectedCount));
                logFields[4] = new Pair("标注事件", Integer.valueOf(flaggedCount));
                logFields[5] = new Pair("通道", this.llmClient.describeModel());
                RunLogger.INSTANCE.logInfoTagged(context, "生成", runLabel.concat("完成"), kotlin.collections.MapsKt.mapOf(logFields));
                return pack;
            }
            throw new IllegalStateException(CollectionsKt.joinToString(problems, "；", "", "", -1, "...", null));
        } catch (Throwable thrown) {
            // Every throwable, whether checked or unchecked, leaves this method as the same object
            // that was thrown inside the try.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so at run time the original throwable itself is thrown. The
        // RuntimeException return type exists only so callers can write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
