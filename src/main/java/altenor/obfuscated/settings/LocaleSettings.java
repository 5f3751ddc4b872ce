package altenor.obfuscated.settings;

import java.util.Locale;

/** The language the help articles are shown in; the device's until the app sets another. */
public class LocaleSettings {
    private static final LocaleSettings INSTANCE = new LocaleSettings();

    public Locale locale = Locale.getDefault();

    public static LocaleSettings getInstance() {
        return INSTANCE;
    }
}
