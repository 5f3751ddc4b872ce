/*
 * Tests the JavaScript bridge that the forum web page calls on the forum screen, running under a
 * plain Application. Setup starts the game and registers a callback that collects every code and
 * message pair into events. It then logs in, waits until the server URL is configured, and builds
 * the forum activity from the intent that show started. Bridge methods answer the page by
 * evaluating a ForumBridgeCallback script whose argument is JSON with func, code and data, and
 * answer parses the last such script back out. Permission prompts, pickers and share targets are
 * answered by hand through the activity shadow, using the request code each path uses.
 */
package sh.lilith.lilithforum

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.ValueCallback
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sh.lilith.lilithforum.activities.LilithForumMainActivity
import stubs.server.ForumEndpoints
import stubs.server.StubServer
import java.io.ByteArrayInputStream

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ForumBridgeTest {
    /**
     * Filled by the forum callback, so checks against it poll with waitUntil rather than reading
     * it once.
     */
    private val events = mutableListOf<Pair<Int, String>>()
    private lateinit var game: Activity
    private lateinit var screen: LilithForumMainActivity

    @Before
    fun open() {
        game = startForum()
        // The callback is set before login so events raised while logging in and loading config
        // are captured.
        LilithForum.setCallback { code, msg -> events += code to msg }
        login()
        // show only records a started intent on the game activity. Building that intent into the
        // forum activity is how the test gets a live screen with its web view.
        waitUntil("config") { serverUrl(game) != null }
        LilithForum.show(OrientationMode.PORTRAIT)
        screen = Robolectric.buildActivity(LilithForumMainActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()
    }

    @After
    fun stop() = ForumManager.getInstance().stopRefreshTimer()

    /**
     * The bridge is taken from the web view's registered JavaScript interfaces under the name the
     * page uses, so tests call the same instance the page would.
     */
    private fun bridge() = shadowOf(screen.getWebView()).getJavascriptInterface("ForumBridge") as ForumBridge

    /** The page's last ForumBridgeCallback answer, waiting for it when it comes from another thread. */
    private fun answer(func: String): JSONObject {
        // Matching on the func field picks this call's answer out from other scripts. The JSON is
        // the text between ForumBridgeCallback( and the final parenthesis.
        waitUntil("answer to $func") { shadowOf(screen.getWebView()).lastEvaluatedJavascript?.contains("\"func\":\"$func\"") == true }
        val js = shadowOf(screen.getWebView()).lastEvaluatedJavascript
        return JSONObject(js.substringAfter("ForumBridgeCallback(").removeSuffix(")"))
    }

    /**
     * Grants every permission CommonUtil.getStoragePermissions returns on the shadow application.
     */
    private fun grantStorage() = shadowOf(screen.application).grantPermissions(*CommonUtil.getStoragePermissions())

    /** getDeviceInfo answers the device facts under the page's function name. */
    @Test
    fun deviceInfo() {
        // The func given by the page becomes the func of the answer, so the answer is read back
        // under "onDevice". Code 0 means success.
        bridge().getDeviceInfo("{\"func\":\"onDevice\"}")
        val info = answer("onDevice").getJSONObject("data").getJSONObject("device_info")
        assertEquals("android", info.getString("os_name"))
        assertEquals(screen.packageName, info.getString("package_name"))
        assertEquals(0, answer("onDevice").getInt("code"))
    }

    /** sendGameMsg hands the message to the game (code 5); a page message without msg fails. */
    @Test
    fun gameMessage() {
        bridge().sendGameMsg("{\"msg\":{\"goto\":\"shop\"}}")
        // The msg object reaches the game as its JSON text under CODE_GAME_MSG. With no func in
        // the input, the answer comes back under the method name "sendGameMsg". A body without msg
        // gets code 1.
        waitUntil("game message") { events.contains(GameMessenger.CODE_GAME_MSG to "{\"goto\":\"shop\"}") }
        assertEquals(0, answer("sendGameMsg").getInt("code"))
        bridge().sendGameMsg("{}")
        assertEquals(1, answer("sendGameMsg").getInt("code"))
    }

    /** selectImage asks for storage, picks, and reports the file; uploadImage sends it to the page's host. */
    @Test
    fun selectAndUploadImage() {
        // selectImage first asks for storage under request code 2003, and only after the grant
        // opens a picker for result code 20001. The two grant codes passed below match the two
        // permissions it asked for.
        bridge().selectImage("{\"func\":\"picked\"}")
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(2003, asked.requestCode)
        grantStorage()
        screen.onRequestPermissionsResult(2003, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        val chooser = shadowOf(screen).nextStartedActivityForResult
        assertEquals(20001, chooser.requestCode)

        val image = Uri.parse("content://media/external/images/media/5")
        // The content resolver must serve PNG bytes for the URI so the picked file's size can be
        // read. png builds a 3x2 bitmap, hence the width of 3.
        shadowOf(screen.contentResolver).registerInputStream(image, ByteArrayInputStream(png()))
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(image))
        val file = answer("picked").getJSONObject("data").getJSONArray("files").getJSONObject(0)
        assertEquals(image.toString(), file.getString("uri"))
        assertEquals(3, file.getInt("width"))

        shadowOf(screen.contentResolver).registerInputStream(image, ByteArrayInputStream(png()))
        val host = StubServer.start().url() + "/forum/forum-app/upload"
        // host chooses where the upload is posted. The multipart body carries post_id and file,
        // but not host.
        bridge().uploadImage(JSONObject().put("func", "uploaded").put("host", host).put("uri", image.toString()).put("post_id", "9").toString())
        assertEquals(0, answer("uploaded").getInt("code"))
        val sent = ForumEndpoints.uploads().last().text()
        assertTrue(sent.contains("name=\"post_id\"") && sent.contains("name=\"file\"") && !sent.contains("name=\"host\""))
    }

    /** saveImage downloads the page's image into the gallery once storage is granted. */
    @Test
    fun saveImage() {
        grantStorage()
        // With storage already granted there is no prompt. The gallery row goes to the external
        // images table, and its display name matches the last segment of the URL.
        bridge().saveImage("{\"func\":\"saved\",\"url\":\"https://cdn.example/forum/images/4x2.png\"}")
        assertEquals(0, answer("saved").getInt("code"))
        val row = shadowOf(screen.contentResolver).insertStatements.last()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.uri)
        assertEquals("4x2.png", row.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
    }

    /** When storage is refused, saveImage answers failure and selectImage answers nothing selected. */
    @Test
    fun storageRefused() {
        // Two denied codes match the two permissions requested. saveImage prompts under request
        // code 2001, selectImage under 2003.
        val denied = intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED)
        bridge().saveImage("{\"func\":\"saved\",\"url\":\"https://cdn.example/forum/images/4x2.png\"}")
        screen.onRequestPermissionsResult(2001, shadowOf(screen).lastRequestedPermission.requestedPermissions, denied)
        assertEquals(1, answer("saved").getInt("code"))
        bridge().selectImage("{\"func\":\"picked\"}")
        screen.onRequestPermissionsResult(2003, shadowOf(screen).lastRequestedPermission.requestedPermissions, denied)
        // A refused selection does not come back as an error code but as selected false inside
        // data.
        assertFalse(answer("picked").getJSONObject("data").getBoolean("selected"))
    }

    /** sharePost opens the share chooser; when a target is chosen the page hears back under its function. */
    @Test
    fun sharePost() {
        bridge().sharePost("{\"func\":\"shared\",\"url\":\"https://f.example/p/1\"}")
        // The chooser wraps a send intent whose text is the post URL. Broadcasting to the
        // send-action receiver plays a chosen target, and the answer arrives once the main looper
        // runs.
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("https://f.example/p/1", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        screen.sendBroadcast(Intent(screen, sh.lilith.lilithforum.receivers.LilithForumSendActionReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, answer("shared").getInt("code"))
    }

    /** switchOrientation toggles portrait and landscape and remembers the choice. */
    @Test
    fun switchOrientation() {
        // Starting from portrait, the first toggle requests landscape and stores 0, the value of
        // SCREEN_ORIENTATION_LANDSCAPE, in preferences named after the activity class. The second
        // toggle returns to portrait.
        bridge().switchOrientation("{}")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.requestedOrientation)
        assertEquals(0, screen.getSharedPreferences(LilithForumMainActivity::class.java.name, 0)
            .getInt(CommonUtil.SP_KEY_LAST_USER_ORIENTATION, -1))
        bridge().switchOrientation("{}")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.currentOrientation)
    }

    /** The page's file input gets the picked images, or an empty list when storage is refused. */
    @Test
    fun fileInput() {
        val got = mutableListOf<Array<Uri>>()
        val chrome = shadowOf(screen.getWebView()).webChromeClient
        // Without storage, the file chooser first asks under request code 2006. A denial hands the
        // callback an empty array, and it is called exactly once.
        chrome.onShowFileChooser(screen.getWebView(), ValueCallback { got += it }, null)
        screen.onRequestPermissionsResult(2006, arrayOf(Manifest.permission.READ_MEDIA_IMAGES), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertArrayEquals(arrayOf<Uri>(), got.single())

        grantStorage()
        // Once storage is granted the chooser opens a picker. Several images arrive as ClipData
        // items and reach the callback in their original order.
        chrome.onShowFileChooser(screen.getWebView(), ValueCallback { got += it }, null)
        val chooser = shadowOf(screen).nextStartedActivityForResult
        val a = Uri.parse("content://media/1")
        val b = Uri.parse("content://media/2")
        val data = Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } }
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, data)
        assertArrayEquals(arrayOf(a, b), got.last())
    }

    /**
     * A 3x2 ARGB bitmap encoded as PNG, so a decoder reads a width of 3 and a height of 2.
     */
    private fun png(): ByteArray {
        val bitmap = android.graphics.Bitmap.createBitmap(3, 2, android.graphics.Bitmap.Config.ARGB_8888)
        return java.io.ByteArrayOutputStream().also { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }
}
