/*
 * Keeps the local user's producers keyed by TrackSource, so add for a source replaces the earlier
 * wrapper for it. filter and remove work by source. getProducer instead scans every wrapper for a
 * matching producer id and returns null when none matches.
 */
package world.edgecenter.edgeconf.videocalls.model

import io.github.crow_misia.mediasoup.Producer
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray

/**
 * The local user's producers, at most one for each [TrackSource].
 */
class Producers {
  private val producers = ConcurrentHashMap<TrackSource, ProducersWrapper>()

  fun filter(source: TrackSource): ProducersWrapper? = producers[source]

  internal fun add(source: TrackSource, producer: Producer) {
    producers[source] = ProducersWrapper(source, producer)
  }

  internal fun remove(source: TrackSource) = producers.remove(source)

  internal fun getProducer(id: String) = producers.values.find { it.producer.id == id }

  internal fun clear() = producers.clear()

  class ProducersWrapper(val source: TrackSource, val producer: Producer) {
    var score: JSONArray? = null
      internal set
  }
}
