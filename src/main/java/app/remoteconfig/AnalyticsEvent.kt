/*
 * Holds string constants for event names, each the snake_case form of its property name;
 * setUpGGDrive is the one that keeps capital letters, as set_up_GG_drive.
 */
package app.remoteconfig

object AnalyticsEvent {

    val scan ="scan"
    val changeFolder ="change_folder"
    val addFile ="add_file"
    val guide ="guide"
    val search ="search"
    val arrange ="arrange"
    val save ="save"
    val load ="load"
    val quit ="quit"
    val restart ="restart"
    val mute ="mute"
    val fast ="fast"
    val settings ="settings"
    val plus ="plus"
    val gotIt ="got_it"
    val problem ="problem"
    val chat ="chat"
    val download ="download"
    val syncGame ="sync_game"
    val setUpGGDrive ="set_up_GG_drive"
    val syncEnable ="sync_enable"
    val checkItOut ="check_it_out"
    val later ="later"
    val apply = "apply"
    val openSyncSettings = "open_sync_settings"
}
