/*
 * Attaches the SDK's local, remote and share video views to a Robolectric activity and checks that
 * they follow the room. A view is visible and rendering frames while the track it watches is live,
 * and invisible once that track is off, paused or closed. show() adds a view, waits until it is
 * attached and then fires its surface-available callback by hand. The tests drive ECSession and a
 * scripted peer, push frames straight into tracks and read the renderer's frame counters. After
 * each test, removeViews detaches every shown view and clears the frame listener.
 */
package world.edgecenter.edgeconf.videocalls.ui.view

import android.app.Activity
import android.graphics.SurfaceTexture
import android.view.View
import android.view.ViewGroup
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame
import org.webrtc.VideoTrack
import world.edgecenter.edgeconf.videocalls.ECSession
import world.edgecenter.edgeconf.videocalls.RoomTest
import world.edgecenter.edgeconf.videocalls.awaitMain
import world.edgecenter.edgeconf.videocalls.joinRoom
import world.edgecenter.edgeconf.videocalls.model.TrackSource
import world.edgecenter.edgeconf.videocalls.model.UserRole
import world.edgecenter.edgeconf.videocalls.network.client.VideoFrameListener
import world.edgecenter.edgeconf.videocalls.ui.view.me.LocalVideoView
import world.edgecenter.edgeconf.videocalls.ui.view.remoteuser.RemoteVideoView
import world.edgecenter.edgeconf.videocalls.ui.view.share.ShareVideoView
import world.edgecenter.edgeconf.videocalls.utils.Utils

@RunWith(RobolectricTestRunner::class)
class VideoViewsTest : RoomTest() {
    /**
     * Built on first use, so tests that never show a view make no activity.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    /**
     * Every shown view, kept so it can be detached after the test.
     */
    private val views = mutableListOf<View>()

    @After
    fun removeViews() {
        // The views observe the process-wide room state until detached.
        views.forEach { (it.parent as ViewGroup).removeView(it) }
        ECSession.videoFrameListener = null
    }

    /**
     * Attaches [view] to the activity's window and returns its renderer, with the surface that a
     * device's hardware drawing would make available.
     */
    private fun show(view: BaseVideoView): TextureViewRenderer {
        activity.addContentView(view, ViewGroup.LayoutParams(160, 120))
        views += view
        awaitMain { view.isAttachedToWindow }
        // The renderer is the view's first child.
        return (view.getChildAt(0) as TextureViewRenderer).apply {
            // Robolectric creates no surface by itself, so the callback is invoked with a fresh
            // texture at the view's 160×120 size.
            surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 160, 120)
        }
    }

    /**
     * A square I420 frame, size by size, with rotation 0 and timestamp 0.
     */
    private fun frame(size: Int) = VideoFrame(JavaI420Buffer.allocate(size, size), 0, 0)

    @Test
    fun localViewShowsThePreviewWhileClosed() {
        // Taken by the preview track when it is first made; the listener hands on a frame of its own.
        ECSession.videoFrameListener = object : VideoFrameListener {
            // Replaces every captured frame with a 2×2 one, so a rendered width of 2 proves frames
            // passed through this listener.
            override fun onFrameCaptured(frame: VideoFrame, sink: (VideoFrame) -> Unit) = sink(frame(2))
        }
        val texture = show(LocalVideoView(activity))
        // No room has been joined, so the camera feeds this offline preview track.
        val offlineTrack = ECSession._roomState.offlineCameraTrack

        ECSession.localUser.toggleCam(true)
        awaitMain { offlineTrack.value?.enabled() == true && texture.renderer.framesRendered > 1 }
        assertEquals(View.VISIBLE, texture.visibility)
        assertEquals(2, texture.renderer.lastFrame.buffer.width)
        val cameraId = Utils.cameraId
        // Flipping switches Utils.cameraId to a different camera.
        ECSession.localUser.flipCam()
        assertNotEquals(cameraId, Utils.cameraId)

        ECSession.localUser.toggleCam(false)
        awaitMain { offlineTrack.value?.enabled() == false }
        assertEquals(View.INVISIBLE, texture.visibility)
    }

    @Test
    fun localViewShowsTheCamProducerOnceConnected() {
        joinRoom("video-views-cam", "Alice")
        // Alice is first in this room, so she becomes moderator.
        awaitMain { ECSession.roomState.localUserState.value?.role == UserRole.MODERATOR }
        val texture = show(LocalVideoView(activity))

        ECSession.localUser.toggleCam(true)
        awaitMain { texture.visibility == View.VISIBLE && texture.renderer.framesRendered > 0 }

        // Left and joined again while the main thread waits: the view goes from the old CAM
        // producer straight to the new one.
        ECSession.close()
        // awaitOffMain leaves the main looper idle, so the view handles only what has piled up by
        // the time awaitMain runs again.
        awaitOffMain { state.localUserState.value?.role == UserRole.DEFAULT }
        ECSession.connect()
        awaitOffMain { state.localUserState.value?.role == UserRole.MODERATOR }
        ECSession.localUser.toggleCam(true)
        awaitOffMain { state.producers.value?.filter(TrackSource.CAM) != null }
        // The counter is read before the looper runs; a higher count afterwards shows frames from
        // the new producer.
        val rendered = texture.renderer.framesRendered
        awaitMain { texture.renderer.framesRendered > rendered }

        ECSession.localUser.toggleCam(false)
        awaitMain { texture.visibility == View.INVISIBLE }
    }

    /** Waits for [condition] without running the main looper, which holds back what the SDK posts. */
    private fun awaitOffMain(condition: () -> Boolean) {
        // Allows 10 seconds, polling every 20 ms, then fails with "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun remoteAndShareViewsShowThePeersVideoUntilPaused() {
        joinRoom("video-views-remote", "Alice")
        val bob = peer("video-views-remote", "bob")
        val textures = mapOf(
            "cam" to show(RemoteVideoView(activity).apply { connect("bob") }),
            "share" to show(ShareVideoView(activity).apply { connect("bob") })
        )
        // Cam goes first, then share; each view must show only the producer of its own source from
        // bob.
        for ((source, texture) in textures) {
            val producerId = bob.produce("video", source)
            awaitMain { texture.visibility == View.VISIBLE }
            // Finds the single consumer made for the producer just created.
            val consumer = ECSession.roomState.consumers.value!!.consumers
                .single { it.consumer.producerId == producerId }.consumer
            (consumer.track as VideoTrack).onFrame(frame(4))
            assertEquals(source, 1, texture.renderer.framesRendered)

            // A remote pause hides the view, and a resume shows it again.
            bob.request("pauseProducer", JSONObject().put("producerId", producerId))
            awaitMain { texture.visibility == View.INVISIBLE }
            bob.request("resumeProducer", JSONObject().put("producerId", producerId))
            awaitMain { texture.visibility == View.VISIBLE }

            // A closed consumer's track no longer reaches the view.
            bob.request("closeProducer", JSONObject().put("producerId", producerId))
            awaitMain { texture.visibility == View.INVISIBLE }
            (consumer.track as VideoTrack).onFrame(frame(4))
            // A frame pushed after the close leaves the count at 1.
            assertEquals(source, 1, texture.renderer.framesRendered)
        }
    }
}
