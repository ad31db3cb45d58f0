/*
 * Wraps a single read-only Int count with no further behaviour.
 */
package app.utils

class CountWrapper(val count: Int)
