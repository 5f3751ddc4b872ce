/*
 * Covers LLog and the offline log behind XLogFactory. Lines written through LLog are redacted,
 * zipped under the external files dir, and uploaded to the stub server either by PUT or by a
 * multipart form. Reported exceptions reach both the log and LLHExceptionManager.registerCallback,
 * and the console keeps fewer lines than the offline log does. zippedLog reads a zip back as text,
 * and upload turns each asynchronous upload callback into a blocking boolean. tearDown clears the
 * registered callback, which is static and would otherwise hear later tests.
 */
package com.galnotra.sdk.log

import android.app.Application
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.common.offline.log.OssPostObjectCredential
import com.galnotra.sdk.common.offline.log.XLogFactory
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.exception.LLHExceptionManager
import com.galnotra.sdk.exception.LLHOfflineLogExceptionLevel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import com.galnotra.sdk.common.constant.LLHLogLevel
import stubs.server.CommonEndpoints
import stubs.server.StubServer
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OfflineLogTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        SDKConfig.init(app, false)
        StubServer.start()
    }

    @After
    fun tearDown() {
        LLHExceptionManager.registerCallback = null
    }

    private fun zippedLog(name: String): String {
        val zip = XLogFactory.getInstance().zipLog(app, name)!!
        // A zip of a given name must land at park/<name>.zip under the external files dir.
        assertEquals(File(app.getExternalFilesDir(""), "park/$name.zip"), zip)
        // Entries are joined with newlines, so a search can match inside any entry but never
        // across two of them.
        return ZipFile(zip).use { z -> z.entries().toList().joinToString("\n") { String(z.getInputStream(it).readBytes()) } }
    }

    private fun upload(start: (CountDownLatch, BooleanArray) -> Unit): Boolean {
        val done = CountDownLatch(1)
        // A one-slot array lets the callback lambda hand its boolean out, since a captured local
        // val could not be reassigned.
        val result = BooleanArray(1)
        start(done, result)
        // Waits ten seconds at most, so a callback that never fires fails the test instead of
        // hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS))
        return result[0]
    }

    @Test
    fun sdkLogLinesAreRedactedInTheOfflineLogWhichIsZippedAndUploaded() {
        LLog.i("LoginTest", "login ok token=abcdefghijklmnopqrst uid=42")
        val log = zippedLog("20260101-android-7")
        // The 20-character token keeps its first two and last two characters plus its length, so
        // abcdefghijklmnopqrst becomes ab***st(len=20); uid=42 is left untouched.
        assertTrue(log, log.contains("I/LoginTest: login ok token=ab***st(len=20) uid=42"))
        assertFalse(log.contains("abcdefghijklmnopqrst"))

        val ok = upload { done, result ->
            XLogFactory.getInstance().uploadZipLog(app, "https://oss.example/park/log/upload/7.zip", "20260101-android-7") {
                result[0] = it
                done.countDown()
            }
        }
        assertTrue(ok)
        val put = CommonEndpoints.logUploads().last()
        assertEquals("PUT", put.method)
        assertEquals("oss.example", put.host)
        // The PUT body must be the whole zip: its byte count equals the file length on disk.
        assertEquals(File(app.getExternalFilesDir(""), "park/20260101-android-7.zip").length(), put.body.size.toLong())
        // A URL without a scheme makes the upload report false.
        assertFalse(upload { done, result ->
            XLogFactory.getInstance().uploadZipLog(app, "oss.example/no-scheme.zip", "20260101-android-7") { result[0] = it; done.countDown() }
        })
    }

    @Test
    fun formUploadSendsTheOssFieldsAndFailsWithoutCredentialOrServer() {
        LLog.w("FormTest", "something")
        val zip = XLogFactory.getInstance().zipLog(app, "form")!!
        val credential = OssPostObjectCredential("logs/form.zip", "key-id", "policy-b64", "sig", "https://oss.example/park/log/upload")
        assertTrue(upload { done, result ->
            XLogFactory.getInstance().uploadZipLogByForm(app, credential, zip) { result[0] = it; done.countDown() }
        })
        val post = CommonEndpoints.logUploads().last().text()
        // The multipart body must name the key, OSSAccessKeyId and Signature fields, carry their
        // values, and name the file after the zip.
        listOf("name=\"key\"", "logs/form.zip", "name=\"OSSAccessKeyId\"", "key-id", "name=\"Signature\"", "filename=\"form.zip\"")
            .forEach { assertTrue(it, post.contains(it)) }

        // A blank signature makes the form upload report false.
        assertFalse(upload { done, result ->
            XLogFactory.getInstance().uploadZipLogByForm(app, credential.copy(signature = " "), zip) { result[0] = it; done.countDown() }
        })
        // Pointing uploadHost at the path /missing also makes the form upload report false.
        assertFalse(upload { done, result ->
            XLogFactory.getInstance().uploadZipLogByForm(app, credential.copy(uploadHost = "https://oss.example/missing"), zip) { result[0] = it; done.countDown() }
        })
    }

    @Test
    fun reportedExceptionsGoToTheOfflineLogAndToTheRegisteredCallback() {
        val heard = mutableListOf<String>()
        LLHExceptionManager.registerCallback = com.galnotra.sdk.exception.LLHExceptionCallback { level, module, content ->
            heard += "$level $module $content"
        }
        LLog.reportException("PayTest", "pay", "order failed", IllegalStateException("boom"))
        // Each report calls the callback exactly once.
        assertEquals(1, heard.size)
        // The callback text is the level, the module and the content, with the exception's
        // toString appended to the content.
        assertTrue(heard[0], heard[0].startsWith("${LLHOfflineLogExceptionLevel.FATAL} pay order failed java.lang.IllegalStateException: boom"))
        assertTrue(heard[0], heard[0].contains("AndroidId = "))
        // The same report is written to the offline log at error level under its tag.
        assertTrue(zippedLog("exc").contains("E/PayTest: order failed java.lang.IllegalStateException: boom"))
    }

    @Test
    fun theConsoleShowsWarningsAlwaysAndLowerLevelsOnlyInDebugMode() {
        LLog.d("ConsoleTest", "hidden")
        LLog.w("ConsoleTest", "shown")
        // With debug mode on and INFO as the threshold, INFO and above reach the console while
        // DEBUG still does not.
        LLog.setDebug(true, LLHLogLevel.INFO)
        LLog.d("ConsoleTest", "still hidden")
        LLog.i("ConsoleTest", "now shown")
        // Switches debug mode back off so later tests start from the default console filter.
        LLog.setDebug(false)
        assertEquals(listOf("shown", "now shown"), ShadowLog.getLogsForTag("ConsoleTest").map { it.msg })
        // The offline log keeps the debug line that the console dropped.
        assertTrue(zippedLog("console").contains("D/ConsoleTest: still hidden"))
    }
}
