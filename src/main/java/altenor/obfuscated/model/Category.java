/*
 * Holds one named help category in one locale with its articles; the constructor keeps the given
 * list itself, not a copy.
 */
package altenor.obfuscated.model;

import java.util.List;

public class Category {
    public final String name;
    public final String id;
    public final String locale;
    public final List<Article> articles;

    public Category(String name, String id, String locale, List<Article> articles) {
        this.name = name;
        this.id = id;
        this.locale = locale;
        this.articles = articles;
    }
}
