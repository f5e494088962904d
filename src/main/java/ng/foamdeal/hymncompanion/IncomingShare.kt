/*
 * Sealed marker type whose implementations form a closed set of incoming share kinds.
 */
package ng.foamdeal.hymncompanion

sealed interface IncomingShare
