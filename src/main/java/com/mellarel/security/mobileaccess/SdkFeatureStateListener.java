package com.mellarel.security.mobileaccess;

import java.util.Collection;

public interface SdkFeatureStateListener {
    void onFeatureStatesChanged(Collection<SdkFeatureState> featureStates);

    /**
     * A feature (Salto, TOTP, Aperio, E2E) failed, e.g. to store an update.
     */
    void onFeatureError(Error error);
}
