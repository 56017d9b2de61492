/*
 * Immutable page content: a title, a body text and a list of citations, compared and hashed by
 * value.
 */
package com.synenex.reader;

import java.util.List;

public final class PageData {
    public final String title;
    public final String body;
    /**
     * The list is stored as given. Equality delegates to List.equals, so two pages need citations
     * with equal elements in the same order.
     */
    public final List citations;

    public PageData(String title, String body, List citations) {
        this.title = title;
        this.body = body;
        this.citations = citations;
    }

    @Override
    public String toString() {
        // Kotlin data class toString() 格式: ClassName(prop1=val1, prop2=val2, ...)
        return "PageData(" +
                "title=" + title + ", " +
                "body=" + body + ", " +
                "citations=" + citations +
                ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PageData)) return false;

        PageData that = (PageData) o;

        return (
                java.util.Objects.equals(title, that.title)) &&
                java.util.Objects.equals(body, that.body) &&
                java.util.Objects.equals(citations, that.citations);
    }

    @Override
    public int hashCode() {
        // Kotlin data class hashCode() 基于属性的哈希值进行计算
        int result = title.hashCode();
        result = 31 * result + body.hashCode();
        // The list's own hash is folded in last. Changing an element of the stored list after
        // construction therefore changes this page's hash.
        result = 31 * result + citations.hashCode();
        return result;
    }
}
