/*
 * Supplies a device parameter by wrapping Build.MANUFACTURER in a string success result, built by
 * the companion's manufacturerName and returned from getDeviceData. Both methods advance the
 * shared companion counters modulo 128 on each call. The companion init runs initKeys first, so
 * the key fields are set once the class loads.
 */
package atd.m

import android.os.Build
import android.view.View
import com.adyen.threeds2.internal.deviceinfo.parameter.DeviceParameterResult
import com.adyen.threeds2.internal.deviceinfo.parameter.getSDKReferenceNumber

public class BuildConfig : getSDKReferenceNumber() {
    override fun getDeviceData(): DeviceParameterResult {
        // Starting from index 126 after class init, 126 + 107 = 233 gives counter 105.
        val first = index + 107
        counter = first % 128
        if (first % 2 == 0) {
            manufacturerName()
            throw NullPointerException()
        }
        // manufacturerName builds a new StringValue on each call rather than caching one.
        val value: DeviceParameterResult = manufacturerName()
        val second = index + 1
        counter = second % 128
        return value
    }

    public class InitToken private constructor() {
        /**
         * Ignores its byte and delegates to the private constructor; the companion init calls it.
         */
        public constructor(b: Byte) : this()
    }

    companion object {

        private var counter = 1

        private var flag: Boolean = false

        private var index = 0

        private var keyChars: CharArray = charArrayOf()

        private var key = 0

        private var isReady: Boolean = false

        /**
         * Runs after the field initializers, so counter is 1 here and 1 + 125 sets index to 126.
         */
        init {
            initKeys()
            View.MeasureSpec.getMode(0)
            InitToken(0)
            val first = counter + 125
            index = first % 128
            if (first % 2 != 0) {
                throw NullPointerException()
            }
        }

        // Reports the device manufacturer; the counters only alternate the guarded branches.
        private fun manufacturerName(): DeviceParameterResult.Success.StringValue {
            val first = counter + 33
            index = first % 128
            val value = DeviceParameterResult.Success.StringValue(Build.MANUFACTURER)
            if (first % 2 != 0) {
                @Suppress("DIVISION_BY_ZERO", "UNUSED_VARIABLE")
                val unused = 34 / 0
            }
            val second = counter + 39
            index = second % 128
            return value
        }

        /**
         * Sets the key fields and both readiness flags.
         */
        internal fun initKeys() {
            keyChars = charArrayOf('\ufd73', '\ufd82', '\ufd7f')
            key = -185467470
            isReady = true
            flag = true
        }
    }
}
