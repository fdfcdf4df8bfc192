package com.mellarel.security.mobileaccess;

/**
 * The SDK as its own parts see it.
 */
interface MobileAccessInternal extends MobileAccess {
    NetworkServiceFactory getNetworkServiceFactory();
}
