/*
 * Declares an empty singleton object holding no members or state.
 */
package app.utils

object SingletonHolder
