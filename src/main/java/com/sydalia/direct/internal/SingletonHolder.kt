/*
 * Base for companions that create one T on the first getInstance call through the constructor
 * function; later calls return that T and ignore their argument.
 */
package com.sydalia.direct.internal

internal abstract class SingletonHolder<T, A>(private val constructor: (A) -> T) {

    @Volatile
    private var instance: T? = null

    // Lazily creates the single instance with double-checked locking
    fun getInstance(arg: A): T {
        val existing = instance
        if (existing != null) {
            return existing
        }
        // The second check under the lock stops two threads that both saw null from each building
        // an instance.
        return synchronized(this) {
            val current = instance
            if (current == null) {
                val created = constructor(arg)
                instance = created
                created
            } else {
                current
            }
        }
    }
}
