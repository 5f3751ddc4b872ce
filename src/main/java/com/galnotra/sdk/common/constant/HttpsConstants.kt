package com.galnotra.sdk.common.constant

/** Request path of each SDK server command, resolved against an SDK host. */
object HttpsConstants {
    @JvmField
    val CMD_FILE_MAP: Map<Int, String> = mapOf(
        333 to "/api/park/sdk/lab/params",
        334 to "/api/park/sdk/device/is_binded",
    )
}
