package sh.lilith.lilithpsp.common

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.galnotra.sdk.CustomerServiceInterface
import org.json.JSONObject
import sh.lilith.lilithforum.HttpRequest
import sh.lilith.lilithpsp.PspParkConfig
import sh.lilith.lilithpsp.activities.LilithPSPMainActivity
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.util.Locale
import java.util.Timer
import kotlin.concurrent.schedule

/**
 * The customer-service module's state and its PSP server: the game activity pages open from, the
 * region and notification listener from set-up, the player (updateUserInfo), the red-point poll
 * (every 5 minutes; a change is told to the listener on the main thread: 1 new message, 2 all read)
 * and the reports. The HTTP client is the forum's (same vendor; through HostOverride).
 */
class LilithPSPInternal private constructor() {
    private var activityRef: WeakReference<Activity>? = null
    @Volatile private var setUpRegion = ""
    @Volatile private var listener: CustomerServiceInterface.CustomerServiceListener? = null
    @Volatile var uid = ""
        private set
    @Volatile private var token = ""
    private var timer: Timer? = null
    private var lastNotice = 0

    fun attach(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    fun setUp(region: String?, listener: CustomerServiceInterface.CustomerServiceListener?) {
        setUpRegion = region.orEmpty().trim()
        this.listener = listener
        lastNotice = 0
    }

    /** The Park config's region in config-driven mode, else the one from set-up. */
    fun region(): String = if (PspParkConfig.isConfigDriven()) PspParkConfig.getParkServerRegion() else setUpRegion

    fun host(): String = if (Config.getInstance().pspIsDebug) TEST_HOST else HOST

    @Synchronized
    fun startRedPointTimer() {
        if (PspParkConfig.getPspAppId().isEmpty()) return
        timer?.cancel()
        timer = Timer("psp-red-point", true).apply { schedule(0, POLL_MS) { pollRedPoint() } }
    }

    private fun pollRedPoint() {
        val query = "app_id=${enc(PspParkConfig.getPspAppId())}&region=${enc(region())}&uid=${enc(uid)}"
        HttpRequest.create("${host()}/api/v1/red_point", query) { result ->
            val count = try {
                JSONObject(result).getInt("count")
            } catch (e: Exception) {
                return@create
            }
            val notice = if (count > 0) 1 else 2
            if (notice != lastNotice) {
                lastNotice = notice
                listener?.onReceiveNotification(notice)
            }
        }.get()
    }

    /** Tells the PSP server who the player is (off the main thread). */
    fun updateUserInfo(uid: String, token: String) {
        this.uid = uid
        this.token = token
        post("/api/v1/user", JSONObject().put("uid", uid).put("token", token))
    }

    fun syncUploadLogStatus(activity: Activity, taskId: String, getUrl: String, ret: Boolean) {
        Log.d(TAG, "log task $taskId uploaded=$ret from ${activity.localClassName}")
        post("/api/v1/log/status", JSONObject().put("uid", uid).put("task_id", taskId).put("get_url", getUrl).put("success", ret))
    }

    fun openPage(exInfo: String?) {
        val activity = activityRef?.get() ?: return
        val url = "${host()}/h5/index.html?app_id=${enc(PspParkConfig.getPspAppId())}&region=${enc(region())}" +
            "&uid=${enc(uid)}&token=${enc(token)}&lang=${enc(Locale.getDefault().toLanguageTag())}&ext_info=${enc(exInfo.orEmpty())}"
        activity.startActivity(Intent(activity, LilithPSPMainActivity::class.java).putExtra(LilithPSPMainActivity.EXTRA_URL, url))
    }

    fun openEmail(email: String) {
        activityRef?.get()?.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email")))
    }

    private fun post(path: String, body: JSONObject) {
        body.put("app_id", PspParkConfig.getPspAppId()).put("region", region())
        HttpRequest.create(host() + path, body.toString()) { result -> Log.d(TAG, "$path: $result") }.post()
    }

    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")

    companion object {
        private const val TAG = "LilithPSPInternal"
        const val HOST = "https://psp.example/psp"
        const val TEST_HOST = "https://psp-test.example/psp"
        private const val POLL_MS = 5 * 60 * 1000L
        private val instance = LilithPSPInternal()

        @JvmStatic
        fun getInstance() = instance
    }
}
