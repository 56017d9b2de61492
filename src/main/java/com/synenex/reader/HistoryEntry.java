/*
 * Immutable record for one generated item in the history: the stored file name, task and content
 * dates, title, producer, character and question counts, and generation time. Equality, hashing
 * and toString all cover all eight fields.
 */
package com.synenex.reader;

public final class HistoryEntry {
    /**
     * fileName takes part in equality like every other field, so two entries for the same file
     * with different counts are distinct.
     */
    public final String fileName;
    public final String taskDate;
    public final String contentDate;
    public final String title;
    public final String producer;
    /**
     * The counts are plain ints; equals compares them directly and hashCode adds them without a
     * separate hash call.
     */
    public final int chars;
    public final int questions;
    public final String generatedAt;

    public HistoryEntry(
            String fileName,
            String taskDate,
            String contentDate,
            String title,
            String producer,
            int chars,
            int questions,
            String generatedAt) {
        this.fileName = fileName;
        this.taskDate = taskDate;
        this.contentDate = contentDate;
        this.title = title;
        this.producer = producer;
        this.chars = chars;
        this.questions = questions;
        this.generatedAt = generatedAt;
    }

    @Override
    public String toString() {
        // Kotlin 风格的字符串生成
        return "HistoryEntry(" +
                "fileName=" + fileName + ", " +
                "taskDate=" + taskDate + ", " +
                "contentDate=" + contentDate + ", " +
                "title=" + title + ", " +
                "producer=" + producer + ", " +
                "chars=" + chars + ", " +
                "questions=" + questions + ", " +
                "generatedAt=" + generatedAt +
                ")";
    }

    @Override
    public boolean equals(Object o) {
        // Entries are equal only when all eight fields match; the string fields use
        // Objects.equals, so a null equals only null.
        if (this == o) return true;
        if (!(o instanceof HistoryEntry)) return false;

        HistoryEntry that = (HistoryEntry) o;

        // 使用 Objects.equals 严谨比对每一个字段 (处理包含 null 的数据比较)
        return java.util.Objects.equals(fileName, that.fileName) &&
                java.util.Objects.equals(taskDate, that.taskDate) &&
                java.util.Objects.equals(contentDate, that.contentDate) &&
                java.util.Objects.equals(title, that.title) &&
                java.util.Objects.equals(producer, that.producer) &&
                chars == that.chars &&  // 基本类型 int 可以直接使用 ==
                questions == that.questions && // 基本类型 int 可以直接使用 ==
                java.util.Objects.equals(generatedAt, that.generatedAt);
    }

    @Override
    public int hashCode() {
        // Kotlin 风格的 31 加权 Hash 计算
        int result = fileName.hashCode();
        // Fields are folded in declaration order with multiplier 31. Because two more fields
        // follow chars, raising chars from 1200 to 1201 raises the final hash by 31 × 31 = 961,
        // with int overflow simply wrapping.
        result = 31 * result + taskDate.hashCode();
        result = 31 * result + contentDate.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + producer.hashCode();
        result = 31 * result + chars;
        result = 31 * result + questions;
        result = 31 * result + generatedAt.hashCode();
        return result;
    }
}
