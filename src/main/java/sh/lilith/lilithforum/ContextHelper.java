/*
 * Wraps a context so its resources use the locale held in ForumSession, and returns the base
 * unchanged when no locale is set.
 */
package sh.lilith.lilithforum;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.Locale;

/** Gives the forum screen the forum's language (the login's locale, e.g. "zh_TW"). */
public class ContextHelper {
    public static Context wrap(Context base) {
        String locale = ForumSession.getInstance().locale;
        if (TextUtils.isEmpty(locale)) {
            return base;
        }
        // Splits at most once, on either separator: "zh_TW" and "zh-TW" give language zh and
        // country TW, while "en" gives a language-only locale.
        String[] parts = locale.split("[_-]", 2);
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]));
        return base.createConfigurationContext(config);
    }
}
