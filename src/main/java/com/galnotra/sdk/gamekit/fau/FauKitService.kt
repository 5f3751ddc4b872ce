package com.galnotra.sdk.gamekit.fau

/** FAU (file upload) client; obtain it from [FauKitServiceFactory]. */
interface FauKitService {
    fun uploadFile(localFilePath: String, uid: Long, callback: FauResultCallback)

    /** Returns the task id at once ("" without a finish callback); the result arrives in [FauUploadV2Callback]. */
    fun uploadFileV2(
        config: FauUploadConfig?,
        progressCallback: FauProgressCallback?,
        finishCallback: FauUploadV2Callback?,
    ): String

    /** True when this call delivered the task's terminal callback (code 70000008). */
    fun cancelUpload(taskId: String?): Boolean
}

object FauKitServiceFactory {
    private val service: FauKitService by lazy { FauKitServiceImpl() }

    @JvmStatic
    fun getInstance(): FauKitService = service
}

/** v1 result: success with the CDN address, or an error code. */
interface FauResultCallback {
    fun onResult(success: Boolean, code: Int, msg: String?)
    fun onProgress(progress: Float)
}

fun interface ProgressListener {
    fun onProgress(progress: Float)
}

fun interface FauProgressCallback {
    fun onProgress(progress: Float)
}

fun interface FauUploadV2Callback {
    fun onFinish(result: FauUploadResult)
}

/** Live v2 tasks by task id, so that cancelUpload and the tmp sweep can find them. */
internal object FauUploadTaskRegistry {
    private val tasks = java.util.concurrent.ConcurrentHashMap<String, FauUploadTask>()

    fun register(task: FauUploadTask) {
        tasks[task.taskId] = task
    }

    fun get(taskId: String): FauUploadTask? = tasks[taskId]

    fun remove(taskId: String) {
        tasks.remove(taskId)
    }
}

class FauImageProcessException(val errorCode: Int, message: String) : Exception(message)
