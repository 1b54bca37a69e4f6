package com.tallerex.meditation

import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTelephonyManager

/**
 * Robolectric's TelephonyManager, but a listener that registers gets the call state with "" for
 * the number, as on a device, where Robolectric passes null. Tests fire later states through
 * [call].
 */
@Implements(TelephonyManager::class)
class DeviceTelephonyManager : ShadowTelephonyManager() {
    override fun initListener(listener: PhoneStateListener, flags: Int) {
        super.initListener(listener, flags and PhoneStateListener.LISTEN_CALL_STATE.inv())
        if (flags and PhoneStateListener.LISTEN_CALL_STATE != 0) listener.onCallStateChanged(callState, "")
    }

    /** A call changes to [state]: every listener still registered hears it; returns those listeners. */
    fun call(state: Int) = getListenersForFlags(PhoneStateListener.LISTEN_CALL_STATE)
        .toList().onEach { it.onCallStateChanged(state, "") }
}
