package app.billing2

/**
 * Navigation settings an app can hand to its base (BaseApplication.getNavigationConfig); this app
 * sets none.
 */
class NavigationConfig
