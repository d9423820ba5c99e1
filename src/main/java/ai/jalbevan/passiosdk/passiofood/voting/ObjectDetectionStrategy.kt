/*
 * Removes overlapping detections. process compares every pair of boxes and measures how much of
 * the smaller box lies inside the other. When that share is above 65%, it asks the subclass's
 * discardCandidate which of the two to drop. Dropped candidates are gathered in a set and filtered
 * out at the end, so the survivors keep their input order. A candidate already marked for discard
 * still takes part in later pair comparisons.
 */
package ai.jalbevan.passiosdk.passiofood.voting

import ai.jalbevan.passiosdk.passiofood.ObjectDetectionCandidate
import kotlin.math.max
import kotlin.math.min

private const val MIN_INTERSECTION_RATIO = 0.65f

/**
 * Base class for filtering overlapping object detection candidates.
 */
abstract class ObjectDetectionStrategy {

    fun process(candidates: List<ObjectDetectionCandidate>): List<ObjectDetectionCandidate> {
        val discardedCandidates = mutableSetOf<ObjectDetectionCandidate>()

        // An empty list or a single candidate skips the loop and comes back unchanged.
        for (i in 0 until candidates.size - 1) {
            val firstRect = candidates[i].boundingBox
            val rectOneArea =
                firstRect.width() * firstRect.height()
            for (j in i + 1 until candidates.size) {
                val secondRect = candidates[j].boundingBox
                val rectTwoArea =
                    secondRect.width() * secondRect.height()
                val overlapWidth = max(
                    0f,
                    min(firstRect.right, secondRect.right) - max(
                        firstRect.left,
                        secondRect.left
                    )
                )
                val overlapHeight = max(
                    0f,
                    min(firstRect.bottom, secondRect.bottom) - max(
                        firstRect.top,
                        secondRect.top
                    )
                )
                val intersection = overlapWidth * overlapHeight
                if (rectOneArea >= rectTwoArea) {
                    // Dividing by the smaller area means a box lying fully inside a larger one
                    // scores 1.0; a 10x10 box inside a 100x100 box gives 100/100. A zero-area box
                    // gives 0/0 = NaN, which fails the test, so it never triggers a discard.
                    if (intersection / rectTwoArea > MIN_INTERSECTION_RATIO) {
                        discardedCandidates.add(discardCandidate(candidates[i], candidates[j]))
                    }
                } else {
                    if (intersection / rectOneArea > MIN_INTERSECTION_RATIO) {
                        discardedCandidates.add(discardCandidate(candidates[i], candidates[j]))
                    }
                }
            }
        }

        return candidates.filter { !discardedCandidates.contains(it) }
    }

    abstract fun discardCandidate(
        firstCandidate: ObjectDetectionCandidate,
        secondCandidate: ObjectDetectionCandidate
    ): ObjectDetectionCandidate
}
