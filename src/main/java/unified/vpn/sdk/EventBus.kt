/*
 * Delivers Parcelable events to in-process listeners through broadcasts: post sends an explicit
 * Intent with the object to each of two receiver classes, whose onReceive passes it back to
 * handleEvent, which unpacks the extra on the IO dispatcher and calls every registered listener.
 * The listener list is the only shared state, and each access to it holds the list's monitor.
 */
package unified.vpn.sdk

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Parcelable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EventBus(private val context: Context) {

    private val listeners = mutableListOf<BusListener>()

    interface BusSubscription {
        fun cancel()
    }

    fun notifyListeners(obj: Parcelable) {
        synchronized(this.listeners) {
            // Iterating a copy lets a listener unregister during its own callback, since the lock
            // is reentrant on this thread, without disturbing the loop.
            listeners.toList().forEach {
                it.onReceiveEvent(obj)
            }
        }
    }

    suspend fun handleEvent(intent: Intent) {
        withContext(Dispatchers.IO) {
            val obj = intent.parcelable<Parcelable>(EXTRA_OBJECT)
            // An Intent without the extra notifies no one.
            if (obj != null) notifyListeners(obj)
        }
    }

    private fun action(context: Context): String {
        return context.packageName + "unified.sdk.events.actions"
    }

    fun register(
        busListener: BusListener
    ): BusSubscription {
        synchronized(this.listeners) {
            // Duplicates are kept, so a listener registered twice gets each event twice and needs
            // two cancels.
            listeners.add(busListener)
        }
        return object : BusSubscription {
            override fun cancel() {
                unregister(busListener)
            }
        }
    }

    fun unregister(busListener: BusListener) {
        synchronized(this.listeners) {
            listeners.remove(busListener)
        }
    }

    fun post(obj: Parcelable) {
        sendToReceiver(obj, EventsBroadcast::class.java)
        sendToReceiver(obj, EventsBroadcastVpn::class.java)
    }

    private fun <T> sendToReceiver(obj: Parcelable, clz: Class<T>) {
        val data = Intent(context, clz)
        data.putExtra(EXTRA_OBJECT, obj)
        data.action = action(context)
        context.sendBroadcast(data)
    }

    // API 33 added the typed getParcelableExtra; older versions need the deprecated untyped one
    private inline fun <reified T : Parcelable> Intent.parcelable(key: String): T? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getParcelableExtra(key, T::class.java)
        else getParcelableExtra(key) as? T

    companion object {
        const val EXTRA_OBJECT = "extra:object"
    }
}
