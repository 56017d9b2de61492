/*
 * The shape of answer a question prompt asks for; label names it in validation messages.
 */
package com.synenex.reader;

public enum QuestionKind {
    DURATION("时长"),
    PERCENT("比例"),
    AMOUNT("金额"),
    DATE("日期"),
    NUMBER("数量"),
    GENERIC("一般问题");

    public final String label;

    QuestionKind(String label) {
        this.label = label;
    }
}
