/*
 * Ignores the item it receives and returns null as every content type.
 */
package ng.foamdeal.hymncompanion

object GuidedServiceNullContentType : (Any?) -> Any? {

override fun invoke(item: Any?): Any? = null
}
