// Stands in for a Salto lock (a device) that the JustIN SDK stand-in opens. A digital key is read
// as tags (see DigitalKeyBase): tag 0x01 holds the key id, tag 0x02 the ids (2 bytes each) of the
// locks it opens. The lock answers 11 (key cancelled) for a key id on its blacklist, 2 (granted) or,
// in office mode, 6 (door left open) for a key that lists it, else 3 (rejected). Each operation
// adds an audit trail event, hex: lock id (4 digits), key id, operation code (2 digits); the
// result carries the events not yet handed to a phone.
package com.oblevex.justinmobile.sdk.ble

import com.oblevex.justinmobile.obscured.HexUtils
import com.oblevex.justinmobile.obscured.TagIdentifier
import com.oblevex.justinmobile.sdk.common.UnlockingMode
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.model.JustinResult

class SimulatedSaltoLock(private val id: Int) {
    val lockId: String = String.format("%04X", id)
    val blacklist: MutableSet<String> = HashSet()
    private val pendingEvents = StringBuilder()

    fun open(key: DigitalKey, mode: UnlockingMode): JustinResult {
        val keyId = key.getKeyTag(KEY_ID)?.let { HexUtils.toHexString(it.rawData) } ?: ""
        val locks = key.getKeyTag(LOCKS)?.rawData ?: ByteArray(0)
        val listed = (0 until locks.size / 2).any {
            ((locks[2 * it].toInt() and 0xFF) shl 8 or (locks[2 * it + 1].toInt() and 0xFF)) == id
        }
        val opResult = when {
            keyId in blacklist -> 11
            !listed -> 3
            mode == UnlockingMode.OFFICE_MODE -> 6
            else -> 2
        }
        pendingEvents.append(lockId).append(keyId).append(String.format("%02X", opResult))
        val events = pendingEvents.toString()
        pendingEvents.setLength(0)
        return JustinResult(opResult, events)
    }

    companion object {
        @JvmField
        val KEY_ID = TagIdentifier(0x01)

        @JvmField
        val LOCKS = TagIdentifier(0x02)
    }
}
