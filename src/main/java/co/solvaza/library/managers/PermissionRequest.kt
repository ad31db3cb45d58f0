package co.solvaza.library.managers

/**
 * Posted on the event bus to ask the current screen for permissions; callback gets whether all
 * were granted.
 */
class PermissionRequest(val permissionList: List<String>, val callback: (Boolean) -> Unit)
