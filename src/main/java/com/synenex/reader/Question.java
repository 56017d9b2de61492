/*
 * Holds one multiple-choice question: id, prompt, option list, index of the correct option,
 * explanation, and the section, source link and evidence quote it draws on. Equality, hashing and
 * the text form cover all eight fields. copyWith builds a variant in which only id, options
 * and correctIndex can be replaced.
 */
package com.synenex.reader;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class Question {
    public final String id;
    public final String prompt;
    public final List options;
    public final int correctIndex;
    public final String explanation;
    public final String sectionId;
    public final String sourceUrl;
    public final String evidenceQuote;

    public Question(String id, String prompt, List options, int correctIndex, String explanation, String sectionId, String sourceUrl, String evidenceQuote) {
        Intrinsics.checkNotNullParameter(sectionId, "sectionId");
        Intrinsics.checkNotNullParameter(sourceUrl, "sourceUrl");
        this.id = id;
        this.prompt = prompt;
        this.options = options;
        this.correctIndex = correctIndex;
        this.explanation = explanation;
        this.sectionId = sectionId;
        this.sourceUrl = sourceUrl;
        this.evidenceQuote = evidenceQuote;
    }

    /**
     * Each set mask bit keeps the original value: 1 keeps id, 4 keeps options and 8 keeps
     * correctIndex, while a clear bit uses the passed argument. The other five fields are always
     * taken from question. For example, mask 9 with new options yields the original id and
     * correctIndex with the given options, and mask 13 makes an equal copy whatever arguments are
     * passed.
     */
    public static Question copyWith(Question question, String id, List options, int correctIndex, int mask) {
        if((mask & 1) != 0) {
            id = question.id;
        }
        String prompt = question.prompt;
        if((mask & 4) != 0) {
            options = question.options;
        }
        if((mask & 8) != 0) {
            correctIndex = question.correctIndex;
        }
        String explanation = question.explanation;
        String evidenceQuote = question.evidenceQuote;
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(options, "options");
        String sectionId = question.sectionId;
        Intrinsics.checkNotNullParameter(sectionId, "sectionId");
        String sourceUrl = question.sourceUrl;
        Intrinsics.checkNotNullParameter(sourceUrl, "sourceUrl");
        return new Question(id, prompt, options, correctIndex, explanation, sectionId, sourceUrl, evidenceQuote);
    }

    /**
     * Fields are compared in declaration order through Intrinsics.areEqual, except correctIndex, which is
     * compared with ==; the first mismatch returns false.
     */
    @Override
    public final boolean equals(Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof Question)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.id, ((Question)other).id)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.prompt, ((Question)other).prompt)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.options, ((Question)other).options)) {
            return false;
        }
        if(this.correctIndex != ((Question)other).correctIndex) {
            return false;
        }
        if(!Intrinsics.areEqual(this.explanation, ((Question)other).explanation)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.sectionId, ((Question)other).sectionId)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.sourceUrl, ((Question)other).sourceUrl)) {
            return false;
        }
        return Intrinsics.areEqual(this.evidenceQuote, ((Question)other).evidenceQuote);
    }

    @Override
    public final int hashCode() {
        // Starts from id.hashCode() times 31 (0x1F) and passes the running value, each following
        // field and 0x1F through HashUtil.mixString in declaration order, adding evidenceQuote's hash
        // last. It uses the same eight fields as equals, so equal questions produce equal hashes.
        return java.util.Objects.hashCode(this.evidenceQuote) + HashUtils.HashUtil.mixString(this.sourceUrl, HashUtils.HashUtil.mixString(this.sectionId, HashUtils.HashUtil.mixString(this.explanation, (Integer.hashCode(this.correctIndex) + (this.options.hashCode() + HashUtils.HashUtil.mixString(this.prompt, this.id.hashCode() * 0x1F, 0x1F)) * 0x1F) * 0x1F, 0x1F), 0x1F), 0x1F);
    }

    @Override
    public final String toString() {
        return ToStringHelper.StringBuilders.appendLast(new StringBuilder("Question(id=").append(this.id).append(", prompt=").append(this.prompt).append(", options=").append(this.options).append(", correctIndex=").append(this.correctIndex).append(", explanation=").append(this.explanation).append(", sectionId=").append(this.sectionId).append(", sourceUrl=").append(this.sourceUrl).append(", evidenceQuote="), this.evidenceQuote, ")");
    }
}
