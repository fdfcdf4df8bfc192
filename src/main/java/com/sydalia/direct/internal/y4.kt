package com.sydalia.direct.internal

/** The card validator, under the name DLCardExpert uses. */
internal typealias y4 = CardValidator
