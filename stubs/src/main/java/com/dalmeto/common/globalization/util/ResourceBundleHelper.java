/* Stand-in for the MDM server's client library (not the real one): resolves message keys from resource bundles. */
package com.dalmeto.common.globalization.util;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class ResourceBundleHelper {

    private ResourceBundleHelper() {
    }

    public static String resolve(String bundleName, String key) {
        return resolve(bundleName, key, null, null, false);
    }

    public static String resolve(String bundleName, String key, Object[] args) {
        return resolve(bundleName, key, args, null, false);
    }

    public static String resolve(String bundleName, String key, Object[] args, boolean useDefaultLocale) {
        return resolve(bundleName, key, args, null, useDefaultLocale);
    }

    /**
     * The bundle's text for the key, formatted with the arguments when there are any. A missing
     * bundle or key gives back the key followed by its arguments.
     */
    public static String resolve(String bundleName, String key, Object[] args, Locale locale,
            boolean useDefaultLocale) {
        String text;
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(bundleName,
                    locale == null ? Locale.getDefault() : locale);
            text = bundle.getString(key);
        } catch (MissingResourceException | NullPointerException e) {
            return args == null || args.length == 0 ? key : key + " " + Arrays.toString(args);
        }
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
