/*
 * Wraps the given locales in an Android LocaleList, keeping their order.
 */
package app.core;

import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListFactory {
    public static LocaleList createLocaleList(Locale[] locales) {
        return new LocaleList(locales);
    }
}
