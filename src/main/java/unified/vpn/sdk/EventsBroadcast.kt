/*
 * Forwards bus broadcasts aimed at this class to the EventBus found through DepsLocator, or drops
 * them when none is found; onReceive returns before handleEvent runs on IO.
 */
package unified.vpn.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EventsBroadcast : BroadcastReceiver() {

    private val scope = CoroutineScope(Dispatchers.IO)

    override fun onReceive(context: Context, intent: Intent) {
        val bus = DepsLocator.instance().optional(EventBus::class.java) ?: return
        scope.launch {
            bus.handleEvent(intent)
        }
    }
}
