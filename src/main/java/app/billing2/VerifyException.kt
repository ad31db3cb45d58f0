/*
 * IOException subtype with no message or fields, only an optional wrapped cause.
 */
package app.billing2

import java.io.IOException

class VerifyException(cause: Throwable? = null) : IOException(cause)
