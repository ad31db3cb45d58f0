/*
 * Pairs whether a result came from an earlier load with whether the current load succeeded.
 */
package app.tracking

class LoadResult(val isLoadFromPrevious: Boolean, val isCurrentSuccess: Boolean){}
