/*
 * Names thirteen screens or moments that a flow can start from.
 */
package app.utils

enum class FromScreen {
    SETTINGS_SCREEN,
    HOME_SCREEN,
    AT_LAUNCH,
    ON_BOARDING,
    SAVE_SATE,
    SELECT_THEME,
    PLAY_GAME_SCREEN,
    SYNC_GAME_SCREEN,
    PREVIEW_THEME_SCREEN,
    QNA_SCREEN,
    THEME_SCREEN,
    SEE_ALL_SCREEN,
    SAVE_SYNC_SCREEN;
}
