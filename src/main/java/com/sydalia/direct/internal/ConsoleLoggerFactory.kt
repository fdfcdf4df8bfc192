/*
 * Builds a new ConsoleLogger for SingletonHolder and ignores its Args2 argument.
 */
package com.sydalia.direct.internal

internal object ConsoleLoggerFactory : (Args2) -> ConsoleLogger {

    override fun invoke(args: Args2): ConsoleLogger {
        return ConsoleLogger()
    }
}
