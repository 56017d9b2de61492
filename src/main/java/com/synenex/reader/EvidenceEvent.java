/*
 * Immutable record of one evidence item: a title and summary, its topic and source identifier, a
 * supporting quote, and four text assessments covering significance, impact, personal impact and
 * cross impact. Equality, hashing and toString all cover the same nine fields in declaration
 * order.
 */
package com.synenex.reader;

public final class EvidenceEvent {
    // 定义属性
    public final String title;
    public final String summary;
    public final String topic;
    /**
     * sourceId takes part in equality like every other field, so two events that differ only in
     * source are not equal.
     */
    public final String sourceId;
    public final String evidenceQuote;
    public final String significance;
    public final String impact;
    public final String personalImpact;
    public final String crossImpact;

    // 构造函数
    public EvidenceEvent(
            String title,
            String summary,
            String topic,
            String sourceId,
            String evidenceQuote,
            String significance,
            String impact,
            String personalImpact,
            String crossImpact) {
        // The constructor stores each reference as given and does no validation.
        this.title = title;
        this.summary = summary;
        this.topic = topic;
        this.sourceId = sourceId;
        this.evidenceQuote = evidenceQuote;
        this.significance = significance;
        this.impact = impact;
        this.personalImpact = personalImpact;
        this.crossImpact = crossImpact;
    }

    // toString() 方法
    @Override
    public String toString() {
        // The full quote and every assessment text are included, so the result can be long.
        return "EvidenceEvent(" +
                "title=" + title + ", " +
                "summary=" + summary + ", " +
                "topic=" + topic + ", " +
                "sourceId=" + sourceId + ", " +
                "evidenceQuote=" + evidenceQuote + ", " +
                "significance=" + significance + ", " +
                "impact=" + impact + ", " +
                "personalImpact=" + personalImpact + ", " +
                "crossImpact=" + crossImpact +
                ")";
    }

    // equals() 方法
    @Override
    public boolean equals(Object o) {
        // Two events are equal only when all nine fields are equal, and a null field equals only
        // null.
        if (this == o) return true;
        if (!(o instanceof EvidenceEvent)) return false;
        EvidenceEvent that = (EvidenceEvent) o;

        return
            java.util.Objects.equals(title, that.title) &&
            java.util.Objects.equals(summary, that.summary) &&
            java.util.Objects.equals(topic, that.topic) &&
            java.util.Objects.equals(sourceId, that.sourceId) &&
            java.util.Objects.equals(evidenceQuote, that.evidenceQuote) &&
            java.util.Objects.equals(significance, that.significance) &&
            java.util.Objects.equals(impact, that.impact) &&
            java.util.Objects.equals(personalImpact, that.personalImpact) &&
            java.util.Objects.equals(crossImpact, that.crossImpact);
    }

    // hashCode() 方法
    @Override
    public int hashCode() {
        // Kotlin 风格的 31 加权 Hash 计算
        int result = java.util.Objects.hashCode(title);
        // Each field's hash is folded in with multiplier 31, in the same order that equals
        // compares them, so equal events get equal hashes. A change in an earlier field is
        // multiplied by 31 once for each later field.
        result = 31 * result + java.util.Objects.hashCode(summary);
        result = 31 * result + java.util.Objects.hashCode(topic);
        result = 31 * result + java.util.Objects.hashCode(sourceId);
        result = 31 * result + java.util.Objects.hashCode(evidenceQuote);
        result = 31 * result + java.util.Objects.hashCode(significance);
        result = 31 * result + java.util.Objects.hashCode(impact);
        result = 31 * result + java.util.Objects.hashCode(personalImpact);
        result = 31 * result + java.util.Objects.hashCode(crossImpact);
        return result;
    }
}
