/*
 * The app's binding to the on-device inference library that runs GGUF model files (shipped for
 * arm64-v8a only). ensureLibrary loads the native library once and returns "" or the reason it is
 * unusable. load opens a model file, refusing it when the free memory cannot hold it, and keeps it
 * loaded until another file or setting is asked for or free() runs. complete wraps the system and
 * user text in the chat template the Qwen2.5 tiers expect and returns the reply. Failures come back
 * as text starting with "ERROR:", which callers strip before showing it.
 */
package com.synenex.reader

import android.app.ActivityManager
import android.content.Context
import java.io.File

/** 本地推理库（GGUF）的 JNI 绑定；同一时间只加载一个模型 */
object LocalLlm {
    private const val LIBRARY = "synenex_llm"
    /** 模型之外为上下文缓存与推理预留的内存 */
    private const val RESERVE_MB = 512L

    /** null: not tried yet; "": loaded; otherwise why it could not be loaded. */
    private var libraryError: String? = null
    private var handle = 0L
    private var loadedPath = ""
    private var loadedContext = 0
    private var loadedThreads = 0
    private var temperature = 0.2f

    /** 加载本地推理库：成功返回空串，否则返回原因 */
    @Synchronized
    fun ensureLibrary(): String {
        libraryError?.let { return it }
        val error = try {
            loadLibrary()
            ""
        } catch (e: UnsatisfiedLinkError) {
            "本地推理库不可用（安装包只内置 arm64-v8a）：${e.message ?: LIBRARY}"
        }
        libraryError = error
        return error
    }

    /**
     * Loads the model at path with the given context size and thread count; "" on success. The
     * same file with the same settings stays loaded, anything else frees the previous model first.
     */
    @Synchronized
    fun load(context: Context, path: String, contextSize: Int, threads: Int, temperature: Float): String {
        val library = ensureLibrary()
        if (library.isNotEmpty()) return "ERROR:$library"
        this.temperature = temperature
        if (handle != 0L && loadedPath == path && loadedContext == contextSize && loadedThreads == threads) return ""
        val file = File(path)
        if (!file.isFile) return "ERROR:模型文件不存在：${file.name}"
        // 内存不足时拒绝加载：模型文件要整体读入内存，另需上下文缓存
        val memory = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memory)
        val needMb = file.length() / (1024 * 1024) + RESERVE_MB
        val freeMb = memory.availMem / (1024 * 1024)
        if (freeMb < needMb) return "ERROR:内存不足：加载约需${needMb}MB，当前可用${freeMb}MB；请换小一档或关闭其他应用"
        free()
        val loaded = nativeLoad(path, contextSize, threads)
        if (loaded == 0L) return "ERROR:模型加载失败：${file.name} 不是可用的 GGUF 模型文件"
        handle = loaded
        loadedPath = path
        loadedContext = contextSize
        loadedThreads = threads
        return ""
    }

    /** 用已加载的模型生成一次回复；失败时返回以 ERROR: 开头的文字 */
    @Synchronized
    fun complete(system: String, user: String, maxTokens: Int): String {
        if (handle == 0L) return "ERROR:本地模型尚未加载"
        val prompt = "<|im_start|>system\n$system<|im_end|>\n<|im_start|>user\n$user<|im_end|>\n<|im_start|>assistant\n"
        return nativeComplete(handle, prompt, maxTokens, temperature).removeSuffix("<|im_end|>").trim()
    }

    /** 当前加载状态，写进自测结果与日志 */
    @Synchronized
    fun info(): String =
        if (handle == 0L) "未加载模型"
        else "${File(loadedPath).name}｜上下文$loadedContext｜线程$loadedThreads"

    /** 释放已加载模型占用的内存；未加载时什么也不做 */
    @Synchronized
    fun free() {
        if (handle != 0L) nativeFree(handle)
        handle = 0L
        loadedPath = ""
    }

    private fun loadLibrary() = System.loadLibrary(LIBRARY)

    /** Returns a handle to the loaded model, or 0 when the file is not a usable GGUF model. */
    private external fun nativeLoad(path: String, contextSize: Int, threads: Int): Long

    /** Runs the prompt and returns the generated text (at most maxTokens tokens). */
    private external fun nativeComplete(handle: Long, prompt: String, maxTokens: Int, temperature: Float): String

    private external fun nativeFree(handle: Long)
}
