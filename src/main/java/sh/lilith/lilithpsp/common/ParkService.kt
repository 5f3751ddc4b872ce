package sh.lilith.lilithpsp.common

/**
 * The SDK's offline log as the PSP pages use it: zip the log to
 * <external files>/park/<fileName>.zip, upload that zip; each answers once on the main thread.
 */
interface ParkService {
    fun zipLog(fileName: String, callback: (Boolean) -> Unit)

    fun uploadLog(url: String, fileName: String, callback: (Boolean) -> Unit)
}
