/*
 * Stores the user's language choice in shared preferences and applies it by setting the JVM
 * default locale and updating the resource configuration of the given context. A stored tag of
 * "auto" follows the system locale. applySavedLanguage re-applies the stored tag, while
 * applyLanguage saves a new tag first; both return the same context object with its resources
 * updated in place.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import com.utility.SharedPreference;

import java.util.Locale;

public class LanguageUtils {

    public static String LANGUAGE_KEY = "com.weather.forecast.weatherchannelLANGUAGE_SELECTED";

    /**
     * A null context falls back to the system configuration, and any exception yields "".
     */
    public static String getCurrentLanguage(Context context) {
        String language = "";
        try {
            if (context != null)
                language = getLocale(context.getResources()).getLanguage();
            else
                language = Resources.getSystem().getConfiguration().locale.getLanguage();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return language;
    }

    public static String getSavedLanguage(Context context) {
        return SharedPreference.getString(context, LANGUAGE_KEY, "auto");
    }

    public static Locale getLocale(Resources resources) {
        Configuration config = resources.getConfiguration();
        // From Android 7 the first entry in the locale list is the primary locale; earlier
        // versions expose a single locale field instead.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? config.getLocales().get(0) : config.locale;
    }

    @SuppressLint("ApplySharedPref")
    private static void saveLanguage(Context context, String language) {
        SharedPreference.setString(context, LANGUAGE_KEY, language);
    }

    public static Context applySavedLanguage(Context context) {
        String lang = getSavedLanguage(context);
        return setLocaleFromTag(context, lang);
    }

    public static Context applyLanguage(Context context, String languageTag) {
        saveLanguage(context, languageTag);
        return setLocaleFromTag(context, languageTag);
    }

    private static Context setLocaleFromTag(Context context, String tag) {
        Locale locale;
        if (tag.equals("auto")) {
            locale = Resources.getSystem().getConfiguration().locale;
        } else if (tag.equals("zh-rCN") || tag.equals("zh")) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if (tag.equals("zh-rTW")) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else {
            // Other tags are split on '-', so "pt-BR" becomes language "pt" with region "BR", and
            // "fr" becomes a locale with language only. The Chinese tags are matched above because
            // "zh-rCN" would otherwise give the region "rCN".
            String[] parts = tag.split("-");
            locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        }

        Locale.setDefault(locale);
        return updateContextLocale(context, locale);
    }

    private static Context updateContextLocale(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration cfg = resources.getConfiguration();

        cfg.setLocale(locale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On Android 7 and later the default locale list is replaced as well, so it agrees
            // with Locale.setDefault.
            LocaleList.setDefault(LocaleListFactory.createLocaleList(new Locale[]{locale}));
        }

        resources.updateConfiguration(cfg, resources.getDisplayMetrics());
        return context;
    }

}
