package com.mellarel.security.mobileaccess;

/**
 * What the SDK's own components use of the SDK beyond the public API.
 */
interface MobileAccessInternal extends MobileAccess {
    NetworkServiceFactory getNetworkServiceFactory();
}
