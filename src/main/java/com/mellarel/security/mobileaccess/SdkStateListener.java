package com.mellarel.security.mobileaccess;

import java.util.Collection;

public interface SdkStateListener {
    /**
     * @param isScanning         Whether Bluetooth scanning is on.
     * @param mobileAccessStates The errors and warnings that stop or limit access now.
     */
    void onStateChanged(boolean isScanning, Collection<MobileAccessState> mobileAccessStates);
}
