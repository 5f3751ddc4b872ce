package com.galnotra.sdk.gamekit.share

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import androidx.core.content.FileProvider
import com.galnotra.sdk.base.activity.ActionHandleActivity
import com.galnotra.sdk.base.model.WBSuperGroupObject
import com.galnotra.sdk.base.service.SDKRemoteCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import com.galnotra.sdk.gamekit.awaitMain
import java.io.File

/** A gallery: serves any content:// path as a 1000-byte file of the type its last segment's extension names. */
class GalleryProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Only a last segment of exactly clip reports video/mp4; every other URI, including
     * highlight.mp4, reports no type.
     */
    override fun getType(uri: Uri) = if (uri.lastPathSegment == "clip") "video/mp4" else null
    /**
     * Every query returns one row with the display name clip.mp4, whatever the URI.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(arrayOf("_display_name")).apply { addRow(arrayOf("clip.mp4")) }
    /**
     * Each open rewrites a 1000-byte cache file filled with 7 and opens it read-only. The copy
     * check later expects exactly this length.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, "gallery").apply { writeBytes(ByteArray(1000) { 7 }) },
            ParcelFileDescriptor.MODE_READ_ONLY)
    override fun insert(uri: Uri, v: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ParkShareTest {
    private lateinit var controller: ActivityController<Activity>
    private lateinit var game: Activity
    /**
     * One (success, code) pair per callback, in the order the callbacks arrive.
     */
    private val results = mutableListOf<Pair<Boolean, Int>>()
    private val callback = SDKRemoteCallback { success, code, _ -> results += success to code }
    private lateinit var photo: File

    @Before
    fun setUp() {
        // FileProvider keeps each authority's roots in a static cache; every test has another cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        game = controller.get()
        photo = File(game.cacheDir, "shot.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
    }

    /** Installs an app of the given package with a screen that takes ACTION_SEND. */
    private fun install(pkg: String) {
        val screen = ComponentName(pkg, "$pkg.Share")
        val pm = shadowOf(game.packageManager)
        // Registers the screen with an ACTION_SEND filter that has the default category and any
        // MIME type, so a send resolved for that package finds it.
        pm.addActivityIfNotPresent(screen)
        pm.addIntentFilterForActivity(screen, IntentFilter(Intent.ACTION_SEND).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType("*/*")
        })
    }

    private fun started(): Intent = shadowOf(game).nextStartedActivity

    /** Runs the share screen on the intent the manager started; returns what it handed on, if anything. */
    private fun handle(intent: Intent): Intent? {
        assertEquals(ActionHandleActivity::class.java.name, intent.component?.className)
        // setup drives the screen through its lifecycle with the intent. The screen is expected to
        // have finished itself by then, and whatever it started is what it hands on.
        val screen = Robolectric.buildActivity(ActionHandleActivity::class.java, intent).setup().get()
        assertTrue(screen.isFinishing)
        return shadowOf(screen).nextStartedActivity
    }

    /** A photo share to QQ reaches the QQ app as a content URI and the game hears success. */
    @Test
    fun photoShareReachesTheApp() {
        install("com.tencent.mobileqq")
        // photo is the 3-byte shot.png written into the game's cache dir in setUp.
        ParkShareManager.shareToQQ(game, ParkShareParam(ParkShareType.PHOTO, localFilePath = photo.path), callback)
        val send = handle(started())!!
        assertEquals("com.tencent.mobileqq", send.`package`)
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The file is handed on through the app's lilith_file_provider authority rather than as a
        // path, and reading it back gives the 3 bytes written in setUp.
        assertEquals("${game.packageName}.lilith_file_provider", uri.authority)
        assertEquals(3, game.contentResolver.openInputStream(uri)!!.use { it.readBytes() }.size)
        assertEquals(listOf(true to 0), results)
    }

    /** An absent app gives -3 (before or, for platforms without a check, in the share screen); an unsupported type -4. */
    @Test
    fun absentAppAndUnsupportedType() {
        val text = ParkShareParam(ParkShareType.TEXT, summary = "hi")
        ParkShareManager.shareToWechat(game, text, callback)
        ParkShareManager.shareToWeibo(game, text, callback)
        ParkShareManager.shareToDouYin(game, ParkShareParam(ParkShareType.VIDEO), callback)
        ParkShareManager.shareToQZone(game, text, callback)
        // None of these four apps is installed, so each share gets -3 straight away and no screen
        // is started.
        assertEquals(List(4) { false to -3 }, results)
        assertNull(shadowOf(game).nextStartedActivity)

        results.clear()
        install("com.tencent.mobileqq")
        install("com.tencent.mm")
        ParkShareManager.shareToQQ(game, text, callback)
        ParkShareManager.shareToWechat(game, ParkShareParam(ParkShareType.PHOTO_AND_TEXT), callback)
        ParkShareManager.shareToTiktok(game, text, callback)
        ParkShareManager.shareToXiaoHongShu(game, ParkShareParam(ParkShareType.LINK), callback)
        ParkShareManager.shareToTapTap(game, ParkShareParam(ParkShareType.VIDEO), callback)
        ParkShareManager.shareToKuaiShou(game, text, callback)
        // Six -4 results with no screen started. The TikTok, XiaoHongShu, TapTap and KuaiShou
        // shares get -4 even though their apps are not installed, so for these methods the share
        // type is checked before the app.
        assertEquals(List(6) { false to -4 }, results)
        assertNull(shadowOf(game).nextStartedActivity)

        results.clear()
        // A TEXT share to TapTap passes the type check and starts the share screen. That screen
        // finds the app absent, hands on nothing and reports -3.
        ParkShareManager.shareToTapTap(game, text, callback)
        assertNull(handle(started()))
        assertEquals(listOf(false to -3), results)
    }

    /** Each platform's share screen gets its platform, action and fields; a media share without a file fails with -1. */
    @Test
    fun eachPlatformAction() {
        listOf("com.tencent.mobileqq", "com.tencent.mm", "com.sina.weibo", "com.ss.android.ugc.aweme.lite").forEach(::install)
        val video = ParkShareParam(ParkShareType.VIDEO, shareTitle = "t", summary = "s", localFilePath = photo.path,
            photoPathList = listOf(photo.path))
        val link = ParkShareParam(ParkShareType.LINK, shareTitle = "t", summary = "s", targetUrl = "https://x.test/p")
        // Each case pairs a share call with its expected (action_target, action_id) and a bundle
        // key that must be present. The key also serves as the assertion message.
        val cases = listOf<Triple<() -> Unit, Pair<Int, Int>, String>>(
            Triple({ ParkShareManager.shareToQZone(game, video, callback) }, 2 to 13, "share_file_path"),
            Triple({ ParkShareManager.shareToWechat(game, link, callback) }, 3 to 11, "share_url"),
            Triple({ ParkShareManager.shareToWechatTimeline(game, video, callback) }, 4 to 13, "share_url"),
            Triple({ ParkShareManager.shareToWeibo(game, link, callback) }, 7 to 11, "share_web_object"),
            Triple({ ParkShareManager.shareToWeibo(game, video.copy(shareType = ParkShareType.PHOTO), callback) }, 7 to 16, "share_multi_image_path"),
            Triple({ ParkShareManager.shareToWeiboStore(game, WBSuperGroupObject("g", "s", null), callback) }, 8 to 18, "share_super_group"),
            Triple({ ParkShareManager.shareToDouYinPublish(game, video, callback) }, 5 to 13, "share_arryimg"),
            Triple({ ParkShareManager.shareToTiktok(game, video.copy(isTiktokGreenScreen = true), callback) }, 9 to 13, "tiktok_green_screen"),
            Triple({ ParkShareManager.shareToXiaoHongShu(game, video.copy(shareType = ParkShareType.PHOTO_AND_TEXT), callback) }, 10 to 19, "share_arryimg"),
            Triple({ ParkShareManager.shareToTapTap(game, link.copy(shareType = ParkShareType.TEXT), callback) }, 11 to 12, "share_text"),
        )
        // Running each screen through handle adds its callback result before the next case starts.
        for ((share, expected, key) in cases) {
            share()
            val intent = started()
            val bundle = intent.getBundleExtra("action_bundle")!!
            assertEquals(key, expected, bundle.getInt("action_target") to intent.getIntExtra("action_id", 0))
            assertTrue(key, bundle.containsKey(key))
            handle(intent)
        }
        // QZone, WeChat (2), Weibo (3) and Douyin take the shares; TikTok, Xiaohongshu and TapTap are absent.
        assertEquals(List(7) { true to 0 } + List(3) { false to -3 }, results)

        results.clear()
        // A PHOTO share whose file does not exist still reaches the share screen, and only fails
        // there with -1.
        ParkShareManager.shareToWechat(game, ParkShareParam(ParkShareType.PHOTO, localFilePath = "/no/such.png"), callback)
        handle(started())
        assertEquals(listOf(false to -1), results)
    }

    /** Kuaishou: a gallery video is copied into the cache before the share starts; a second share meanwhile is refused. */
    @Test
    fun kuaiShouPreparesGalleryMedia() {
        Robolectric.setupContentProvider(GalleryProvider::class.java, "gallery.test")
        val param = ParkShareParam(ParkShareType.VIDEO, localFilePath = "content://gallery.test/v/clip", thumbPath = photo.path)
        ParkShareManager.shareToKuaiShou(game, param, callback)
        // This second call comes while the first is still preparing its media, so it is refused
        // with -1 at once, before the first call reports anything.
        ParkShareManager.shareToKuaiShou(game, param, callback)
        assertEquals(listOf(false to -1), results)
        val intent = awaitMain("kuaishou share") { shadowOf(game).nextStartedActivity }
        val bundle: Bundle = intent.getBundleExtra("action_bundle")!!
        val copy = File(bundle.getString("share_file_path")!!)
        // The gallery item is copied into cacheDir/kuaishou_share, and the copy's 1000 bytes match
        // what GalleryProvider serves.
        assertEquals(File(game.cacheDir, "kuaishou_share"), copy.parentFile)
        assertEquals(1000L, copy.length())
        assertEquals(photo.path, bundle.getString("share_image_icon_path"))
        assertEquals(12 to 13, bundle.getInt("action_target") to intent.getIntExtra("action_id", 0))

        // A gallery item that is a video cannot be shared as a photo: nothing usable, -1.
        results.clear()
        // This URI ends in clip, so GalleryProvider reports video/mp4 for it. Offered as a PHOTO,
        // it is refused with -1 and no screen starts.
        ParkShareManager.shareToKuaiShou(game, ParkShareParam(ParkShareType.PHOTO, photoPathList = listOf("content://gallery.test/i/clip")), callback)
        awaitMain("kuaishou refusal") { results.firstOrNull() }
        assertEquals(listOf(false to -1), results)
        assertNull(shadowOf(game).nextStartedActivity)
    }

    /** Kuaishou: a readable gallery video whose name gives its type reaches the app as that content:// URI, readable. */
    @Test
    fun kuaiShouHandsOnNamedGalleryMedia() {
        Robolectric.setupContentProvider(GalleryProvider::class.java, "gallery.test")
        install("com.smile.gifmaker")
        // getType returns null for this URI, so only its .mp4 name marks it as video.
        val video = "content://gallery.test/v/highlight.mp4"
        ParkShareManager.shareToKuaiShou(game, ParkShareParam(ParkShareType.VIDEO, localFilePath = video), callback)
        val send = handle(awaitMain("kuaishou share") { shadowOf(game).nextStartedActivity })!!
        @Suppress("DEPRECATION")
        assertEquals(Uri.parse(video), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        // The grant flag gives the receiving app read access to the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(listOf(true to 0), results)
    }

    /** Kuaishou: a game that leaves the foreground while the media is prepared gets -1, and the copy is removed. */
    @Test
    fun kuaiShouGameLeavesDuringPreparation() {
        Robolectric.setupContentProvider(GalleryProvider::class.java, "gallery.test")
        ParkShareManager.shareToKuaiShou(game, ParkShareParam(ParkShareType.VIDEO, localFilePath = "content://gallery.test/v/clip"), callback)
        // Pausing the game while the media is still being prepared makes the share fail with -1.
        controller.pause()
        awaitMain("kuaishou refusal") { results.firstOrNull() }
        assertEquals(listOf(false to -1), results)
        assertNull(shadowOf(game).nextStartedActivity)
        // The kuaishou_share directory must be empty or absent afterwards, so any copy made has
        // been deleted.
        assertEquals(0, File(game.cacheDir, "kuaishou_share").list()?.size ?: 0)
    }
}
