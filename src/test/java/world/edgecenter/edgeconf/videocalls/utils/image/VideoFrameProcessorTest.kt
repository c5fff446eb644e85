/*
 * Feeds synthetic frames through the background, blur and face-detection code. Each frame is a
 * 64x48 grass picture with an optional skin-coloured block: it is drawn as a bitmap, converted to
 * I420 and wrapped as a WebRTC frame with timestamp 7. Each output frame is turned back into a
 * bitmap in the sink. Its colours are compared channel by channel with a tolerance, because the
 * picture passes through YUV.
 */
package world.edgecenter.edgeconf.videocalls.utils.image

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import io.github.crow_misia.libyuv.AbgrBuffer
import io.github.crow_misia.libyuv.I420Buffer
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VideoFrameProcessorTest {
    private val skin = Color.rgb(224, 172, 140)
    private val grass = Color.rgb(40, 160, 60)

    /** 64x48 grass with, if [person], a skin-coloured block at x 20..43, y 10..47. */
    private fun frame(rotation: Int = 0, person: Boolean = true): VideoFrame {
        val abgr = AbgrBuffer.allocate(64, 48)
        // Pixel index it maps to x = it % 64 and y = it / 64. The block is 24 columns wide and
        // fills the bottom 38 rows.
        Bitmap.createBitmap(IntArray(64 * 48) { if (person && it % 64 in 20..43 && it / 64 >= 10) skin else grass }, 64, 48, Bitmap.Config.ARGB_8888)
            .copyPixelsToBuffer(abgr.asBuffer().rewind())
        val i420 = I420Buffer.allocate(64, 48).also { abgr.convertTo(it) }
        return VideoFrame(JavaI420Buffer.wrap(64, 48, i420.planeY.buffer, i420.planeY.rowStride, i420.planeU.buffer,
            i420.planeU.rowStride, i420.planeV.buffer, i420.planeV.rowStride, null), rotation, 7L)
    }

    /** Applies [apply] to [frame], then runs the main looper; gives the frame that reached the sink and its pixels. */
    private fun process(frame: VideoFrame, apply: (VideoFrame, (VideoFrame) -> Unit) -> Unit): Pair<VideoFrame, Bitmap> {
        var out: Pair<VideoFrame, Bitmap>? = null
        // The sink converts each frame it receives to a bitmap straight away, so out records the
        // frame that reached it.
        apply(frame) { out = it to VideoFrameConverter().frameToBitmap(it) }
        // Idling the main looper lets any callback posted there reach the sink before out is read.
        // out!! fails if nothing arrived.
        shadowOf(Looper.getMainLooper()).idle()
        return out!!
    }

    /**
     * Passes when red, green and blue each differ by at most 16. The failure message is the actual
     * colour in hex.
     */
    private fun assertNear(expected: Int, actual: Int) = assertTrue(Integer.toHexString(actual),
        listOf(Color::red, Color::green, Color::blue).all { abs(it(expected) - it(actual)) <= 16 })

    @Test
    fun backgroundAndBlurReplaceWhatTheMaskCallsBackground() {
        // 48x64, red top half and blue bottom half; a frame rotation of 90 turns it a quarter counter-clockwise.
        val bg = Bitmap.createBitmap(IntArray(48 * 64) { if (it / 48 < 32) Color.RED else Color.BLUE }, 48, 64, Bitmap.Config.ARGB_8888)
        val withBg = { f: VideoFrame, sink: (VideoFrame) -> Unit -> VideoFrameProcessor.applyBackgroundToFrame(f, bg, sink) }
        val input = frame(rotation = 90)
        // Before a mask exists, the very same frame object passes through unchanged.
        assertSame("no mask yet", input, process(input, withBg).first)

        val (out, turned) = process(frame(rotation = 90), withBg)
        assertEquals(90, out.rotation)
        assertEquals(7L, out.timestampNs)
        assertNear(skin, turned.getPixel(21, 30))
        // With rotation 90, the portrait background is turned to match the frame, so this
        // left-hand point is red.
        assertNear(Color.RED, turned.getPixel(5, 40))
        assertNear(Color.BLUE, turned.getPixel(60, 5))
        // At rotation 0 the same point is blue.
        assertNear(Color.BLUE, process(frame(), withBg).second.getPixel(5, 40))

        val blurred = process(frame()) { f, sink -> VideoFrameProcessor.applyBlurToFrame(f, 3, sink) }.second
        assertNear(skin, blurred.getPixel(21, 30))
        // Blur radius 3 mixes skin red (224) into the grass two pixels left of the block (red 40),
        // giving a value between 70 and 120.
        assertTrue("grass next to the person is smeared with skin", Color.red(blurred.getPixel(18, 30)) in 70..120)
    }

    @Test
    fun faceResultComesEveryNthFrame() {
        val detector = VideoFrameFaceDetector(false, 3)
        val face = frame()
        val none = frame(person = false)
        val seen = listOf(face, face, face, none, none, none, none).map {
            detector.hasFace(it, 0).also { shadowOf(Looper.getMainLooper()).idle() }
        }
        // With an interval of 3, each call returns the last stored result. The face in the third
        // frame shows from the fourth call on, and the empty sixth frame clears it on the seventh.
        assertEquals(listOf(false, false, false, true, true, true, false), seen)
        detector.release()
    }
}
