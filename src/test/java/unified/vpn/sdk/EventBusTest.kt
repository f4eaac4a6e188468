/*
 * Checks with Robolectric how EventBus hands events to its listeners: by direct notification, by
 * post followed by draining the main looper, and by handleEvent on intents. Every test shares one
 * listener that records each received object and counts down a latch.
 */
package unified.vpn.sdk

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.Parcelable
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EventBusTest {

    private val bus = EventBus(RuntimeEnvironment.getApplication())
    private val received = mutableListOf<Parcelable>()
    private val latch = CountDownLatch(2)
    private val listener = object : BusListener {
        override fun onReceiveEvent(obj: Parcelable) {
            // Locked because the post test reads the list after awaiting deliveries that may run
            // on another thread.
            synchronized(received) { received.add(obj) }
            latch.countDown()
        }
    }

    @Test
    fun subscribeAndDrop() {
        val subscription = bus.register(listener)
        // The same listener registered twice is expected to be called twice per notification.
        bus.register(listener)
        bus.notifyListeners(Bundle())
        assertEquals(2, received.size)
        // Cancelling one subscription leaves the other registration, so 2 + 1 gives 3.
        subscription.cancel()
        bus.notifyListeners(Bundle())
        assertEquals(3, received.size)
        bus.unregister(listener)
        bus.notifyListeners(Bundle())
        assertEquals(3, received.size)
        // lateinit lets this listener cancel its own subscription while being notified; the
        // listener registered after it must still get the event, making 4.
        lateinit var once: EventBus.BusSubscription
        once = bus.register(object : BusListener {
            override fun onReceiveEvent(obj: Parcelable) = once.cancel()
        })
        bus.register(listener)
        bus.notifyListeners(Bundle())
        assertEquals(4, received.size)
    }

    @Test
    fun postReachesListenerThroughBothReceivers() {
        DepsLocator.instance().register(EventBus::class.java, bus)
        bus.register(listener)
        bus.post(Bundle().apply { putString("k", "v") })
        // Runs the work queued on the main looper so the posted event can be delivered.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(latch.await(5, TimeUnit.SECONDS))
        assertEquals(listOf("v", "v"), received.map { (it as Bundle).getString("k") })
    }

    @Test
    fun handleEventDropsMissingOrWrongExtra() = runBlocking {
        bus.register(listener)
        bus.handleEvent(Intent())
        // Neither an absent extra nor a String extra, which is not a Parcelable, reaches the
        // listener.
        bus.handleEvent(Intent().putExtra(EventBus.EXTRA_OBJECT, "text"))
        assertTrue(received.isEmpty())
        val event = Bundle()
        bus.handleEvent(Intent().putExtra(EventBus.EXTRA_OBJECT, event))
        assertEquals(listOf(event), received)
    }
}
