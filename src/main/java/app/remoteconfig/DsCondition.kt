/*
 * Lists fourteen conditions as enum constants; reordering them changes each constant's ordinal.
 */
package app.remoteconfig

enum class DsCondition {
    AT_LAUNCH,

    PREMIUM_BANNER,
    PREMIUM_ICON,
    SETTING,
    ONBOARDING,
    SAVE_SATE,
    LOCK_THEME,
    LOCK_GAME,
    LOCK_PREMIUM_CASE_1,
    LOCK_PREMIUM_CASE_2,
    SYNC_GAME,
    REMOVE_ADS,
    REMOVE_ADS_ICON,

    QUIT_GAME,

}
