/*
 * Holds read-only string constants used as analytics names; every value is the snake_case form of
 * its property name, for example adBannerImpr holds ad_banner_impr.
 */
package app.remoteconfig

/**
 * These are plain vals rather than const, so each use goes through the object's getter; changing a
 * string changes the text every caller receives while call sites still compile unchanged.
 */
object Analytics {
    val fromEvent = "from_event"
    val vulcanInAppPurchase = "vulcan_in_app_purchase"
    val dsItemClick = "ds_item_click"
    val dsImpr = "ds_impr"
    val dsClose = "ds_close"
    val adBannerImpr ="ad_banner_impr"
    val adBannerClick = "ad_banner_click"
    val adInterImpr = "ad_inter_impr"
    val adInterClick = "ad_inter_click"
    val homeScan = "home_scan"
    val homeAction = "home_action"
    val scanAction = "scan_action"
    val plusButton = "plus_button"
    val gamePlayAction = "game_play_action"
    val homeActionPlayGame = "home_action_play_game"
    val addGamePopUpAction = "add_game_pop_up_action"
    val probReportAction = "prob_report_action"
    val chooseTheme = "choose_theme"
    val nativeAdImpr = "native_ad_impr"
    val nativeAdClick = "native_ad_click"
    val tutorial = "tutorial"
    val tutorialGuideDownload = "tutorial_guide_download"
    val playGame = "play_game"
    val settingAction = "setting_action"
    val syncGameAction = "sync_game_action"
    val syncNotiAction = "sync_noti_action"
    val tapGameWebsite = "tap_game_website"
    val removeAdsImpr = "remove_ads_impr"
    val useCheatCode = "use_cheat_code"
}
