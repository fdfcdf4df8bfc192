package com.mellarel.security.mobileaccess;

/**
 * A vendor service's verdict on an advertisement: take it, drop it, or leave it to the next service.
 */
enum FilterAdvertisementResult {
    ACCEPT,
    REJECT,
    DEFER
}
