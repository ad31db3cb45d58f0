/*
 * Lists the three outcomes of a load: SUCCESS, EMPTY, or FAIL.
 */
package app.billing2

enum class LoadResult {
    SUCCESS,
    EMPTY,
    FAIL;
}
