/*
 * One section of the daily package: id, title, body text and the citations that back it. Equality,
 * hashing and the text form cover all four fields, so two packages with equal sections compare
 * equal.
 */
package com.synenex.reader;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class Section {
    public final String id;
    public final String title;
    public final String body;
    public final List citations;

    public Section(String id, String title, String body, List citations) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(body, "body");
        Intrinsics.checkNotNullParameter(citations, "citations");
        this.id = id;
        this.title = title;
        this.body = body;
        this.citations = citations;
    }

    @Override
    public final boolean equals(Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof Section)) {
            return false;
        }
        Section section = (Section)other;
        return Intrinsics.areEqual(this.id, section.id) && Intrinsics.areEqual(this.title, section.title) && Intrinsics.areEqual(this.body, section.body) && Intrinsics.areEqual(this.citations, section.citations);
    }

    @Override
    public final int hashCode() {
        return this.citations.hashCode() + HashUtils.HashUtil.mixString(this.body, HashUtils.HashUtil.mixString(this.title, this.id.hashCode() * 0x1F, 0x1F), 0x1F) * 0x1F;
    }

    @Override
    public final String toString() {
        return "Section(id=" + this.id + ", title=" + this.title + ", body=" + this.body + ", citations=" + this.citations + ")";
    }
}
