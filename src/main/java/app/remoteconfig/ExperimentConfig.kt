/*
 * Collects remote-config entries as MyPair values, each pairing a key string with an in-code value
 * typed Any: JSON text, Int, Long or Boolean. Readers such as DsFeatureFlags take the second
 * element and cast it, so the Kotlin type written here must match every cast; a Long read with as
 * Int throws ClassCastException rather than converting.
 */
package app.remoteconfig

import co.solvaza.library.objects.MyPair

object ExperimentConfig {

    /**
     * JSON array of three purchasable items; type separates subscriptions (subs) from one-time
     * products (inapp), and only the weekly entry has isPromoted true. The Kotlin text \\n in the
     * monthly format becomes a JSON \n escape, so a parser yields a real line break there.
     */
    val itemStoreConfig = MyPair<String, Any>(
        "android_itemStoreConfig",
        "[\n" +
                "  {\n" +
                "    \"item\": \"gba.game.emulator.metaverse.weekly1\",\n" +
                "    \"title\": \"Weekly\",\n" +
                "    \"format\": \"3 Days Free Trial and then %@\",\n" +
                "    \"type\": \"subs\",\n" +
                "    \"isPromoted\": true\n" +
                "  },\n" +
                "  {\n" +
                "    \"item\": \"gba.game.emulator.metaverse.monthly1\",\n" +
                "    \"title\": \"Monthly\",\n" +
                "    \"format\": \"Auto-renewing subscription \\n charged monthly\",\n" +
                "    \"type\": \"subs\",\n" +
                "    \"isPromoted\": false\n" +
                "  },\n" +
                "  {\n" +
                "    \"item\": \"gba.game.emulator.metaverse.lifetime1\",\n" +
                "    \"title\": \"Lifetime\",\n" +
                "    \"format\": \"One-time Payment\",\n" +
                "    \"type\": \"inapp\",\n" +
                "    \"isPromoted\": false\n" +
                "  }\n" +
                "]"
    )
    /**
     * JSON array of two store entries, typed direct and store, both enabled, each listing the same
     * three ids that appear as item fields in itemStoreConfig.
     */
    val storeConfig = MyPair<String, Any>(
        "android_storeConfig",
        "[\n" +
                "  {\n" +
                "    \"name\": \"ZennoTo1\",\n" +
                "    \"trackingName\": \"ZennoToVC\",\n" +
                "    \"items\": [\n" +
                "      \"gba.game.emulator.metaverse.weekly1\",\n" +
                "      \"gba.game.emulator.metaverse.monthly1\",\n" +
                "      \"gba.game.emulator.metaverse.lifetime1\"\n" +
                "    ],\n" +
                "    \"type\": \"direct\",\n" +
                "    \"enabled\": true\n" +
                "  },\n" +
                "  {\n" +
                "    \"name\": \"Store\",\n" +
                "    \"trackingName\": \"StoreVC\",\n" +
                "    \"items\": [\n" +
                "      \"gba.game.emulator.metaverse.weekly1\",\n" +
                "      \"gba.game.emulator.metaverse.monthly1\",\n" +
                "      \"gba.game.emulator.metaverse.lifetime1\"\n" +
                "    ],\n" +
                "    \"type\": \"store\",\n" +
                "    \"enabled\": true\n" +
                "  }\n" +
                "]"
    )

    /**
     * Plain Int values, here 2; like dsObVersion (4) and obVersion (1), they must be read with an
     * Int cast.
     */
    val dsAtLaunchVersion = MyPair<String, Any>(
        "ds_at_launch_version",
        2
    )

    val dsObVersion = MyPair<String, Any>(
        "ds_ob_version",
        4
    )

    val obVersion = MyPair<String, Any>(
        "ob_version",
        1
    )

    /**
     * Int 99, so reading it with a Long cast fails.
     */
    val limitRecentGame = MyPair<String, Any>(
        "limit_recent_game",
        99
    )

    /**
     * Written with the L suffix, so this and timeToBanner are Long 120000; an as Int cast on
     * either throws.
     */
    val timeToFreePlay = MyPair<String, Any>(
        "time_to_free_play",
        120000L
    )

    val timeToBanner = MyPair<String, Any>(
        "time_to_banner",
        120000L
    )

    val lockPremiumStyle = MyPair<String, Any>(
        "lock_premium_style",
        2
    )

    /**
     * DsFeatureFlags.freeCountry reads this value once, when that object initializes, rather than
     * on each access.
     */
    val isFreeCountry = MyPair<String, Any>(
        "is_free_country",
        false
    )

    /**
     * Read once into DsFeatureFlags.splashInterAdsPosition with an Int cast.
     */
    val splashInterAdsPosition = MyPair<String, Any>(
        "splash_inter_ads_position",
        3
    )

    val popupRatingCondition = MyPair<String, Any>(
        "popup_rating_condition",
        1
    )

    /**
     * IAP items offered by the remove-ads dialog, in the itemStoreConfig format.
     */
    val limitSkuRemoveAds = MyPair<String, Any>(
        "limit_sku_remove_ads",
        "[\n" +
                "  {\n" +
                "    \"item\": \"gba.game.emulator.metaverse.lifetime4\",\n" +
                "    \"title\": \"Lifetime\",\n" +
                "    \"format\": \"One-time Payment\",\n" +
                "    \"type\": \"inapp\",\n" +
                "    \"isPromoted\": true\n" +
                "  }\n" +
                "]"
    )

    /**
     * Premium is granted only by a lifetime purchase when true (read by isProUser).
     */
    val isLifetimeOnly = MyPair<String, Any>(
        "is_lifetime_only",
        false
    )

    /**
     * When true, the at-launch store is the remove-ads one and the remove-ads icon replaces the
     * premium icon.
     */
    val isRemoveAdsEnabled = MyPair<String, Any>(
        "is_remove_ads_enabled",
        false
    )

    /**
     * Boolean flag with the same Any-typed shape; isShowAds holds true and isAwsEnabled below
     * holds false.
     */
    val isShowAds = MyPair<String, Any>(
        "is_show_ads",
        true
    )

    /**
     * When true, ads use Google's test unit ids and consent runs in debug mode.
     */
    val isTesting = MyPair<String, Any>(
        "is_testing",
        false
    )

    val isAwsEnabled = MyPair<String, Any>(
        "is_aws_enabled",
        false
    )

    /**
     * Whether store screens list their purchase items.
     */
    val isShowPurchases = MyPair<String, Any>(
        "is_show_purchases",
        true
    )

    /**
     * isShowSystemFcm and isShowRateUs both hold Boolean true.
     */
    val isShowSystemFcm = MyPair<String, Any>(
        "is_show_system_fcm",
        true
    )

    val isShowRateUs = MyPair<String, Any>(
        "is_show_rate_us",
        true
    )

    /**
     * JSON object text with six ad unit id fields; the leading newline and spaces are JSON
     * whitespace, so a parser ignores them.
     */
    val adsUnitIds = MyPair<String, Any>(
        "ads_unit_ids",
        "\n    {\n" +
                "  \"inter_ads_id\": \"YOUR_INTER_ADS_UNIT_ID\",\n" +
                "  \"open_ads_id\": \"YOUR_OPEN_ADS_UNIT_ID\",\n" +
                "  \"banner_ads_id\": \"YOUR_BANNER_ADS_UNIT_ID\",\n" +
                "  \"native_ads_id\": \"YOUR_NATIVE_ADS_UNIT_ID\",\n" +
                "  \"splash_inter_ads_id\": \"YOUR_SPLASH_INTER_ADS_UNIT_ID\",\n" +
                "  \"banner_refresh_30s_id\" : \"YOUR_BANNER_REFRESH_30S_UNIT_ID\"\n" +
                "}\n"
    )
}
