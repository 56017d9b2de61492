/*
 * Holds one citation linking summary text to a source article: article id, title, URL, source name
 * and quoted evidence. Equality, hashing and the text form each use all five fields in declaration
 * order, so two citations are equal only when every field matches.
 */
package com.synenex.reader;

import kotlin.jvm.internal.Intrinsics;

public final class Citation {
    public final String articleId;
    public final String title;
    public final String url;
    public final String source;
    public final String evidenceQuote;

    /**
     * The first four arguments go through checkNotNullParameter before assignment; evidenceQuote does not.
     */
    public Citation(String articleId, String title, String url, String source, String evidenceQuote) {
        Intrinsics.checkNotNullParameter(articleId, "articleId");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(source, "source");
        this.articleId = articleId;
        this.title = title;
        this.url = url;
        this.source = source;
        this.evidenceQuote = evidenceQuote;
    }

    @Override
    public final boolean equals(Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof Citation)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.articleId, ((Citation)other).articleId)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.title, ((Citation)other).title)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.url, ((Citation)other).url)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.source, ((Citation)other).source)) {
            return false;
        }
        return Intrinsics.areEqual(this.evidenceQuote, ((Citation)other).evidenceQuote);
    }

    @Override
    public final int hashCode() {
        // Starts from articleId.hashCode() times 31, feeds title, url and source in turn through
        // HashUtil.mixString with 0x1F, then adds evidenceQuote's hash.
        return java.util.Objects.hashCode(this.evidenceQuote) + HashUtils.HashUtil.mixString(this.source, HashUtils.HashUtil.mixString(this.url, HashUtils.HashUtil.mixString(this.title, this.articleId.hashCode() * 0x1F, 0x1F), 0x1F), 0x1F);
    }

    @Override
    public final String toString() {
        return ToStringHelper.StringBuilders.appendLast(new StringBuilder("Citation(articleId=").append(this.articleId).append(", title=").append(this.title).append(", url=").append(this.url).append(", source=").append(this.source).append(", evidenceQuote="), this.evidenceQuote, ")");
    }
}
