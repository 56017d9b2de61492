/*
 * Lists three built-in models from smallest to largest: 1066, 2007 and 3632 MB. Their suggested
 * minimum RAM rises as 4096, 8192 and 12288 MB. The list is fixed, and its order is the order
 * callers see.
 */
package com.synenex.reader;

import java.util.List;
import kotlin.collections.CollectionsKt;

public abstract class ModelCatalog {

    // ── 内置本地模型清单 ──────────────────────
    public static final List<ModelSpec> models = CollectionsKt.listOf(new ModelSpec[]{
    new ModelSpec(
    "qwen25-1.5b-q4",
    "1.5B｜最快",
    "Qwen/Qwen2.5-1.5B-Instruct-GGUF",
    "qwen2.5-1.5b-instruct-q4_k_m.gguf",
    1066,
    4096,
    "适合 6GB 及以上内存手机；速度最快，复杂指令遵循与证据引用能力有限。"
    ), new ModelSpec(
    "qwen25-3b-q4",
    "3B｜均衡",
    "Qwen/Qwen2.5-3B-Instruct-GGUF",
    "qwen2.5-3b-instruct-q4_k_m.gguf",
    2007,
    8192,
    "适合 8GB 及以上内存手机；速度与产出质量较均衡。"
    ), new ModelSpec(
    "qwen25-7b-q3",
    "7B｜最慢最准",
    "Qwen/Qwen2.5-7B-Instruct-GGUF",
    "qwen2.5-7b-instruct-q3_k_m.gguf",
    3632,
    12288,
    "建议 12GB 及以上内存；很慢、易发热，内存不足时会被拒绝加载。"
    )});
}
