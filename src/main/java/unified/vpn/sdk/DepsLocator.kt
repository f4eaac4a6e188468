/*
 * Keeps one process-wide map from class to instance: register overwrites any earlier entry for
 * that class, and optional returns that entry or null.
 */
package unified.vpn.sdk

import java.util.concurrent.ConcurrentHashMap

class DepsLocator private constructor() {

    private val deps = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> register(clz: Class<T>, instance: T) {
        deps[clz] = instance
    }

    fun <T> optional(clz: Class<T>): T? = clz.cast(deps[clz])

    companion object {
        private val INSTANCE = DepsLocator()

        fun instance(): DepsLocator = INSTANCE
    }
}
