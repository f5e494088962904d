/*
 * Lists the score download modes; ScoreContentState starts in ON_DEMAND.
 */
package ng.foamdeal.hymncompanion

enum class ScoreDownloadMode { MANUAL, ON_DEMAND, ALL }
