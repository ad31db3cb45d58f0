/*
 * Enumerates three press modes: off, press only, and press followed by release.
 */
package app.input

enum class PressMode {
    OFF,
    PRESS,
    PRESS_AND_RELEASE
}
