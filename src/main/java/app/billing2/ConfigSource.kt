/*
 * Marks whether a setting comes from the REMOTE or the LOCAL source.
 */
package app.billing2

enum class ConfigSource {
    REMOTE,
    LOCAL,;
}
