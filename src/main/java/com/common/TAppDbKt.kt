/*
 * Shared constants for TAppDb's keystore alias and its AES-GCM key, IV and tag sizes.
 */
@file:JvmName("TAppDbKt")

package com.common

const val KEYSTORE_KEY = "dbKey"

const val KEYSTORE_TYPE = "AndroidKeyStore"

const val AES_KEY_SIZE_BITS = 256

const val IV_BYTES = 12

const val GCM_AUTHENTICATION_TAG_LENGTH_BITS = 128
