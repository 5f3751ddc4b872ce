/*
 * Callbacks for CallResult. ResultCallback takes the sealed result whole, while
 * SimpleResultCallback unpacks it into onSuccess or onError.
 */
package com.galnotra.sdk.core.async

fun interface ResultCallback<in T, in E> {
    fun onComplete(result: CallResult<T, E>)
}

/** A ResultCallback split into its two outcomes. */
abstract class SimpleResultCallback<T, E> : ResultCallback<T, E> {
    abstract fun onSuccess(result: T)

    abstract fun onError(errCode: Int, msg: String, extra: E)

    /**
     * The when covers both CallResult subclasses, so exactly one of the two handlers runs for each
     * result.
     */
    override fun onComplete(result: CallResult<T, E>) {
        when (result) {
            is CallResult.Success -> onSuccess(result.value)
            is CallResult.Error -> onError(result.errCode, result.errMsg, result.extra)
        }
    }
}
