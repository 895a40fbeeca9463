/*
 * Static helpers for immutable collection copies, lenient parsing and null defaults, placeholder
 * substitution in templates, language-code conversion through Locale, and serializing a throwable
 * with its cause chain to a JSON string.
 */
package it.mediaset.lab.sdk.internal;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

public final class Util {
    public static <T> List<T> immutableList(List<T> list) {
        // Copies first, so later changes to the source list do not show through the unmodifiable
        // view.
        return Collections.unmodifiableList(new ArrayList<>(list));
    }

    public static <K, V> Map<K, List<V>> immutableMultimap(Map<K, List<V>> map) {
        // Each value list is copied into its own unmodifiable list, and the outer map is wrapped
        // as unmodifiable too.
        Map hashMap = new HashMap(map.size());
        for (Map.Entry entry : map.entrySet()) {
            hashMap.put(entry.getKey(), immutableList((List) entry.getValue()));
        }
        return Collections.unmodifiableMap(hashMap);
    }

    public static <T> List<T> immutableList(T... array) {
        // Cloning the array keeps later writes to the caller's varargs array out of the returned
        // list.
        return Collections.unmodifiableList(Arrays.asList(array.clone()));
    }

    /**
     * Returns null instead of throwing: "12" gives 12, while "abc" or a null string gives null.
     */
    public static Integer tryParseInt(String suggestedPosition) {
        try {
            return Integer.parseInt(suggestedPosition);
        } catch (NumberFormatException unused) {
            return null;
        }
    }

    /**
     * Replaces every occurrence of the placeholder; a null value becomes the empty string.
     */
    public static String replacePlaceholderIfPresent(String template, String placeholder, String value) {
        if (template.contains(placeholder)) {
            return template.replace(placeholder, emptyIfNull(value));
        }
        return template;
    }

    /**
     * Substitutions run in the map's iteration order, so a value that contains a later key is
     * replaced again.
     */
    public static String replacePlaceholderFromMap(String template, Map<String, String> placeholders) {
        for (Map.Entry<String,String> entry : placeholders.entrySet()) {
            template = replacePlaceholderIfPresent(template, entry.getKey(), entry.getValue());
        }
        return template;
    }

    public static String emptyIfNull(String string) {
        return string == null ? "" : string;
    }


    public static boolean getBoolean(Boolean aBoolean) {
        return aBoolean != null ? aBoolean : false;
    }

    public static long getLong(Long aLong) {
        return aLong != null ? aLong : 0;
    }

    public static String[] listToArray(List<String> list) {
        String[] array;
        if (list != null) {
            array = new String[list.size()];
            list.toArray(array);
        } else array = new String[0];
        return array;
    }

    /**
     * Gives the language name in Italian, e.g. "en" gives "inglese".
     */
    public static String getLanguageFromCode(String code) {
        Locale languageLocale = new Locale(code);
        return languageLocale.getDisplayLanguage(Locale.ITALIAN);
    }

    /**
     * Returns the three-letter code, e.g. "it" gives "ita". If Locale has no such code or the
     * input is null, the input is returned unchanged.
     */
    public static String getISO3CodeLanguage(String code) {
        try {
            Locale languageLocale = new Locale(code, Locale.ITALIAN.getCountry());
            return languageLocale.getISO3Language();
        } catch (MissingResourceException | NullPointerException e) {
            return code;
        }
    }

    public static String getSerializedException(Throwable e) {
        return errorToJson(e).toString();
    }

    /**
     * Each cause is nested recursively under "cause", and the chain ends at the first null cause.
     */
    private static JsonObject errorToJson(Throwable e) {
        JsonObject json = new JsonObject();
        json.addProperty("type", e.getClass().getSimpleName());
        json.addProperty("message", e.getMessage());
        if (e.getCause() != null) {
            json.add("cause", errorToJson(e.getCause()));
        }
        return json;
    }
}
