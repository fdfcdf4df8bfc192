package com.sydalia.direct.internal

/**
 * Posts log events to the card API's log endpoint, through the session's [JsonEventLogger].
 */
internal class RemoteLogger(args: Args) : ResultListener by JsonEventLogger.getInstance(Args2(args.settings)) {

    data class Args(val settings: Settings2)

    companion object {
        private val holder = RequestSerializerProvider()

        fun getInstance(args: Args): RemoteLogger = holder.getInstance(args) as RemoteLogger
    }
}
