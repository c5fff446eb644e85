/*
 * Tests, under Robolectric, UrlFactory's invitation and socket URLs, saving a bitmap to the
 * gallery, and the view-model factory. The URL tests share one LocalUserState whose id and token
 * contain characters that must be encoded in a query string. The @After step clears the balancer
 * override, so a test that sets it does not change the URLs the other tests get.
 */
package world.edgecenter.edgeconf.videocalls.utils

import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.MediaStore
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import world.edgecenter.edgeconf.videocalls.state.LocalUserState
import world.edgecenter.edgeconf.videocalls.ui.utils.ViewModelFactory

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    /**
     * The slash, plus and equals signs here show up percent-encoded in the expected URLs (p%2F1,
     * t%2Bk%3D).
     */
    private val user = LocalUserState().apply { id = "p/1"; token = "t+k=" }

    private fun socketUrl(host: String, roomId: String, webinar: Boolean = false, apiEvent: String? = null) =
        UrlFactory.getSocketIOUrl(host, roomId, 443, user, webinar, apiEvent)

    /**
     * Keeps only the host: drops everything up to // and the :443 port after it.
     */
    private fun socketHost(host: String, roomId: String) = socketUrl(host, roomId).substringAfter("//").substringBefore(":")

    @After
    fun resetBalancer() {
        UrlFactory.balancerHost = null
        UrlFactory.balancerToken = null
    }

    @Test
    fun invitationLink() {
        assertEquals("https://meet.example/call/?roomId=r1", UrlFactory.getInvitationLink("r1", "meet.example", false, true))
        assertEquals("https://meet.example/webinar/?roomId=r1&itisparticipant=true",
            UrlFactory.getInvitationLink("r1", "meet.example", true, true))
    }

    @Test
    fun socketHostComesFromTheTableAndTheServPrefix() {
        // The first pattern in table order wins: this host also contains "tenant-one".
        assertEquals("meet-backend.tenant-one.example", socketHost("meet.tenant-one.example", "room1"))
        // A room id that starts with serv, in either letter case, picks a backend from its number
        // and the host together: serv1 gives different backends on tenant-five and tenant-one.
        assertEquals("webrtc4.provider-b.example", socketHost("app.tenant-five.example", "Serv1ab"))
        assertEquals("webrtc1.provider-a.example", socketHost("meet.tenant-one.example", "serv1"))
        assertEquals("webrtc6.provider-b.example", socketHost("other.example", "serv5"))
        // With serv3, the ab1-stand host still maps to its own backend.
        assertEquals("ab1-stand-backend.example", socketHost("ab1-stand.example", "serv3"))
    }

    @Test
    fun socketQueryIsEncoded() {
        user.isParticipant = true
        // Spaces become + and & becomes %26. Here webinar, itisparticipant and apiEvent all
        // appear, in that order, before the token.
        assertEquals("https://meet-backend.tenant-one.example:443/?roomId=a+b%26c&peerId=p%2F1&webinar=true" +
            "&itisparticipant=true&apiEvent=ev+1&token=t%2Bk%3D", socketUrl("meet.tenant-one.example", "a b&c", true, "ev 1"))
        // With webinar false and an empty apiEvent, neither parameter is written. itisparticipant
        // is left out as well, even though isParticipant is still true.
        assertEquals("https://meet-backend.tenant-one.example:443/?roomId=r&peerId=p%2F1&token=t%2Bk%3D",
            socketUrl("meet.tenant-one.example", "r", false, ""))
    }

    @Test
    fun balancerOverridesHostAndToken() {
        UrlFactory.balancerHost = "bal.example"
        UrlFactory.balancerToken = "b+t"
        // The balancer host replaces the table lookup even for a serv room id. Its token is
        // appended unencoded (b+t), unlike the user token.
        assertEquals("https://bal.example:443/?roomId=serv3&peerId=p%2F1&token=b+t", socketUrl("meet.tenant-one.example", "serv3"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun savedImageIsAJpegRow() {
        val context = RuntimeEnvironment.getApplication()
        // An 8x6 bitmap. The NATIVE graphics mode lets it be encoded and decoded with real pixels.
        Utils.saveImageToGallery(context, Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888))

        val images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val columns = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE)
        context.contentResolver.query(images, columns, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            // The display name must be my_app_ followed by digits and ending in .jpg.
            assertTrue(it.getString(1), it.getString(1).matches(Regex("my_app_\\d+\\.jpg")))
            assertEquals("image/jpeg", it.getString(2))
            val read = BitmapFactory.Options()
            // Decodes the stored bytes, so the test checks a real 8x6 JPEG and not just a row with
            // the right columns.
            context.contentResolver.openInputStream(ContentUris.withAppendedId(images, it.getLong(0)))!!.use { stream -> BitmapFactory.decodeStream(stream, null, read) }
            assertEquals(listOf("image/jpeg", 8, 6), listOf(read.outMimeType, read.outWidth, read.outHeight))
        }
    }

    class Model : ViewModel()

    @Test
    fun viewModelFactoryCreatesTheModel() {
        val model = Model()
        /**
         * The provider must return the very instance the factory lambda gives, not a new Model.
         */
        assertSame(model, ViewModelProvider(ViewModelStore(), ViewModelFactory { model })[Model::class.java])
    }
}
