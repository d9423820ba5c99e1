/*
 * Collects recognition results over a sliding window of frames and votes across them to produce
 * debug candidates. onResult stores a detection, its HNN and KNN candidates and a weakly held
 * bitmap, tagged with the current frame number. onFrameEnd first prunes entries outside the
 * window, then votes on the rest and advances the frame counter, so a frame's results should be
 * added before its onFrameEnd call.
 */
package ai.jalbevan.passiosdk.passiofood.time

import ai.jalbevan.passiosdk.passiofood.ClassificationCandidate
import ai.jalbevan.passiosdk.passiofood.DebugCandidate
import ai.jalbevan.passiosdk.passiofood.ObjectDetectionCandidate
import ai.jalbevan.passiosdk.passiofood.voting.HNNKNNVotingLayer

import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Log

import java.lang.ref.WeakReference

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

class VotingFrameAveraging {

    private val queue = ArrayList<RecognitionResult>()
    private val votingLayer = HNNKNNVotingLayer()

    private var currentFrame: Long = 0
    private var frames: Int = 2

    fun setFramesToAnalyze(frames: Int) {
        this.frames = frames
    }

    fun onResult(
        objectDetectionCandidate: ObjectDetectionCandidate,
        hnnCandidate: ClassificationCandidate,
        knnCandidate: ClassificationCandidate,
        bitmap: Bitmap,
    ) {
        // The bitmap is held weakly so that queued results do not keep it alive, and the debug
        // candidate may then receive null instead.
        val recognitionResult =
            RecognitionResult(
                objectDetectionCandidate,
                hnnCandidate,
                knnCandidate,
                WeakReference(bitmap),
                currentFrame,
            )
        queue.add(recognitionResult)
    }

    internal fun onFrameEnd(): List<DebugCandidate> {
        Log.i(VotingFrameAveraging::class.java.simpleName, "On Frame End")

        // With frames = 2 and currentFrame = 5, entries from frames 4 and 5 stay, and frame 3 is
        // dropped because 5 - 3 = 2.
        queue.removeAll { currentFrame - it.frame >= frames}

        val map = LinkedHashMap<String, DebugCandidate>()
        val objectDetectionCandidates = queue.map { it.objectDetectionCandidate }
        val hnnCandidates = queue.map { it.hnnCandidate }
        // If two entries have HNN candidates that compare equal, toMap keeps the bitmap of the
        // later entry.
        val bitmapMap: Map<ClassificationCandidate, WeakReference<Bitmap>> = queue.map { it.hnnCandidate to it.bitmapRef }.toMap()
        val knnCandidates = queue.map { it.knnCandidate }

        // Candidates are combined across entries and frames, so n queued results cost n³ vote
        // calls; for example, 3 results give 27.
        objectDetectionCandidates.forEach { objCan ->
            hnnCandidates.forEach { hnnCan ->
                knnCandidates.forEach { knnCan ->
                    votingLayer.vote(objCan, hnnCan, knnCan)?.let {
                        // A later vote for the same jalbevanID replaces the earlier one but keeps
                        // its original position in the list.
                        map.put(it.jalbevanID, DebugCandidate(
                            it,
                            objCan,
                            hnnCan,
                            knnCan,
                            bitmapMap[hnnCan]?.get(),
                        ))
                    }
                }
            }
        }

        // The counter is advanced after pruning and voting, so results added next are tagged with
        // the new frame.
        currentFrame++
        return map.values.toList()
    }

    private data class RecognitionResult(
        val objectDetectionCandidate: ObjectDetectionCandidate,
        val hnnCandidate: ClassificationCandidate,
        val knnCandidate: ClassificationCandidate,
        val bitmapRef: WeakReference<Bitmap>,
        val frame: Long
    ) {
    }

    /**
     * Widths and heights must each differ by at most 15% of the larger value, and centres must lie
     * within 5% of screenWidth, which is 54 px at a width of 1080.
     */
    private fun areBoundingBoxesSimilar(box1: RectF, box2: RectF, screenWidth: Int): Boolean {
        val maxWidth = max(box1.width(), box2.width())
        if (abs(box1.width() - box2.width()) > maxWidth * 0.15) {
            return false
        }

        val maxHeight = max(box1.height(), box2.height())
        if (abs(box1.height() - box2.height()) > maxHeight * 0.15) {
            return false
        }

        val distance = sqrt(
            (box1.centerX() - box2.centerX()).pow(2) + (box1.centerY() - box2.centerY()).pow(2)
        )
        if (distance > screenWidth * 0.05f) {
            return false
        }
        return true
    }
}
