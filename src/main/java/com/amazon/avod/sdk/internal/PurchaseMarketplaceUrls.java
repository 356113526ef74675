package com.amazon.avod.sdk.internal;

import java.util.HashMap;
import java.util.Map;

class PurchaseMarketplaceUrls {

    /**
     * Url targets that can be looked up per marketplace.
     */
    public enum UrlKey {
        PORTAL,
        SETTINGS,
    }

    /**
     * Both url maps need an entry under this key, because getUrl fails through verifyNotNull
     * without one. Keys must be lowercase, since getUrl lowercases the requested id.
     */
    private static final String FALLBACK_KEY = "atvpdkikx0der";

    private static final Map<UrlKey, Map<String, String>> URL_MAP = createUrlMap();

    public static PurchaseMarketplaceUrls getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private PurchaseMarketplaceUrls() {
    }

    private static Map<UrlKey, Map<String, String>> createUrlMap() {

        final Map<UrlKey, Map<String, String>> urlMap = new HashMap<>();

        // Every UrlKey constant needs a map here; otherwise getUrl gets a null map for that key
        // and throws NullPointerException.
        urlMap.put(UrlKey.PORTAL, createPortalUrlMap());
        urlMap.put(UrlKey.SETTINGS, createSettingsUrlMap());

        return urlMap;
    }

    private static Map<String, String> createPortalUrlMap() {
        final Map<String, String> portalUrlMap = new HashMap<>();
        portalUrlMap.put(FALLBACK_KEY, "www.amazon.com/aiv");
        portalUrlMap.put("a1pa6795ukmfr9", "www.amazon.de/aiv");
        portalUrlMap.put("a1f83g8c2aro7p", "www.amazon.co.uk/aiv");
        portalUrlMap.put("a1vc38t7yxb528", "www.amazon.co.jp/aiv");
        return portalUrlMap;
    }

    private static Map<String, String> createSettingsUrlMap() {
        final Map<String, String> settingsUrlMap = new HashMap<>();
        settingsUrlMap.put(FALLBACK_KEY, "www.amazon.com/instantvideo/settings");
        settingsUrlMap.put("a1pa6795ukmfr9", "www.amazon.de/aiv/einstellungen");
        settingsUrlMap.put("a1f83g8c2aro7p", "www.amazon.co.uk/aiv/settings");
        settingsUrlMap.put("a1vc38t7yxb528", "www.amazon.co.jp/gp/video/settings");
        return settingsUrlMap;
    }

    /**
     * Get the url for a specific marketplace and key.
     *
     * @param key The key specifying which url target to retrieve
     * @param marketplaceId The marketplaceId to retrieve the url for
     * @return the url associated with the given key and marketplace, the default value if none
     * otherwise specified.  Will never be null.
     */
    public String getUrl(final UrlKey key, final String marketplaceId) {
        // The key must not be null: URL_MAP has no null entry, so the next lookups would throw.
        final Map<String, String> map = URL_MAP.get(key);
        // Lowercasing makes the id match regardless of case. A null id stays null and finds no
        // entry in the HashMap.
        final String requestedMarketplaceId = marketplaceId == null ? null : marketplaceId.toLowerCase();
        final String fallbackUrl = ArgUtils.verifyNotNull(map.get(FALLBACK_KEY), "couldn't find fallback in map");
        return ArgUtils.argOrFallback(map.get(requestedMarketplaceId), fallbackUrl);
    }

    /**
     * The holder class is only initialized on the first getInstance call, and the JVM runs class
     * initialization once, even across threads.
     */
    static class SingletonHolder {
        static final PurchaseMarketplaceUrls INSTANCE = new PurchaseMarketplaceUrls();
    }
}
