/*
 * Holds a page number, a slide index and a path that may be null.
 */
package ng.foamdeal.hymncompanion

data class ReaderScorePage(val hymnPage: Int, val path: String?, val slide: Int)
