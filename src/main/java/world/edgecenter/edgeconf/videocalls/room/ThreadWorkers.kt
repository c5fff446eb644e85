package world.edgecenter.edgeconf.videocalls.room

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

object ThreadWorkers {
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * One worker thread, so media and socket work queued here runs in order.
     */
    val workHandler = Handler(HandlerThread("ECSession work").apply { start() }.looper)
}
