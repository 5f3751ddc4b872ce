package sh.lilith.lilithpsp.common

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.galnotra.sdk.common.offline.log.XLogFactory
import com.galnotra.sdk.common.offline.log.XLogUploadCallback
import kotlin.concurrent.thread

/** ParkService over the SDK's offline log (XLogFactory). */
class XLogParkService(private val context: Context) : ParkService {
    private val main = Handler(Looper.getMainLooper())

    override fun zipLog(fileName: String, callback: (Boolean) -> Unit) {
        thread(name = "psp-zip-log") {
            val ok = XLogFactory.getInstance().zipLog(context, fileName) != null
            main.post { callback(ok) }
        }
    }

    override fun uploadLog(url: String, fileName: String, callback: (Boolean) -> Unit) {
        XLogFactory.getInstance().uploadZipLog(context, url, fileName, object : XLogUploadCallback {
            override fun onUploadFinish(success: Boolean) {
                main.post { callback(success) }
            }
        })
    }
}
