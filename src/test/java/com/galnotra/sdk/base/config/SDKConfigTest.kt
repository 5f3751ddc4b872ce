/*
 * Checks SDKConfig's process-wide settings. These are the park config and resource flags loaded on
 * init, parsing of park config JSON text, applying an LLHConfiguration, and setting a locale. Each
 * test calls SDKConfig.init(app, true) first, so it starts from the same loaded state whatever ran
 * before.
 */
package com.galnotra.sdk.base.config

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.galnotra.sdk.base.model.ComplicanceMode
import com.galnotra.sdk.base.model.LLHConfiguration
import com.galnotra.sdk.common.constant.AreaCodeType
import com.galnotra.sdk.common.constant.PublisherType
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SDKConfigTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun initLoadsParkConfigAndResourceFlags() {
        SDKConfig.init(app, true)
        assertTrue(SDKConfig.hasParkConfig())
        assertEquals(listOf("hgame_gp_global"), SDKConfig.getParkConfigStringList("parkway_env_ids"))
        assertTrue(SDKConfig.isForeign)
        assertTrue(SDKConfig.readOnlyConfigBundle.getBoolean("lilith_sdk_is_foreign"))
        assertFalse(SDKConfig.isPublication())
        assertEquals(ComplicanceMode.UNKNOW, SDKConfig.isComplicanceMode())
    }

    @Test
    fun parkConfigTextRules() {
        SDKConfig.init(app, true)
        // Compliance mode set to true together with a publish region gives TAIWAN. The list getter
        // drops the empty string and turns the number 3 into "3".
        SDKConfig.setParkConfigJson("""{"park_compliance_mode":true,"park_game_publish_region":"taiwan","ids":["a","",3]}""")
        assertEquals(ComplicanceMode.TAIWAN, SDKConfig.isComplicanceMode())
        assertEquals(listOf("a", "3"), SDKConfig.getParkConfigStringList("ids"))
        assertNull(SDKConfig.getParkConfigStringList("missing"))
        // Text that is not JSON clears the park config. After that, a string lookup returns an
        // empty string rather than null.
        SDKConfig.setParkConfigJson("not json")
        assertFalse(SDKConfig.hasParkConfig())
        assertEquals("", SDKConfig.getParkConfigString("park_server_region"))
    }

    @Test
    fun configurationDefaultsAndVietnam() {
        SDKConfig.init(app, true)
        // A default LLHConfiguration gives an empty envId, the default publisher and the abroad
        // area.
        SDKConfig.initConfiguration(LLHConfiguration())
        assertEquals("", SDKConfig.envId)
        assertEquals(PublisherType.TYPE_LILITH, SDKConfig.publisher)
        assertEquals(AreaCodeType.TYPE_ABROAD, SDKConfig.getArea())
        assertFalse(SDKConfig.isVietnam)
        // Setting the Vietnam area code type turns isVietnam on, and envId is taken from the
        // configuration.
        SDKConfig.initConfiguration(LLHConfiguration().apply { areaCodeType = AreaCodeType.TYPE_VIETNAM; envId = "e1" })
        assertTrue(SDKConfig.isVietnam())
        assertEquals("e1", SDKConfig.getEnvId())
    }

    @Test
    fun setLocaleGivesLocalizedContext() {
        SDKConfig.init(app, true)
        SDKConfig.setLocale(Locale.JAPAN)
        // setLocale replaces SDKConfig.context with one whose first configured locale is the new
        // one.
        assertEquals(Locale.JAPAN, SDKConfig.context!!.resources.configuration.locales[0])
        assertEquals(Locale.JAPAN, SDKConfig.locale)
    }
}
