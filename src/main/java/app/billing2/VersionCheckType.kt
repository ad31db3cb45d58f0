/*
 * Three version check kinds; the default config string uses type to.
 */
package app.billing2

enum class VersionCheckType {
    LIKE,
    FROM_TO,
    TO;
}
