/*
 * Content-type function returning null for every item, whatever it is.
 */
package ng.foamdeal.hymncompanion

object ListPickerNullContentType : (Any?) -> Any? {
    override operator fun invoke(it: Any?): Any? = null
}
