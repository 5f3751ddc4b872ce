/*
 * Keeps a catalog of categories and articles in SQLite and answers queries on it in one chosen
 * locale. importCatalog replaces both tables from a JSON catalog inside one transaction. It reads
 * each article's body from a file and also stores a copy with the HTML removed, which search uses.
 * The read methods call resolveLocale, which matches the app's locale setting against the locales
 * stored in the categories table, so categories, article lists and search results share one
 * language. Keywords are stored as JSON array text and parsed back into lists when Article objects
 * are built.
 */
package altenor.obfuscated.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import altenor.obfuscated.model.Article;
import altenor.obfuscated.model.Category;
import altenor.obfuscated.settings.LocaleSettings;
import altenor.obfuscated.files.FilePaths;

public class ArticleCache {

    /**
     * Comes from CacheDatabase.getInstance, the same call MetaStore and MetricsLogger use, so all
     * three read and write one database.
     */
    private CacheDatabase dbHelper;

    public ArticleCache(Context context) {
        this.dbHelper = CacheDatabase.getInstance(context);
    }

    private long insertCategory(SQLiteDatabase db, String id, String name, String locale) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("name", name);
        values.put("locale", locale);
        return db.insert("categories", "category", values);
    }

    private long insertArticle(
            SQLiteDatabase db, String id, String title, String keywords,
            String updatedAt, String categoryId, String locale, String content,
            String strippedContent) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("title", title);
        values.put("keywords", keywords);
        values.put("updated_at", updatedAt);
        values.put("category_id", categoryId);
        values.put("locale", locale);
        values.put("content", content);
        // searchArticles runs its LIKE match against this column, not against the raw markup in
        // content.
        values.put("striped_content", strippedContent);
        return db.insert("articles", "article", values);
    }

    private String resolveLocale(SQLiteDatabase db) {
        Locale appLocale = LocaleSettings.getInstance().locale;
        Locale preferredLocale;
        // Chinese keeps its region and every other language drops it. For example zh_SG gives
        // zh_CN, zh_HK gives zh_TW, and fr_CA gives fr.
        if (Locale.CHINESE.getLanguage().equals(appLocale.getLanguage())) {
            if ("SG".equals(appLocale.getCountry()) || "CN".equals(appLocale.getCountry()))
                preferredLocale = Locale.SIMPLIFIED_CHINESE;
            else preferredLocale = Locale.TRADITIONAL_CHINESE;
        }
        else {
            preferredLocale = new Locale(appLocale.getLanguage(), "");
        }
        // The distinct query returns each stored locale once, so the loops below scan one row per
        // locale.
        Cursor cursor = db.query(true, "categories",
                new String[] { "locale" }, null, null, null, null, null, null);
        try {
            // First pass: an exact match against the full locale string, such as "zh_TW".
            while (cursor.moveToNext()) {
                if (cursor.getString(0).equals(preferredLocale.toString())) {
                    return preferredLocale.toString();
                }
            }
            // try languages only
            while (cursor.moveToPrevious()) {
                if (cursor.getString(0).startsWith(preferredLocale.getLanguage())) {
                    return cursor.getString(0);
                }
            }
            // use English as fallback
            return "en";
        }
        finally {
            cursor.close();
        }
    }

    private void clearCategories(SQLiteDatabase db) {
        db.delete("categories", null, null);
    }

    private void clearArticles(SQLiteDatabase db) {
        db.delete("articles", null, null);
    }

    /**
     * Never throws. On malformed JSON it returns the items read before the error, or an empty
     * list.
     */
    private List<String> parseKeywords(String keywordsJson) {
        List<String> keywords = new ArrayList<>();
        try {
            JSONArray jsonKeywords = new JSONArray(keywordsJson);
            for (int i=0; i<jsonKeywords.length(); i++) {
                keywords.add(jsonKeywords.getString(i));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return keywords;
    }

    /**
     * Reads the file the given path resolves to.
     * @return the file's text, or an empty string if it cannot be resolved or read
     */
    private String readArticleFile(String path) {
        // An empty resolved path returns "" without touching the file system.
        String absolutePath = FilePaths.resolvePath(path);
        if (TextUtils.isEmpty(absolutePath)) return "";
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(absolutePath), "UTF-8")) {
            StringBuilder articleMarkup = new StringBuilder();
            BufferedReader bfReader = new BufferedReader(reader);
            String line;
            while(true){
                line = bfReader.readLine();
                if (line==null) break;
                // Every line, including the last, gets a "\n", so the lines "a" and "b" become
                // "a\nb\n".
                articleMarkup.append(line).append("\n");
            }
            return articleMarkup.toString();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Unlike the other queries, this uses the caller's locale as given rather than resolveLocale.
     * It returns null when no row matches both id and locale.
     */
    public String getArticleContent(String id, String locale) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("articles", new String[] { "content" },
                "_id = ? AND locale = ?", new String[] { id, locale },
                null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Only categories that have at least one article in the resolved locale are returned.
     */
    public List<Category> getCategories() {
        List<Category> categories = new ArrayList<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String locale = resolveLocale(db);

        Cursor cursor = db.query("categories", null,
                "locale = ?", new String[] { locale }, null, null, null);
        while (cursor.moveToNext()) {
            String categoryId = cursor.getString(cursor.getColumnIndex("_id"));
            String categoryName = cursor.getString(cursor.getColumnIndex("name"));
            // Each call runs resolveLocale again, so categories with many rows repeat the locale
            // query once per row.
            List<Article> articles = getArticlesByCategory(categoryId);
            if (articles!=null && articles.size()>0) {
                categories.add(new Category(categoryName, categoryId, locale, articles));
            }
        }
        cursor.close();
        return categories;
    }

    /**
     * Returns an empty list, never null, when the category has no articles in the resolved locale.
     */
    public List<Article> getArticlesByCategory(String categoryId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String locale = resolveLocale(db);

        Cursor cursor = db.query("articles",
                new String[] { "_id", "title", "keywords" },
                "category_id = ? AND locale = ?",
                new String[] { categoryId, locale },
                null, null, null);
        List<Article> articles = new ArrayList<>();
        while (cursor.moveToNext()) {
            String articleId = cursor.getString(cursor.getColumnIndex("_id"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String keywordsJSON = cursor.getString(cursor.getColumnIndex("keywords"));
            articles.add(new Article(articleId, title, parseKeywords(keywordsJSON), categoryId, locale));
        }
        cursor.close();

        return articles;
    }

    /**
     * Returns false on a JSON error, leaving the previous catalog in place. Any other exception
     * still ends the transaction and then propagates.
     */
    public boolean importCatalog(JSONObject catalogJson) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            // The tables are cleared inside the transaction, so if the import fails the deletions
            // roll back along with the partial inserts.
            clearCategories(db);
            clearArticles(db);
            JSONArray categoryArray = catalogJson.getJSONArray("categories");
            for (int i=0; i<categoryArray.length(); i++) {
                JSONObject categoryJson = categoryArray.getJSONObject(i);
                String categoryId = categoryJson.getString("id");
                String locale = categoryJson.getString("locale");
                insertCategory(db, categoryId, categoryJson.getString("name"), locale);
                JSONArray articlesArray = categoryJson.getJSONArray("articles");
                for (int j=0; j<articlesArray.length(); j++) {
                    JSONObject articleJson = articlesArray.getJSONObject(j);
                    String articleId = articleJson.getString("id");
                    String title = articleJson.getString("title");
                    // Keywords are written back out as JSON text, and parseKeywords reads them
                    // later.
                    String keywordsJSON = articleJson.getJSONArray("keywords").toString();
                    String content = readArticleFile(articleJson.getString("path"));
                    String strippedContent = "";
                    // A file that is missing or cannot be read gives empty content and an empty
                    // stripped copy, but the article row is still inserted.
                    if (! TextUtils.isEmpty(content)) {
                        // fromHtml removes the tags, so a search for "div" matches only visible
                        // text and not markup.
                        strippedContent = Html.fromHtml(content).toString();
                    }
                    // updated_at is always written as an empty string here.
                    insertArticle(db, articleId, title, keywordsJSON, "", categoryId, locale,
                            content, strippedContent);
                }
            }
            db.setTransactionSuccessful();
            return true;
        } catch (JSONException ex) {
            ex.printStackTrace();
            return false;
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Looks up by id alone, across all locales, and uses the first matching row. Returns null when
     * no row has that id.
     */
    public Article getArticle(String id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("articles",
                new String[] { "title", "category_id", "locale", "keywords" },
                "_id = ?", new String[] { id }, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                String title = cursor.getString(0);
                String categoryId = cursor.getString(1);
                String locale = cursor.getString(2);
                List<String> keywords = parseKeywords(cursor.getString(3));
                return new Article(id, title, keywords, categoryId, locale);
            }
            return null;
        }
        finally {
            cursor.close();
        }
    }

    public List<Article> searchArticles(String keyword) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String locale = resolveLocale(db);
        String sql = "locale = ? AND striped_content LIKE ?";
        Cursor cursor = db.query(
                "articles", new String[]{"_id", "title", "keywords", "category_id"},
                sql, new String[] { locale, "%"+keyword+"%" }, null, null, null);
        List<Article> articles = new ArrayList<>();
        while (cursor.moveToNext()) {
            String articleId = cursor.getString(cursor.getColumnIndex("_id"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String keywordsJSON = cursor.getString(cursor.getColumnIndex("keywords"));
            // Parses keywords the same way as parseKeywords: malformed JSON is logged and yields
            // the items read so far.
            List<String> keywords = new ArrayList<>();
            try {
                JSONArray jsonKeywords = new JSONArray(keywordsJSON);
                for (int i=0; i<jsonKeywords.length(); i++) {
                    keywords.add(jsonKeywords.getString(i));
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            String categoryId = cursor.getString(cursor.getColumnIndex("category_id"));
            articles.add(new Article(articleId, title, keywords, categoryId, locale));
        }
        cursor.close();
        return articles;
    }

}
