/*
 * Carries raw JSON text as one kind of IncomingShare.
 */
package ng.foamdeal.hymncompanion

data class IncomingService(val json: String) : IncomingShare
