/*
 * Builds a fixed table of user-facing error texts each time its one static factory is called. The
 * table is keyed first by locale tag and then by message key. The string constants serve as the
 * message keys, and one of them is also the tag of the US English table, so callers can look texts
 * up without repeating literals. Four tables are filled in turn, each with the same fourteen keys.
 * Each table is wrapped read-only and stored under its tag, and then the outer map is wrapped
 * read-only too. Nothing is cached between calls, and no lookup or locale fallback happens here.
 */
package com.amazon.avod.sdk.internal;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is used for getting the error dialog text when a purchase error occurs.
 */
class PurchaseResources {
    /**
     * Private and empty so the class cannot be instantiated; every member is static and reached
     * through the class name.
     */
    private PurchaseResources() {
        
    }

    /**
     * Each key constant holds its own name as its value. The tables below insert by constant, not
     * by literal, so a changed value moves that key in all four tables at once; only code that
     * looks up with a literal string would stop matching.
     */
    public static final String attention_title = "attention_title";

    public static final String generic_error_title = "generic_error_title";

    public static final String error_ok = "error_ok";

    public static final String purchase_failed_dup_order = "purchase_failed_dup_order";

    public static final String purchase_failed_pending = "purchase_failed_pending";

    public static final String purchase_failed_optimistic = "purchase_failed_optimistic";

    /**
     * This key, invalid_geo_credit_card, no_default_billing_address, no_default_cc and
     * no_preferences_set are the five whose texts carry a %1$s placeholder in every locale; the
     * other texts contain no format specifier.
     */
    public static final String invalid_account_settings = "invalid_account_settings";

    public static final String invalid_geo_credit_card = "invalid_geo_credit_card";

    public static final String no_default_billing_address = "no_default_billing_address";

    public static final String no_default_cc = "no_default_cc";

    public static final String no_preferences_set = "no_preferences_set";

    public static final String purchase_generic_error = "purchase_generic_error";

    public static final String loading_activity_error = "loading_activity_error";

    public static final String loading_activity_error_no_retry = "loading_activity_error_no_retry";

    /**
     * Equals the key under which the en-US table is stored below. The tag uses a hyphen, the form
     * Locale.toLanguageTag() produces; Locale.toString() gives "en_US", which matches no key here.
     */
    public static final String FALLBACK_LOCALE = "en-US";

    /**
     * Returns a new outer map on every call, with four locale tags ("en-US", "en", "de", "ja")
     * each mapped to a table of fourteen texts. Both levels are Collections.unmodifiableMap
     * wrappers, so put or remove on either throws UnsupportedOperationException. An unknown tag or
     * key gives null from get, because nothing here supplies defaults. Callers that read texts
     * often can keep one result instead of rebuilding every map.
     */
    public static Map<String, Map<String, String>> createLocaleToResourceMap() {
        // A HashMap, so the order in which locales are iterated is unspecified.
        Map<String, Map<String, String>> localeToResources = new HashMap<>();

        final Map<String, String> resourcesEnUs = new HashMap<>();
        resourcesEnUs.put(attention_title,            "Attention");
        resourcesEnUs.put(generic_error_title,        "Error");
        resourcesEnUs.put(error_ok,                   "ok");
        resourcesEnUs.put(purchase_failed_dup_order,  "We're unable to successfully charge your selected payment method. Please check the 1-Click payment method and billing address associated with your Amazon account, and then try again. For further assistance, please contact Amazon Customer Service.");
        resourcesEnUs.put(purchase_failed_pending,    "It's taking longer than expected to process your order. Please wait a few minutes, and then look for your video in Your Video Library. If you have questions, please contact Amazon Customer Service. ");
        resourcesEnUs.put(purchase_failed_optimistic, "It's taking longer than expected to process your order. Completed purchases appear in Your Video Library. If your video doesn't appear shortly, please contact Customer Service by going to Settings, Help, Contact Us. ");
        // %1$s is a positional format specifier: String.format(text, "X") puts the first argument
        // there, giving "...account at X, and then try again. ". Formatting such a text with no
        // argument throws MissingFormatArgumentException.
        resourcesEnUs.put(invalid_account_settings,   "Your order couldn't be processed. Check the 1-Click Payment Settings associated with your Amazon account at %1$s, and then try again. ");
        resourcesEnUs.put(invalid_geo_credit_card,    "Your order couldn't be processed. Go to %1$s, select a payment method issued in your country, and then try again. ");
        // Same wording as invalid_account_settings and no_default_cc; because the keys are
        // separate, any one of them can be reworded without touching the others.
        resourcesEnUs.put(no_default_billing_address, "Your order couldn't be processed. Check the 1-Click Payment Settings associated with your Amazon account at %1$s, and then try again. ");
        resourcesEnUs.put(no_default_cc,              "Your order couldn't be processed. Check the 1-Click Payment Settings associated with your Amazon account at %1$s, and then try again. ");
        resourcesEnUs.put(no_preferences_set,         "Your order couldn't be processed. Go to %1$s and play a video or make a video purchase. If prompted, make sure you accept the Terms of Use. If this problem continues, please contact Customer Service by going to Settings, Help, Contact Us. ");
        // Many en-US and en texts end with a trailing space, which is part of the stored value and
        // is seen by any code that compares or concatenates these texts.
        resourcesEnUs.put(purchase_generic_error,     "There was an error that might have prevented your order from completing. If your purchase doesn't appear in the next few minutes in Your Video Library, try your purchase again. ");
        resourcesEnUs.put(loading_activity_error,     "There was an error that prevented this from loading. Please try this again. If this problem continues, please contact Customer Service by going to Settings, Help, Contact Us.");
        resourcesEnUs.put(loading_activity_error_no_retry, "There was an error that prevented this from loading. If this problem continues, please contact Customer Service by going to Settings, Help, Contact Us.");
        // Wrapped read-only before storing, so a caller holding this inner table cannot change it;
        // the local HashMap itself is not reachable once the method returns.
        localeToResources.put(FALLBACK_LOCALE, Collections.unmodifiableMap(resourcesEnUs));

        final Map<String, String> resourcesEn = new HashMap<>();
        resourcesEn.put(attention_title,            "Attention");
        resourcesEn.put(generic_error_title,        "Error");
        // "OK" here versus "ok" under en-US: the two English tables are independent, so a lookup
        // gets whichever one matches the exact tag asked for.
        resourcesEn.put(error_ok,                   "OK");
        resourcesEn.put(purchase_failed_dup_order,  "We're unable to successfully charge your selected payment method. Please check the 1-Click payment method and billing address associated with your Amazon account, and then try again. For further assistance, please contact Amazon Customer Service.");
        resourcesEn.put(purchase_failed_pending,    "It's taking longer than expected to process your order. Please wait a few minutes, and then look for your video in Your Video Library. If you have any questions, please contact Amazon Customer Service. ");
        // The map stores "&gt;" as plain characters, and nothing here unescapes it. Whether it is
        // shown as ">" depends on how the text is displayed. The "en-US" texts use commas in the
        // same spots instead.
        resourcesEn.put(purchase_failed_optimistic, "It's taking longer than expected to process your order. Completed purchases appear in Your Video Library. If your video doesn't appear shortly, please contact Customer Service by going to Settings &gt; Help &gt; Contact Us. ");
        resourcesEn.put(invalid_account_settings,   "Your order couldn't be processed. Check the 1-Click Payment Settings associated with your Amazon account at %1$s, and then try again. ");
        resourcesEn.put(invalid_geo_credit_card,    "Your order couldn't be processed. Go to %1$s, select a payment method issued in your country, and then try again. ");
        resourcesEn.put(no_default_billing_address, "Your order couldn't be processed. Check the 1-Click Payment Settings associated with your Amazon account at %1$s, and then try again. ");
        resourcesEn.put(no_default_cc,              "Your order couldn't be processed. Check the 1-Click Payment Settings associated with your Amazon account at %1$s, and then try again. ");
        resourcesEn.put(no_preferences_set,         "Your order couldn't be processed. Go to %1$s and play a video or make a video purchase. If prompted, make sure you accept the Terms of Use. If this problem continues, please contact Customer Service by going to Settings, Help, Contact Us. ");
        resourcesEn.put(purchase_generic_error,     "There was an error that might have prevented your order from completing. If your purchase doesn't appear in Your Video Library within the next few minutes, try your purchase again. ");
        resourcesEn.put(loading_activity_error,     "There was an error that prevented this from loading. Please try this again. If this problem continues, please contact Customer Service by going to Settings &gt; Help &gt; Contact Us.");
        resourcesEn.put(loading_activity_error_no_retry, "There was an error that prevented this from loading. If this problem continues, please contact Customer Service by going to Settings &gt; Help &gt; Contact Us.");
        localeToResources.put("en", Collections.unmodifiableMap(resourcesEn));

        // The German and Japanese wording need not match the English sentence for sentence; only
        // the keys and the %1$s placeholders are shared across tables.
        final Map<String, String> resourcesDe = new HashMap<>();
        // Umlauts here and Japanese characters below are written directly in the literals, so the
        // source must be compiled with the encoding it is stored in (for example -encoding UTF-8)
        // or these texts come out garbled.
        resourcesDe.put(attention_title, "Achtung");
        resourcesDe.put(generic_error_title, "Fehler");
        resourcesDe.put(error_ok, "OK");
        resourcesDe.put(purchase_failed_dup_order, "Wir können Ihre ausgewählte Zahlungsart nicht belasten. Bitte überprüfen Sie die mit Ihrem Amazon-Konto verbundene 1-Click-Zahlungsart und Rechnungsadresse und versuchen Sie es erneut. Weitere Unterstützung erhalten Sie beim Amazon-Kundenservice.");
        resourcesDe.put(purchase_failed_pending, "Es dauert länger als erwartet, Ihre Bestellung zu verarbeiten. Bitte warten Sie ein paar Minuten und schauen Sie dann nach, ob sich Ihr Video in Ihrer Videobibliothek befindet. Bei Fragen kontaktieren Sie bitte den Amazon-Kundenservice. ");
        resourcesDe.put(purchase_failed_optimistic, "Es dauert länger als erwartet, Ihre Bestellung zu verarbeiten. Erfolgreich abgeschlossene Einkäufe finden Sie in Ihrer Videobibliothek. Falls Ihr Video nicht in Kürze dort erscheint, kontaktieren Sie bitte den Kundenservice über die Einstellungen &gt; Hilfe &gt; Kontaktieren Sie uns. ");
        resourcesDe.put(invalid_account_settings, "Ihre Bestellung konnte nicht verarbeitet werden. Überprüfen Sie die mit Ihrem Amazon-Konto verbundenen 1-Click-Zahlungseinstellungen unter %1$s und versuchen Sie es erneut. ");
        resourcesDe.put(invalid_geo_credit_card, "Ihre Bestellung konnte nicht verarbeitet werden. Wählen Sie unter %1$s eine Zahlungsart und versuchen Sie es erneut. ");
        resourcesDe.put(no_default_billing_address, "Ihre Bestellung konnte nicht verarbeitet werden. Überprüfen Sie die mit Ihrem Amazon-Konto verbundenen 1-Click-Zahlungseinstellungen unter %1$s und versuchen Sie es erneut. ");
        resourcesDe.put(no_default_cc, "Ihre Bestellung konnte nicht verarbeitet werden. Überprüfen Sie die mit Ihrem Amazon-Konto verbundenen 1-Click-Zahlungseinstellungen unter %1$s und versuchen Sie es erneut. ");
        resourcesDe.put(no_preferences_set, "Ihre Bestellung konnte nicht verarbeitet werden. Besuchen Sie %1$s und starten Sie oder kaufen Sie ein Video. Bitte akzeptieren Sie die Nutzungsbedingungen, sobald Sie dazu aufgefordert werden. Bitte kontaktieren Sie den Kundenservice über die Einstellungen &gt; Hilfe &gt; „Kontaktieren Sie uns“, wenn das Problem weiterhin besteht. ");
        resourcesDe.put(purchase_generic_error, "Ein Fehler ist aufgetreten, der möglicherweise dazu geführt hat, dass Ihre Bestellung nicht abgeschlossen werden konnte. Bitte versuchen Sie es erneut, wenn Ihr Einkauf nicht in Kürze in Ihrer Videobibliothek auftaucht. ");
        resourcesDe.put(loading_activity_error, "Ein Fehler ist aufgetreten, der verhindert, dass das Element lädt. Bitte versuchen Sie es erneut. Bitte kontaktieren Sie den Kundenservice unter Einstellungen &gt; Hilfe &gt; Kontaktieren Sie uns, wenn das Problem weiterhin besteht.");
        resourcesDe.put(loading_activity_error_no_retry, "Ein Fehler ist aufgetreten, der verhindert, dass das Element lädt. Bitte kontaktieren Sie den Kundenservice unter Einstellungen &gt; Hilfe &gt; Kontaktieren Sie uns, wenn das Problem weiterhin besteht.");
        localeToResources.put("de", Collections.unmodifiableMap(resourcesDe));

        // The Japanese texts end without the trailing space many English ones have, and the
        // placeholder sits mid-sentence, so the formatted argument gets no surrounding spaces.
        final Map<String, String> resourcesJa = new HashMap<>();
        resourcesJa.put(attention_title, "注意");
        resourcesJa.put(generic_error_title, "エラー");
        resourcesJa.put(error_ok, "OK");
        resourcesJa.put(purchase_failed_dup_order, "選択された支払い方法に請求できません。お客様のAmazonアカウントの1-Clickの支払い方法の設定と請求先住所をご確認のうえ、もう一度お試しください。サポートが必要な場合は、Amazonのカスタマーサービスにご連絡ください。");
        resourcesJa.put(purchase_failed_pending, "ご注文の処理に通常より時間がかかっています。数分してからお客様のビデオライブラリにビデオが表示されているかご確認ください。ご不明な点については、Amazonのカスタマーサービスにお問い合わせください。");
        resourcesJa.put(purchase_failed_optimistic, "ご注文の処理に通常より時間がかかっています。数分してからお客様のビデオライブラリにビデオが表示されているかご確認ください。しばらく経過してもビデオが表示されない場合は、「設定」、「ヘルプ」、「お問い合わせ」の順に選択してカスタマーサービスにご連絡ください。");
        resourcesJa.put(invalid_account_settings, "ご注文を処理できませんでした。お客様のAmazonアカウントの1-Click支払い方法の設定を%1$sでご確認のうえ、もう一度お試しください。");
        resourcesJa.put(invalid_geo_credit_card, "ご注文を処理できませんでした。%1$sでお住まいの国での支払い方法を選択してから、もう一度お試しください。");
        resourcesJa.put(no_default_billing_address, "ご注文を処理できませんでした。お客様のAmazonアカウントの1-Click支払い方法の設定を%1$sでご確認のうえ、もう一度お試しください。");
        resourcesJa.put(no_default_cc, "ご注文を処理できませんでした。お客様のAmazonアカウントの1-Click支払い方法の設定を%1$sでご確認のうえ、もう一度お試しください。");
        resourcesJa.put(no_preferences_set, "ご注文を処理できませんでした。%1$sでビデオを再生するか、ビデオをご購入ください。利用条件に同意する画面が表示された場合は、同意してください。問題が解消されない場合は、カスタマーサービス（「設定」、「ヘルプ」、「お問い合わせ」の順に選択）にご連絡ください。");
        resourcesJa.put(purchase_generic_error, "エラーが発生したためご注文を完了できませんでした。数分以内に購入されたタイトルがお客様のビデオライブラリに表示されない場合は、もう一度購入をお試しください。");
        resourcesJa.put(loading_activity_error, "エラーが発生したため読み込みを完了できませんでした。もう一度お試しください。問題が解消されない場合は、カスタマーサービス（「設定」、「ヘルプ」、「お問い合わせ」の順に選択）にご連絡ください。");
        resourcesJa.put(loading_activity_error_no_retry, "エラーが発生したため読み込みを完了できませんでした。もう一度お試しください。問題が解消されない場合は、カスタマーサービス（「設定」、「ヘルプ」、「お問い合わせ」の順に選択）にご連絡ください。");
        localeToResources.put("ja", Collections.unmodifiableMap(resourcesJa));

        // The outer wrapper blocks adding or removing locales; with the inner wrappers as well,
        // neither level of the returned structure can be changed through it.
        return Collections.unmodifiableMap(localeToResources);
    }
}
