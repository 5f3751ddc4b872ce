package com.galnotra.sdk.gamekit.fau

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.gamekit.awaitMain
import com.galnotra.sdk.gamekit.startSdk
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.GamekitEndpoints
import stubs.server.StubServer
import java.io.File
import java.util.concurrent.CountDownLatch

/** A document provider whose reads wait until the test opens the [gate]. */
class SlowDocuments : ContentProvider() {
    override fun onCreate() = true
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Blocks the reading thread until the test counts the latch down, so cancelUpload runs
        // while the upload is still reading.
        gate.await()
        // Each read writes 10 bytes of value 1 to a cache file and opens that file read-only.
        return ParcelFileDescriptor.open(File(context!!.cacheDir, "doc").apply { writeBytes(ByteArray(10) { 1 }) },
            ParcelFileDescriptor.MODE_READ_ONLY)
    }
    override fun getType(uri: Uri) = null
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun insert(uri: Uri, v: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    companion object {
        /**
         * Kept in the companion so a test can swap in a fresh latch. A latch already counted down
         * to zero never blocks again.
         */
        var gate = CountDownLatch(1)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FauUploadTest {
    /**
     * This is a getter, so each use asks the factory again instead of keeping an instance across
     * startSdk calls.
     */
    private val fau get() = FauKitServiceFactory.getInstance()

    private fun file(name: String, bytes: ByteArray) =
        File(RuntimeEnvironment.getApplication().filesDir, name).apply { writeBytes(bytes) }

    /**
     * Encodes a size-by-size, all-transparent ARGB bitmap as PNG and writes it to pic.png.
     */
    private fun png(size: Int) = file("pic.png", java.io.ByteArrayOutputStream().also {
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray())

    private fun upload(config: FauUploadConfig?, progress: MutableList<Float>? = null): FauUploadResult {
        var result: FauUploadResult? = null
        // A progress callback is created only when a list is given. Without one, uploadFileV2 gets
        // null for progress.
        fau.uploadFileV2(config, progress?.let { p -> FauProgressCallback { p += it } }) { result = it }
        return awaitMain("upload result") { result }
    }

    private fun uploadV1(path: String): Triple<Boolean, Int, String?> {
        var result: Triple<Boolean, Int, String?>? = null
        // Progress is ignored here; only the final onResult is kept as a triple.
        fau.uploadFile(path, 7, object : FauResultCallback {
            override fun onResult(success: Boolean, code: Int, msg: String?) {
                result = Triple(success, code, msg)
            }
            override fun onProgress(progress: Float) {}
        })
        return awaitMain("v1 result") { result }
    }

    /** v2: the file goes to the CDN address upload_url handed out, with its sniffed type and the caller's options. */
    @Test
    fun v2UploadsToTheCdn() {
        startSdk(login = true)
        val source = png(8)
        val progress = mutableListOf<Float>()
        val config = FauUploadConfig(localFilePath = source.path, uid = 99, cdnFileName = "avatar.png",
            fauConfig = FauUploadConfig.FauConfig("max-age=60", mapOf("scene" to "profile")))
        val result = upload(config, progress)
        assertEquals(0, result.errorCode)
        assertEquals("image/png", result.contentType)
        assertTrue(result.cdnUrl!!.endsWith("_avatar.png"))
        assertArrayEquals(source.readBytes(), GamekitEndpoints.uploaded(result.cdnUrl!!))
        assertEquals(1, result.backupCdnUrls.size)
        assertEquals(1f, progress.last())
        // Takes the last upload_url request that StubServer recorded. Its query must carry the
        // cache control, the extra scene entry, the uid and production=SDK.
        val asked = StubServer.start().requests().last { it.path == "/fau/v1/upload_url" }.query
        assertEquals(listOf("max-age=60", "profile", "99", "SDK"),
            listOf(asked["cache_control"], asked["scene"], asked["uid"], asked["production"]))
    }

    /** An image config re-encodes to JPEG and halves the size until the decoded pixels fit the memory budget. */
    @Test
    fun v2ProcessesImages() {
        startSdk(login = true)
        val result = upload(FauUploadConfig(localFilePath = png(64).path, uid = 1,
            imageProcessConfig = FauUploadConfig.ImageProcessConfig("jpg", 4_000)))
        assertEquals("image/jpeg", result.contentType)
        val sent = GamekitEndpoints.uploaded(result.cdnUrl!!)!!
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(sent, 0, sent.size, bounds)
        // At 4 bytes per pixel, 64x64 needs 16,384 bytes and 32x32 needs 4,096, both over the
        // 4,000 budget, while 16x16 needs 1,024. Two halvings are therefore expected.
        assertEquals(16 to 16, bounds.outWidth to bounds.outHeight)
        // An image config applied to a file that is not an image ends with 70000007 instead of an
        // upload.
        assertEquals(70000007, upload(FauUploadConfig(localFilePath = file("a.txt", "text".toByteArray()).path,
            imageProcessConfig = FauUploadConfig.ImageProcessConfig())).errorCode)
    }

    /** Cancelling a running upload ends it with 70000008 once; the late pipeline reports nothing more. */
    @Test
    fun v2Cancel() {
        startSdk(login = true)
        // A new latch for each run, so reads block even if an earlier run already opened the old
        // one.
        SlowDocuments.gate = CountDownLatch(1)
        Robolectric.setupContentProvider(SlowDocuments::class.java, "docs.test")
        val results = mutableListOf<FauUploadResult>()
        val id = fau.uploadFileV2(FauUploadConfig(localFileUri = Uri.parse("content://docs.test/d/1"), uid = 1), null) {
            results += it
        }
        // A second cancel of the same id returns false, so an upload can be cancelled only once.
        assertTrue(fau.cancelUpload(id))
        assertFalse(fau.cancelUpload(id))
        SlowDocuments.gate.countDown()
        awaitMain("cancel result") { results.firstOrNull() }
        // After the first result, the test waits and idles again so that any late callback from
        // the pipeline would land in results before the check.
        Thread.sleep(200)
        awaitMain("idle") { true }
        assertEquals(listOf(70000008), results.map { it.errorCode })
        // The lilith_fau cache directory must hold no file afterwards. A missing directory also
        // passes, because listFiles then gives null.
        assertNull(File(RuntimeEnvironment.getApplication().cacheDir, "lilith_fau").listFiles()?.firstOrNull())
    }

    /** Bad requests: the config's rules (70000001), a missing file (70000002), no player (70000006), no callback (""). */
    @Test
    fun v2Refusals() {
        startSdk(login = true)
        val path = file("b.bin", ByteArray(4)).path
        // Five requests refused as invalid: no config at all, a config with no source, one with
        // both a path and a URI, one asking for png output, and one with a zero memory budget.
        val refused = listOf(
            null,
            FauUploadConfig(),
            FauUploadConfig(localFilePath = path, localFileUri = Uri.parse("content://docs.test/d/1")),
            FauUploadConfig(localFilePath = path, imageProcessConfig = FauUploadConfig.ImageProcessConfig("png")),
            FauUploadConfig(localFilePath = path, imageProcessConfig = FauUploadConfig.ImageProcessConfig(maxMemoryBytes = 0)),
        ).map { upload(it).errorCode }
        assertEquals(List(5) { 70000001 }, refused)
        assertEquals(70000002, upload(FauUploadConfig(localFilePath = "$path.missing")).errorCode)
        // With no result callback, uploadFileV2 returns an empty id.
        assertEquals("", fau.uploadFileV2(FauUploadConfig(localFilePath = path), null, null))
        // startSdk logs the current player out, so restarting it without login leaves no player
        // for the 70000006 case.
        startSdk(login = false)
        assertEquals(70000006, upload(FauUploadConfig(localFilePath = path)).errorCode)
    }

    /** v1 outcomes before any upload: missing file 70000001, no SDK host 70000005, no player 70000006. */
    @Test
    fun v1Refusals() {
        startSdk(login = false)
        val path = file("c.bin", ByteArray(4)).path
        // Here v1 reports a missing file as 70000001 with no player logged in, so the file is
        // checked before the player.
        assertEquals(Triple(false, 70000001, ""), uploadV1("$path.missing"))
        assertEquals(Triple(false, 70000006, ""), uploadV1(path))
        SDKConfig.configParams.sdkHostList = emptyList()
        // The player is still absent here, so getting 70000005 rather than 70000006 shows v1
        // checks the host list before the player.
        assertEquals(Triple(false, 70000005, ""), uploadV1(path))
    }

    /** A host without the upload service: v2 fails with 70000003; v1 reports the HTTP status. */
    @Test
    fun hostWithoutUploadService() {
        startSdk(login = true)
        // Neither host offers the upload service, so there is no host to fall back to.
        SDKConfig.configParams.sdkHostList = listOf("https://sdk.example/none/", "https://sdk2.example/none/")
        val path = file("d.bin", ByteArray(4)).path
        assertEquals(70000003, upload(FauUploadConfig(localFilePath = path, uid = 1)).errorCode)
        // v1 passes the failing HTTP status through as its code.
        assertEquals(Triple(false, 404, ""), uploadV1(path))
    }
}
