package app.tracking

/**
 * Analytics settings an app can hand to its base (BaseApplication.getAnalyticsConfig); this app
 * sets none.
 */
class AnalyticsConfig
