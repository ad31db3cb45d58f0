/*
 * Six verification states; VerifyResult begins at VERIFY_START until a constructor or caller
 * changes it.
 */
package app.billing2

enum class VerifyStatus {
    VERIFY_START,
    VERIFY_LOADING,
    VERIFY_FAIL,
    VERIFY_SUCCESS,
    VERIFY_SKIP_RETRY,
    VERIFY_IGNORE;
}
