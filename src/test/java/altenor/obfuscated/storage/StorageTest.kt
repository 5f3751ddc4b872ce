package altenor.obfuscated.storage

import altenor.obfuscated.settings.LocaleSettings
import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StorageTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /** Settings are kept by type, replaced on a second put, and removed by a null value. */
    @Test
    fun metaStore() {
        val store = MetaStore(app)
        assertEquals(-1, store.getInt("n"))
        assertTrue(store.putInt("n", 3) && store.putInt("n", 7))
        assertEquals(7, MetaStore(app).getInt("n"))
        store.putBoolean("b", true)
        assertTrue(store.getBoolean("b"))
        store.putString("s", "x")
        assertTrue(store.hasKey("s"))
        store.putString("s", null)
        assertFalse(store.hasKey("s"))
        assertFalse(store.putString("", "x"))
    }

    /** A metric is stored as JSON text with its time added. */
    @Test
    fun metricsLogger() {
        MetricsLogger.init(app)
        MetricsLogger.getInstance().log(JSONObject().put("event", "open"))
        CacheDatabase.getInstance(app).readableDatabase.rawQuery("SELECT metric FROM metrics", null).use {
            it.moveToLast()
            val metric = JSONObject(it.getString(0))
            assertEquals("open", metric.getString("event"))
            assertTrue(metric.getString("at").matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z")))
        }
    }

    private fun article(id: String, title: String, body: String) =
        JSONObject().put("id", id).put("title", title).put("keywords", JSONArray().put("k"))
            .put("path", "help/$id.html").also { File(app.filesDir, "help").mkdirs(); File(app.filesDir, "help/$id.html").writeText(body) }

    private fun catalog() = JSONObject().put("categories", JSONArray()
        .put(JSONObject().put("id", "c1").put("locale", "zh_CN").put("name", "账号").put("articles", JSONArray()
            .put(article("a1", "找回密码", "<div>重置<b>密码</b></div>"))))
        .put(JSONObject().put("id", "c1").put("locale", "en").put("name", "Account").put("articles", JSONArray()
            .put(article("a1-en", "Reset password", "<div>Reset your <b>password</b></div>")))))

    /** The catalogue is shown in the app's language; a language match uses the stored locale. */
    @Test
    fun articleCatalogueByLocale() {
        val cache = ArticleCache(app)
        assertTrue(cache.importCatalog(catalog()))
        assertEquals("article files closed", 0, File("/proc/self/fd").listFiles()!!.count { it.canonicalPath.endsWith("help/a1.html") })
        LocaleSettings.getInstance().locale = Locale("zh", "HK")
        val zh = cache.categories.single()
        assertEquals("zh_CN", zh.locale)
        assertEquals("找回密码", zh.articles.single().title)

        LocaleSettings.getInstance().locale = Locale.FRANCE
        assertEquals("Account", cache.categories.single().name)
        assertEquals(listOf("a1-en"), cache.searchArticles("your password").map { it.id })
        assertTrue("markup is not searched", cache.searchArticles("div").isEmpty())
        assertEquals("<div>Reset your <b>password</b></div>\n", cache.getArticleContent("a1-en", "en"))
        assertEquals(listOf("k"), cache.getArticle("a1")!!.keywords)
    }

    /** A broken catalogue is refused and the previous one stays. */
    @Test
    fun brokenImportKeepsCatalogue() {
        val cache = ArticleCache(app)
        cache.importCatalog(catalog())
        assertFalse(cache.importCatalog(JSONObject().put("categories", JSONArray().put(JSONObject().put("id", "c2")))))
        LocaleSettings.getInstance().locale = Locale.ENGLISH
        assertEquals("c1", cache.categories.single().id)
        assertNull(cache.getArticle("c2"))
    }
}
