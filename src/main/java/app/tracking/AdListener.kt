/*
 * Ad open and close callbacks; implementers must provide onClosed, while onOpened does nothing by
 * default.
 */
package app.tracking

interface AdListener {
    fun onOpened(){}
    fun onClosed()
}
