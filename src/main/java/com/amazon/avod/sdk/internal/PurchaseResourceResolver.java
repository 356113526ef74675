package com.amazon.avod.sdk.internal;

import java.util.Locale;
import java.util.Map;

class PurchaseResourceResolver {

    /**
     * Mapping of locale keys to their localized purchase resources. Keys are either the language and country
     * separated by a hyphen (e.g. en-US) or the language alone, so a Locale may fall back to its language or to
     * the default locale (en-US).
     */
    private static final Map<String, Map<String, String>> LOCALE_TO_RESOURCES = PurchaseResources.createLocaleToResourceMap();


    public static PurchaseResourceResolver getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private PurchaseResourceResolver() {
    }

    /**
     * Get a string from the resources provided by the given locale, falling back to other resources as necessary.
     *
     * @param resourceName The resourceName to retrieve
     * @return The specified resource.
     */
    public String getResource(final Locale locale, final String resourceName) {
        // Only the chosen map is searched. A name missing from it returns null, not the en-US
        // value.
        return getResourceMap(locale).get(resourceName);
    }

    /**
     * Get the resource map for the given Locale, or the default Locale's resources if not supported.
     */
    private Map<String, String> getResourceMap(final Locale locale) {
        // Try to find a strings resource mapping for the given locale
        final Map<String, String> resourceMap;
        // Lookup order is language-country, then language alone, then en-US. For example, a de-AT
        // locale tries "de-AT", then "de", then "en-US". A null locale goes straight to en-US.
        if (locale == null) {
            resourceMap = LOCALE_TO_RESOURCES.get(PurchaseResources.FALLBACK_LOCALE);
        } else {
            final Map<String, String> tryLanguageAndCountry = LOCALE_TO_RESOURCES.get(
                    locale.getLanguage() + "-" + locale.getCountry());
            if (tryLanguageAndCountry != null) {
                resourceMap = tryLanguageAndCountry;
            } else {
                final Map<String, String> tryLanguageOnly = LOCALE_TO_RESOURCES.get(locale.getLanguage());
                if (tryLanguageOnly != null) {
                    resourceMap = tryLanguageOnly;
                } else {
                    resourceMap = LOCALE_TO_RESOURCES.get(PurchaseResources.FALLBACK_LOCALE);
                }
            }
        }
        return resourceMap;
    }

    /**
     * Lazy holder: the instance is created once, on the first getInstance call.
     */
    static class SingletonHolder {
        static final PurchaseResourceResolver INSTANCE = new PurchaseResourceResolver();
    }
}
