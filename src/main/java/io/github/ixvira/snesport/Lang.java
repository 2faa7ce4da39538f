package io.github.ixvira.snesport;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Idioma de la app: "es" o "en". Sin elección guardada, se usa el del
 * teléfono si es castellano y, si no, inglés.
 */
final class Lang {

    private Lang() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("lang", Context.MODE_PRIVATE);
    }

    /** "es" o "en", con la elección guardada si la hubo. */
    static String get(Context c) {
        String saved = prefs(c).getString("lang", "");
        // Any other saved value, including the "" default, falls back to the phone's language.
        if (saved.equals("es") || saved.equals("en")) return saved;
        // Sin elección propia: castellano si el teléfono lo está, si no inglés.
        return Locale.getDefault().getLanguage().equals("es") ? "es" : "en";
    }

    /** Cambia al otro idioma y guarda la elección. */
    static void toggle(Context c) {
        // Flips the effective language, so the first toggle changes what is actually shown.
        String next = get(c).equals("es") ? "en" : "es";
        prefs(c).edit().putString("lang", next).apply();
    }

    /** Un contexto con el idioma elegido aplicado. */
    static Context wrap(Context c) {
        // Works on a copy, so the base context's configuration is left untouched.
        Configuration cfg = new Configuration(c.getResources().getConfiguration());
        cfg.setLocale(new Locale(get(c)));
        return c.createConfigurationContext(cfg);
    }
}
