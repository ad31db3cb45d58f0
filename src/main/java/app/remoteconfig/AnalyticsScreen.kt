/*
 * Holds eight string constants, each the snake_case form of its property name, for example
 * pageName is page_name.
 */
package app.remoteconfig

object AnalyticsScreen{
    val itemName = "item_name"
    val dsCondition = "ds_condition"
    val pageName = "page_name"
    val adsCondition = "ads_condition"
    val action = "action"
    val item = "item"
    val result = "result"
    val condition = "condition"
}
