package world.edgecenter.edgeconf.videocalls

/**
 * Marks a call that returns before its work is done; the result arrives later through state or a
 * listener.
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.FUNCTION)
annotation class Async
