/*
 * A final class with no fields or methods, so nothing can extend it.
 */
package com.sydalia.direct.internal;

public final class EmptyMarker2 {
}
