/*
 * On invoke, casts the captured state to FailureResult, passes its error to the callback and
 * returns Unit.
 */
package com.sydalia.direct.internal

internal class ResultDeliveryLambda(
    @JvmField val callback: (Any?) -> Unit,
    @JvmField val state: IdleState
) {
    public final suspend fun invoke(): Any {
        // The state must be a FailureResult; any other IdleState makes this cast throw.
        callback((state as FailureResult).error);
        return Unit;
    }
}
