package ng.foamdeal.hymncompanion

/**
 * Ignores its argument and yields null for every input.
 */
object GuidedServiceNoKey : (Any?) -> Any? {

override fun invoke(index: Any?): Any? = null
}
