package com.sydalia.direct.internal;

/**
 * Declares no methods, so implementing it adds no behaviour.
 */
public interface Marker {
}
