/*
 * Notification record pairing a NotifyType with text; only timeout is mutable, defaulting to
 * ECSession.TIME_OUT.
 */
package world.edgecenter.edgeconf.videocalls.model

import java.util.Locale
import world.edgecenter.edgeconf.videocalls.ECSession
import world.edgecenter.edgeconf.videocalls.utils.Utils

data class Notify @JvmOverloads constructor(val type: NotifyType,
                  val text: String,
                  var timeout: Int = ECSession.TIME_OUT,
                  val id: String = Utils.getRandomString(DEFAULT_LENGTH_RANDOM_STRING).lowercase(Locale.ROOT)) {

}
