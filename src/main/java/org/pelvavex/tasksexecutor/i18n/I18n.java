package org.pelvavex.tasksexecutor.i18n;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to handle messages internalization. Locale must be set by calling 
 * {@link #setLocale(String)} before {@link #tr(String)} will return a localized value.
 * This class employs the Singleton design pattern. 
 * 
 * 
 *
 */
public final class I18n {

    private static final Logger LOG = LoggerFactory.getLogger(I18n.class);
    /**
     * Language codes accepted by setLocale; unknown codes fall back to Locale.US.
     */
    private static final Map<String, Locale> locales = new HashMap<>();
    private static final I18n INSTANCE = new I18n();
    /**
     * Empty until setLocale succeeds; while empty, messages are returned untranslated.
     */
    private Optional<ResourceBundle> i18n;

    static {
        locales.put("en", Locale.US);
        locales.put("fr", Locale.FRENCH);
        locales.put("de", Locale.GERMAN);
        locales.put("it", Locale.ITALIAN);
        locales.put("pt", new Locale("pt"));
        locales.put("es", new Locale("es"));
    }

    private I18n() {
        i18n = Optional.empty();
    }

    /**
     * Sets the given locale
     * 
     * @param language
     */
    public static void setLocale(String language) {
        // On failure the previously loaded bundle, if any, stays in use.
        try {
            INSTANCE.i18n = Optional.of(ResourceBundle.getBundle("org.pelvavex.tasksexecutor.i18n.Messages",
                    locales.getOrDefault(language, Locale.US)));
            LOG.debug("Locale set to {}", INSTANCE.i18n.get().getLocale());

        } catch (MissingResourceException | NullPointerException e) {
            LOG.warn("Unable to load locale " + language, e);
        } 
    }
    
    /**
     * Returns an internationalized string replacing args if any
     * @param input
     * @param args
     * @return the localized value
     */
    public static String localize(String input, Object... args) {
        // The key is translated first, then placeholders such as {0} are filled; the key itself
        // serves as the English text.
        return MessageFormat.format(tr(input), args);
    }

    private static final String tr(String text) {
        // A key missing from the bundle falls back to the key text, so no caller ever gets an
        // exception.
        return INSTANCE.i18n.map(r -> {
            try {
                return r.getString(text);
            } catch (MissingResourceException e) {
                return text;
            }
        }).orElse(text);
    }

}
