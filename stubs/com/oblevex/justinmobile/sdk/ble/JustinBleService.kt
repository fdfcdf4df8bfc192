// Stands in for the JustIN mobile SDK's (Salto locks) GATT link that a BLE flow (MasterDeviceManager) runs over.
package com.oblevex.justinmobile.sdk.ble

interface JustinBleService {
    fun connect(address: String?): Boolean

    fun disconnect()

    fun close()
}
