package com.sydalia.direct.api

/**
 * Kind of failure reported through [DLError]: the service could not be reached, it answered with an
 * error status, or its answer could not be read.
 */
enum class DLErrorType { NETWORK, SERVER, PARSING, UNKNOWN }
