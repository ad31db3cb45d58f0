/*
 * RemoteConfigManager writes these stages to appState, and LOADING blocks overlapping fetches.
 */
package app.tracking

public enum class ConfigLoadState {
    START, LOADING, LOAD_FAIL, LOAD_SUCCESS, LOAD_DEFAULT;
}
