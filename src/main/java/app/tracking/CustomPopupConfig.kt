package app.tracking

/**
 * Popup settings an app can hand to its base (BaseApplication.getCustomPopupConfig); this app
 * sets none.
 */
class CustomPopupConfig
