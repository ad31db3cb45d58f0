/*
 * Optional banner lifecycle callbacks; every method defaults to doing nothing.
 */
package app.tracking

interface AdStateListener {
    fun onStart() {}

    fun onComplete(success : Boolean) {}

    fun onCancel() {}

    fun onEnd() {}

    fun onAdOpened() {}
}
