/*
 * Holds one help article's title, keywords and locale along with the category it belongs to; the
 * constructor sets each field once.
 */
package altenor.obfuscated.model;

import java.util.List;

public class Article {
    public final String id;
    public final String title;
    public final List<String> keywords;
    /**
     * Matches a Category id; since ids can repeat across locales, pair it with locale.
     */
    public final String categoryId;
    public final String locale;

    public Article(String id, String title, List<String> keywords, String categoryId, String locale) {
        this.id = id;
        this.title = title;
        this.keywords = keywords;
        this.categoryId = categoryId;
        this.locale = locale;
    }
}
