/*
 * Significance marks for events. SIGNIFICANCE_TAGS maps each mark the model may give to the tag shown in
 * the digest. normalizeSignificance keeps a mark only when the evidence quote itself carries a
 * word for it, so a model guess is not shown as a trend; anything else becomes "none".
 */
package com.synenex.reader;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.collections.CollectionsKt;

public final class KeywordFilter {
    public static final Map<String, String> SIGNIFICANCE_TAGS;
    /** Words that must appear in the quote (case-insensitive) for each mark. */
    private static final Map<String, List<String>> EVIDENCE_WORDS;

    static {
        LinkedHashMap<String, String> tags = new LinkedHashMap<>();
        tags.put("direction", "方向");
        tags.put("strategy", "战略");
        tags.put("trend", "趋势");
        SIGNIFICANCE_TAGS = tags;
        LinkedHashMap<String, List<String>> words = new LinkedHashMap<>();
        words.put("direction", CollectionsKt.listOf(new String[]{"方向", "转向", "转型", "计划", "将推动", "政策", "direction", "shift", "plan", "policy"}));
        words.put("strategy", CollectionsKt.listOf(new String[]{"战略", "布局", "规划", "长期", "strategy", "strategic", "long-term"}));
        words.put("trend", CollectionsKt.listOf(new String[]{"趋势", "持续", "连续", "逐年", "增长", "下降", "上升", "trend", "rising", "falling", "growth", "decline"}));
        EVIDENCE_WORDS = words;
    }

    private KeywordFilter() {
    }

    /** The mark as a SIGNIFICANCE_TAGS key (the tag itself is accepted too) when the quote supports it, else "none". */
    public static String normalizeSignificance(String significance, String evidenceQuote) {
        String mark = significance == null ? "" : significance.trim().toLowerCase(Locale.ROOT);
        for (Map.Entry<String, String> entry : SIGNIFICANCE_TAGS.entrySet()) {
            if (entry.getValue().equals(mark)) {
                mark = entry.getKey();
            }
        }
        List<String> words = EVIDENCE_WORDS.get(mark);
        if (words == null || evidenceQuote == null) {
            return "none";
        }
        String quote = evidenceQuote.toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (quote.contains(word)) {
                return mark;
            }
        }
        return "none";
    }
}
