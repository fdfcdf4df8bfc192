package com.mellarel.security.fidoauthenticators;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Picks, among objects that each carry a UAF version, the one this client should use: the one
 * with the preferred version when one is given, otherwise the one with the highest supported
 * version (1.0, 1.1).
 */
class FidoVersionSelector<T> {
    static final List<FidoVersion> SUPPORTED = Arrays.asList(FidoVersion.UAF_1_0, FidoVersion.UAF_1_1);

    interface SubSelector<T> {
        FidoVersion select(T object) throws FidoUAFException;
    }

    final T selectedObject;
    final FidoVersion selectedVersion;

    private FidoVersionSelector(T selectedObject, FidoVersion selectedVersion) {
        this.selectedObject = selectedObject;
        this.selectedVersion = selectedVersion;
    }

    /**
     * @return The selection, or null when no object has a suitable version.
     */
    static <T> FidoVersionSelector<T> select(Collection<T> objects, SubSelector<T> subSelector, FidoVersion preferred)
            throws FidoUAFException {
        T best = null;
        FidoVersion bestVersion = null;
        for (T object : objects) {
            FidoVersion version = subSelector.select(object);
            boolean suitable = preferred != null ? preferred.equals(version) : SUPPORTED.contains(version);
            if (suitable && (bestVersion == null || version.major > bestVersion.major
                    || (version.major == bestVersion.major && version.minor > bestVersion.minor))) {
                best = object;
                bestVersion = version;
            }
        }
        return best == null ? null : new FidoVersionSelector<>(best, bestVersion);
    }
}
