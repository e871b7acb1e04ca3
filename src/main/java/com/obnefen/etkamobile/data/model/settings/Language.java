/*
 * Static helper that sets the app locale from shared preferences and maps values from the
 * languageValuesISO array to languageValuesETKA. With no saved choice, setFromPreference takes the
 * system language, falls back to "en" if the map lacks it, saves it, then applies it through the
 * legacy resources update. The map is built lazily and shared. getETKALanguageCode always reads
 * the "language" key, so it matches only when setFromPreference uses that key.
 */
package com.obnefen.etkamobile.data.model.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.obnefen.etkamobile.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Language {
    private static Locale currentLocale;
    private static Map<String, String> etkaLocaleLookupMap;

    private Language() {}

    static{
        // Seeds the locale from the system configuration when the class loads, before any
        // preference is read.
        currentLocale = Resources.getSystem().getConfiguration().locale;
    }

    //PUBLIC ACCESS TO CURRENT LOCALE
    public static Locale getCurrentLocale(){
        return currentLocale;
    }

    //SET APP LOCALE TO PREFERRED. IF NOT DECLARED IN PREF, SET TO CURRENT LOCALE, OR EN
    public static boolean setFromPreference(Activity context, String key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String userChoice = pref.getString(key, "");

        //FIRST TIME LOCALE SET
        if ("".equals(userChoice) && currentLocale != null) {
            String language = currentLocale.getLanguage();
            // The map is static and built once; later calls reuse it.
            if (etkaLocaleLookupMap == null) {
                buildLocaleMap(context);
            }

            if (etkaLocaleLookupMap.get(language) == null) {//UNSUPPORTED LANGUAGE, WE DEFAULT TO EN
                language = "en";
            }

            //SET AND COMMIT DEFAULT
            userChoice = language;
            pref.edit().putString(key, language).apply();
        }

        currentLocale = setLocale(context, userChoice);

        return true;
    }

    private static Locale setLocale(Context context, String lang) {
        return updateLocaleConfigLegacy(context, lang);
    }

    private static Locale updateLocaleConfig(Context context, String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);

        Configuration config = context.getResources().getConfiguration();
        config.setLocale(locale);
        context = context.createConfigurationContext(config);

        return locale;
    }


    private static Locale updateLocaleConfigLegacy(Context context, String lang) {

        Locale locale;
        String[] langParts = lang.split("-");

        if (langParts.length > 1) { //SPLIT LANG AND COUNTRY
            String country;

            // A country part longer than two characters keeps characters 1 and 2, e.g. "pt-rBR"
            // gives country "BR"; a two-letter part is used as is.
            if (langParts[1].length() > 2) {
                country = langParts[1].substring(1, 3);
            } else {
                country = langParts[1];
            }
            locale = new Locale(langParts[0], country);
        } else { //ELSE USE DEFAULT LANGUAGE
            locale = new Locale(lang);
        }

        // Sets both the JVM default locale and the resources configuration, so later resource
        // lookups use the new language.
        Locale.setDefault(locale);

        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, res.getDisplayMetrics());

        return locale;
    }

    //TRANSLATES THE ANDROID LOCALE TO ETKA CODE
    public static String getETKALanguageCode(Context context){
        if(etkaLocaleLookupMap == null ){
            buildLocaleMap(context);
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String curLocale = pref.getString("language", "en");

        // Gives null if the saved value is not a key in the map.
        return etkaLocaleLookupMap.get(curLocale);
    }

    //CREATES ISO<->ETKA ENTRY. CAUTION IF RESOURCE ARRAYS DONT MAP EXACTLY -> ERROR AND OUT OF BOUNDS EXCEPTION
    //ONLY BUILDS MAP FOR SUPPORTED LANGUAGES
    private static void buildLocaleMap(Context context){
        String[] languageValuesETKA = context.getResources().getStringArray(R.array.languageValuesETKA);
        String[] languageValuesISO = context.getResources().getStringArray(R.array.languageValuesISO);

        etkaLocaleLookupMap = new HashMap<>();
        // Indexes the ISO array by the ETKA position, e.g. index 0 maps ISO[0] to ETKA[0]; a
        // repeated ISO key overwrites the earlier entry.
        for (int x = 0; x < languageValuesETKA.length; x++){
            etkaLocaleLookupMap.put(languageValuesISO[x], languageValuesETKA[x]);
        }
    }
}
