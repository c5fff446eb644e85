/*
 * Keeps the set of registered Loggers and plants each one into Timber as its own tree. Changes to
 * the set run under a lock on the tree map and then rebuild an immutable snapshot, which
 * isLoggable and loggers read without locking. Each planted tree forwards accepted messages back
 * to the Logger it wraps.
 */
package world.edgecenter.edgeconf.videocalls.logger

import timber.log.Timber

object LLogConfig {

    /**
     * Maps each Logger to the tree planted for it, so that exact tree can be uprooted later; keys
     * depend on the Logger's equals and hashCode.
     */
    private val mutableTreeMap = mutableMapOf<Logger, Timber.Tree>()
    /**
     * Replaced whole after each change and never changed in place.
     */
    private var immutableLoggers: Set<Logger> = emptySet()

    val loggers: Set<Logger> get() = immutableLoggers

    fun addLoggers(vararg loggers: Logger) {
        synchronized(mutableTreeMap) {
            loggers.forEach {
                val tree = it.toTree()
                // A logger added again replaces its tree, so it logs once and one removal uproots it.
                mutableTreeMap.put(it, tree)?.let { old -> Timber.uproot(old) }
                Timber.plant(tree)
            }
            immutableLoggers = mutableTreeMap.keys.toSet()
        }
    }

    fun removeLogger(logger: Logger) {
        synchronized(mutableTreeMap) {
            // Throws NullPointerException if the logger was never added or was already removed.
            val tree = mutableTreeMap[logger]!!
            Timber.uproot(tree)
            mutableTreeMap.remove(logger)
            immutableLoggers = mutableTreeMap.keys.toSet()
        }
    }

    fun removeAllLoggers() {
        synchronized(mutableTreeMap) {
            mutableTreeMap.values.forEach { Timber.uproot(it) }
            mutableTreeMap.clear()
            immutableLoggers = emptySet()
        }
    }

    /**
     * With no loggers, any returns false, so LLog drops every message.
     */
    fun isLoggable(priority: Int, tag: String? = null): Boolean =
        immutableLoggers.any { it.isLoggable(priority, tag) }

    // Wraps a Logger in a Timber tree that forwards logging and filtering to it.
    private fun Logger.toTree(): Timber.Tree = object : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) =
            this@toTree.log(priority, tag, message, t)

        // Timber passes the tag before the priority while Logger takes the priority first, so the
        // arguments are swapped here.
        public override fun isLoggable(tag: String?, priority: Int): Boolean =
            this@toTree.isLoggable(priority, tag)
    }
}
