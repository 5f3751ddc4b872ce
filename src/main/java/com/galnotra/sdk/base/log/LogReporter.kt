package com.galnotra.sdk.base.log

/** Reports an SDK event with its parameters. */
interface LogReporter {
    fun uploadLogWithRootParams(
        eventName: String?,
        eventModuleName: String?,
        logParameters: HashMap<String, String>?,
        toErrorLogStore: Boolean
    )
}
