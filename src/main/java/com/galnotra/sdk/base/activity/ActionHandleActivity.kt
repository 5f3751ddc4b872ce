package com.galnotra.sdk.base.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.galnotra.sdk.base.model.WBSuperGroupObject
import com.galnotra.sdk.base.model.WBWebObject
import com.galnotra.sdk.base.share.RemoteCallbackManager
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.provider.LilithShareProvider
import java.io.File

/**
 * No-UI screen that hands a share from ParkShareManager to the platform's app: an ACTION_SEND (or
 * ACTION_SEND_MULTIPLE) intent limited to the app's package, files as LilithShareProvider URIs and
 * content:// entries as they are, all with read permission.
 * The remote callback under action_callback_key gets (true, 0) once the app took the share, (false,
 * -3) when no app of the platform takes it, (false, -4) for an unknown platform and (false, -1) when
 * a media share has no usable file.
 */
class ActionHandleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val code = try {
            share(intent.getIntExtra("action_id", 0), intent.getBundleExtra("action_bundle") ?: Bundle())
        } catch (e: Exception) {
            LLog.w(TAG, "share failed", e)
            -1
        }
        RemoteCallbackManager.getInstance().callbackRemote(intent.getStringExtra("action_callback_key"), code == 0, code, Bundle())
        finish()
    }

    @Suppress("DEPRECATION")
    private fun share(id: Int, data: Bundle): Int {
        val packages = PACKAGES[data.getInt("action_target")] ?: return -4
        val web = data.getParcelable<WBWebObject>("share_web_object")
        val group = data.getParcelable<WBSuperGroupObject>("share_super_group")
        val files = when (id) {
            10, 19 -> listOfNotNull(data.getString("share_file_path")) + data.paths("share_arryimg")
            16 -> data.paths("share_multi_image_path")
            // WeChat puts the video file under share_url, Weibo under share_video_url.
            13 -> listOfNotNull(data.getString("share_file_path"), data.getString("share_video_url"),
                data.getString("share_url")) + data.paths("share_arryimg")
            else -> emptyList()
        }.filter { it.startsWith("content://") || File(it).isFile }
        if (id in MEDIA_IDS && files.isEmpty()) return -1
        val uris = files.map {
            if (it.startsWith("content://")) Uri.parse(it)
            else LilithShareProvider.getUriForFile(this, "$packageName.lilith_file_provider", File(it))
        }
        val text = listOfNotNull(
            data.getString("share_text") ?: data.getString("share_desc") ?: web?.summary,
            if (id == 13) null else data.getString("share_url") ?: web?.targetUrl,
            group?.let { listOfNotNull(it.superGroup, it.section, it.extraInfo).joinToString(" ") },
        ).filter { it.isNotEmpty() }.joinToString("\n")
        val send = Intent(if (uris.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND)
            .setType(if (id == 13) "video/*" else if (uris.isEmpty()) "text/plain" else "image/*")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (text.isNotEmpty()) send.putExtra(Intent.EXTRA_TEXT, text)
        (data.getString("share_title") ?: web?.title)?.let { send.putExtra(Intent.EXTRA_SUBJECT, it) }
        if (uris.size > 1) send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList<Uri>(uris))
        else uris.firstOrNull()?.let { send.putExtra(Intent.EXTRA_STREAM, it) }
        val target = packages.firstOrNull { send.setPackage(it).resolveActivity(packageManager) != null } ?: return -3
        startActivity(send.setPackage(target))
        return 0
    }

    private fun Bundle.paths(key: String): List<String> = getStringArrayList(key).orEmpty()

    private companion object {
        const val TAG = "ActionHandleActivity"
        val MEDIA_IDS = setOf(10, 13, 16, 19)

        /** The apps of each share platform (ParkSharePlat value), preferred first. */
        val PACKAGES = mapOf(
            1 to listOf("com.tencent.mobileqq"),
            2 to listOf("com.tencent.mobileqq"),
            3 to listOf("com.tencent.mm"),
            4 to listOf("com.tencent.mm"),
            5 to listOf("com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite", "com.ss.android.ugc.live"),
            6 to listOf("com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite", "com.ss.android.ugc.live"),
            7 to listOf("com.sina.weibo"),
            8 to listOf("com.sina.weibo"),
            9 to listOf("com.zhiliaoapp.musically", "com.ss.android.ugc.trill"),
            10 to listOf("com.xingin.xhs"),
            11 to listOf("com.taptap", "com.taptap.global"),
            12 to listOf("com.smile.gifmaker", "com.kuaishou.nebula"),
        )
    }
}
