package world.edgecenter.edgeconf.videocalls.model

import io.github.crow_misia.mediasoup.Consumer
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray

/**
 * Consumers of the remote users' producers, by consumer id.
 */
class Consumers {
  private val map = ConcurrentHashMap<String, ConsumerWrapper>()

  val consumers: Collection<ConsumerWrapper>
    get() = map.values

  fun getConsumer(id: String): ConsumerWrapper? = map[id]

  internal fun add(wrapper: ConsumerWrapper) {
    map[wrapper.consumer.id] = wrapper
  }

  internal fun remove(id: String) = map.remove(id)

  internal fun clear() = map.clear()

  /**
   * mediaTrackKind is a [world.edgecenter.edgeconf.videocalls.network.MediaTrackKind] value: a
   * screen share is "share" although its track is video.
   */
  class ConsumerWrapper(val userId: String, val mediaTrackKind: String, val consumer: Consumer) {
    var isLocallyPaused = false
      internal set
    var isRemotelyPaused = false
      internal set
    var score: JSONArray? = null
      internal set
    var spatialLayer = -1
      internal set
    var temporalLayer = -1
      internal set
  }
}
