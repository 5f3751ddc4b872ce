/*
 * Uploads a local file to a CDN in two steps. First, a GET to the upload_url endpoint on the first
 * configured SDK host returns a POST URL, form fields and a CDN address. Then a multipart POST
 * sends the file together with those fields. The v1 path chains two enqueued OkHttp calls and
 * posts every outcome to the callback on the UI thread. The v2 path registers a FauUploadTask,
 * returns its taskId at once and runs a blocking staged pipeline in v2Scope, where each failure
 * becomes a numeric code. The pipeline and cancelUpload both report the terminal result through
 * the task's finishOnce. Per-task temporary files under cacheDir/lilith_fau are deleted when the
 * pipeline exits, and orphans are swept once.
 */
package com.galnotra.sdk.gamekit.fau

import android.text.TextUtils
import com.galnotra.sdk.account.AccountService
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.network.RequestParamsUtil
import com.galnotra.sdk.base.spi.ServiceManager
import com.galnotra.sdk.common.constant.PublisherType
import com.galnotra.sdk.common.util.EncryptUtils
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.common.util.runOnUiThread
import com.galnotra.sdk.httpkit.HostOverride
import com.galnotra.sdk.httpkit.OkHttpDefaults
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * FauKitService implementation using OkHttpClient directly.
 *
 * - uploadFile: legacy entry (filePath + uid).
 * - uploadFileV2: v2 path; outer API is NOT suspend (returns taskId
 *   String synchronously) and runs the upload in [v2Scope].
 */
internal class FauKitServiceImpl @JvmOverloads constructor(
    private val v2Dispatcher: CoroutineDispatcher = Dispatchers.IO,
    uploadInfoClientProvider: () -> OkHttpClient = { OkHttpDefaults.sdkServerClient() },
) : FauKitService {
    // Log tag for the v1 path only; the v2 path logs under TAG_V2.
    private val tag = "FauKitServiceImpl"
    // Relative path that fauUploadInfoUrl resolves against the first SDK host; both v1 and v2 use
    // it.
    private val fauUrlPath = "fau/v1/upload_url"
    // Client created on first use (HostOverride applies the sdk.server setting); v1 uses it for
    // both the upload_url fetch and the file POST.
    private val client by lazy { OkHttpClient.Builder().addInterceptor(HostOverride).build() }

    /**
     * v2 upload_url fetch client.
     */
    private val uploadInfoClient: OkHttpClient by lazy(uploadInfoClientProvider)

    /**
     * Dedicated OkHttpClient for v2 CDN upload.
     */
    private val v2Client: OkHttpClient by lazy {
        // The v2 CDN transfer uses its own client, so these timeouts (10 s connect, 60 s read and
        // write) do not affect the upload_url fetch, which uses uploadInfoClient.
        OkHttpClient.Builder()
            .connectTimeout(V2_CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS)
            .readTimeout(V2_READ_WRITE_TIMEOUT_SEC, TimeUnit.SECONDS)
            .writeTimeout(V2_READ_WRITE_TIMEOUT_SEC, TimeUnit.SECONDS)
            .build()
    }

    /** Independent scope for v2 uploads. */
    private val v2Scope: CoroutineScope = CoroutineScope(SupervisorJob() + v2Dispatcher)

    /** One-shot guard for orphan tmp sweep on first uploadFileV2 call. */
    private val tmpSweepDone = AtomicBoolean(false)

    // ---------- v1 path ----------

    @Deprecated("Use uploadFileV2")
    override fun uploadFile(localFilePath: String, uid: Long, callback: FauResultCallback) {
        LLog.reportTraceLog(tag, "filePath = $localFilePath, uid = $uid")
        // A missing file is reported before any network or login check, so it never costs a
        // request.
        val file = File(localFilePath)
        if (!file.exists()) {
            runOnUiThread { callback.onResult(false, 70000001, "") }
            return
        }
        // Null when no SDK host is configured or the first host does not parse as a URL.
        val fauUrl = fauUploadInfoUrl()
        if (fauUrl == null) {
            runOnUiThread { callback.onResult(false, 70000005, "") }
            return
        }
        // Only the presence of a logged-in user is checked; the uid sent to the server is the
        // argument, not the user's id.
        val accountService = ServiceManager.getInstance().get(AccountService::class.java)
        if (accountService?.getCurrentUser() == null) {
            runOnUiThread { callback.onResult(false, 70000006, "") }
            return
        }

        val region = fauRegion()
        val sdkType = fauSdkType()
        // Extra request parameters from RequestParamsUtil, appended as one preformatted string
        // after the fixed ones.
        val param = RequestParamsUtil.buildRequestParams(LinkedHashMap<String, String>())

        // The file parameter is the MD5 of the path string, not of the file contents, so uploading
        // the same path twice sends the same value.
        val uploadUrlWithParams =
            fauUrl.toString() + "?" +
                "&env=" + fauEnv() +
                "&production=SDK" +
                "&uid=" + uid +
                "&file=" + EncryptUtils.encryptMD5(localFilePath) +
                "&region=" + region +
                "&sdk_type=" + sdkType +
                "&" + param

        LLog.reportTraceDebugLog(tag, uploadUrlWithParams)

        val request = Request.Builder().url(uploadUrlWithParams).build()
        // Enqueue runs the callbacks on an OkHttp worker thread, which is why every result is
        // wrapped in runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                LLog.re(tag, "fetch url failure, exception = $e")
                runOnUiThread { callback.onResult(false, 70000002, e.message) }
            }

            override fun onResponse(call: Call, response: Response) {
                // A non-2xx status is reported with the HTTP status itself as the error code.
                if (response.isSuccessful) {
                    try {
                        val responseBody: ResponseBody? = response.body
                        val bodyStr = responseBody?.string() ?: ""
                        // A body that is not JSON throws here and is reported as 70000004 by the
                        // catch below.
                        val json = JSONObject(bodyStr)
                        val code = json.optInt("code")
                        val data = json.optJSONObject("data")

                        val uploadUrl = data?.optString("url") ?: ""
                        val cdn = data?.optString("cdn") ?: ""
                        var fields = data?.optJSONObject("fields")?.toString() ?: ""
                        // All three of url, fields and cdn must be non-empty; otherwise the
                        // server's code field is reported, which is 0 when absent because optInt
                        // defaults to 0.
                        if (TextUtils.isEmpty(uploadUrl) || TextUtils.isEmpty(fields) || TextUtils.isEmpty(cdn)) {
                            LLog.re(tag, "uploadUrl = $uploadUrl, cdn = $cdn")
                            runOnUiThread { callback.onResult(false, code, "") }
                        } else {
                            LLog.reportTraceLog(tag, "fau cdn = $cdn")
                            // The second request is started from the OkHttp callback thread, so
                            // the whole v1 chain runs off the caller's thread.
                            upload(uploadUrl, localFilePath, fields, cdn, callback)
                        }
                    } catch (e: Exception) {
                        LLog.re(tag, "fau fetch url exception : $e")
                        runOnUiThread { callback.onResult(false, 70000004, e.message) }
                    }
                } else {
                    response.close()
                    runOnUiThread { callback.onResult(false, response.code, "") }
                }
            }
        })
    }

    // Builds and enqueues the multipart POST for v1; fields is the JSON text of the server's form
    // fields, and cdn is returned to the caller on success.
    private fun upload(
        uploadUrl: String,
        filePath: String,
        fields: String,
        cdn: String,
        callback: FauResultCallback,
    ) {
        try {
            val file = File(filePath)
            val multipartBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
            val jsonObject = JSONObject(fields)
            val keys = jsonObject.keys()
            // Each server field becomes one form part, in the order JSONObject yields its keys.
            while (keys.hasNext()) {
                val key = keys.next()
                val value = jsonObject.get(key)
                multipartBuilder.addFormDataPart(key, value.toString())
            }
            // The file is streamed through a progress-reporting body, and each progress value is
            // forwarded to the UI thread.
            val fileRequestBody = FauProgressRequestBody(
                delegate = file,
                contentType = "application/octet-stream".toMediaTypeOrNull(),
                listener = object : ProgressListener {
                    override fun onProgress(progress: Float) {
                        runOnUiThread { callback.onProgress(progress) }
                    }
                },
            )
            // The file part is added after all field parts.
            multipartBuilder.addFormDataPart("file", file.name, fileRequestBody)

            val request = Request.Builder()
                .url(uploadUrl)
                .post(multipartBuilder.build())
                .build()

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    LLog.re(tag, "upload failure, exception = $e")
                    runOnUiThread { callback.onResult(false, 70000003, e.message) }
                }

                override fun onResponse(call: Call, response: Response) {
                    LLog.d(tag, "onResponse: $cdn")
                    // Only the status is used; closing frees the connection.
                    response.close()
                    if (response.isSuccessful) {
                        // On success the result string is the CDN address from the upload_url
                        // response, not anything read from this response.
                        runOnUiThread { callback.onResult(true, 0, cdn) }
                    } else {
                        runOnUiThread { callback.onResult(false, response.code, "") }
                    }
                }
            })
        } catch (e: Exception) {
            LLog.re(tag, "fau upload file exception : $e")
            runOnUiThread { callback.onResult(false, 70000004, e.message) }
        }
    }

    // ---------- v2 path ----------

    override fun uploadFileV2(
        config: FauUploadConfig?,
        progressCallback: FauProgressCallback?,
        finishCallback: FauUploadV2Callback?,
    ): String {
        // finishCallback is required: invalid-param reporting and
        // cancelUpload both need a terminal sink.
        if (finishCallback == null) {
            // Returns an empty string rather than a task id, and nothing is registered, so there
            // is no task to cancel.
            LLog.e(TAG_V2, "[FAU] uploadFileV2 aborted: finishCallback is null (required)")
            return ""
        }
        // The task is registered before any validation, so cancelUpload can find it and the orphan
        // sweep treats its temporary files as owned.
        val task = FauUploadTask()
        task.pendingFinishCallback = finishCallback
        FauUploadTaskRegistry.register(task)
        LLog.reportTraceLog(TAG_V2, "[FAU] create taskId=${task.taskId} requestId=${task.requestId}")

        if (config == null) {
            LLog.e(TAG_V2, "[FAU] uploadFileV2 taskId=${task.taskId} config is null (required)")
            // A null config still produces a task id and a terminal callback, so every call with a
            // callback gets exactly one id back.
            task.finishOnce(errorCode = 70000001, errorMessage = "config is null", callback = finishCallback)
            return task.taskId
        }

        // Snapshot once: caller mutations after this point are ignored.
        val cfg = try {
            // Pipeline stages read only cfg from here on.
            config.snapshot()
        } catch (e: Exception) {
            LLog.re(TAG_V2, "[FAU] uploadFileV2 taskId=${task.taskId} config snapshot failed: ${e.javaClass.simpleName}")
            task.finishOnce(
                errorCode = 70000001,
                errorMessage = "config snapshot failed: ${e.message}",
                callback = finishCallback,
            )
            return task.taskId
        }

        // Everything below runs on v2Dispatcher; SupervisorJob keeps one failed upload from
        // cancelling the others in the scope.
        v2Scope.launch {
            // First-call tmp sweep after the task has been registered.
            if (tmpSweepDone.compareAndSet(false, true)) {
                // compareAndSet lets only the first call across all threads run the sweep. It runs
                // after this task is registered, so the task's own files are not swept.
                // runCatching keeps a sweep failure from aborting the upload.
                runCatching { sweepOrphanTmpFiles() }
            }
            try {
                // Each exception type carries its own code: cancellation maps to 70000008, and
                // stage and image errors keep the code they were thrown with.
                runPipeline(cfg, task, progressCallback, finishCallback)
            } catch (e: FauCancelledException) {
                task.finishOnce(errorCode = 70000008, errorMessage = "cancelled", callback = finishCallback)
            } catch (e: FauImageProcessException) {
                task.finishOnce(errorCode = e.errorCode, errorMessage = e.message, callback = finishCallback)
            } catch (e: FauStageException) {
                task.finishOnce(errorCode = e.errorCode, errorMessage = e.message, callback = finishCallback)
            } catch (t: Throwable) {
                // Last-resort fallback: any other exit reports 70000000.
                LLog.re(TAG_V2, "[FAU] pipeline unexpected", Exception(t))
                task.finishOnce(errorCode = 70000000, errorMessage = t.message, callback = finishCallback)
            } finally {
                // Temporary files are deleted on every exit path, whether success, error or
                // cancellation.
                task.cleanupTmpFiles()
            }
        }
        return task.taskId
    }

    // Returns true only when this call is the one that delivered the task's terminal callback.
    override fun cancelUpload(taskId: String?): Boolean {
        if (taskId == null) {
            LLog.reportTraceLog(TAG_V2, "[FAU] cancel taskId=null accepted=false (absent)")
            return false
        }
        // An unknown or unregistered id is reported as not accepted, without any other effect.
        val task = FauUploadTaskRegistry.get(taskId)
        return if (task == null) {
            LLog.reportTraceLog(TAG_V2, "[FAU] cancel taskId=$taskId accepted=false (absent)")
            false
        } else {
            // requestCancel runs before finishOnce, so pipeline checks that read cancelRequested
            // or isFinished stop at their next check.
            task.requestCancel()
            // Cancel dispatches the terminal callback itself.
            val pendingFinishCallback = task.pendingFinishCallback
            // accepted is finishOnce's result, so a task whose pipeline already reported a result
            // yields false and no second callback.
            val owner = pendingFinishCallback != null && task.finishOnce(
                errorCode = 70000008,
                errorMessage = "cancelled by caller",
                callback = pendingFinishCallback,
            )
            LLog.reportTraceLog(TAG_V2, "[FAU] cancel taskId=$taskId accepted=$owner")
            owner
        }
    }

    /**
     * Execute one task through validate → resolve → processed bytes →
     * objectKey → upload_url → cdnUpload → success finish, wrapping each
     * stage once. OutOfMemoryError is mapped only in the image stage
     * (70000007); other stages rethrow OOM to the top-level catch (70000000).
     */
    @Suppress("LongMethod", "NestedBlockDepth")
    private fun runPipeline(
        cfg: FauUploadConfig,
        task: FauUploadTask,
        progressCallback: FauProgressCallback?,
        callback: FauUploadV2Callback,
    ) {
        // 1. validate
        validateParams(cfg)
        // Also throws when the task is already finished, for example when cancelUpload has already
        // reported it.
        checkCancelled(task)

        // 2. resolve source to a local File
        val source = runStage(task, "source", unexpectedCode = 70000002) { resolveSourceFile(cfg, task) }

        // Login gate BEFORE any image/network work
        val accountService = ServiceManager.getInstance().get(AccountService::class.java)
        // This check runs after the source is resolved but before image work or network calls, so
        // a logged-out user never spends bandwidth.
        if (accountService?.getCurrentUser() == null) {
            throw FauStageException(70000006, "not logged in")
        }

        // 3. upload_url info URL
        val baseUrl = fauUploadInfoUrl()
            ?: throw FauStageException(70000003, "sdk host not delivered by parkway")

        // 4. processed bytes + contentType
        val icfg = cfg.imageProcessConfig
        // With an image config, the source is processed into the temporary directory, and an
        // out-of-memory error there maps to 70000007. Without one, the source file itself is
        // uploaded with a content type sniffed from its bytes.
        val processed = if (icfg != null) {
            // requireNotNull throws outside runStage, so a missing context reaches the top-level
            // catch and is reported as 70000000.
            val ctx = requireNotNull(SDKConfig.context) { "sdk context null" }
            val tmpDir = File(ctx.cacheDir, TMP_DIR_NAME)
            runStage(task, "image", unexpectedCode = 70000007, oomCode = 70000007) {
                FauImageProcessor.process(source, icfg, tmpDir, task)
            }
        } else {
            FauImageProcessor.Output(source, FauContentSniffer.sniff(source))
        }
        checkCancelled(task)

        // 5. objectKey
        val objectKey = FauObjectKeyResolver.resolve(cfg.cdnFileName, source) {
            task.cancelRequested || task.isFinished
        }
        // Null means either a cancellation, which checkCancelled turns into 70000008, or a genuine
        // failure, reported as 70000000.
        if (objectKey == null) {
            checkCancelled(task)
            throw FauStageException(70000000, "object key md5 failed")
        }
        checkCancelled(task)

        // 6. fetch upload_url
        val info = runStage(task, "upload_url", unexpectedCode = 70000003, ioCode = 70000005) {
            fetchUploadInfo(baseUrl, cfg, objectKey, task)
        }
        checkCancelled(task)

        // 7. CDN upload (dedicated client)
        runStage(task, "cdn_transfer", unexpectedCode = 70000004, ioCode = 70000005) {
            uploadToCdn(info, processed, objectKey, task, progressCallback)
        }

        // 8. finish success; report 100% progress before the finish callback
        if (task.maxProgress < 1.0f) {
            task.maxProgress = 1.0f
            task.postProgress(1.0f, progressCallback)
        }
        task.finishOnce(
            errorCode = 0,
            cdnUrl = info.cdnUrl,
            contentType = processed.contentType,
            backupCdnUrls = info.backupCdnUrls,
            callback = callback,
        )
    }

    /** Wrap a stage: FauErrors pass through, IOException maps per-stage, else generic. */
    @Suppress("TooGenericExceptionCaught")
    private inline fun <T> runStage(
        task: FauUploadTask,
        name: String,
        unexpectedCode: Int,
        ioCode: Int = unexpectedCode,
        oomCode: Int? = null,
        block: () -> T,
    ): T {
        // Inline so the stage block runs directly in the caller. The pipeline's own exception
        // types are rethrown unchanged, so an inner code such as 70000006 is never replaced by the
        // stage's generic code.
        return try {
            block()
        } catch (e: FauCancelledException) {
            throw e
        } catch (e: FauImageProcessException) {
            throw e
        } catch (e: FauStageException) {
            throw e
        } catch (e: IOException) {
            // An I/O error that happens after cancellation or finish is treated as cancellation,
            // not as a stage failure.
            if (task.cancelRequested || task.isFinished) throw FauCancelledException()
            throw FauStageException(ioCode, "$name io: ${e.message}")
        } catch (e: OutOfMemoryError) {
            // OOM is mapped only where oomCode is given, which is the image stage. Elsewhere it is
            // rethrown and reaches the top-level Throwable catch as 70000000.
            if (oomCode != null) throw FauStageException(oomCode, "$name oom: ${e.message}") else throw e
        } catch (e: Exception) {
            // Anything else (not java.lang.Error, which propagates) maps
            // to that stage's own unexpected code.
            throw FauStageException(unexpectedCode, "$name failed: ${e.message}")
        }
    }

    // Rejects configs with code 70000001. Only the first matching problem is reported, in the
    // order of the when branches.
    @Throws(FauStageException::class)
    private fun validateParams(cfg: FauUploadConfig) {
        val icfg = cfg.imageProcessConfig
        val problem: String? = when {
            // An empty localFilePath counts as absent, so an empty path together with a uri passes
            // this check and the uri is used.
            !cfg.localFilePath.isNullOrEmpty() && cfg.localFileUri != null ->
                "localFilePath and localFileUri are mutually exclusive"
            cfg.localFilePath.isNullOrEmpty() && cfg.localFileUri == null ->
                "localFilePath or localFileUri required"
            // A null targetFormat is allowed; when set, only the exact string "jpg" passes.
            icfg?.targetFormat != null && icfg.targetFormat != "jpg" ->
                "unsupported targetFormat: ${icfg.targetFormat}"
            // A null maxMemoryBytes is allowed; 0 and negative values are rejected.
            icfg?.maxMemoryBytes != null && icfg.maxMemoryBytes!! <= 0L ->
                "maxMemoryBytes <= 0"
            else -> null
        }
        if (problem != null) throw FauStageException(70000001, problem)
    }

    /**
     * Resolve the source: a local path is used as-is, a content uri is
     * copied into cacheDir/lilith_fau so FauImageProcessor can stream it.
     */
    @Suppress("LongMethod")
    private fun resolveSourceFile(cfg: FauUploadConfig, task: FauUploadTask): File {
        // A local path must name a regular file; directories fail too. requireNotNull holds
        // because validateParams guarantees a non-empty path whenever the uri is null.
        val uri = cfg.localFileUri ?: return File(requireNotNull(cfg.localFilePath)).also { f ->
            if (!f.isFile) throw FauStageException(70000002, "file not exist")
        }
        val ctx = requireNotNull(SDKConfig.context) { "sdk context null" }
        val dir = File(ctx.cacheDir, TMP_DIR_NAME)
        // The second exists check covers another thread creating the directory between the first
        // check and mkdirs.
        if (!dir.exists() && !dir.mkdirs() && !dir.exists()) {
            throw FauStageException(70000002, "tmp dir create failed")
        }
        // The name src_<taskId> matches what tmpFileOwnerTaskId parses, so the sweep keeps this
        // copy while the task is registered.
        val dst = File(dir, "$TMP_SRC_PREFIX${task.taskId}")
        // Registered before writing, so cleanupTmpFiles also removes a partially copied file after
        // an error or cancel.
        task.addTmpFile(dst)
        try {
            val input = ctx.contentResolver.openInputStream(uri)
                ?: throw FauStageException(70000002, "uri open failed")
            input.use { ins ->
                FileOutputStream(dst).use { out ->
                    val buf = ByteArray(COPY_BUF_SIZE)
                    while (true) {
                        // Cancellation is checked before each 64 KiB read, so a large copy stops
                        // within one buffer.
                        checkCancelled(task)
                        val n = ins.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                    }
                }
            }
            return dst
        } catch (e: FauStageException) {
            throw e
        } catch (e: FauCancelledException) {
            throw e
        } catch (e: SecurityException) {
            throw FauStageException(70000002, "uri open denied: ${e.message}")
        } catch (e: Exception) {
            throw FauStageException(70000002, "uri read failed: ${e.message}")
        }
    }

    // A blocking GET for the upload target. Server and payload problems throw
    // FauStageException(70000003); other I/O errors escape for runStage to map.
    @Throws(FauStageException::class, IOException::class)
    private fun fetchUploadInfo(
        baseUrl: HttpUrl,
        cfg: FauUploadConfig,
        objectKey: String,
        task: FauUploadTask,
    ): UploadInfo {
        // v2 uses its own region values, which differ from v1's fauRegion for overseas builds.
        val region = fauRegionV2()
        val sdkType = fauSdkType()
        // Six query params, in this order.
        val orderedQueries = linkedMapOf(
            "env" to fauEnv(),
            "production" to "SDK",
            "uid" to cfg.uid.toString(),
            "file" to objectKey,
            "region" to region,
            "sdk_type" to sdkType,
        )
        // cacheControl and ext are optional and are passed to FauQueryBuilder as null when
        // fauConfig is absent.
        val entry = cfg.fauConfig
        val securityParams = RequestParamsUtil.buildRequestParams(LinkedHashMap<String, String>())
        val url = FauQueryBuilder.build(
            baseUrl,
            orderedQueries,
            entry?.cacheControl,
            entry?.ext,
            securityParams,
        )
        LLog.reportTraceLog(
            TAG_V2,
            "[FAU] fetch upload_url host=${url.host} path=${url.encodedPath} keys=${url.queryParameterNames}",
        )
        // uploadInfoClient comes from the constructor provider, which defaults to the SDK server
        // client.
        val httpCall = uploadInfoClient.newCall(Request.Builder().url(url).build())
        // The in-flight call is handed to the task before it executes.
        task.installCall(httpCall)
        val response = try {
            httpCall.execute()
        } catch (e: IOException) {
            // Only the all-hosts-failed message on a live task becomes 70000003; other I/O errors
            // are rethrown for runStage, which maps them to 70000005 or to cancellation.
            if (!task.cancelRequested && !task.isFinished && e.message == ALL_SDK_HOSTS_FAILED) {
                throw FauStageException(70000003, "upload_url http failed on all sdk hosts")
            }
            throw e
        }
        // The body is read before the status check; use closes the response on every path.
        response.use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                throw FauStageException(70000003, "upload_url http ${resp.code}")
            }
            val root = try {
                JSONObject(body)
            } catch (e: Exception) {
                throw FauStageException(70000003, "upload_url parse failed")
            }
            val data = root.optJSONObject("data")
            // nonNullString turns a JSON null or a missing data object into an empty string, so
            // both fail the emptiness check below.
            val uploadUrl = data.nonNullString("url")
            val cdn = data.nonNullString("cdn")
            val fields = data?.optJSONObject("fields")
            // url, cdn and the fields object are all required; the server's code field is put into
            // the message only to aid diagnosis.
            if (uploadUrl.isEmpty() || cdn.isEmpty() || fields == null) {
                throw FauStageException(70000003, "upload_url invalid payload code=${root.optInt("code")}")
            }
            // Backup CDN addresses are passed through unchanged to the success callback.
            val backup = parseBackupCdn(data)
            LLog.reportTraceLog(TAG_V2, "[FAU] upload_url ok region=$region backupCdn=${backup.size}")
            return UploadInfo(uploadUrl, fields, cdn, backup)
        }
    }

    @Throws(FauStageException::class, IOException::class, JSONException::class)
    private fun uploadToCdn(
        info: UploadInfo,
        processed: FauImageProcessor.Output,
        objectKey: String,
        task: FauUploadTask,
        progressCallback: FauProgressCallback?,
    ) {
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
        // Values are converted with toString, so numeric or boolean fields are sent as their text.
        val keys = info.fields.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            multipart.addFormDataPart(k, info.fields.get(k).toString())
        }
        // The file part's filename is the object key, not the local file name, and its body
        // streams processed.file with the resolved content type.
        multipart.addFormDataPart(
            "file",
            objectKey,
            FauProgressRequestBodyV2(
                delegate = processed.file,
                contentType = processed.contentType.toMediaTypeOrNull(),
                task = task,
                listener = { f -> task.postProgress(f, progressCallback) },
            ),
        )
        // Uses the dedicated v2Client, so its longer read and write timeouts apply only to this
        // transfer.
        val httpCall = v2Client.newCall(
            Request.Builder().url(info.uploadUrl).post(multipart.build()).build(),
        )
        task.installCall(httpCall)
        // Only the status is checked; the response body is ignored and closed by use.
        httpCall.execute().use { resp ->
            if (!resp.isSuccessful) {
                throw FauStageException(70000004, "cdn upload http ${resp.code}")
            }
        }
    }

    // Returns "" for a null receiver, a missing key or a JSON null. Calling optString directly on
    // a JSON null would yield the text "null".
    private fun JSONObject?.nonNullString(key: String): String {
        if (this == null || isNull(key)) return ""
        return optString(key)
    }

    // Parsed upload_url response: the POST target, the form fields to send, the primary CDN
    // address and any backups.
    private class UploadInfo(
        val uploadUrl: String,
        val fields: JSONObject,
        val cdnUrl: String,
        val backupCdnUrls: List<String>,
    )

    // Carries the code that finishOnce reports; runStage and the top-level catch both let it pass
    // through unchanged.
    private class FauStageException(val errorCode: Int, message: String) : Exception(message)

    // Only the first host is used. Resolution follows URL rules: a host path ending in a slash
    // keeps its last segment, and one without a trailing slash loses it.
    internal fun fauUploadInfoUrl(): HttpUrl? =
        SDKConfig.configParams.sdkHostList.firstOrNull()?.toHttpUrlOrNull()?.resolve(fauUrlPath)

    /**
     * FAU region for the v1 upload_url request.
     */
    internal fun fauRegion(): String {
        /**
         * Domestic builds always send "cn"; overseas builds choose between two values by
         * publisher.
         */
        return if (SDKConfig.isForeign) {
            if (SDKConfig.publisher == PublisherType.TYPE_LILITH) {
                "global-g"
            } else {
                "global"
            }
        } else {
            "cn"
        }
    }

    /**
     * v2 upload_url `region`: domestic `cn`; overseas `global-a` or
     * `farlight-a` depending on the publisher.
     */
    internal fun fauRegionV2(): String {
        // Same structure as fauRegion, but with the overseas values used by v2.
        return if (SDKConfig.isForeign) {
            if (SDKConfig.publisher == PublisherType.TYPE_LILITH) {
                "global-a"
            } else {
                "farlight-a"
            }
        } else {
            "cn"
        }
    }

    /**
     * FAU sdk_type
     */
    internal fun fauSdkType(): String {
        // The debug flag picks the qc or prod family, and the publisher picks the plain or -f
        // variant, giving four possible values.
        return if (SDKConfig.isDebug) {
            if (SDKConfig.publisher == PublisherType.TYPE_LILITH) {
                "qc"
            } else {
                "qc-f"
            }
        } else {
            if (SDKConfig.publisher == PublisherType.TYPE_LILITH) {
                "prod"
            } else {
                "prod-f"
            }
        }
    }

    /**
     * FAU env
     */
    internal fun fauEnv(): String {
        // Single-letter env chosen only by the debug flag.
        return if (SDKConfig.isDebug) "d" else "p"
    }

    // Throws when cancel was requested and also when the task has already finished, so work stops
    // as soon as a result exists.
    @Throws(FauCancelledException::class)
    private fun checkCancelled(task: FauUploadTask) {
        if (task.cancelRequested || task.isFinished) {
            throw FauCancelledException()
        }
    }

    /**
     * Sweep `cacheDir/lilith_fau` of files left by killed / forgotten uploads:
     * every file whose owning task is unknown or no longer registered.
     * Runs in v2Scope on the first uploadFileV2 call.
     */
    @Suppress("TooGenericExceptionCaught")
    private fun sweepOrphanTmpFiles() {
        // Does nothing when there is no context or the directory does not exist, because listFiles
        // then returns null.
        val ctx = SDKConfig.context ?: return
        val dir = File(ctx.cacheDir, TMP_DIR_NAME)
        val files = dir.listFiles() ?: return
        var deleted = 0
        for (f in files) {
            val ownerTaskId = tmpFileOwnerTaskId(f.name)
            // Files whose names match neither prefix are deleted too, as are files of tasks no
            // longer registered; the count covers only deletions that succeeded.
            if (ownerTaskId == null || FauUploadTaskRegistry.get(ownerTaskId) == null) {
                if (runCatching { f.delete() }.getOrDefault(false)) deleted++
            }
        }
        if (deleted > 0) LLog.reportTraceLog(TAG_V2, "[FAU] sweep orphan tmp files count=$deleted")
    }

    /** Task id encoded in a tmp file name (`src_<taskId>` or `img_<taskId>_...`), or null. */
    private fun tmpFileOwnerTaskId(name: String): String? {
        // For example, "src_abc" yields "abc", while a bare "src_" yields null, so that file is
        // treated as an orphan.
        if (name.startsWith(TMP_SRC_PREFIX)) {
            return name.removePrefix(TMP_SRC_PREFIX).takeIf { it.isNotEmpty() }
        }
        if (name.startsWith(TMP_IMG_PREFIX)) {
            // The id ends at the first underscore after the prefix: "img_abc_1.jpg" yields "abc".
            return name.removePrefix(TMP_IMG_PREFIX).substringBefore('_').takeIf { it.isNotEmpty() }
        }
        return null
    }

    // Internal signal for cancellation; uploadFileV2 reports it as 70000008.
    private class FauCancelledException : Exception("cancelled")

    internal companion object {
        private const val TAG_V2 = "FauKitService"
        /**
         * 64 KiB, the copy buffer size and therefore the step between cancellation checks during a
         * uri copy.
         */
        private const val COPY_BUF_SIZE = 64 * 1024
        private const val V2_CONNECT_TIMEOUT_SEC = 10L
        private const val V2_READ_WRITE_TIMEOUT_SEC = 60L

        /** IOException message raised once every SDK host has failed. */
        internal const val ALL_SDK_HOSTS_FAILED = "All hosts retry failed"

        /**
         * Subdirectory of cacheDir shared by source copies and image output; the sweep scans only
         * this directory.
         */
        internal const val TMP_DIR_NAME = "lilith_fau"
        internal const val TMP_IMG_PREFIX = "img_"
        /**
         * Source copies are named with this prefix followed by the task id.
         */
        internal const val TMP_SRC_PREFIX = "src_"
    }
}

// Backup CDN addresses from the upload_url data object (array "backup_cdn"); empty when absent.
private fun parseBackupCdn(data: JSONObject?): List<String> {
    val array = data?.optJSONArray("backup_cdn") ?: return emptyList()
    return (0 until array.length()).map { array.optString(it) }.filter { it.isNotEmpty() }
}
