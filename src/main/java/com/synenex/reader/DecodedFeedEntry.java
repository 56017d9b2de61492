/*
 * Immutable value for one decoded feed item: its title, link, publication time and text, with
 * equality and hashing over all four fields.
 */
package com.synenex.reader;

public final class DecodedFeedEntry {
    public final String title;
    public final String url;
    public final String publishedAt;
    public final String content;

    public DecodedFeedEntry(String title, String url, String publishedAt, String content) {
        this.title = title;
        this.url = url;
        this.publishedAt = publishedAt;
        this.content = content;
    }

    @Override
    public boolean equals(Object o) {
        // Two entries are equal only when all four fields are equal, and a null field equals only
        // null.
        if (this == o) return true;
        if (!(o instanceof DecodedFeedEntry)) return false;
        DecodedFeedEntry that = (DecodedFeedEntry) o;

        // 使用 Objects.equals 严谨比对每一个字段 (处理包含 null 的数据比较)
        return java.util.Objects.equals(title, that.title) &&
                java.util.Objects.equals(url, that.url) &&
                java.util.Objects.equals(publishedAt, that.publishedAt) &&
                java.util.Objects.equals(content, that.content);
    }

    @Override
    public int hashCode() {
        // Kotlin 风格的 31 加权 Hash 计算
        int result = java.util.Objects.hashCode(title);
        // Fields are folded in declaration order as 31 * result + field hash, over the same fields
        // equals compares, so equal entries hash alike.
        result = 31 * result + java.util.Objects.hashCode(url);
        result = 31 * result + java.util.Objects.hashCode(publishedAt);
        result = 31 * result + java.util.Objects.hashCode(content);
        return result;
    }

    /**
     * The output includes the full content text, so logging an entry prints the whole body.
     */
    @Override
    public String toString() {
        // Kotlin 风格的字符串生成
        return "DecodedFeedEntry(" +
                "title=" + title + ", " +
                "url=" + url + ", " +
                "publishedAt=" + publishedAt + ", " +
                "content=" + content +
                ")";
    }
}
