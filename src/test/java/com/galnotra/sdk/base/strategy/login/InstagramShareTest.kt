/*
 * Drives InstagramLoginStrategy through BaseLoginStrategy.doAction and records each callback's
 * success flag and code in results. Instagram counts as present only when installInstagram
 * registers its package, share activity and image send filter with Robolectric's package manager
 * shadow. Feed shares use action 10 with ins_share_type 1; story shares use action 12 with type 2,
 * and story shares also need the screen that pmAddStory registers. Each test then checks the
 * results list and the next started intent, so a callback fired twice, or an intent left
 * unstarted, shows as a mismatch.
 */
package com.galnotra.sdk.base.strategy.login

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.strategy.login.instagram.InstagramLoginStrategy
import com.galnotra.sdk.common.constant.LoginType
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InstagramShareTest {
    private lateinit var activity: Activity
    private lateinit var strategy: BaseLoginStrategy
    /**
     * The tests compare the whole list, not just its last entry, so the number of callbacks per
     * call is checked as well as their values.
     */
    private val results = mutableListOf<Pair<Boolean, Int>>()
    private val insta = ComponentName("com.instagram.android", "com.instagram.share.ShareHandlerActivity")

    @Before
    fun setUp() {
        // FileProvider keeps its roots per authority for the process; each test has a new data dir
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
        // Order matters here: the config is set up first, then a fully set-up activity, and then
        // the strategy bound to that activity with LoginType.TYPE_NONE and a null login callback.
        SDKConfig.init(RuntimeEnvironment.getApplication(), true)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        strategy = BaseLoginStrategy.create(InstagramLoginStrategy::class.java, activity, LoginType.TYPE_NONE, null)
    }

    private fun installInstagram() {
        val pm = shadowOf(activity.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = insta.packageName })
        pm.addActivityIfNotPresent(insta)
        pm.addIntentFilterForActivity(insta, IntentFilter(Intent.ACTION_SEND, "image/*"))
    }

    private fun share(action: Int, vararg extras: Pair<String, Any>) {
        val bundle = Bundle()
        // Only Int and String extras are supported; any other value type throws ClassCastException
        // at the cast.
        extras.forEach { (k, v) -> if (v is Int) bundle.putInt(k, v) else bundle.putString(k, v as String) }
        // The third callback argument is ignored; only the success flag and code are kept.
        strategy.doAction(action, bundle) { success, code, _ -> results.add(success to code) }
    }

    /**
     * Writes a small file so the path exists on disk, then returns the path string that goes into
     * the share bundle.
     */
    private fun file(name: String) = File(activity.filesDir, name).apply { writeText("img") }.path

    @Test
    fun feedShareOpensInstagramWithTheFile() {
        installInstagram()
        share(10, "ins_share_type" to 1, "share_text" to "hi", "share_file_path" to file("shot.png"))
        // Exactly one callback, reporting success with code 0.
        assertEquals(listOf(true to 0), results)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val target = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(insta, target.component)
        @Suppress("DEPRECATION")
        val stream = target.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The image travels as a content URI under the app's FileProvider authority, not as a raw
        // file path.
        assertEquals("com.galvadex.hgame.gp.lilith_file_provider", stream.authority)
        assertEquals("hi", target.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun storyShareSendsBackgroundAndSticker() {
        installInstagram()
        // Without this story screen, the same call fails; the last test shows that case.
        pmAddStory()
        share(12, "ins_share_type" to 2, "share_background_file_path" to file("bg.png"), "share_stick_file_path" to file("st.png"))
        assertEquals(listOf(true to 0), results)
        val story = shadowOf(activity).nextStartedActivity
        assertEquals("com.instagram.share.ADD_TO_STORY", story.action)
        // source_application carries the host app's package name.
        assertEquals("com.galvadex.hgame.gp", story.getStringExtra("source_application"))
        // The background image is sent as the intent's data URI through the same FileProvider
        // authority.
        assertEquals("com.galvadex.hgame.gp.lilith_file_provider", story.data!!.authority)
    }

    private fun pmAddStory() {
        val story = ComponentName(insta.packageName, "com.instagram.share.AddToStoryActivity")
        shadowOf(activity.packageManager).addActivityIfNotPresent(story)
        shadowOf(activity.packageManager).addIntentFilterForActivity(story,
            IntentFilter("com.instagram.share.ADD_TO_STORY").apply { addDataType("image/*") })
    }

    @Test
    fun withoutInstagramTheShareFails() {
        // installInstagram is not called, so nothing can handle the share.
        share(10, "ins_share_type" to 1, "share_file_path" to file("shot.png"))
        assertEquals(listOf(false to -1), results)
        assertNull(shadowOf(activity).nextStartedActivity)
        // loginName is still reported as "Instagram" even when the app is absent.
        assertEquals("Instagram", strategy.loginName)
    }

    @Test
    fun missingFilesAreReportedOnce() {
        installInstagram()
        // The first call has no file path at all; the second has a background but no sticker. Each
        // must fail with exactly one (false, -1).
        share(10, "ins_share_type" to 1)
        share(12, "ins_share_type" to 2, "share_background_file_path" to file("bg.png"))
        assertEquals(listOf(false to -1, false to -1), results)
    }

    @Test
    fun missingOrUnknownShareTypeFails() {
        installInstagram()
        // The first call has no share type; the second uses type 3, which matches neither feed nor
        // story.
        share(10, "share_file_path" to file("shot.png"))
        share(10, "ins_share_type" to 3, "share_file_path" to file("shot.png"))
        assertEquals(listOf(false to -1, false to -1), results)
    }

    @Test
    fun storyShareFailsWhenNoStoryScreenOpens() {
        installInstagram()
        // Instagram is installed but pmAddStory is not called, so no activity can handle
        // ADD_TO_STORY.
        share(12, "ins_share_type" to 2, "share_background_file_path" to file("bg.png"), "share_stick_file_path" to file("st.png"))
        assertEquals(listOf(false to -1), results)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
