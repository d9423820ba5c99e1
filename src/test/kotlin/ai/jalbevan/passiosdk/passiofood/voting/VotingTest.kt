/*
 * Checks the voting among the object detector, the HNN and the KNN, both in a single frame through
 * HNNKNNVotingLayer and across frames through VotingFrameAveraging. A candidate comes out only
 * when the two classifiers agree, the HNN is sure enough and the id is not a background one. The
 * result then takes the HNN's id and confidence with the detector's box. Frame averaging collects
 * results with onResult and answers, at each onFrameEnd, the candidates voted over the last two
 * frames.
 */
package ai.jalbevan.passiosdk.passiofood.voting

import ai.jalbevan.passiosdk.passiofood.ClassificationCandidate
import ai.jalbevan.passiosdk.passiofood.ObjectDetectionCandidate
import ai.jalbevan.passiosdk.passiofood.time.VotingFrameAveraging
import android.graphics.Bitmap
import android.graphics.RectF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The votes between the object detector, the HNN and the KNN, within a frame and across frames. */
@RunWith(RobolectricTestRunner::class)
class VotingTest {
    /**
     * The box that every voted candidate is expected to carry unchanged.
     */
    private val box = RectF(10f, 20f, 110f, 220f)
    private val detected = ObjectDetectionCandidate("OD0001", 0.7f, box)
    /**
     * The default confidence of 0.9 lies above the HNN threshold, so only the cases that pass a
     * lower value test it.
     */
    private fun hnn(id: String, confidence: Float = 0.9f) = ClassificationCandidate(id, confidence)

    @Test
    fun theHnnWinsWhenTheKnnAgreesAboveTheThreshold() {
        val layer = HNNKNNVotingLayer()
        // The KNN's confidence of 0.1 does not matter once the ids agree; the result keeps the
        // HNN's 0.36.
        val voted = layer.vote(detected, hnn("VEG0001", 0.36f), hnn("VEG0001", 0.1f))!!

        assertEquals(listOf("VEG0001", 0.36f, box), listOf(voted.jalbevanID, voted.confidence, voted.boundingBox))
        // Confidences 0.36 and 0.34 bracket the threshold: with the same agreeing KNN, 0.34 gives
        // null.
        assertNull(layer.vote(detected, hnn("VEG0001", 0.34f), hnn("VEG0001")))
        // Agreeing classifiers still give nothing for the BKG id.
        assertNull(layer.vote(detected, hnn("BKG0001"), hnn("BKG0001")))
        assertNull(layer.vote(detected, hnn("VEG0001"), hnn("VEG0002")))
    }

    @Test
    fun frameAveragingVotesOverTheResultsOfTheLastTwoFrames() {
        val averaging = VotingFrameAveraging()
        val frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        // In the first frame the HNN and the KNN disagree, so the frame alone votes for nothing.
        averaging.onResult(detected, hnn("VEG0001"), hnn("VEG0002"), frame)
        assertEquals(emptyList<Any>(), averaging.onFrameEnd())

        averaging.onResult(detected, hnn("VEG0002", 0.8f), hnn("VEG0001"), frame)
        // In the second frame the ids are swapped. Over the two frames each id is then named by
        // both classifiers, and both come out.
        assertEquals(listOf("VEG0001", "VEG0002"), averaging.onFrameEnd().map { it.votedCandidate.jalbevanID })

        // After one more empty frame, the next frame's window holds only empty frames, so it
        // answers an empty list.
        averaging.onFrameEnd()
        assertEquals(emptyList<Any>(), averaging.onFrameEnd())
    }
}
