/*
 * Builds the WebRTC objects for a call (the camera capturer, media constraints, component factory
 * and peer-connection factory), and also looks up cameras, makes random strings and saves bitmaps
 * to the gallery. createCamCapturer must run first. It stores the shared cameraEnumerator that the
 * three camera lookup methods check for, and its event handler records the index of the opening
 * camera, which cameraId returns. The capturer goes into createMediaConstraintsOption, whose
 * result is passed to createComponentFactory and then to createPeerConnectionFactory.
 */
package world.edgecenter.edgeconf.videocalls.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.MediaRecorder
import android.os.Build
import android.provider.MediaStore
import android.text.TextUtils
import io.github.crow_misia.webrtc.RTCComponentFactory
import io.github.crow_misia.webrtc.option.MediaConstraintsOption
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.PeerConnectionFactory
import world.edgecenter.edgeconf.videocalls.logger.LLog
import java.io.IOException
import java.util.Random

object Utils {
    /**
     * Pool of 36 characters, ten digits and 26 lowercase letters, that getRandomString draws from.
     */
    private const val ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm"
    /**
     * Assigned only by createCamCapturer and replaced on each call to it; the camera lookup
     * methods throw IllegalStateException while it is still null.
     */
    private var cameraEnumerator: CameraEnumerator? = null
    private const val TAG = "Utils"
    /**
     * Position in the enumerator's device list of the camera last reported as opening. It stays
     * null until the first onCameraOpening and becomes -1 when the name is not in the list, since
     * indexOf returns -1.
     */
    private var openedCameraIndex: Int? = null

    /**
     * Creates a camera capturer for the first front facing camera
     */
    @JvmStatic
    fun createCamCapturer(context: Context): CameraVideoCapturer {
        LLog.d(TAG) { "createCamCapturer()" }
        // The Camera2 API is used when the device supports it; otherwise the older Camera1
        // enumerator is used.
        val isCamera2Supported = Camera2Enumerator.isSupported(context)
        cameraEnumerator = if (isCamera2Supported) {
            Camera2Enumerator(context)
        } else {
            Camera1Enumerator()
        }
        val deviceNames = cameraEnumerator!!.deviceNames

        // Find the front facing camera
        var frontFacingCameraName: String? = null
        // Only the first front-facing name in enumerator order is kept. With none, the name stays
        // null and no capturer is created.
        for (deviceName in deviceNames) {
            if (cameraEnumerator!!.isFrontFacing(deviceName)) {
                frontFacingCameraName = deviceName
                break
            }
        }
        var camCapturer: CameraVideoCapturer? = null
        val cameraHandler: CameraVideoCapturer.CameraEventsHandler = object : CameraVideoCapturer.CameraEventsHandler {
            override fun onCameraError(errorDescription: String) {
                LLog.e(TAG) { "onCameraError, $errorDescription" }
            }

            override fun onCameraDisconnected() {
                LLog.w(TAG) { "onCameraDisconnected" }
            }

            override fun onCameraFreezed(errorDescription: String) {
                LLog.w(TAG) { "onCameraFreezed, $errorDescription" }
            }

            override fun onCameraOpening(cameraName: String) {
                // This runs on every open, camera switches included, so cameraId follows the
                // active camera. For example, with devices [back, front], opening "front" stores
                // 1.
                openedCameraIndex = deviceNames.indexOf(cameraName)
                LLog.d(TAG) { "onCameraOpening, $cameraName" }
            }

            override fun onFirstFrameAvailable() {
                LLog.d(TAG) { "onFirstFrameAvailable" }
            }

            override fun onCameraClosed() {
                LLog.d(TAG) { "onCameraClosed" }
            }
        }
        // isEmpty treats null and "" alike, so a device without a front camera gets no capturer.
        if (!TextUtils.isEmpty(frontFacingCameraName)) {
            camCapturer = cameraEnumerator!!.createCapturer(frontFacingCameraName, cameraHandler)
        }
        // Throws IllegalStateException when no front camera was found, and smart-casts camCapturer
        // to non-null for the return.
        checkNotNull(camCapturer) { "Failed to create camera capturer" }
        return camCapturer
    }

    @JvmStatic
    fun createComponentFactory(mediaConstraintsOption: MediaConstraintsOption): RTCComponentFactory {
        return RTCComponentFactory(mediaConstraintsOption)
    }

    @JvmStatic
    fun createMediaConstraintsOption(camCapturer: CameraVideoCapturer): MediaConstraintsOption {
        val audioAttrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        val mediaConstraintsOption = MediaConstraintsOption()
        mediaConstraintsOption.audioAttributes = audioAttrs
        mediaConstraintsOption.audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION
        // Audio and video are enabled in both directions, and both video directions share
        // PeerConnectionUtils.eglContext.
        mediaConstraintsOption.enableAudioDownstream()
        mediaConstraintsOption.enableAudioUpstream()
        mediaConstraintsOption.enableVideoDownstream(PeerConnectionUtils.eglContext)
        mediaConstraintsOption.enableVideoUpstream(camCapturer, PeerConnectionUtils.eglContext)
        return mediaConstraintsOption
    }

    @JvmStatic
    fun createPeerConnectionFactory(
        componentFactory: RTCComponentFactory,
        context: Context
    ): PeerConnectionFactory {
        // The trailing lambda ignores both of its arguments and does nothing.
        return componentFactory.createPeerConnectionFactory(
            context
        ) { _, _ ->
        }
    }


    /**
     * Read-only view of openedCameraIndex: null before any camera opened, -1 for an unknown name.
     */
    @JvmStatic
    val cameraId: Int?
        get() = openedCameraIndex

    /**
     * Method to get random string of certain size
     *
     * @param sizeOfRandomString Size of the random string to be generated
     * @return Random String of given size
     */
    @JvmStatic
    fun getRandomString(sizeOfRandomString: Int): String {
        // Each call creates a new java.util.Random, and nextInt(36) picks every character
        // uniformly from the pool. A size of 0 returns "", and a negative size makes the
        // StringBuilder constructor throw.
        val random = Random()
        val sb = StringBuilder(sizeOfRandomString)
        for (i in 0 until sizeOfRandomString) {sb.append(
            ALLOWED_CHARACTERS[random.nextInt(
                ALLOWED_CHARACTERS
                    .length
            )]
        )
        }
        return sb.toString()
    }

    @JvmStatic
    fun isFrontFacingCamera(cameraId: Int): Boolean {
        checkNotNull(cameraEnumerator) { "cameraEnumerator is null" }
        // cameraId indexes deviceNames directly, so an out-of-range value, including the -1 that
        // cameraId can hold, throws IndexOutOfBoundsException.
        return cameraEnumerator!!.isFrontFacing(cameraEnumerator!!.deviceNames[cameraId])
    }

    @JvmStatic
    fun getFrontFacingCameraName(): String? {
        checkNotNull(cameraEnumerator) { "cameraEnumerator is null" }
        val deviceNames = cameraEnumerator!!.deviceNames
        // Returns the first front-facing device in enumerator order, or null when there is none.
        for (deviceName in deviceNames) {
            if (cameraEnumerator!!.isFrontFacing(deviceName)) {
                return deviceName
            }
        }
        return null
    }

    @JvmStatic
    fun getBackFacingCameraName(): String? {
        checkNotNull(cameraEnumerator) { "cameraEnumerator is null" }
        val deviceNames = cameraEnumerator!!.deviceNames
        // Mirrors getFrontFacingCameraName but tests isBackFacing, so it returns the first back
        // camera or null.
        for (deviceName in deviceNames) {
            if (cameraEnumerator!!.isBackFacing(deviceName)) {
                return deviceName
            }
        }
        return null
    }

    /**
     * Saves the bitmap to android gallery
     *
     * @param context Context
     * @param bitmap  Bitmap
     * @throws IOException IOException
     */
    @JvmStatic
    fun saveImageToGallery(context: Context, bitmap: Bitmap) {
        val resolver = context.contentResolver

        // From Android Q on, the primary external volume is requested by name; older releases use
        // the legacy external content URI.
        val imageStorageAddress = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        val imageDetails = ContentValues()
        // The millisecond timestamp gives distinct names to saves that are at least a millisecond
        // apart.
        imageDetails.put(MediaStore.Images.Media.DISPLAY_NAME, "my_app_" + System.currentTimeMillis() + ".jpg")
        imageDetails.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        // MediaStore expects DATE_ADDED in seconds, hence the division of the millisecond clock by
        // 1000.
        imageDetails.put(
            MediaStore.Images.Media.DATE_ADDED,
            System.currentTimeMillis() / 1000
        )

        // this method inserts an empty row into the provider and
        // returns the uri of the row which we can use to populate it.
        val imageUri = resolver.insert(
            imageStorageAddress,
            imageDetails
        ) ?: throw IOException("Failed to create new MediaStore record.")

        // Inside our empty Uri, we can write our byte data into the output stream
        // bitmap has its own compress method
        // that lets you write the compressed version onto an OutputStream
        // this is how we will store our image bytes onto the OutputStream.
        val output = resolver.openOutputStream(imageUri)
            ?: throw IOException("Failed to get output stream.")
        // JPEG quality 95 on the 0–100 scale. The stream is closed whether or not compress succeeds.
        val isBitmapCompressed = output.use {
            // compress returns false when it cannot encode; that result is then checked below.
            bitmap.compress(
                Bitmap.CompressFormat.JPEG,
                95,
                it
            )
        }
        // A failed compression leaves no empty row behind.
        if (!isBitmapCompressed) {
            resolver.delete(imageUri, null, null)
            // Callers see the same IOException type for every failure path in this method: insert,
            // opening the stream and compression.
            throw IOException("Failed to save bitmap.")
        }
    }
}
