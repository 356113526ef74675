/*
 * Turns a purchase CallResponse into a localized title and message for a PurchaseErrorResponse.
 * The response's error code picks a ResourceInfo from a fixed table, with a generic entry used
 * when the code is not in it. The title and message keys are resolved into strings for the
 * context's current locale. When the entry carries a URL key, the marketplace URL for that key is
 * substituted into the message.
 */
package com.amazon.avod.sdk.internal;

import android.content.Context;

import com.amazon.avod.sdk.CallResponse;
import com.amazon.avod.sdk.PurchaseErrorResponse;
import com.amazon.avod.sdk.internal.PurchaseMarketplaceUrls.UrlKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Translates {@link CallResponse}s from the purchase API into {@link PurchaseErrorResponse}s.
 */
class PurchaseResponseParser {
    private static final String ERR_RESOLUTION_FAILED = "com.amazon.avod.purchase.errors.RESOLUTION_FAILED";
    private static final String ERR_NO_DEFAULT_CC = "CDP.Purchase.InvalidAccountSettings.NoDefaultCC";
    private static final String ERR_DUPLICATE_ORDER = "CDP.Purchase.DuplicateOrder";
    private static final String ERR_INVALID_GEO_CREDIT_CARD = "CDP.Purchase.InvalidAccountSettings.InvalidGeoCreditCard";
    private static final String ERR_NO_DEFAULT_BILLING_ADDRESS = "CDP.Purchase.InvalidAccountSettings.NoDefaultBillingAddress";
    private static final String ERR_OPTIMISTIC_SEASON_UNSUPPORTED = "CDP.Purchase.OptimisticFulfillment.OptimisticSeasonUnsupported";
    private static final String ERR_INVALID_ACCOUNT_SETTINGS = "CDP.Purchase.InvalidAccountSettings";
    private static final String NO_PREFS_SET = "CDP.Internal.Dependency.DependencyInvalidRequest";
    private static final String NO_PREFS_SET_BODY = "does not have any preferences";

    /**
     * Built once at class load and unmodifiable. Lookups are exact string matches on the whole
     * key, so a code is never matched by prefix against a shorter code.
     */
    private static final Map<String, ResourceInfo> ERROR_CODE_TO_RESOURCE_MAP =
            createErrorCodeToResourceMap();

    /**
     * Has its own title key and no URL key, so an unknown or null error code gets a generic
     * message that is returned without formatting.
     */
    private static final ResourceInfo FALLBACK_RESOURCE =
            new ResourceInfo("generic_error_title", "purchase_generic_error");

    private final PurchaseResourceResolver mResolver;
    private final PurchaseMarketplaceUrls mMarketplaceUrls;
    private final Context mContext;

    private static Map<String, ResourceInfo> createErrorCodeToResourceMap() {
        final Map<String, ResourceInfo> errorCodeMap = new HashMap<>();
        // The one-argument form uses attention_title as the title key, takes the argument as the
        // message key, and has no URL. The duplicate-order and resolution-failed codes therefore
        // show the same message.
        errorCodeMap.put(ERR_DUPLICATE_ORDER, new ResourceInfo( "purchase_failed_dup_order"));
        errorCodeMap.put(ERR_RESOLUTION_FAILED, new ResourceInfo( "purchase_failed_dup_order"));
        errorCodeMap.put(ERR_OPTIMISTIC_SEASON_UNSUPPORTED, new ResourceInfo("purchase_failed_optimistic"));
        // These entries carry UrlKey.SETTINGS, so their messages go through String.format with the
        // settings URL for the marketplace.
        errorCodeMap.put(ERR_INVALID_GEO_CREDIT_CARD, new ResourceInfo("invalid_geo_credit_card", UrlKey.SETTINGS));
        errorCodeMap.put(ERR_NO_DEFAULT_BILLING_ADDRESS, new ResourceInfo("no_default_billing_address", UrlKey.SETTINGS));
        errorCodeMap.put(ERR_NO_DEFAULT_CC, new ResourceInfo("no_default_cc", UrlKey.SETTINGS));
        errorCodeMap.put(ERR_INVALID_ACCOUNT_SETTINGS, new ResourceInfo("invalid_account_settings", UrlKey.SETTINGS));
        // Both the preferences body fragment and its error code map to the same message and portal
        // URL. Only a CallResponse whose error code equals this exact text would hit this key.
        errorCodeMap.put(NO_PREFS_SET_BODY, new ResourceInfo("no_preferences_set", UrlKey.PORTAL));
        errorCodeMap.put(NO_PREFS_SET, new ResourceInfo("no_preferences_set", UrlKey.PORTAL));

        return Collections.unmodifiableMap(errorCodeMap);
    }

    /**
     * Creates a new {@link PurchaseResponseParser}.
     *
     * @param context the context to get the locale from
     */
    PurchaseResponseParser(final Context context) {
        // Uses the shared resolver and marketplace-URL instances; the other constructor lets
        // callers supply their own.
        this(PurchaseResourceResolver.getInstance(), PurchaseMarketplaceUrls.getInstance(), context);
    }

    /**
     * Creates a new {@link PurchaseResponseParser}.
     *
     * @param resolver        used to retrieve resources by their name
     * @param marketplaceUrls used to retrieve urls by their key
     * @param context         the context to get the locale from
     */
    PurchaseResponseParser(final PurchaseResourceResolver resolver,
                           final PurchaseMarketplaceUrls marketplaceUrls, final Context context) {
        // All three dependencies must be non-null, checked here in argument order.
        mResolver = ArgUtils.verifyNotNull(resolver, "resolver");
        mMarketplaceUrls = ArgUtils.verifyNotNull(marketplaceUrls, "marketplaceUrls");
        mContext = ArgUtils.verifyNotNull(context, "context");
    }

    /**
     * Creates a new {@link PurchaseErrorResponse} from the provided {@link CallResponse}.
     *
     * @param response      The response to parse.
     * @param marketplaceId The marketplace used to look up any url placed in the message.
     * @return A {@link PurchaseErrorResponse}.
     */
    public PurchaseErrorResponse fromCallResponse(final CallResponse response, final String marketplaceId) {
        final String errorCode = response.getErrorCode();
        // For example, CDP.Purchase.InvalidAccountSettings.NoDefaultCC selects the no_default_cc
        // entry with the SETTINGS URL, not the broader InvalidAccountSettings entry. Any code
        // absent from the map, null included, is passed on with FALLBACK_RESOURCE as the fallback.
        final ResourceInfo resourceInfo = ArgUtils.argOrFallback(ERROR_CODE_TO_RESOURCE_MAP.get(errorCode), FALLBACK_RESOURCE);

        // The locale is read on every call, so a configuration change after construction is
        // reflected in later responses.
        final Locale locale = mContext.getResources().getConfiguration().locale;
        final String title = mResolver.getResource(locale, resourceInfo.titleKey);
        final String body = mResolver.getResource(locale, resourceInfo.messageKey);
        final String parsedBody;
        // Only entries with a URL key are formatted. The resolved message serves as the format
        // pattern, and the URL is its single argument.
        if (resourceInfo.urlKey == null) {
            parsedBody = body;
        } else {
            final String settingsUrl = mMarketplaceUrls.getUrl(resourceInfo.urlKey, marketplaceId);
            parsedBody = String.format(body, settingsUrl);
        }
        return new PurchaseErrorResponse(title, parsedBody);
    }

    /**
     * Holds the resource names for one error: a title key, a message key and an optional UrlKey.
     */
    private static class ResourceInfo {
        public final String titleKey;
        public final String messageKey;
        public final UrlKey urlKey;

        /**
         * The argument named title becomes the message key, and attention_title is the title key.
         */
        ResourceInfo(final String title, final UrlKey urlKey) {
            this("attention_title", title, urlKey);
        }

        ResourceInfo(final String title) {
            this("attention_title", title);
        }

        ResourceInfo(final String titleKey, final String messageKey) {
            this(titleKey, messageKey, null);
        }

        /**
         * Title and message keys must be non-null. A null urlKey means the message is used as is.
         */
        ResourceInfo(final String titleKey, final String messageKey, final UrlKey urlKey) {
            this.titleKey = ArgUtils.verifyNotNull(titleKey, "titleKey");
            this.messageKey = ArgUtils.verifyNotNull(messageKey, "messageKey");
            this.urlKey = urlKey;
        }
    }
}
