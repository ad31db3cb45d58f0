/*
 * Lists the statuses for connecting, loading products and purchases, and stopping.
 */
package app.billing2

enum class LoadStatus {
    START,
    STOP,
    CONNECTED,
    LOADING,
    LOAD_FAIL,
    LOAD_PRODUCT_FAIL,
    LOAD_PURCHASE_FAIL,
    LOAD_PRODUCT_SUCCESS,
    LOAD_PURCHASE_SUCCESS,
    CONNECT_FAIL,
    STOP_CONNECT;
}
