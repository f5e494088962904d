/*
 * The phases a page download can be in, held by ScorePageDownload.phase.
 */
package ng.foamdeal.hymncompanion

enum class ScorePagePhase { QUEUED, DOWNLOADING, FAILED, PAUSED }
