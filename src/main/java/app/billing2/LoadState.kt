/*
 * Lists five load stages: start, loading, failure, success, and failure marked for retry.
 */
package app.billing2

enum class LoadState {
    START,
    LOADING,
    LOAD_FAIL,
    LOAD_SUCCESS,
    LOAD_FAIL_RETRY;
}
