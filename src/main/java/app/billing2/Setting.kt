/*
 * Pairs an integer icon with a name; both fields can be reassigned.
 */
package app.billing2

data class Setting(
    var icon: Int,
    var name: String
)
