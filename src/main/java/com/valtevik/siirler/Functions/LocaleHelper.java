/*
 * Saves the chosen language to preferences with setLocale and applies it in onAttach. onAttach
 * maps any stored value except "tr" to "en", makes that language the JVM default with the device's
 * country, and returns a context configured for it. A newly saved choice takes effect only in
 * contexts that onAttach creates after it is saved.
 */
package com.valtevik.siirler.Functions;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/** Keeps the chosen language ("tr" or "en") and gives contexts in it. */
public class LocaleHelper {
    private static final String SELECTED_LANGUAGE = "language";

    public static Context onAttach(Context context, Activity activity) {
        String lang = context.getSharedPreferences("RegDetailsSiirler", Context.MODE_PRIVATE)
                .getString(SELECTED_LANGUAGE, Locale.getDefault().getLanguage());
        // With no saved value the device language is used, so a German device gets "en".
        Constants.LANGUAGE = lang.equals("tr") ? "tr" : "en";
        Locale locale = new Locale(Constants.LANGUAGE, Locale.getDefault().getCountry());
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    public static void setLocale(Activity activity, String lang) {
        activity.getSharedPreferences("RegDetailsSiirler", Context.MODE_PRIVATE).edit()
                .putString(SELECTED_LANGUAGE, lang).commit();
    }
}
