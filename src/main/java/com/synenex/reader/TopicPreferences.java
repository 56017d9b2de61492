/*
 * Lists the four topic ids and reports whether a topic is switched on, reading a per-topic boolean
 * from the private topic_preferences store.
 */
package com.synenex.reader;

import android.content.Context;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

public abstract class TopicPreferences {

    public static final List<String> topicIds = CollectionsKt.listOf(new String[]{"economy", "energy", "technology", "ai"});

    public static boolean isTopicEnabled(Context context, String topic) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(topic, "topic");
        // The default of true means a topic that was never saved counts as enabled.
        return context.getSharedPreferences("topic_preferences", 0).getBoolean(topic, true);
    }
}
