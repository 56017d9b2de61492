/*
 * Holds fixed keyword lists, in mixed Chinese and English, for each content category. Four of them
 * line up with the topic ids in TopicPreferences, while the entertainment list has no matching
 * topic id. All English entries, and the Latin letter in a股, are stored in lower case.
 */
package com.synenex.reader;

import java.util.List;
import kotlin.collections.CollectionsKt;

public abstract class TopicKeywords {

    /**
     * Entertainment terms form the one list with no matching id in TopicPreferences.topicIds.
     */
    public static final List<String> entertainmentKeywords = CollectionsKt.listOf(new String[]{"娱乐", "明星", "综艺", "电影票房", "电视剧", "艺人", "八卦", "演唱会"});

    /**
     * The entry " ai " includes its leading and trailing spaces, so it occurs only in text where
     * ai stands between spaces, not inside words such as said or maintain.
     */
    public static final List<String> aiKeywords =
            CollectionsKt.listOf(new String[]{
                    "artificial intelligence",
                    " ai ",
                    "大模型",
                    "人工智能",
                    "机器学习",
                    "深度学习",
                    "llm",
                    "openai",
                    "神经网络",
                    "computer vision",
                    "natural language processing",
                    "foundation model"
            });

    /**
     * Technology terms mix Chinese words with English ones such as semiconductor and
     * cybersecurity.
     */
    public static final List<String> technologyKeywords =
            CollectionsKt.listOf(new String[]{"科技", "技术", "软件", "芯片", "semiconductor", "technology", "computing", "cybersecurity", "science"});

    /**
     * The entry "sec " keeps a trailing space, so it does not occur inside words such as second or
     * sector. Singular and plural forms, such as stock and stocks, are both listed.
     */
    public static final List<String> economyKeywords =
            CollectionsKt.listOf(new String[]{
                    "经济",
                    "金融",
                    "央行",
                    "通胀",
                    "市场",
                    "财政",
                    "economy",
                    "federal reserve",
                    "sec ",
                    "market",
                    "inflation",
                    "股市",
                    "股票",
                    "股价",
                    "a股",
                    "美股",
                    "港股",
                    "指数",
                    "基金",
                    "债券",
                    "汇率",
                    "stock",
                    "stocks",
                    "share price",
                    "equity",
                    "equities",
                    "nasdaq",
                    "s&p",
                    "dow jones",
                    "wall street",
                    "investor"
            });

    /**
     * Energy terms cover power, oil and gas, renewables, nuclear and coal, in both Chinese and
     * English.
     */
    public static final List<String> energyKeywords =
            CollectionsKt.listOf(new String[]{
                    "能源",
                    "电力",
                    "电网",
                    "油气",
                    "石油",
                    "天然气",
                    "原油",
                    "光伏",
                    "风电",
                    "储能",
                    "核电",
                    "煤炭",
                    "新能源",
                    "energy",
                    "electricity",
                    "power grid",
                    "natural gas",
                    "crude oil",
                    "petroleum",
                    "solar",
                    "wind power",
                    "battery storage",
                    "nuclear",
                    "coal",
                    "renewable",
                    "refinery",
                    "lng"
            });
}
