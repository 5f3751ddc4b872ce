/*
 * Routes share requests from the game to per-platform handlers by packing each request into an
 * Intent for ActionHandleActivity. Each public shareTo method may first check that the target
 * package is installed. It then registers the game's SDKRemoteCallback with RemoteCallbackManager
 * to get a key, writes that key, an action_type, a numeric action_id chosen from the share type
 * and a Bundle of share fields into the Intent, and starts the activity; the result later reaches
 * the game through the registered callback. Unsupported types answer the callback at once and pop
 * any registration. The KuaiShou path adds a process-wide busy flag, optional media preparation on
 * a main-thread coroutine scope, and a lifecycle tracker that decides whether the prepared share
 * may still launch.
 */
package com.galnotra.sdk.gamekit.share

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import com.galnotra.sdk.base.activity.ActionHandleActivity
import com.galnotra.sdk.base.model.WBSuperGroupObject
import com.galnotra.sdk.base.model.WBWebObject
import com.galnotra.sdk.base.service.SDKRemoteCallback
import com.galnotra.sdk.base.share.RemoteCallbackManager
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.common.util.AppUtils
import com.galnotra.sdk.common.util.LLog
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Being an object, its busy flag and coroutine scope are shared by every caller in the process, so
 * the one-at-a-time rule for KuaiShou shares holds app-wide rather than per activity.
 */
object ParkShareManager {
    private const val TAG = "ParkShareManager"
    /**
     * Result code sent with false to the callback when none of the checked packages is installed;
     * no callback is registered on that path.
     */
    private const val UN_INSTALL = -3
    /**
     * Result code for a share type the target method has no branch for; it is always delivered
     * through the callback before any activity starts.
     */
    private const val UN_SUPPORT = -4

    // One kuaishou share runs at a time; concurrent calls are rejected with
    // retCode=-1 (see shareToKuaiShou).
    private val kuaiShouBusy = AtomicBoolean(false)
    /**
     * The Main dispatcher makes the prepare coroutine resume on the UI thread, where
     * deliverKuaiShou reads activity state and starts the activity. SupervisorJob keeps one failed
     * child from cancelling the scope for later shares. The scope is not tied to any activity, so
     * a running preparation outlives the activity that began it.
     */
    private val kuaiShouScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Accepts PHOTO_AND_TEXT, sending url, title, summary and one local file, or PHOTO, sending
     * only the file; the file path is passed through ParkShareUtils.uriToFile first. Any other
     * type gets UN_SUPPORT.
     */
    fun shareToQQ(activity: Activity, param: ParkShareParam, callback: SDKRemoteCallback?) {
        LLog.d(TAG, "shareToQQ params = $param")
        // Checked before registering the callback, so a missing app leaves nothing in
        // RemoteCallbackManager to clean up.
        if (!AppUtils.isPackageInstalled(activity, "com.tencent.mobileqq")) {
            callback?.onResult(false, UN_INSTALL, null)
            return
        }
        // The key is the only link between the launched activity and this callback; it travels as
        // action_callback_key and must be popped on every path that does not start the activity.
        val key = RemoteCallbackManager.getInstance().registerRemoteCallback(callback)
        val intent = Intent(activity, ActionHandleActivity::class.java)
        intent.putExtra("action_callback_key", key)
        // The action_type is one LoginType constant per platform, while action_target in the
        // bundle separates destinations that share an action_type, such as QQ and QQ_ZONE.
        intent.putExtra("action_type", LoginType.TYPE_QQ_LOGIN)
        val data = Bundle()
        data.putInt("action_target", ParkSharePlat.QQ.value)
        when (param.shareType) {
            ParkShareType.PHOTO_AND_TEXT -> {
                intent.putExtra(
                    "action_id",
                    19
                )
                data.putString("share_url", param.targetUrl)
                data.putString("share_title", param.shareTitle)
                data.putString("share_desc", param.summary)
                data.putString(
                    "share_file_path",
                    ParkShareUtils.uriToFile(activity, param.localFilePath)
                )
                intent.putExtra("action_bundle", data)
                activity.startActivity(intent)
            }
            ParkShareType.PHOTO -> {
                intent.putExtra(
                    "action_id",
                    10
                )
                data.putString(
                    "share_file_path",
                    ParkShareUtils.uriToFile(activity, param.localFilePath)
                )
                intent.putExtra("action_bundle", data)
                activity.startActivity(intent)
            }
            else -> {
                // Nothing was launched, so the registration is removed here; without this the
                // callback would stay held under an unused key.
                callback?.onResult(false, UN_SUPPORT, null)
                RemoteCallbackManager.getInstance().popRemoteCallback(key)
            }
        }
    }

    /**
     * Unlike shareToQQ, the image shares here read photoPathList as a list under share_arryimg
     * instead of one localFilePath, and VIDEO is accepted with a summary and one file.
     */
    fun shareToQZone(activity: Activity, param: ParkShareParam, callback: SDKRemoteCallback?) {
        LLog.d(TAG, "shareToQZone params = $param")
        if (!AppUtils.isPackageInstalled(activity, "com.tencent.mobileqq")) {
            callback?.onResult(false, UN_INSTALL, null)
            return
        }
        val key = RemoteCallbackManager.getInstance().registerRemoteCallback(callback)
        val intent = Intent(activity, ActionHandleActivity::class.java)
        intent.putExtra("action_callback_key", key)
        intent.putExtra("action_type", LoginType.TYPE_QQ_LOGIN)
        val data = Bundle()
        data.putInt("action_target", ParkSharePlat.QQ_ZONE.value)
        when (param.shareType) {
            ParkShareType.VIDEO -> {
                intent.putExtra(
                    "action_id",
                    13
                )
                data.putString("share_desc", param.summary)
                data.putString(
                    "share_file_path",
                    ParkShareUtils.uriToFile(activity, param.localFilePath)
                )
                intent.putExtra("action_bundle", data)
                activity.startActivity(intent)
            }
            ParkShareType.PHOTO_AND_TEXT -> {
                intent.putExtra(
                    "action_id",
                    19
                )
                data.putString("share_url", param.targetUrl)
                data.putString("share_title", param.shareTitle)
                data.putString("share_desc", param.summary)
                data.putStringArrayList(
                    "share_arryimg",
                    ParkShareUtils.uriToFileForList(activity, param.photoPathList)
                )
                intent.putExtra("action_bundle", data)
                activity.startActivity(intent)
            }
            ParkShareType.PHOTO -> {
                intent.putExtra(
                    "action_id",
                    10
                )
                data.putString("share_desc", param.summary)
                data.putStringArrayList(
                    "share_arryimg",
                    ParkShareUtils.uriToFileForList(activity, param.photoPathList)
                )
                intent.putExtra("action_bundle", data)
                activity.startActivity(intent)
            }
            else -> {
                callback?.onResult(false, UN_SUPPORT, null)
                RemoteCallbackManager.getInstance().popRemoteCallback(key)
            }
        }
    }

    /**
     * Accepts PHOTO, VIDEO, TEXT and LINK. VIDEO and LINK both add a thumbnail from thumbPath
     * under share_image_icon_path, but VIDEO puts the converted local file under share_url while
     * LINK puts targetUrl there.
     */
    fun shareToWechat(activity: Activity, param: ParkShareParam, callback: SDKRemoteCallback?) {
        LLog.d(TAG, "shareToWechat params = $param")
        if (!AppUtils.isPackageInstalled(activity, "com.tencent.mm")) {
            callback?.onResult(false, UN_INSTALL, null)
            return
        }
        val key = RemoteCallbackManager.getInstance().registerRemoteCallback(callback)
        val intent = Intent(activity, ActionHandleActivity::class.java)
        intent.putExtra("action_callback_key", key)
        intent.putExtra("action_type", LoginType.TYPE_WECHAT_LOGIN)
        val data = Bundle()
        data.putInt("action_target", ParkSharePlat.WECHAT.value)
        when (param.shareType) {
            ParkShareType.PHOTO -> {
                intent.putExtra(
                    "action_id",
                    10
                )
                data.putString(
                    "share_file_path",
                    ParkShareUtils.uriToFile(activity, param.localFilePath)
                )
                intent.putExtra("action_bundle", data)
                activity.startActivity(intent)
            }
            ParkShareType.VIDEO -> {
                intent.putExtra(
                    "action_id",
                    13
                )
                data.putString("share_title", param.shareTitle)
                data.putString("share_desc", param.summary)
                data.putString(
                    "share_url",
                    ParkShareUtils.uriToFile(activity, param.localFilePath)
                )
                data.putString(
                    "share_image_icon_path",
                    ParkShareUtils.uriToFile(activity, param.thumbPath)
                )
                intent.putExtra("action_bundle", data)
                activity.startActivity(intent)
            }
            ParkShareType.TEXT -> {
                intent.putExtra(
                    "action_id",
                    12
                )
                // The summary is written under both share_desc and share_text, so a handler
                // reading either key sees the same text.
                data.putString("share_desc", param.summary)
                data.putString("share_text", param.summary)
                intent.putExtra("action_bundle", data)
                activity.startActivity(intent)
            }
            ParkShareType.LINK -> {
                intent.putExtra(
                    "action_id",
                    11
                )
                data.putString("share_title", param.shareTitle)
                data.putString("share_desc", param.summary)
                data.putString(
                    "share_url",
                    param.targetUrl
                )
                data.putString(
                    "share_image_icon_path",
                    ParkShareUtils.uriToFile(activity, param.thumbPath)
                )
                intent.putExtra("action_bundle", data)
                activity.startActivity(intent)
            }
            else -> {
                callback?.onResult(false, UN_SUPPORT, null)
                RemoteCallbackManager.getInstance().popRemoteCallback(key)
            }
        }
    }

    /**
     * Same mapping as shareToWechat except that the VIDEO branch sends no thumbnail and the
     * destination is WECHAT_TIMELINE. The log line comes after the install check, so a missing app
     * is not logged here.
     */
    fun shareToWechatTimeline(activity: Activity, param: ParkShareParam, callback: SDKRemoteCallback?) {
        if (!AppUtils.isPackageInstalled(activity, "com.tencent.mm")) {
            callback?.onResult(false, UN_INSTALL, null)
            return
        }
        LLog.d(TAG, "shareToWechatTimeline params = $param")
        val key = RemoteCallbackManager.getInstance().registerRemoteCallback(callback)
        val intent = Intent(activity, ActionHandleActivity::class.java)
        intent.putExtra("action_callback_key", key)
        intent.putExtra("action_type", LoginType.TYPE_WECHAT_LOGIN)
        val data = Bundle()
        data.putInt("action_target", ParkSharePlat.WECHAT_TIMELINE.value)
        when (param.shareType) {
            ParkShareType.PHOTO -> {
                intent.putExtra(
                    "action_id",
                    10
                )
                data.putString(
                    "share_file_path",
                    ParkShareUtils.uriToFile(activity, param.localFilePath)
                )
                intent.putExtra("action_bundle", data)
                activity.startActivity(intent)
            }
            ParkShareType.VIDEO -> {
                intent.putExtra(
                    "action_id",
                    13
                )
                data.putString("share_title", param.shareTitle)
                data.putString("share_desc", param.summary)
                data.putString(
                    "share_url",
                    ParkShareUtils.uriToFile(activity, param.localFilePath)
                )
                intent.putExtra("action_bundle", data)
                activity.startActivity(intent)
            }
            ParkShareType.TEXT -> {
                intent.putExtra(
                    "action_id",
                    12
                )
                data.putString("share_desc", param.summary)
                data.putString("share_text", param.summary)
                intent.putExtra("action_bundle", data)
                activity.startActivity(intent)
            }
            ParkShareType.LINK -> {
                intent.putExtra(
                    "action_id",
                    11
                )
                data.putString("share_title", param.shareTitle)
                data.putString("share_desc", param.summary)
                data.putString(
                    "share_url",
                    param.targetUrl
                )
                data.putString(
                    "share_image_icon_path",
                    ParkShareUtils.uriToFile(activity, param.thumbPath)
                )
                intent.putExtra("action_bundle", data)
                activity.startActivity(intent)
            }
            else -> {
                callback?.onResult(false, UN_SUPPORT, null)
                RemoteCallbackManager.getInstance().popRemoteCallback(key)
            }
        }
    }

    /**
     * PHOTO chooses between a multi-image and a single-image action_id based on photoPathList.
     * LINK wraps its fields in a WBWebObject parcelable instead of loose strings.
     */
    fun shareToWeibo(activity: Activity, param: ParkShareParam, callback: SDKRemoteCallback?) {
        LLog.d(TAG, "shareToWeibo params = $param")
        if (!AppUtils.isPackageInstalled(activity, "com.sina.weibo")) {
            callback?.onResult(false, UN_INSTALL, null)
            return
        }
        val key = RemoteCallbackManager.getInstance().registerRemoteCallback(callback)
        val intent = Intent(activity, ActionHandleActivity::class.java)
        intent.putExtra("action_callback_key", key)
        intent.putExtra("action_type", LoginType.TYPE_WEIBO_LOGIN)
        val data = Bundle()
        data.putInt("action_target", ParkSharePlat.WEIBO.value)
        when (param.shareType) {

            ParkShareType.PHOTO -> {
                // Example: a photoPathList of two paths gives action_id 16 with both converted
                // paths under share_multi_image_path; a null or empty list gives action_id 10 with
                // localFilePath under share_file_path.
                if (param.photoPathList != null && param.photoPathList.size > 0) {
                    intent.putExtra(
                        "action_id",
                        16
                    )
                    data.putStringArrayList(
                        "share_multi_image_path",
                        ParkShareUtils.uriToFileForList(activity, param.photoPathList)
                    )
                } else {
                    intent.putExtra(
                        "action_id",
                        10
                    )
                    data.putString(
                        "share_file_path",
                        ParkShareUtils.uriToFile(activity, param.localFilePath)
                    )
                }
                intent.putExtra("action_bundle", data)
                activity.startActivity(intent)
            }
            ParkShareType.VIDEO -> {
                intent.putExtra(
                    "action_id",
                    13
                )
                // The video goes under share_video_url here, not under the share_file_path key the
                // other platforms use.
                data.putString(
                    "share_video_url",
                    ParkShareUtils.uriToFile(activity, param.localFilePath)
                )
                intent.putExtra("action_bundle", data)
                activity.startActivity(intent)
            }
            ParkShareType.TEXT -> {
                intent.putExtra(
                    "action_id",
                    12
                )
                data.putString("share_text", param.summary)
                intent.putExtra("action_bundle", data)
                activity.startActivity(intent)
            }
            ParkShareType.LINK -> {
                // Arguments are passed in the order title, summary, converted localFilePath,
                // targetUrl, summary; summary fills two positions.
                val webObject = WBWebObject(
                    param.shareTitle, param.summary,
                    ParkShareUtils.uriToFile(activity, param.localFilePath),
                    param.targetUrl,
                    param.summary
                )
                intent.putExtra(
                    "action_id",
                    11
                )
                data.putParcelable(
                    "share_web_object",
                    webObject
                )
                intent.putExtra("action_bundle", data)
                activity.startActivity(intent)
            }
            else -> {
                callback?.onResult(false, UN_SUPPORT, null)
                RemoteCallbackManager.getInstance().popRemoteCallback(key)
            }
        }
    }

    /**
     * Forwards a ready WBSuperGroupObject as a parcelable under share_super_group with action_id
     * 18. There is no share-type switch, so after the install check it always launches.
     */
    fun shareToWeiboStore(activity: Activity, param: WBSuperGroupObject, callback: SDKRemoteCallback?) {
        LLog.d(TAG, "shareToWeiboStore params = $param")
        if (!AppUtils.isPackageInstalled(activity, "com.sina.weibo")) {
            callback?.onResult(false, UN_INSTALL, null)
            return
        }
        val key = RemoteCallbackManager.getInstance().registerRemoteCallback(callback)
        val intent = Intent(activity, ActionHandleActivity::class.java)
        intent.putExtra("action_callback_key", key)
        intent.putExtra("action_type", LoginType.TYPE_WEIBO_LOGIN)
        val data = Bundle()
        data.putInt("action_target", ParkSharePlat.WEIBO_STORE.value)

        intent.putExtra(
            "action_id",
            18
        )
        data.putParcelable(
            "share_super_group",
            param
        )
        intent.putExtra("action_bundle", data)
        activity.startActivity(intent)
    }

    /**
     * Having any one of the three packages installed is enough to proceed; only when all three are
     * missing does it answer UN_INSTALL.
     */
    fun shareToDouYin(activity: Activity, param: ParkShareParam, callback: SDKRemoteCallback?) {
        LLog.d(TAG, "shareToDouYin params = $param")
        if (!AppUtils.isPackageInstalled(activity, "com.ss.android.ugc.aweme") && !AppUtils.isPackageInstalled(activity, "com.ss.android.ugc.aweme.lite") && !AppUtils.isPackageInstalled(activity, "com.ss.android.ugc.live")) {
            callback?.onResult(false, UN_INSTALL, null)
            return
        }
        val key = RemoteCallbackManager.getInstance().registerRemoteCallback(callback)
        val intent = Intent(activity, ActionHandleActivity::class.java)
        intent.putExtra("action_callback_key", key)
        intent.putExtra("action_type", LoginType.TYPE_DOUYIN_LOGIN)
        val data = Bundle()
        data.putInt("action_target", ParkSharePlat.DOUYIN.value)

        // The when only selects action_id. Both VIDEO and PHOTO then send photoPathList under
        // share_arryimg, so a video share also takes its media from that list.
        when {
            param.shareType == ParkShareType.VIDEO -> {
                intent.putExtra(
                    "action_id",
                    13
                )
            }

            param.shareType == ParkShareType.PHOTO -> {
                intent.putExtra(
                    "action_id",
                    10
                )
            }

            else -> {
                callback?.onResult(false, UN_SUPPORT, null)
                RemoteCallbackManager.getInstance().popRemoteCallback(key)
                // Returning here skips the shared bundle code below, which would otherwise start
                // the activity with a key that was already popped.
                return
            }
        }
        data.putStringArrayList(
            "share_arryimg",
            ParkShareUtils.uriToFileForList(activity, param.photoPathList)
        )
        intent.putExtra("action_bundle", data)
        activity.startActivity(intent)
    }

    /**
     * Same flow and package check as shareToDouYin, but the bundle targets DOUYIN_PUBLISH.
     */
    fun shareToDouYinPublish(activity: Activity, param: ParkShareParam, callback: SDKRemoteCallback?) {
        LLog.d(TAG, "shareToDouYinPublish params = $param")
        if (!AppUtils.isPackageInstalled(activity, "com.ss.android.ugc.aweme") && !AppUtils.isPackageInstalled(activity, "com.ss.android.ugc.aweme.lite") && !AppUtils.isPackageInstalled(activity, "com.ss.android.ugc.live")) {
            callback?.onResult(false, UN_INSTALL, null)
            return
        }
        val key = RemoteCallbackManager.getInstance().registerRemoteCallback(callback)
        val intent = Intent(activity, ActionHandleActivity::class.java)
        intent.putExtra("action_callback_key", key)
        intent.putExtra("action_type", LoginType.TYPE_DOUYIN_LOGIN)
        val data = Bundle()
        data.putInt("action_target", ParkSharePlat.DOUYIN_PUBLISH.value)
        when {
            param.shareType == ParkShareType.VIDEO -> {
                intent.putExtra(
                    "action_id",
                    13
                )
            }
            param.shareType == ParkShareType.PHOTO -> {
                intent.putExtra(
                    "action_id",
                    10
                )
            }
            else -> {
                callback?.onResult(false, UN_SUPPORT, null)
                RemoteCallbackManager.getInstance().popRemoteCallback(key)
                return
            }
        }
        data.putStringArrayList(
            "share_arryimg",
            ParkShareUtils.uriToFileForList(activity, param.photoPathList)
        )
        intent.putExtra("action_bundle", data)
        activity.startActivity(intent)
    }

    /**
     * Runs without a package check, so the callback is always registered before the type switch.
     * PHOTO and VIDEO send the same bundle, plus the tiktok_green_screen flag from the param.
     */
    fun shareToTiktok(activity: Activity, param: ParkShareParam, callback: SDKRemoteCallback?) {
        LLog.d(TAG, "shareToTiktok params = $param")
        val key = RemoteCallbackManager.getInstance().registerRemoteCallback(callback)
        val intent = Intent(activity, ActionHandleActivity::class.java)
        intent.putExtra("action_callback_key", key)
        intent.putExtra(
            "action_type",
            LoginType.TYPE_TIKTOK_LOGIN
        )
        val data = Bundle()
        data.putInt("action_target", ParkSharePlat.TIKTOK.value)
        when {
            param.shareType == ParkShareType.PHOTO -> {
                intent.putExtra(
                    "action_id",
                    10
                )
            }
            param.shareType == ParkShareType.VIDEO -> {
                intent.putExtra(
                    "action_id",
                    13
                )
            }
            else -> {
                callback?.onResult(false, UN_SUPPORT, null)
                RemoteCallbackManager.getInstance().popRemoteCallback(key)
                return
            }
        }
        data.putBoolean("tiktok_green_screen", param.isTiktokGreenScreen)
        data.putStringArrayList(
            "share_arryimg",
            ParkShareUtils.uriToFileForList(activity, param.photoPathList)
        )
        intent.putExtra("action_bundle", data)
        activity.startActivity(intent)
    }

    /**
     * Picks action_id before touching RemoteCallbackManager, so an unsupported type returns with
     * no registration to undo. There is no install check.
     */
    fun shareToXiaoHongShu(activity: Activity, param: ParkShareParam, callback: SDKRemoteCallback?) {
        LLog.d(TAG, "shareToXiaoHongShu params = $param")

        val cmd = when (param.shareType) {
            ParkShareType.PHOTO -> 10
            ParkShareType.PHOTO_AND_TEXT -> 19
            ParkShareType.VIDEO -> 13
            ParkShareType.TEXT -> 12
            else -> {
                callback?.onResult(false, UN_SUPPORT, null)
                return
            }
        }

        val key = RemoteCallbackManager.getInstance().registerRemoteCallback(callback)
        val intent = Intent(activity, ActionHandleActivity::class.java)
        intent.putExtra("action_callback_key", key)
        intent.putExtra("action_type", LoginType.TYPE_XIAOHONGSHU_LOGIN)
        intent.putExtra("action_id", cmd)
        val data = Bundle()
        data.putInt("action_target", ParkSharePlat.XIAOHONGSHU.value)
        // share_text carries the summary for every accepted type, including PHOTO and VIDEO.
        data.putString("share_text", param.summary)
        // Video sends a single file; text sends no media; image shares send a list
        if (cmd == 13) {
            // normalizePath turns a null or empty localFilePath into a null extra instead of
            // passing it to uriToFile.
            data.putString("share_file_path", normalizePath(activity, param.localFilePath))
        } else if (cmd != 12) {
            // Covers ids 10 and 19. Example: an empty photoPathList with localFilePath set gives a
            // one-element list from collectPhotoPaths; if both are empty the extra is null.
            data.putStringArrayList("share_arryimg", collectPhotoPaths(activity, param))
        }
        intent.putExtra("action_bundle", data)
        activity.startActivity(intent)
    }

    /**
     * Accepts PHOTO, PHOTO_AND_TEXT and TEXT. Title and summary are always sent, and images only
     * when the id is not 12, the value TEXT maps to.
     */
    fun shareToTapTap(activity: Activity, param: ParkShareParam, callback: SDKRemoteCallback?) {
        LLog.d(TAG, "shareToTapTap params = $param")

        val cmd = when (param.shareType) {
            ParkShareType.PHOTO -> 10
            ParkShareType.PHOTO_AND_TEXT -> 19
            ParkShareType.TEXT -> 12
            else -> {
                callback?.onResult(false, UN_SUPPORT, null)
                return
            }
        }

        val key = RemoteCallbackManager.getInstance().registerRemoteCallback(callback)
        val intent = Intent(activity, ActionHandleActivity::class.java)
        intent.putExtra("action_callback_key", key)
        intent.putExtra("action_type", LoginType.TYPE_TAPTAP_LOGIN)
        intent.putExtra("action_id", cmd)
        val data = Bundle()
        data.putInt("action_target", ParkSharePlat.TAPTAP.value)
        data.putString("share_title", param.shareTitle)
        data.putString("share_text", param.summary)
        // Text-only shares carry no images
        if (cmd != 12) {
            data.putStringArrayList("share_arryimg", collectPhotoPaths(activity, param))
        }
        intent.putExtra("action_bundle", data)
        activity.startActivity(intent)
    }
    /**
     * Accepts only PHOTO (10) and VIDEO (13). After winning the busy flag it builds the media
     * items. It then either launches at once and releases the flag before returning, or hands off
     * to prepareThenStartKuaiShou, which takes over the release. The log records counts and
     * presence flags, not the paths themselves.
     */
    fun shareToKuaiShou(activity: Activity, param: ParkShareParam, callback: SDKRemoteCallback?) {
        LLog.d(
            TAG, "shareToKuaiShou type=${param.shareType}" +
                " photos=${param.photoPathList?.size ?: 0}" +
                " file=${!param.localFilePath.isNullOrEmpty()}" +
                " thumb=${!param.thumbPath.isNullOrEmpty()}"
        )

        val cmd = when (param.shareType) {
            ParkShareType.PHOTO -> 10
            ParkShareType.VIDEO -> 13
            else -> {
                callback?.onResult(false, UN_SUPPORT, null)
                return
            }
        }

        // Media that needs preparation is handled in a coroutine, which then
        // releases the busy flag itself; otherwise the share starts right away.
        if (!kuaiShouBusy.compareAndSet(false, true)) {
            // compareAndSet lets exactly one caller move the flag from false to true. A second
            // call that arrives while a share is preparing or launching lands here and gets
            // retCode -1 through rejectKuaiShou.
            rejectKuaiShou("previous share is still in progress", callback)
            return
        }
        // The catch resets the flag on any throwable before rethrowing, so a failed start does not
        // leave every later share rejected; no callback is fired on that path.
        try {
            val items = kuaiShouMediaOf(cmd, param)
            if (KuaiShouMediaPreparer.needsPreparation(items)) {
                prepareThenStartKuaiShou(activity, cmd, items, callback)
                // Returning inside the try skips the reset at the end, because the coroutine in
                // prepareThenStartKuaiShou clears the flag once preparation ends.
                return
            }
            // The raw paths are passed unchanged and in item order, so for video index 0 is the
            // file and index 1 the thumbnail.
            startKuaiShou(activity, cmd, items.map { it.path }, callback)
        } catch (e: Throwable) {
            kuaiShouBusy.set(false)
            throw e
        }
        kuaiShouBusy.set(false)
    }

    /**
     * Starts the foreground tracker, then runs preparation on kuaiShouScope. When preparation
     * ends, the coroutine stops the tracker, clears the busy flag and hands the result, with the
     * tracker's last foreground state, to deliverKuaiShou.
     */
    private fun prepareThenStartKuaiShou(
        activity: Activity,
        cmd: Int,
        items: List<KuaiShouMediaPreparer.Item>,
        callback: SDKRemoteCallback?,
    ) {
        // Only the application context goes to the preparer, which may run past the activity's
        // life; the activity itself is kept just for the final checks and the launch.
        val appContext = activity.applicationContext
        // Watches whether the launching activity stays in the foreground while
        // the media is prepared.
        val tracker = ForegroundTracker(activity)
        // Registered before the launch, so a pause that happens during preparation is already
        // recorded.
        tracker.start()

        try {
            kuaiShouScope.launch {
                // Any Exception from prepare becomes null, which deliverKuaiShou turns into the
                // "media prepare failed" rejection.
                val prepared = try {
                    KuaiShouMediaPreparer.prepare(appContext, items)
                } catch (e: Exception) {
                    LLog.w(TAG, "shareToKuaiShou: media prepare failed, ${e.javaClass.simpleName}")
                    null
                } finally {
                    // The finally runs on both success and failure, so the tracker is unregistered
                    // and the flag released before delivery. From here on, isForeground is a fixed
                    // snapshot of the state at the end of preparation.
                    tracker.stop()
                    kuaiShouBusy.set(false)
                }
                deliverKuaiShou(activity, cmd, prepared, tracker.isForeground, callback)
            }
        } catch (e: Throwable) {
            // If launch itself throws, the coroutine's finally never runs, so the tracker is
            // unregistered here; the busy flag is then released by the catch in shareToKuaiShou.
            tracker.stop()
            throw e
        }
    }

    // Main thread. Launches the game share iff the activity survived prepare and
    // is in the foreground, the prepared paths are usable, and the start succeeds;
    // every other path discards the copies and fires callback exactly once.
    private fun deliverKuaiShou(
        activity: Activity,
        cmd: Int,
        prepared: List<String?>?,
        isForeground: Boolean,
        callback: SDKRemoteCallback?,
    ) {
        // The checks run in this order and the first match wins. Example: prepared is non-null but
        // the app paused during preparation, which gives "app went to background", and the copies
        // are discarded below.
        val rejectReason = when {
            prepared == null -> "media prepare failed"
            activity.isFinishing || activity.isDestroyed -> "activity is gone"
            !isForeground -> "app went to background"
            !hasUsableMedia(cmd, prepared) -> "no usable media"
            else -> null
        }
        // The prepared != null test lets Kotlin treat prepared as a non-null list for
        // startKuaiShou; when rejectReason is null it always holds.
        if (rejectReason == null && prepared != null) {
            try {
                startKuaiShou(activity, cmd, prepared, callback)
            } catch (e: Exception) {
                // startKuaiShou has already popped its callback registration before rethrowing, so
                // only the prepared copies and the game callback are left to handle here.
                KuaiShouMediaPreparer.discard(activity.applicationContext, prepared)
                rejectKuaiShou("start ActionHandleActivity failed, ${e.javaClass.simpleName}", callback)
            }
            return
        }
        // A null prepared means preparation failed, and there is nothing to discard.
        if (prepared != null) {
            KuaiShouMediaPreparer.discard(activity.applicationContext, prepared)
        }
        // The reason string is only logged; the game receives the same retCode -1 whatever the
        // cause.
        rejectKuaiShou("$rejectReason after media prepare", callback)
    }

    // An image share needs at least one non-null path; a video share needs its
    // file path.
    private fun hasUsableMedia(cmd: Int, prepared: List<String?>): Boolean =
        if (cmd == 10) {
            // Example: [null, "p"] passes for an image share, while [null, null] or an empty list
            // fails.
            prepared.any { it != null }
        } else {
            // For video only position 0, the file, matters; a missing thumbnail at position 1 does
            // not block the share.
            prepared.getOrNull(0) != null
        }

    // Fails the share without launching the game app, firing the callback
    // once; an exception from the callback is logged, not propagated.
    private fun rejectKuaiShou(reason: String, callback: SDKRemoteCallback?) {
        LLog.w(TAG, "shareToKuaiShou: $reason")
        try {
            // Every KuaiShou rejection, whether busy or after preparation, reports -1 rather than
            // UN_SUPPORT or UN_INSTALL.
            callback?.onResult(false, -1, null)
        } catch (e: Exception) {
            // game-side callback bug; the share already failed
            LLog.w(TAG, "shareToKuaiShou: game callback threw", e)
        }
    }

    /**
     * For id 10, each collected photo path becomes an IMAGE item, and a null from
     * collectRawPhotoPaths becomes an empty list. For 13 the order is video, then thumbnail, and
     * startKuaiShou and hasUsableMedia read these items by position.
     */
    private fun kuaiShouMediaOf(cmd: Int, param: ParkShareParam): List<KuaiShouMediaPreparer.Item> =
        if (cmd == 10) {
            (collectRawPhotoPaths(param) ?: emptyList()).map {
                KuaiShouMediaPreparer.Item(it, KuaiShouMediaPreparer.Kind.IMAGE)
            }
        } else {
            listOf(
                KuaiShouMediaPreparer.Item(param.localFilePath, KuaiShouMediaPreparer.Kind.VIDEO),
                KuaiShouMediaPreparer.Item(param.thumbPath, KuaiShouMediaPreparer.Kind.IMAGE),
            )
        }

    /**
     * Registers the callback, builds the intent and starts the activity. If the start fails, it
     * pops the registration and rethrows, so each caller decides how to report the failure.
     */
    private fun startKuaiShou(
        activity: Activity,
        cmd: Int,
        media: List<String?>,
        callback: SDKRemoteCallback?,
    ) {
        val key = RemoteCallbackManager.getInstance().registerRemoteCallback(callback)
        val intent = Intent(activity, ActionHandleActivity::class.java)
        intent.putExtra("action_callback_key", key)
        intent.putExtra("action_type", LoginType.TYPE_KUAISHOU_LOGIN)
        intent.putExtra("action_id", cmd)
        val data = Bundle()
        data.putInt("action_target", ParkSharePlat.KUAISHOU.value)
        if (cmd == 10) {
            // Null entries are dropped from the image list.
            data.putStringArrayList(
                "share_arryimg",
                ArrayList(media.filterNotNull())
            )
        } else {
            // getOrNull returns null for a list that is shorter than expected, so a missing
            // thumbnail sends a null extra instead of throwing.
            data.putString("share_file_path", media.getOrNull(0))
            data.putString("share_image_icon_path", media.getOrNull(1))
        }
        intent.putExtra("action_bundle", data)

        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
            // Drop the registered callback so it is not kept after a failed start.
            if (key != null) {
                RemoteCallbackManager.getInstance().popRemoteCallback(key)
            }
            throw e
        }
    }

    /**
     * Example: null or "" returns null without calling uriToFile; any other string is converted.
     */
    private fun normalizePath(activity: Activity, path: String?): String? =
        if (path.isNullOrEmpty()) null else ParkShareUtils.uriToFile(activity, path)

    // Mirrors collectRawPhotoPaths, but normalized to file paths through
    // uriToFile; falls back to localFilePath when the list has no usable entry.
    private fun collectPhotoPaths(activity: Activity, param: ParkShareParam): ArrayList<String>? {
        // The ?. chain makes a null conversion result give null here, and null or empty entries
        // are filtered out. Example: a conversion yielding ["/a", "", null] keeps ["/a"].
        val fromList = ParkShareUtils.uriToFileForList(activity, param.photoPathList)
            ?.filterNotNull()
            ?.filter { it.isNotEmpty() }
        if (!fromList.isNullOrEmpty()) return ArrayList(fromList)

        val fromSingle = normalizePath(activity, param.localFilePath)
        return if (fromSingle.isNullOrEmpty()) null else arrayListOf(fromSingle)
    }

    /**
     * Takes the paths unchanged and drops null or empty entries. Example: photoPathList ["", "p1"]
     * gives ["p1"]; an empty list with localFilePath "f" gives ["f"]; with neither, the result is
     * null.
     */
    private fun collectRawPhotoPaths(param: ParkShareParam): ArrayList<String>? {
        val fromList = param.photoPathList?.filter { !it.isNullOrEmpty() }
        if (!fromList.isNullOrEmpty()) return ArrayList(fromList)

        val fromSingle = param.localFilePath
        return if (fromSingle.isNullOrEmpty()) null else arrayListOf(fromSingle)
    }

    // Tracks the app's activities currently resumed, starting with the host.
    // A launched activity may briefly stack over its host, so isForeground is
    // "some resumed activity remains", not "the host itself is resumed".
    private class ForegroundTracker(private val activity: Activity) :
        Application.ActivityLifecycleCallbacks {
        /**
         * The set is seeded with the host, which counts as resumed when the share begins. It is
         * backed by a ConcurrentHashMap so lifecycle callbacks can add and remove entries while
         * isForeground is read.
         */
        private val resumed: MutableSet<Activity> =
            Collections.newSetFromMap(ConcurrentHashMap<Activity, Boolean>())
                .apply { add(activity) }

        /**
         * True while at least one activity is in the set: the seeded host, or one resumed since
         * start and not paused or destroyed after that.
         */
        val isForeground: Boolean get() = resumed.isNotEmpty()

        /**
         * Registers on the Application, so resumes and pauses of every activity in the process are
         * seen, not only the host's.
         */
        fun start() = activity.application.registerActivityLifecycleCallbacks(this)

        /**
         * After this call the set no longer changes, so isForeground keeps its last value.
         */
        fun stop() = activity.application.unregisterActivityLifecycleCallbacks(this)

        override fun onActivityResumed(activity: Activity) {
            resumed.add(activity)
        }

        override fun onActivityPaused(activity: Activity) {
            // Pausing removes the entry, so leaving the app empties the set; a later resume of any
            // activity restores isForeground.
            resumed.remove(activity)
        }

        override fun onActivityDestroyed(activity: Activity) {
            // Destruction also removes the entry, which covers an activity torn down without a
            // recorded pause.
            resumed.remove(activity)
        }

        /**
         * The remaining lifecycle events do not affect foreground state and are left empty.
         */
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }
}
