/*
 * Keeps the debug switch and its threshold in volatile fields, so later log calls on any thread
 * see a setDebug. Every v, d, i, w and e overload passes its level to print, which filters and
 * writes to logcat.
 */
package com.galnotra.sdk.base.log

import android.util.Log
import com.galnotra.sdk.common.constant.LLHLogLevel

/**
 * The console (logcat) sink of LLog. Warnings and errors are always printed; lower levels only in
 * debug mode, from the level given to setDebug up.
 */
object Console {
    @Volatile
    private var debug = false

    @Volatile
    private var level = LLHLogLevel.VERBOSE

    @JvmStatic
    fun setDebug(debug: Boolean, level: LLHLogLevel) {
        this.debug = debug
        this.level = level
    }

    @JvmStatic
    fun isDebug(): Boolean = debug

    @JvmStatic
    fun v(tag: String, msg: String) = print(LLHLogLevel.VERBOSE, tag, msg, null)

    @JvmStatic
    fun d(tag: String, msg: String) = print(LLHLogLevel.DEBUG, tag, msg, null)

    @JvmStatic
    fun d(tag: String, msg: String, tr: Throwable?) = print(LLHLogLevel.DEBUG, tag, msg, tr)

    @JvmStatic
    fun i(tag: String, msg: String) = print(LLHLogLevel.INFO, tag, msg, null)

    @JvmStatic
    fun i(tag: String, msg: String, tr: Throwable?) = print(LLHLogLevel.INFO, tag, msg, tr)

    @JvmStatic
    fun w(tag: String, msg: String) = print(LLHLogLevel.WARN, tag, msg, null)

    @JvmStatic
    fun w(tag: String, msg: String, tr: Throwable?) = print(LLHLogLevel.WARN, tag, msg, tr)

    @JvmStatic
    fun e(tag: String, msg: String) = print(LLHLogLevel.ERROR, tag, msg, null)

    @JvmStatic
    fun e(tag: String, msg: String, tr: Throwable?) = print(LLHLogLevel.ERROR, tag, msg, tr)

    private fun print(at: LLHLogLevel, tag: String, msg: String, tr: Throwable?) {
        // Levels compare by LLHLogLevel order. With debug on and level INFO, a DEBUG call returns
        // here, while a WARN call passes whatever debug is.
        if (at < LLHLogLevel.WARN && (!debug || at < level)) return
        // The stack trace follows the message after a newline, so it stays in one logcat entry.
        val text = if (tr == null) msg else msg + '\n' + Log.getStackTraceString(tr)
        Log.println(at.priority, tag, text)
    }
}
