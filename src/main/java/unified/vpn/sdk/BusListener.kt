/*
 * Callback through which subscribers receive each bus event as a Parcelable.
 */
package unified.vpn.sdk

import android.os.Parcelable

interface BusListener {
    fun onReceiveEvent(obj: Parcelable)
}
