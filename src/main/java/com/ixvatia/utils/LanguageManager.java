/*
 * Stores a language tag in a private preferences file and builds contexts whose configuration uses
 * that tag's locale. The get method reads the tag, falling back to "en". The set method writes the
 * tag and marks the choice as explicit. The wrap method calls get, then derives the locale from
 * the tag. Every read and write goes through prefsContext, so callers passing an activity or the
 * application reach the same file.
 */
package com.ixvatia.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;

import kotlin.Triple;

import kotlin.collections.CollectionsKt;

import java.util.List;
import java.util.Locale;

/**
 * Persists the user's selected UI language (Locale tag) and applies it to a context.
 */
public final class LanguageManager {

    public static final String DEFAULT = "en";

    private static final String KEY_LANG = "selected_lang";
    private static final String KEY_CHOSEN = "language_explicitly_chosen";
    private static final String PREFS = "lang_prefs";

    public static final LanguageManager INSTANCE = new LanguageManager();

    /** (code, native name, english name) */
    private static final List<Triple<String, String, String>> SUPPORTED = CollectionsKt.listOf(new Triple[]{
            new Triple<>("en", "English", "English"),
            new Triple<>("hi", "हिन्दी", "Hindi"),
            new Triple<>("mr", "मराठी", "Marathi"),
            new Triple<>("gu", "ગુજરાતી", "Gujarati"),
            new Triple<>("bn", "বাংলা", "Bengali"),
            new Triple<>("ta", "தமிழ்", "Tamil"),
            new Triple<>("te", "తెలుగు", "Telugu"),
            new Triple<>("kn", "ಕನ್ನಡ", "Kannada"),
            new Triple<>("ml", "മലയാളം", "Malayalam")
    });

    private LanguageManager() {
    }

    /**
     * Prefers the application context so the preferences lookup does not hinge on a short-lived
     * context; falls back to the given one when getApplicationContext returns null.
     */
    private final Context prefsContext(Context context) {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }

    public final String get(Context context) {
        String code = prefsContext(context).getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_LANG, DEFAULT);
        // Extra guard so callers never receive null; an absent key already yields "en".
        return code != null ? code : DEFAULT;
    }

    /**
     * Both keys go through one editor and one apply, so isChosen turns true even if the code
     * equals the default "en".
     */
    public final void set(Context context, String code) {
        prefsContext(context).getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_LANG, code)
                .putBoolean(KEY_CHOSEN, true)
                .apply();
    }

    /** True once the user explicitly picked a language. */
    public final boolean isChosen(Context context) {
        return prefsContext(context).getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_CHOSEN, false);
    }

    public final List<Triple<String, String, String>> getSUPPORTED() {
        return SUPPORTED;
    }

    /** Wraps a base context so it renders in the user's language. */
    @SuppressLint("ObsoleteSdkInt")
    public final Context wrap(Context base) {
        String tag = get(base);
        Locale locale = Locale.forLanguageTag(tag);
        // Changes the process-wide default locale, so formatting outside the returned context
        // follows the stored language too.
        Locale.setDefault(locale);
        // Copies the base configuration rather than editing it in place, leaving the base
        // context's resources untouched; for example, tag "hi" yields a copy whose locale is
        // Hindi.
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        return base.createConfigurationContext(config);
    }
}
