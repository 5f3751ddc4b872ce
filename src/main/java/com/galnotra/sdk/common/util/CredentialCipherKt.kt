/*
 * Holds the pure decision and extraction helpers behind the credential key handling. decideKeyMiss
 * maps a key-load failure to an action. causeChain and keystoreInternalCode collect what describe
 * may log.
 */
@file:JvmName("CredentialCipherKt")

package com.galnotra.sdk.common.util

import android.os.Build

private const val MAX_CAUSE_DEPTH = 4

private const val REBUILD_AFTER_MISSES = 2

/**
 * Captures a signed integer after the literal text. Only the first match along the chain is used.
 */
private val KEYSTORE_INTERNAL_CODE = Regex("internal Keystore code: (-?\\d+)")

/** 缺失处置判定。created = 本机曾成功创建过密钥(持久标记位)。 */
fun decideKeyMiss(sdkInt: Int, failure: KeyFailure, created: Boolean, misses: Int): KeyMissAction = when {
    // 暂时性故障最高优先:无论有无标记位都不删/不重建,仅本次降级。
    failure == KeyFailure.TRANSIENT || failure == KeyFailure.SYSTEM -> KeyMissAction.DEGRADE
    // Without the created flag, any non-transient miss simply generates a key, with no delete.
    !created -> KeyMissAction.GENERATE
    // On API 31 and above, a plain NOT_FOUND regenerates at once, even for a key created before.
    failure == KeyFailure.NOT_FOUND && sdkInt >= Build.VERSION_CODES.S -> KeyMissAction.GENERATE
    failure == KeyFailure.CORRUPTED -> KeyMissAction.REBUILD
    // With REBUILD_AFTER_MISSES at 2, the first miss is only counted and the second rebuilds.
    misses + 1 >= REBUILD_AFTER_MISSES -> KeyMissAction.REBUILD
    else -> KeyMissAction.COUNT_MISS
}

/** 沿 cause 链取最多 [MAX_CAUSE_DEPTH] 层异常。 */
fun causeChain(e: Throwable): List<Throwable> = generateSequence(e) { it.cause }.take(MAX_CAUSE_DEPTH).toList()

/** 从异常 message 抽出 "internal Keystore code: N" 的返回码(仅留码号,不透出原始 message)。 */
fun keystoreInternalCode(chain: List<Throwable>): String? = chain.firstNotNullOfOrNull { throwable ->
    throwable.message?.let { KEYSTORE_INTERNAL_CODE.find(it)?.groupValues?.get(1) }
}
