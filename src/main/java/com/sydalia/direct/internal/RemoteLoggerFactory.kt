/*
 * Creates a new RemoteLogger from the given arguments on each invocation.
 */
package com.sydalia.direct.internal

internal object RemoteLoggerFactory : (RemoteLogger.Args) -> RemoteLogger {
    override fun invoke(args: RemoteLogger.Args): RemoteLogger = RemoteLogger(args)
}
