/*
 * Wraps a response string as a SerializableBase, and bases equality, hashing and its text form on
 * that string alone.
 */
package com.sydalia.direct.internal

internal class SuccessResult(val response: String) : SerializableBase() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SuccessResult) return false

        if (response != other.response) return false

        return true
    }

    override fun hashCode(): Int {
        return response.hashCode()
    }

    override fun toString(): String {
        // The text form uses the label Success, not the class name.
        return "Success(response=$response)"
    }
}
