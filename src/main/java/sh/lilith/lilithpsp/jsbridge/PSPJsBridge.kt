/*
 * Runs a two-step offline log upload driven by JavaScript in the WebView. triggerLogTask checks
 * that the task's dated zip name resolves inside the park directory, records a random call id for
 * the task, and asks parkService on the UI thread to zip the log. It then calls the page's
 * getUploadUrl with that id and the file metadata. The page answers through setUploadUrl, which
 * maps the call id back to the task, checks the path again and uploads the zip to the given URL,
 * reporting the result with the get URL. logMap is the only shared state and links the two calls.
 */
package sh.lilith.lilithpsp.jsbridge

import android.app.Activity
import android.util.Log
import android.webkit.WebView
import org.json.JSONObject
import sh.lilith.lilithpsp.common.Config
import sh.lilith.lilithpsp.common.LilithPSPInternal
import sh.lilith.lilithpsp.common.MD5Helper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.UUID

class PSPJsBridge(
        private val activity: Activity,
        private val mWebView: WebView?,
) {
    /**
     * Maps call id to the task's dated log name. Each trigger adds an entry and this class never
     * removes one.
     */
    private val logMap = HashMap<String, String>()

    fun triggerLogTask(json: JSONObject) {
        Log.d("LilithPSPMainActivity", "triggerLogTask, value = $json")
        try {
            val taskId = json.getString("task_id")
            // The name has the form yyyyMMdd-android-taskId; for example, task "42" gives
            // "<date>-android-42", and the file checked is that name plus ".zip". It is dated once,
            // so the zip, its metadata and the upload use the same name across midnight.
            val logName = "${convertTime()}-android-$taskId"
            if (!isInLogDir(logName)) {
                Log.d("LilithPSPMainActivity", "triggerLogTask, invalid task_id")
                return
            }
            // Dashes are stripped, leaving 32 hex characters that are placed inside a JavaScript
            // string literal.
            val callId = UUID.randomUUID().toString().replace("-", "")
            logMap[callId] = logName
            activity.runOnUiThread {
                if (Config.getInstance().parkService != null && mWebView != null) {
                    // zipLog reports success through ret, and getUploadUrl is called only when it
                    // is true. With a null parkService or WebView, nothing is sent back to the
                    // page.
                    Config.getInstance().parkService!!.zipLog(logName){ ret ->
                        if (ret) {
                            // callId is quoted as a JS string, while the metadata JSON is inserted
                            // unquoted as an object literal.
                            val execCallback = String.format("javascript:getUploadUrl('%s', %s)", callId, wrapOfflineLogParams(logName))
                            mWebView.loadUrl(execCallback)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.d("LilithPSPMainActivity", "triggerLogTask exception", e)
        }
    }

    fun setUploadUrl(jsonObject: JSONObject) {
        Log.d("LilithPSPMainActivity", "setUploadUrl, value = $jsonObject")
        try {
            val jsCallId = jsonObject.getString("call_id")
            // Null when this call id was never issued. That is checked only after ret and data are
            // parsed, so a missing field ends in the catch block first.
            val logName = logMap[jsCallId]
            val code = jsonObject.getInt("ret")
            // Any nonzero ret ends the call with no upload and no status sync.
            if (code == 0) { // 成功
                val data = jsonObject.getJSONObject("data")
                val putUrl = data.getString("upload_url")
                val getUrl = data.getString("get_url")

                if (logName == null || !isInLogDir(logName)) {
                    Log.e("LilithPSPMainActivity", "setUploadUrl: invalid task_id")
                    return
                }

                if (Config.getInstance().parkService != null) {
                    // The status sync reports the task id, not the call id, together with getUrl
                    // and the upload result.
                    Config.getInstance().parkService!!.uploadLog(putUrl, logName){ ret ->
                        LilithPSPInternal.getInstance().syncUploadLogStatus(activity, logName.substringAfter("-android-"), getUrl, ret)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("LilithPSPMainActivity", "setUploadUrl: exception", e)
        }
    }

    /**
     * Returns an empty string when the zip is absent. If building the JSON throws, the partly
     * filled object is still returned, so the page may receive only some of the fields.
     */
    private fun wrapOfflineLogParams(fileName: String): String {
        val paramJson = JSONObject()
        try {
            val externalFilesDir = activity.getExternalFilesDir("")
            val logFile = File("${externalFilesDir?.absolutePath}/park/$fileName.zip")

            if (!logFile.exists()) {
                return ""
            }

            paramJson.put("content_type", "application/zip")
            paramJson.put("content_md5", MD5Helper.getFileBase64(logFile))
            paramJson.put("ext", "zip")
            // 30 * 60 = 1800, sent as a number.
            paramJson.put("upload_expire", 30 * 60)
            paramJson.put("file_name", fileName)
        } catch (e: Exception) {
            Log.e("LilithPSPMainActivity", "wrapOfflineLogParams: ")
        }
        Log.d("LilithPSPMainActivity", "wrapOfflineLogParams: json = $paramJson")
        return paramJson.toString()
    }

    /**
     * Making both paths canonical resolves "..", so a task id such as "../x" gives a target
     * outside park and fails the prefix test. Adding the separator stops a sibling directory such
     * as "park2" from matching.
     */
    private fun isInLogDir(fileName: String): Boolean {
        val baseDir = File("${activity.getExternalFilesDir("")?.absolutePath}/park").canonicalFile
        val target = File(baseDir, "$fileName.zip").canonicalFile
        return target.path.startsWith(baseDir.path + File.separator)
    }

    /**
     * Formats the current day as yyyyMMdd in the device's default locale, reading the clock again
     * on each call.
     */
    private fun convertTime(): String {
        val timestamp = System.currentTimeMillis()
        val format = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        return format.format(Date(timestamp))
    }
}
