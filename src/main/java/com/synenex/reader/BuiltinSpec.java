/*
 * Describes one built-in source: id, name, URL, type, topic, subfield, language, whether it starts
 * enabled, a minimum interval in seconds and a query string. The constructor resolves defaults
 * from a flag word. Equality, hashing and the text form cover all ten fields.
 */
package com.synenex.reader;

import kotlin.jvm.internal.Intrinsics;

public final class BuiltinSpec {
    public final String id;
    public final String name;
    public final String url;
    public final String type;
    public final String topic;
    public final String subfield;
    public final String language;
    public final boolean enabledByDefault;
    public final long minIntervalSeconds;
    public final String query;

    // flags: 0x80 marks the spec enabled by default, 0x100 and 0x200 select the default interval and query
    public BuiltinSpec(String id, String name, String url, String type, String topic, String subfield, String language, long minIntervalSeconds, String query, int flags) {
        // With 0x100 set, the passed interval is discarded and 0xE10, that is 3600, is stored;
        // with 0x200 set, the passed query is replaced by an empty string. For example, flags
        // 0x180 yield enabledByDefault true, minIntervalSeconds 3600 and the caller's query, while
        // flags 0 keep both arguments and leave the spec disabled.
        if((flags & 0x100) != 0) {
            minIntervalSeconds = 0xE10L;
        }
        if((flags & 0x200) != 0) {
            query = "";
        }
        Intrinsics.checkNotNullParameter(query, "query");
        this.id = id;
        this.name = name;
        this.url = url;
        this.type = type;
        this.topic = topic;
        this.subfield = subfield;
        this.language = language;
        // Bits other than 0x80, 0x100 and 0x200 have no effect anywhere in the constructor.
        this.enabledByDefault = (flags & 0x80) != 0;
        this.minIntervalSeconds = minIntervalSeconds;
        this.query = query;
    }

    /**
     * Compares the seven strings through Intrinsics.areEqual, and enabledByDefault and minIntervalSeconds
     * with ==, in declaration order, stopping at the first difference.
     */
    @Override
    public final boolean equals(Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof BuiltinSpec)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.id, ((BuiltinSpec)other).id)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.name, ((BuiltinSpec)other).name)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.url, ((BuiltinSpec)other).url)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.type, ((BuiltinSpec)other).type)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.topic, ((BuiltinSpec)other).topic)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.subfield, ((BuiltinSpec)other).subfield)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.language, ((BuiltinSpec)other).language)) {
            return false;
        }
        if(this.enabledByDefault != ((BuiltinSpec)other).enabledByDefault) {
            return false;
        }
        if(this.minIntervalSeconds != ((BuiltinSpec)other).minIntervalSeconds) {
            return false;
        }
        return Intrinsics.areEqual(this.query, ((BuiltinSpec)other).query);
    }

    @Override
    public final int hashCode() {
        // The first three strings are combined into an intermediate value that then feeds the
        // chain for the remaining fields. The long interval goes through HashUtil.mixLong rather than mixString,
        // and query's hash is added last.
        int hash = HashUtils.HashUtil.mixString(this.url, HashUtils.HashUtil.mixString(this.name, this.id.hashCode() * 0x1F, 0x1F), 0x1F);
        return this.query.hashCode() + HashUtils.HashUtil.mixLong(this.minIntervalSeconds, (Boolean.hashCode(this.enabledByDefault) + HashUtils.HashUtil.mixString(this.language, HashUtils.HashUtil.mixString(this.subfield, HashUtils.HashUtil.mixString(this.topic, HashUtils.HashUtil.mixString(this.type, hash, 0x1F), 0x1F), 0x1F), 0x1F)) * 0x1F, 0x1F);
    }

    @Override
    public final String toString() {
        return ToStringHelper.StringBuilders.appendLast(new StringBuilder("BuiltinSpec(id=").append(this.id).append(", name=").append(this.name).append(", url=").append(this.url).append(", type=").append(this.type).append(", topic=").append(this.topic).append(", subfield=").append(this.subfield).append(", language=").append(this.language).append(", enabledByDefault=").append(this.enabledByDefault).append(", minIntervalSeconds=").append(this.minIntervalSeconds).append(", query="), this.query, ")");
    }
}
