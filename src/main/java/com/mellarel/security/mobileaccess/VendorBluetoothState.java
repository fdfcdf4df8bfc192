/*
 * Reports whether the conditional vendor service may be used. The matching SDK feature must be
 * enabled, and the key service must hold keys.
 */
package com.mellarel.security.mobileaccess;

import java.util.EnumSet;

class VendorBluetoothState {
    private final EnumSet<SdkFeature> mEnabledFeatures;
    private final AperioKeyService mAperioKeyService;

    VendorBluetoothState(EnumSet<SdkFeature> enabledFeatures, AperioKeyService keyService) {
        mEnabledFeatures = enabledFeatures;
        mAperioKeyService = keyService;
    }

    public boolean isAperioAvailable() {
        return mEnabledFeatures.contains(SdkFeature.APERIO) && mAperioKeyService.hasAperioKeys();
    }
}
